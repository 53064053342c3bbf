package com.pritavel.mpt5lib;

import com.pritavel.mpt5lib.NationalSpecific.PrintSetTypes;
import com.pritavel.mpt5lib.NationalSpecific.UtAndBmpMemoryTypes;

public class FP5DeviceBase
{
    //------------------------------------------------------------------
    //Funkce řidičů
    //------------------------------------------------------------------
    //Získání přihlášeného řidiče
    public static Drivers.Result GetLoggedDriver() throws Exception
    {
        //Získá instanci objektu komunikačního jádra
        MPT5 mpt5 = MPT5.GetMPT5Instance();
        if( mpt5 == null )
            throw new Exception();

        //Vrátí přihlášeného řidiče
        return (mpt5.drivers.GetLoggedDriver());
    }

    //Přihlásí zadaného řidiče jako aktuálního
    public static Drivers.Result SetCurrentDriver(String DriverName, int BirthYear) throws Exception
    {
        //Získá instanci objektu komunikačního jádra
        MPT5 mpt5 = MPT5.GetMPT5Instance();
        if( mpt5 == null )
            throw new Exception();

        //Vrátí výsledek přihlášení
        return (mpt5.drivers.SetCurrentDriver(DriverName,BirthYear));
    }

    //Odhlásí aktuálního řidiče
    public static Drivers.Result LogoutDriver() throws Exception
    {
        //Získá instanci objektu komunikačního jádra
        MPT5 mpt5 = MPT5.GetMPT5Instance();
        if( mpt5 == null )
            throw new Exception();

        //Vrátí výsledek odhlášení
        return (mpt5.drivers.LogoutDriver());
    }

    //------------------------------------------------------------------
    //Jízda s pevnou cenou
    //------------------------------------------------------------------
    //Zahájení jízdy s pevnou cenou
    public static FixedPriceJourney.Result StartFixedPriceJourney( double Price, String TextDescription ) throws Exception
    {
        //Získá instanci objektu komunikačního jádra
        MPT5 mpt5 = MPT5.GetMPT5Instance();
        if( mpt5 == null )
            throw new Exception();

        //Provede start jízdy
        return( mpt5.T_FixedPriceJourney.StartFixedPriceJourney(Price,TextDescription));
    }

    //------------------------------------------------------------------
    //Tarif jízda
    //------------------------------------------------------------------
    //Zahájení tarif jízdy
    public static TariffJourney.Result StartTariffJourney( byte TariffID ) throws Exception
    {
        //Získá instanci objektu komunikačního jádra
        MPT5 mpt5 = MPT5.GetMPT5Instance();
        if( mpt5 == null )
            throw new Exception();

        //Provede start jízdy
        return( mpt5.tariffJourney.StartTariffJourney(TariffID));
    }

    //------------------------------------------------------------------
    //Tisky
    //------------------------------------------------------------------
    //Vytisknutí standardních tisků bez identifikátoru
    public static PrintSets.Result PrintStandardPrintout( PrintSetTypes.PrintSetIDs_t t_PrintSetID ) throws Exception
    {
        //Získá instanci objektu komunikačního jádra
        MPT5 mpt5 = MPT5.GetMPT5Instance();
        if( mpt5 == null )
            throw new Exception();

        //Provede tisk
        return (mpt5.T_PrintSets.Print( t_PrintSetID));
    }

    //Vytisknutí standardních tisků s identifikátoru
    public static PrintSets.Result PrintStandardPrintout( PrintSetTypes.PrintSetIDs_t t_PrintSetID, int u32_ID ) throws Exception
    {
        //Získá instanci objektu komunikačního jádra
        MPT5 mpt5 = MPT5.GetMPT5Instance();
        if( mpt5 == null )
            throw new Exception();

        //Provede tisk
        return (mpt5.T_PrintSets.Print( t_PrintSetID, u32_ID));
    }

    //------------------------------------------------------------------
    //Vnější uživatelské sestavy
    //------------------------------------------------------------------
    //Tisky uživatelského tisku
    public static PrintUserTask.Result PrintUserTask( UtAndBmpElement[] at_ElementArray ) throws Exception
    {
        //Získá instanci objektu komunikačního jádra
        MPT5 mpt5 = MPT5.GetMPT5Instance();
        if( mpt5 == null )
            throw new Exception();

        //Tiskne uživatelský tisk bez hlavičky a patičky
        return (mpt5.T_PrintUserTask.PrintUserTask( at_ElementArray, PrintUserTask.ExternalPrintVariant.WITHOUT_HEAD_AND_HEEL ));
    }

    //Tisky uživatelského tisku
    public static PrintUserTask.Result PrintUserTask_Extended( UtAndBmpElement[] at_ElementArray, PrintUserTask.ExternalPrintVariant Variant ) throws Exception
    {
        //Získá instanci objektu komunikačního jádra
        MPT5 mpt5 = MPT5.GetMPT5Instance();
        if( mpt5 == null )
            throw new Exception();

        //Tiskne uživatelský tisk zadaným nastavením
        return (mpt5.T_PrintUserTask.PrintUserTask( at_ElementArray, Variant ));
    }

    //------------------------------------------------------------------
    //GPS
    //------------------------------------------------------------------

    //Nastaví požadovaný režim GPS
    public static GPS.ModeResult SetGpsMode( GPS.GpsMode NewMode ) throws Exception
    {
        //Získá instanci objektu komunikačního jádra
        MPT5 mpt5 = MPT5.GetMPT5Instance();
        if( mpt5 == null )
            throw new Exception();

        //Obsluha režimu GPS
        return (mpt5.gps.SetGpsMode(NewMode));
    }

    //Zjistí aktuální režim GPS
    public static GPS.ModeResult GetGpsMode() throws Exception
    {
        //Získá instanci objektu komunikačního jádra
        MPT5 mpt5 = MPT5.GetMPT5Instance();
        if( mpt5 == null )
            throw new Exception();

        //Obsluha režimu GPS
        return (mpt5.gps.GetGpsMode());
    }

    //Zjistí GPS pozici začátku jízdy
    public static GPS.PositionResult GetGpsStartRide() throws Exception
    {
        //Získá instanci objektu komunikačního jádra
        MPT5 mpt5 = MPT5.GetMPT5Instance();
        if( mpt5 == null )
            throw new Exception();

        //Čte GPS při začátku jízdy
        return (mpt5.gps.GetGpsPosition( Parameters.Individual_t.START_RIDE_GPS ));
    }

    //Zjistí GPS pozici konce jízdy
    public static GPS.PositionResult GetGpsEndRide() throws Exception
    {
        //Získá instanci objektu komunikačního jádra
        MPT5 mpt5 = MPT5.GetMPT5Instance();
        if( mpt5 == null )
            throw new Exception();

        //Čte GPS při konci jízdy
        return (mpt5.gps.GetGpsPosition( Parameters.Individual_t.END_RIDE_GPS ));
    }

    //Nastaví adresy začátku a konce jízdy
    public static GPS.AddressResult SetBeginEndJourneyAddress( String TextStartRide, String TextEndRide ) throws Exception
    {
        //Získá instanci objektu komunikačního jádra
        MPT5 mpt5 = MPT5.GetMPT5Instance();
        if( mpt5 == null )
            throw new Exception();

        //Uloží adresu místa zahájení a ukončení jízdy
        return (mpt5.gps.SetBeginEndJourneyAddress( TextStartRide, TextEndRide ));
    }

    //------------------------------------------------------------------
    //Uživatelské sestavy
    //------------------------------------------------------------------
    //Nahraje uživatelskou nebo bitmapovou paměť
    public static UtAndBmpMemories.Result WriteUtAndBitmapMemory( UtAndBmpMemoryTypes.BmpUtMemoryIDs t_MemoryType, UtAndBmpElement[] at_ElementArray ) throws Exception
    {
        //Získá instanci objektu komunikačního jádra
        MPT5 mpt5 = MPT5.GetMPT5Instance();
        if( mpt5 == null )
            throw new Exception();

        //Zapíše uživatelskou a bitmapovou paměť
        return (mpt5.T_UtAndBmpMemories.WriteUtBmpWithResult( t_MemoryType, at_ElementArray ));
    }

    //Načte údaje přepínače
    public static SwitchesModule.Result GetSwitches() throws Exception
    {
        //Získá instanci objektu komunikačního jádra
        MPT5 mpt5 = MPT5.GetMPT5Instance();
        if( mpt5 == null )
            throw new Exception();

        //Načte stavy všech přepínačů
        return (mpt5.T_SwitchesModule.GetSwitches());
    }

    //------------------------------------------------------------------
    //Fp5Lists
    //------------------------------------------------------------------
    //Obstará načtení slev nebo přirážek
    public static Lists.DiscountsOrSupplementsUserListResult GetDiscountsOrSupplementsList( Lists.DiscountsOrSupplementsUserList_t ListID) throws Exception
    {
        //Získá instanci objektu komunikačního jádra
        MPT5 mpt5 = MPT5.GetMPT5Instance();
        if( mpt5 == null )
            throw new Exception();

        //Načítá slev nebo přirážek
        return (mpt5.T_fp5Lists.GetDiscountsOrSupplementsList(ListID ));
    }

    //Obstará načtení smartových tarifů
    public static Lists.SmartTariffListResult GetSmartTariffList() throws Exception
    {
        //Získá instanci objektu komunikačního jádra
        MPT5 mpt5 = MPT5.GetMPT5Instance();
        if( mpt5 == null )
            throw new Exception();

        //Načítá smartových tarifů
        return (mpt5.T_fp5Lists.GetSmartTariffList());
    }

    //Obstará načtení skupin smartových tarifů
    public static Lists.SmartTariffGroupListResult GetSmartTariffGroupList() throws Exception
    {
        //Získá instanci objektu komunikačního jádra
        MPT5 mpt5 = MPT5.GetMPT5Instance();
        if( mpt5 == null )
            throw new Exception();

        //Načítá skupiny smartových tarifů
        return (mpt5.T_fp5Lists.GetSmartTariffGroupList());
    }

    //------------------------------------------------------------------
    //Směny
    //------------------------------------------------------------------
    //Načte směnu podle ID
    public static Workshifts.Result GetWorkshift( int ID ) throws Exception
    {
        //Získá instanci objektu komunikačního jádra
        MPT5 mpt5 = MPT5.GetMPT5Instance();
        if( mpt5 == null )
            throw new Exception();

        //Načítá směnu
        return (mpt5.T_workshifts.GetWorkshift(ID));
    }

}
