package com.pritavel.mpt5lib;

public class MPT5DeviceBase
{
    /**
     * Nastavit posluchace stavu Taxametru
     * @param listener - posluchac
     * @throws Exception
     */
    public static void SetOnCurrentStateListener(TaximeterState.OnCurrentStateListener listener) throws Exception {
        MPT5 mpt5 = MPT5.GetMPT5Instance();
        if (mpt5 == null) throw new Exception();
        mpt5.aktStav.CurrentStateListener = listener;
    }

    // Nastavit stav jizdy
    public static ParameterOfDrive.Result SetChangeState(ParameterOfDrive.TaxiState taxiState)
            throws Exception
    {
        MPT5 mpt5 = MPT5.GetMPT5Instance();
        if (mpt5 == null) throw new Exception();
        return mpt5.parameterOfDrive.SetChangeState(taxiState);
    }

    /**
     * Nastavit celociselny parametr jizdy.
     * @param Value - nastavovana hodnota.
     * @param ParameterType - typ parametru.
     * @param TextDescription - textovy popis.
     * @throws Exception - pokud neni inicializovan MPT5.
     * */
    public static ParameterOfDrive.Result SetParameterOfDrive(int Value, ParameterOfDrive.ParameterType ParameterType, String TextDescription)
            throws Exception
    {
        MPT5 mpt5 = MPT5.GetMPT5Instance();
        if (mpt5 == null) throw new Exception();
        return mpt5.parameterOfDrive.SetParameter(ParameterType, Value, TextDescription);
    }

    /**
     * Nastavit desetinny parametr jizdy.
     * @param Value - nastavovana hodnota.
     * @param ParameterType - typ parametru.
     * @param TextDescription - textovy popis.
     * @throws Exception - pokud neni inicializovan MPT5.
     * */
    public static ParameterOfDrive.Result SetParameterOfDrive(double Value, ParameterOfDrive.ParameterType ParameterType, String TextDescription)
            throws Exception
    {
        MPT5 mpt5 = MPT5.GetMPT5Instance();
        if (mpt5 == null) throw new Exception();
        return mpt5.parameterOfDrive.SetParameter(ParameterType, Value, TextDescription);
    }

    /**
     * Metoda pro probuzeni taxametru
     * */
    public static ParameterOfDrive.ResultTaximeterWakeUp WakeUpTaximeter()
            throws Exception
    {
        MPT5 mpt5 = MPT5.GetMPT5Instance();
        if (mpt5 == null) throw new Exception();
        return mpt5.parameterOfDrive.WakeUpTaximeter();
    }

    /**
     * Get taximeter and firmware version and identification
     * */
    public static Identification.Result GetIdentification() throws Exception {
        MPT5 mpt5 = MPT5.GetMPT5Instance();
        if (mpt5 == null) throw new Exception();
        return mpt5.T_Identification.GetIdentificationMPT5();
    }

    /**
     * Get tariff, scroll segnemnt ID, list
     * **/
    public static TariffListModule.Result GetTariffList() throws Exception {
        MPT5 mpt5 = MPT5.GetMPT5Instance();
        if (mpt5 == null) throw new Exception();
        return mpt5.T_TariffListModule.GetListAPI();
    }
}
