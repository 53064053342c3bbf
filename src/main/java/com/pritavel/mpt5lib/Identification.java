/*
 * Reports the taximeter's serial number and car plate text. GetIdentificationMPT5 checks the MPT5
 * instance and its communication state, takes the serial number from the cached aktStav and
 * fetches the plate through GetSPZ with one parameter request.
 */
package com.pritavel.mpt5lib;

import java.io.UnsupportedEncodingException;

public class Identification
{

    public enum ErrorIDs_t
    {
        OK,
        OTHER_ERROR,
        TAX_IN_OFF
    }


    public class Result
    {
        public ErrorIDs_t ErrorID;

        public IdentificationMPT5 identification;
    }

    public class IdentificationMPT5
    {
        public String PlateNum;
        public int SerialNumber;

        void Release()
        {
            this.PlateNum = null;
        }
    }



    /**
     *  Zjistí sériové číslo a SPZ taxametru.
     * @return výsledek s identifikací taxametru
     */
    Result GetIdentificationMPT5()
    {
        Result result = new Result();
        MPT5 mpt5 = MPT5.GetMPT5Instance();
        if (mpt5 == null)
        {
            result.ErrorID = ErrorIDs_t.OTHER_ERROR;
            return result;
        }
        if (mpt5.GetCommunicationProblemState() != null)
        {
            result.ErrorID = Utils.ErrorIDs_tEnumConvertor.GetErrorTaxiOffEnum(ErrorIDs_t.values());
            return result;
        }



        // Without cached state the call fails with OTHER_ERROR before any plate request is sent.
        TaximeterState aktSt = mpt5.aktStav;
        if (aktSt == null)
        {
            result.ErrorID = ErrorIDs_t.OTHER_ERROR;
            return result;
        }


        result.identification = new IdentificationMPT5();
        result.identification.SerialNumber = aktSt.GetSerialNumber();
        result.identification.PlateNum = GetSPZ();

        result.ErrorID = ErrorIDs_t.OK;
        return result;
    }

    String GetSPZ()
    {
        ZakladKomunikace komModul = new ZakladKomunikace();
        // A missing reply yields null, and GetIdentificationMPT5 still reports OK with PlateNum
        // null.
        byte[] ret = komModul.s8_SendRequestKonfigTaximeterPARAM_VALUE_GET_REQsKontrolou(2017);
        if (ret == null) return null;

        String s_CarPlate;
        try
        {
            int poz_data_text = komModul.GetPozDataTaximeterPacket()+3;
            // Text starts three bytes after the data position and leaves out the packet's last two
            // bytes; it ends at the first NUL if one is present.
            String carPlateText = new String(ret, poz_data_text, ret.length  - 2 - poz_data_text, "ASCII");
            int konecTextu = carPlateText.indexOf('\0');
            s_CarPlate = (konecTextu >= 0) ? carPlateText.substring(0, konecTextu) : carPlateText;
        }
        catch(UnsupportedEncodingException e)
        {
            e.printStackTrace();
            s_CarPlate = "unknown";
        }
        return s_CarPlate;
    }




}
