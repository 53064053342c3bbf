/*
 * Drives the taximeter through the MPT5 singleton: it changes its state, writes drive parameters
 * into its memory and wakes the terminal. Each operation builds a request, sends it through a
 * fresh ZakladKomunikace and reduces the reply to an error enum. SetChangeState and SetParameter
 * first reject a missing MPT5 instance as OTHER_ERROR and a non-null communication problem state
 * as TAX_IN_OFF. A reply counts as success only when its first data byte is 0. The inner Data
 * class serialises one parameter into the byte layout that SetParameter sends.
 */
package com.pritavel.mpt5lib;

public class ParameterOfDrive
{
    /**
     * SetChangeState accepts only FREE, HIRED and KASA; UNKNOWN and OFF yield OTHER_ERROR.
     */
    public enum TaxiState
    {
        FREE,
        HIRED,
        KASA,
        UNKNOWN,
        OFF
    }

    public enum ParameterType
    {
        TARIFF,
        SUPPLEMENT,
        DISCOUNT_ABSOLUTE,
        DISCOUNT_PERCENT
    }

    public enum TaximeterWakeUpErrorIDs_t
    {
        OK_IS_WAKEN_UP,
        OTHER_ERROR;
    }

    public class ResultTaximeterWakeUp
    {
        public TaximeterWakeUpErrorIDs_t ErrorID;
    }

    public enum ErrorIDs_t
    {
        OK,
        OTHER_ERROR,
        TAX_IN_OFF
    }


    /** Vysledek operace. */
    public class Result
    {
        public ErrorIDs_t ErrorID;
    }

    /** Zpusobi ze se terminal uvede (pokud uz tomu tak nebylo drive) do uzivale zvoleneho stavu. */
    Result SetChangeState(TaxiState newTaxametersState)
    {
        Result vysledek = new Result();

        MPT5 mpt5 = MPT5.GetMPT5Instance();

        if(mpt5==null)
        {
            vysledek.ErrorID = ErrorIDs_t.OTHER_ERROR;
            return vysledek;
        }
        else if(mpt5.GetCommunicationProblemState()!=null)
        {
            vysledek.ErrorID = ErrorIDs_t.TAX_IN_OFF;
            return vysledek;
        }

        // Written before the state request; if this write fails, no state change is sent.
        boolean uspesnostZapisuParametru = mpt5.T_Parameters.SetInternalControlApsEnable((byte)0);
        if(uspesnostZapisuParametru==false)
        {
            vysledek.ErrorID = ErrorIDs_t.OTHER_ERROR;
            return vysledek;
        }

        byte nastavovanyStav;

        // Maps the state to the single payload byte: HIRED sends 10, FREE sends 2, and KASA sends
        // 21 or 11 depending on mpt5.aktStav.IsFixedPrice().
        switch (newTaxametersState)
        {
            case HIRED:
                nastavovanyStav = 10;
                break;

            case FREE:
                nastavovanyStav = 2;
                break;

            case KASA:
                TaximeterState aktSt = mpt5.aktStav;

                // KASA needs the current state to pick its code, so without it nothing is sent.
                if(aktSt==null)
                {
                    vysledek.ErrorID = ErrorIDs_t.OTHER_ERROR;
                    return vysledek;
                }

                if(aktSt.IsFixedPrice()==true)
                    nastavovanyStav = 21; //vstup do kase s fix cenou
                else
                    nastavovanyStav = 11; //vstup do kase bez fix ceny
                break;

            default: //default slouzi k osetreni stavu UNKNOWN a OFF
                vysledek.ErrorID = ErrorIDs_t.OTHER_ERROR;
                return vysledek;
        }


        ZakladKomunikace komModul = new ZakladKomunikace();

        // One-byte payload with the default timeout; a null reply (no answer) is reported as
        // OTHER_ERROR.
        byte[] odpoved = komModul.s8_SendRequest(ZakladKomunikace.Cmd_IDs_t.TAXIMETER_REQUEST, ZakladKomunikace.Cmd_IDs_t.TAXAMETER_ANSWER, ZakladKomunikace.Cmd_TypPak_taximeter.TYP_PAK_ZMENA_STAVU_DOTAZ, ZakladKomunikace.Cmd_TypPak_taximeter.TYP_PAK_ZMENA_STAVU_ODP, false, new byte[]{nastavovanyStav}, true, ZakladKomunikace.TIMEOUT_MSx100_DEFAULT);

        if(odpoved==null)
        {
            vysledek.ErrorID = ErrorIDs_t.OTHER_ERROR;
            return vysledek;
        }

        // Only a 0 in the first data byte of the taximeter packet gives OK; any other value gives
        // OTHER_ERROR.
        vysledek.ErrorID = (odpoved[komModul.GetPozDataTaximeterPacket()] == 0) ? (ErrorIDs_t.OK) : (ErrorIDs_t.OTHER_ERROR);
        return vysledek;
    }

    /** Zapise zadanou hodnotu parametru do pameti MPT5. */
    Result SetParameter(ParameterType parameterType, double value, String textualDescription)
    {
        Result vysledek = new Result();

        // Built before the instance checks, so the serialisation inputs are fixed even when the
        // request is never sent.
        Data data = new Data(parameterType, value, textualDescription);

        MPT5 mpt5 = MPT5.GetMPT5Instance();

        if(mpt5==null)
        {
            vysledek.ErrorID = ErrorIDs_t.OTHER_ERROR;
            return vysledek;
        }
        else if(mpt5.GetCommunicationProblemState()!=null)
        {
            vysledek.ErrorID = ErrorIDs_t.TAX_IN_OFF;
            return vysledek;
        }


        ZakladKomunikace komModul = new ZakladKomunikace();

        // Uses a 10 second timeout instead of the default one used for state changes.
        byte[] odpoved = komModul.s8_SendRequest(ZakladKomunikace.Cmd_IDs_t.TAXIMETER_REQUEST, ZakladKomunikace.Cmd_IDs_t.TAXAMETER_ANSWER, ZakladKomunikace.Cmd_TypPak_taximeter.TYP_PAK_KONF_JIZDY_DOTAZ, ZakladKomunikace.Cmd_TypPak_taximeter.TYP_PAK_KONF_JIZDY_ODP, false, data.GetData(), true, ZakladKomunikace.TIMEOUT_10SEC);

        // For TARIFF this write happens after the request whether or not a reply arrived, and its
        // result is not checked.
        if(parameterType==ParameterType.TARIFF)
            mpt5.T_Parameters.SetInternalControlApsEnable((byte)0);

        if(odpoved==null)
        {
            vysledek.ErrorID = ErrorIDs_t.OTHER_ERROR;
            return vysledek;
        }

        vysledek.ErrorID = (odpoved[komModul.GetPozDataTaximeterPacket()] == 0) ? (ErrorIDs_t.OK) : (ErrorIDs_t.OTHER_ERROR);
        return vysledek;
    }

    /** Pokusi se vzbudit terminal a podle stavu tiskarny vyhodnoti, zda je vzbuzen. */
    ResultTaximeterWakeUp WakeUpTaximeter()
    {
        ResultTaximeterWakeUp vysledek = new ResultTaximeterWakeUp();

        // With one attempt the loop body runs once; raising this count repeats the whole wake,
        // read and check sequence.
        int pocet_bud_pokusu=1;

        for(int i=0; i<pocet_bud_pokusu; i++)
        {
            ZakladKomunikace komModul = new ZakladKomunikace();

            // Wake request with four 0xFF bytes; its reply is not inspected.
            komModul.s8_SendRequest(ZakladKomunikace.Cmd_IDs_t.SYSTEM_WAKEUP_REQ, ZakladKomunikace.Cmd_IDs_t.UNKNOW_COMMAND_ANSWER, new byte[]{(byte)255,(byte)255,(byte)255,(byte)255}, false);

            // Short pause before querying the state; an interrupt just ends the pause early.
            try{Thread.sleep(10);}  //pauza po probuzeni
            catch (InterruptedException e) {/* ok */}

            ZakladKomunikace komModul1 = new ZakladKomunikace();

            byte[] odpoved = komModul1.s8_SendRequestPARAM_VALUE_GET_REQsKontrolou(Parameters.Individual_t.FP5_ACTUAL_STATE);

            if(odpoved != null)
            {
                // 32-bit value read by Utils.Ziskej32bMSB_LSB starting three bytes past the
                // printer packet data offset.
                int status = Utils.Ziskej32bMSB_LSB(odpoved, komModul1.GetPozDataPrinterPacket()+3);

                // Status 9 needs a confirmed switch to state 2 within 1 second, status 8 falls
                // through to failure, and any other status counts as awake; e.g. status 5 gives
                // OK_IS_WAKEN_UP, status 9 with reply byte 1 gives OTHER_ERROR.
                if(status==9)
                {
                    ZakladKomunikace komModul2 = new ZakladKomunikace();

                    byte[] odpoved2 = komModul2.s8_SendRequest(ZakladKomunikace.Cmd_IDs_t.TAXIMETER_REQUEST, ZakladKomunikace.Cmd_IDs_t.TAXAMETER_ANSWER, ZakladKomunikace.Cmd_TypPak_taximeter.TYP_PAK_ZMENA_STAVU_DOTAZ, ZakladKomunikace.Cmd_TypPak_taximeter.TYP_PAK_ZMENA_STAVU_ODP, false, new byte[]{2}, true, ZakladKomunikace.TIMEOUT_1SEC);

                    if(odpoved2!=null && odpoved2[komModul2.GetPozDataTaximeterPacket()]==0)
                    {
                        vysledek.ErrorID = TaximeterWakeUpErrorIDs_t.OK_IS_WAKEN_UP;
                        return vysledek;
                    }
                }
                else if(status!=8)
                {
                    vysledek.ErrorID = TaximeterWakeUpErrorIDs_t.OK_IS_WAKEN_UP;
                    return vysledek;
                }
            }
        }

        // Reached when the state read returned null or when status 8 or 9 did not lead to success.
        vysledek.ErrorID = TaximeterWakeUpErrorIDs_t.OTHER_ERROR;
        return vysledek;
    }

    /**
     * Serialises one drive parameter. The constructor sets the value length and parameter ID from
     * the type: TARIFF 1 byte/ID 1, SUPPLEMENT 4/2, DISCOUNT_ABSOLUTE 4/3, DISCOUNT_PERCENT 1/4.
     */
    class Data
    {
        ParameterType parameterType;
        int DelkaHodnoty;
        byte IDParametru;
        double Value;
        String TextovyPopis;

        private Data()
        {}

        private Data(ParameterType parameterType, double value, String textualDescription)
        {
            this.parameterType = parameterType;
            this.TextovyPopis = textualDescription;
            Value = value;

            switch (parameterType)
            {
                case TARIFF:
                    DelkaHodnoty = 1;
                    IDParametru = 1;
                    break;
                case SUPPLEMENT:
                    DelkaHodnoty = 4;
                    IDParametru = 2;

                    break;
                case DISCOUNT_ABSOLUTE:
                    DelkaHodnoty = 4;
                    IDParametru = 3;
                    break;
                case DISCOUNT_PERCENT:
                    DelkaHodnoty = 1;
                    IDParametru = 4;
                    break;
            }
        }

        boolean result = false;

        /**
         * Layout is a 2-byte ID, then a 1- or 4-byte value, then an 11-byte text area; e.g.
         * SUPPLEMENT 12.5 gives 17 bytes, with 1250 in bytes 2 to 5 and the text from byte 6.
         */
        byte[] GetData()
        {
            byte[] odesilanaData = new byte[2 + DelkaHodnoty + 11];   //2 bajty ID parametru, hodnota a 11 bajtu pro text

            Utils.Nastav16bUnsignedMSB_LSB_doPole(odesilanaData, 0, (int) IDParametru);

            byte HodnotaByte=0;
            int HodnotaInt=0;

            switch (parameterType) //prevod hodnoty podle typu parametru
            {
                case TARIFF:
                case DISCOUNT_PERCENT:
                    // (byte)255 is -1, so the mask keeps every bit and the byte cast keeps the low
                    // 8 bits; the fraction is truncated, e.g. 3.7 gives 3 and 300 gives 44.
                    HodnotaByte = (byte) ((int) Value & ((byte)255));
                    break;

                case SUPPLEMENT:
                case DISCOUNT_ABSOLUTE:
                    // Scaled by 100 and truncated toward zero, so 12.5 becomes 1250 and parts of a
                    // hundredth are dropped.
                    HodnotaInt =  (int)(Value*100);
                    break;
            }

            switch (DelkaHodnoty) //zapis hodnoty podle jeji delky
            {
                case 1:
                    odesilanaData[2] = HodnotaByte;
                    break;

                case 4:
                    Utils.Nastav32bUnsignedMSB_LSB_doPole(odesilanaData, 2, HodnotaInt);
                    break;
            }

            int poz_text = 2 + DelkaHodnoty;

            // With null text all 11 text bytes stay 0.
            if(TextovyPopis!=null)
            {
                byte []bajtyText = Utils.PrekodujTtext(TextovyPopis);

                int i;
                // At most 10 recoded bytes are copied, so the last byte of the text area always
                // stays 0.
                for (i = 0; i<10 && i<bajtyText.length; i++)
                    odesilanaData[poz_text+i] = bajtyText[i];
            }

            return odesilanaData;
        }
    }

}
