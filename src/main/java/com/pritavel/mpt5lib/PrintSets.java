/*
 * Requests the printing of internal print sets on the device. Each public Print overload checks
 * the MPT5 state and whether the print set takes the given kind of parameter, then builds request
 * bytes. The shared Print(Result, byte[]) sends them and turns the reply code into ErrorIDs_t
 * through Utils.ErrorIDs_tEnumConvertor.
 */
package com.pritavel.mpt5lib;

import com.pritavel.mpt5lib.NationalSpecific.PrintSetTypes;

public class PrintSets extends PrintSetTypes
{

    /**
     * values() of this enum is handed to Utils.ErrorIDs_tEnumConvertor to pick the TAX_IN_OFF and
     * OTHER_ERROR results and to map reply codes.
     */
    public enum ErrorIDs_t
    {
        OK,
        NO_PAPER,
        INVALID_PARAMETER_FORMAT,
        PRINTER_BUSSY,
        PARAMETER_OUT_OF_RANGE,
        MEMORY_DATA_READ_FAIL,
        FUNCTIONALITY_IS_NOT_ACTIVATED,
        BLOCKED_BY_TAXIMETER_STATE,
        OTHER_ERROR,
        TAX_IN_OFF,
    }

    public class MyEnumErrorCodes
    {

    }

    /** Vysledek operace. */
    public class Result
    {
        public ErrorIDs_t ErrorID;
    }

    /**
     * Returns false and fills result when there is no MPT5 instance or a communication problem is
     * reported; otherwise leaves result untouched.
     */
    boolean VerifyTaxiState(PrintSetIDs_t t_PrintSet, Result result)
    {
        MPT5 mpt5 = MPT5.GetMPT5Instance();

        if(mpt5==null)
        {
            result.ErrorID = ErrorIDs_t.OTHER_ERROR;
            return false;
        }
        else if(mpt5.GetCommunicationProblemState()!=null)
        {
            result.ErrorID = Utils.ErrorIDs_tEnumConvertor.GetErrorTaxiOffEnum(ErrorIDs_t.values());
            return false;
        }
        return true;
    }

    Result Print(PrintSetIDs_t t_PrintSet)
    {
        Result vysledek = new Result();

        if(VerifyTaxiState(t_PrintSet, vysledek)==false)
            return vysledek;

        if(b_IsPrintSetWithoutParameter(t_PrintSet)==false)
        {
            vysledek.ErrorID = ErrorIDs_t.INVALID_PARAMETER_FORMAT;
            return vysledek;
        }

        // The request is only the print set ordinal as one byte.
        byte[] as8_Request = new byte[] { (byte) t_PrintSet.ordinal() };

        return Print(vysledek, as8_Request);
    }

    Result Print(PrintSetIDs_t t_PrintSet, int s32_ID)
    {
        Result vysledek = new Result();

        if(VerifyTaxiState(t_PrintSet, vysledek)==false)
            return vysledek;

        if(b_IsPrintSetWithIDParameter(t_PrintSet)==false)
        {
            vysledek.ErrorID = ErrorIDs_t.INVALID_PARAMETER_FORMAT;
            return vysledek;
        }

        // Ordinal, then the low 16 bits of the ID high byte first; e.g. 4660 (0x1234) sends 0x12,
        // 0x34, and 70000 (0x11170) sends 0x11, 0x70, dropping the higher bits.
        byte[] as8_Request = new byte[] { (byte) t_PrintSet.ordinal(), (byte)(s32_ID >> 8), (byte) s32_ID };

        return Print(vysledek, as8_Request);
    }

    Result Print(Result vysledek, byte[] as8_Request)
    {
        ZakladKomunikace komModul = new ZakladKomunikace();

        byte[] odpoved = komModul.s8_SendRequest(ZakladKomunikace.Cmd_IDs_t.PRINT_INTERNAL_PRINT_SET_REQ, ZakladKomunikace.Cmd_IDs_t.PRINT_INTERNAL_PRINT_SET_ANSWER, as8_Request);

        if(odpoved==null)
        {
            vysledek.ErrorID = Utils.ErrorIDs_tEnumConvertor.GetErrorOtherEnum(ErrorIDs_t.values());
            return vysledek;
        }

        // Masking reads the code as unsigned 0 to 255, so byte 0xFF becomes 255 rather than -1.
        int err_code = odpoved[komModul.GetPozDataPrinterPacket()] & 0x00FF;
        vysledek.ErrorID = Utils.ErrorIDs_tEnumConvertor.GetEnum(ErrorIDs_t.values(),err_code);

        return vysledek;
    }
}
