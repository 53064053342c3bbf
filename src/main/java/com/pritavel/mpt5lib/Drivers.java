package com.pritavel.mpt5lib;

import java.io.UnsupportedEncodingException;

//Evidence řidičů
public class  Drivers
{
    //Výsledky všech funkcí
    public enum ErrorIDs_t
    {
        OK,//00h - všechno v pořádku
        TAXIMETER_NOT_IN_FREE,//01h - taxametr není ve volném stavu
        MENU_IS_SHOWN,//02h - zobrazeno menu
        PRIVATE_MODE_IS_ACTIVE,//03h - aktivní privátní jízda
        MULTIPLE_DRIVERS_NOT_ENABLED,//04h - přihlašování řidičů není povoleno
        SAME_DRIVER_ALREADY_LOGGED_IN_OR_UNSUPPORTED_LOGOUT,//05h - stejný řidič již je přihlášen nebo odhlašování neaktivního nebo neaktivní řidič
        ERROR_CODE_6,//06h - Neobsazen. Tato hodnota nesmí být použita
        INVALID_DRIVER_FORMAT,//07h - neplatný formát řidiče
        OTHER_ERROR,//FFh - zbývající možné důvody chyby - DŮLEŽITÉ POZOR!!! Tato položka musí vždy končit hodnotou FFh
        TAX_IN_OFF//Není připojen vypocet
    }

    //Pro uložení řidič údajů
    public class Driver
    {
        public String DriverName;
        public int BirthYear;

        public Driver( String DriverName, int BirthYear )
        {
            this.DriverName = DriverName;
            this.BirthYear  =BirthYear;
        }
    }

    //Výsledky činností
    public class Result
    {
        public ErrorIDs_t ErrorID;//Výsledek činností
        public Driver driver;//Jen u čtení

        public Result()
        {
            driver = null;
        }
    }

    //Získání přihlášeného řidiče
    Result GetLoggedDriver()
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
            result.ErrorID= ErrorIDs_t.TAX_IN_OFF;
            return result;
        }

        ZakladKomunikace komRidici = new ZakladKomunikace();
        byte ret[]= komRidici.s8_SendRequestPARAM_VALUE_GET_REQsKontrolou(Parameters.Individual_t.DRIVER_IDENTIFICATION );
        if( ret == null )
        {
            result.ErrorID=ErrorIDs_t.OTHER_ERROR;
            return result;
        }

        result.ErrorID=ErrorIDs_t.OK;
        result.driver=ParseGetLoggedDriver(ret,komRidici);

        return result;
    }

    //Parsuje form getter na driver
    Driver ParseGetLoggedDriver( byte[] prichoziBajty, ZakladKomunikace komRidici )
    {
        //Potřebný odstup pro získání dat
        final int ze_start = 3;
        final int ze_end   = 34;
        //Výsledné údaje o řidiči
        String StrDriverName= "";
        int    BirthYear;
        //Získání jména
        int poz_data = komRidici.GetPozDataPrinterPacket();
        for( int i=poz_data+ze_start; (i<poz_data+ze_end) && (prichoziBajty[i]!=(byte)0); i++ )
        {
            try
            {
                StrDriverName+=new String(new byte[]{prichoziBajty[i]},"windows-1250");
            }
            catch( UnsupportedEncodingException e )
            {
                StrDriverName+="?";
            }
        }
        //Získání roku narození
        BirthYear = Utils.Ziskej16bUnsignedMSB_LSB(prichoziBajty,poz_data+ze_end);
        //Vrácení řidiče
        return new Driver( StrDriverName, BirthYear );
    }

    Result SetCurrentDriver(String DriverName,int BirthYear)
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
            result.ErrorID= ErrorIDs_t.TAX_IN_OFF;
            return result;
        }


        //Vybaví data ze strukturovaných dat do pole
        final int ze_start=0;
        final int ze_end = 30;

        //Data příkazu
        byte []data= new byte[41];

        //Předpřprava jména
        byte []bajty;
        try
        {
            bajty = DriverName.getBytes("Windows-1250");

            //Uloží data pokud je ještě jméno, tak byty věku zůstanou nastaveny na nulu =nikdo nespecifikované
            for( int i=ze_start; i<ze_end && i<bajty.length; i++ )
                data[i] = bajty[i];
        }
        catch( UnsupportedEncodingException e1 )
        {
            e1.printStackTrace();
        }

        //Uloží věk
        Utils.Nastav16bUnsignedMSB_LSB_doPole(data,ze_end+1,BirthYear);

        //Předání dat
        ZakladKomunikace komRidici = new ZakladKomunikace();
        byte []ret=komRidici.s8_SendRequest(ZakladKomunikace.Cmd_IDs_t.DRIVER_LOGIN_REQ,ZakladKomunikace.Cmd_IDs_t.DRIVER_LOGIN_ANSWER,data);

        if( ret==null )
        {
            //Vrátí chybu podobu spojení
            result.ErrorID=ErrorIDs_t.OTHER_ERROR;
            return result;
        }

        //Získání chybového kódu
        int err_code = ret[komRidici.GetPozDataPrinterPacket()]&0xff;

        //Vrácení řidiče při úspěchu
        if( err_code == 0x00 )
        {
            result.driver = new Driver(DriverName,BirthYear);
            result.ErrorID=ErrorIDs_t.OK;
            return result;
        }

        //Nastavení chybového kódu
        if( err_code == ErrorIDs_t.ERROR_CODE_6.ordinal() )
            result.ErrorID=ErrorIDs_t.OTHER_ERROR;
        else
            result.ErrorID=Utils.ErrorIDs_tEnumConvertor.GetEnum(ErrorIDs_t.values(),err_code);

        return result;
    }

    Result LogoutDriver()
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
            result.ErrorID= ErrorIDs_t.TAX_IN_OFF;
            return result;
        }

        //Předání dat
        ZakladKomunikace komRidici = new ZakladKomunikace();
        byte []ret=komRidici.s8_SendRequest(ZakladKomunikace.Cmd_IDs_t.DRIVER_LOGOUT_REQ,ZakladKomunikace.Cmd_IDs_t.DRIVER_LOGOUT_ANSWER,null);

        if( ret==null )
        {
            //Vrátí chybu podobu spojení
            result.ErrorID=ErrorIDs_t.OTHER_ERROR;
            return result;
        }

        //Získání chybového kódu
        int err_code = ret[komRidici.GetPozDataPrinterPacket()]&0xff;

        //Úspěšné odhlášení
        if( err_code == 0x00 )
        {
            result.ErrorID=ErrorIDs_t.OK;
            return result;
        }

        //Nastavení chybového kódu
        if( err_code == ErrorIDs_t.ERROR_CODE_6.ordinal() )
            result.ErrorID=ErrorIDs_t.OTHER_ERROR;
        else
            result.ErrorID=Utils.ErrorIDs_tEnumConvertor.GetEnum(ErrorIDs_t.values(),err_code);

        return result;
    }
}
