package com.pritavel.mpt5lib;

public class FixedPriceJourney
{
    public enum ErrorIDs_t
    {
        OK,							//00h - všechno v pořádku
        FUNCTIONALITY_DISABLED,		//01h - funkce není povolena
        BLOCKED_BY_TAXIMETER_STATE,	//02h - zakázáno ve stavu taxametru
        INVALID_PRICE,				//03h - neplatná cena
        OTHER_ERROR,				//FFh – zbývající možné důvody chyby - DŮLEIITÉ: Tato položka musí vždy končit hodnotou FFh.
        TAX_IN_OFF//Není připojen vypocet
    };
    public class Result
    {
        public ErrorIDs_t ErrorID;//Výsledek činností
    }

    Result StartFixedPriceJourney( double Price, String TextDescription )
    {
        Result result = new Result();

        MPT5 mpt5 = MPT5.GetMPT5Instance();
        if( mpt5 == null )
        {
            result.ErrorID=ErrorIDs_t.OTHER_ERROR;
            return result;
        }

        if( mpt5.GetCommunicationProblemState() != null )
        {
            result.ErrorID= ErrorIDs_t.BLOCKED_BY_TAXIMETER_STATE;
            return result;
        }

        final int FW9_1_INFO_LEN	= 10;
        final int FW9_1_TEXT_LEN	= 11;

        byte []as8_Request = new byte[ FW9_1_TEXT_LEN + 4 ];

        byte bajtyText[]= Utils.PrekodujTtext( TextDescription );

        //Ulož text a zbytek vyplň nulami
        for( int i=0; i<FW9_1_TEXT_LEN; i++ )
            as8_Request[i]=0;
        for( int i=0; i<bajtyText.length && i<FW9_1_TEXT_LEN; i++ )
            as8_Request[i]=bajtyText[i];

        //Cena v setinách, zaokrouhlená
        as8_Request[FW9_1_TEXT_LEN+0] = (byte)(((int)Math.round(100*Price))>>24);
        as8_Request[FW9_1_TEXT_LEN+1] = (byte)(((int)Math.round(100*Price))>>16);
        as8_Request[FW9_1_TEXT_LEN+2] = (byte)(((int)Math.round(100*Price))>>8);
        as8_Request[FW9_1_TEXT_LEN+3] = (byte)(((int)Math.round(100*Price))>>0);

        ZakladKomunikace komModul = new ZakladKomunikace();
        byte []ret=komModul.s8_SendRequest(ZakladKomunikace.Cmd_IDs_t.START_CONTRACT_JOURNEY_REQ,ZakladKomunikace.Cmd_IDs_t.START_CONTRACT_JOURNEY_ANSWER,as8_Request,FW9_1_INFO_LEN);
        if( ret==null )
        {
            //Vrátí chybu podobu spojení
            result.ErrorID=Utils.ErrorIDs_tEnumConvertor.GetErrorOtherEnum(ErrorIDs_t.values());
            return result;
        }

        int ErrCode = ret[komModul.GetPozDataPrinterPacket()]&0xff;
        result.ErrorID=Utils.ErrorIDs_tEnumConvertor.GetEnum(ErrorIDs_t.values(),ErrCode);

        return result;
    }

}
