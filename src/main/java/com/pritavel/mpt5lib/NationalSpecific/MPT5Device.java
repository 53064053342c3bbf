/*
 * Gives static access to MPT5 taximeter functions: registering a state listener, changing the taxi
 * state, setting drive parameters, and reading identification and the tariff list. Each call
 * forwards to the same-named static method of MPT5DeviceBase, naming that class explicitly so that
 * the hiding static method here does not call itself.
 */
package com.pritavel.mpt5lib.NationalSpecific;

import com.pritavel.mpt5lib.Identification;
import com.pritavel.mpt5lib.MPT5DeviceBase;
import com.pritavel.mpt5lib.ParameterOfDrive;
import com.pritavel.mpt5lib.TariffListModule;
import com.pritavel.mpt5lib.TaximeterState;

public class MPT5Device extends MPT5DeviceBase {

    public static void SetOnCurrentStateListener(TaximeterState.OnCurrentStateListener listener) throws Exception {
        MPT5DeviceBase.SetOnCurrentStateListener(listener);
    }

    public static ParameterOfDrive.Result SetChangeState(ParameterOfDrive.TaxiState taxiState) throws Exception {
        return MPT5DeviceBase.SetChangeState(taxiState);
    }

    /**
     * Two overloads take an int or a double Value, and Java picks one by the argument's static
     * type, so an int literal reaches the int version.
     */
    public static ParameterOfDrive.Result SetParameterOfDrive(int Value, ParameterOfDrive.ParameterType ParameterType, String TextDescription) throws Exception {
        return MPT5DeviceBase.SetParameterOfDrive(Value, ParameterType, TextDescription);
    }

    public static ParameterOfDrive.Result SetParameterOfDrive(double Value, ParameterOfDrive.ParameterType ParameterType, String TextDescription) throws Exception {
        return MPT5DeviceBase.SetParameterOfDrive(Value, ParameterType, TextDescription);
    }

    public static Identification.Result GetIdentification() throws Exception {
        return MPT5DeviceBase.GetIdentification();
    }

    public static TariffListModule.Result GetTariffList() throws Exception {
        return MPT5DeviceBase.GetTariffList();
    }

}
