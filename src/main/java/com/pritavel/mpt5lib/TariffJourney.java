/*
 * Asks the taximeter to start a journey on a given tariff by sending a single START_TARIFF_JOURNEY
 * request. The first data byte of the answer is turned into an error ID, after the usual checks
 * for a missing MPT5 instance or a communication problem.
 */
package com.pritavel.mpt5lib;

public class TariffJourney {

    public enum ErrorIDs_t
    {
        OK,                 //The start has been activated successfully
        PRIVAT_IS_ON,
        DRIVER_IS_NOT_LOGGED_IN,
        TAXIMETER_IS_NOT_IN_FREE,
        INVALID_TARIFF_ID,
        OTHER_ERROR,
        TAX_IN_OFF
    }

    public class Result
    {
        public ErrorIDs_t ErrorID;
    }

    public TariffJourney()
    {

    }

    Result StartTariffJourney(byte TariffID)
    {
        Result result = new Result();

        MPT5 mpt5 = MPT5.GetMPT5Instance();
        if(mpt5 == null)
        {
            result.ErrorID = ErrorIDs_t.OTHER_ERROR;
            return result;
        }

        if(mpt5.GetCommunicationProblemState() != null)
        {
            result.ErrorID = ErrorIDs_t.TAX_IN_OFF;
            return result;
        }

        ZakladKomunikace komModul = new ZakladKomunikace();
        // The tariff ID is the only payload byte, and the answer is expected under the matching
        // START_TARIFF_JOURNEY_ANSWER command.
        byte as8_Response[] = komModul.s8_SendRequest(ZakladKomunikace.Cmd_IDs_t.START_TARIFF_JOURNEY_REQ, ZakladKomunikace.Cmd_IDs_t.START_TARIFF_JOURNEY_ANSWER, new byte[] {TariffID});

        if(as8_Response == null)
        {
            result.ErrorID = Utils.ErrorIDs_tEnumConvertor.GetErrorOtherEnum(ErrorIDs_t.values()) ;
        }
        else
        {
            // Masking with 0xFF gives a value from 0 to 255, so a byte 0xFF reads as 255 and not
            // -1 before the Utils convertor maps it onto ErrorIDs_t.
            int err_code = as8_Response[komModul.GetPozDataPrinterPacket()] & 0xFF;
            result.ErrorID =  Utils.ErrorIDs_tEnumConvertor.GetEnum(ErrorIDs_t.values(), err_code);
        }

        return result;
    }
}
