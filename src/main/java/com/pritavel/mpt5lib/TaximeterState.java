/*
 * Decodes the taximeter's current-state record and keeps the latest decoded snapshot for other
 * threads to read. ZpracovanaPrichoziData filters incoming frames and posts a 133-byte copy of a
 * matching record to an Android Handler. Parse turns such an array into a TaxiCurrentState,
 * updates the on/off flag, publishes the snapshot under Lock and notifies the optional listener.
 * NastavVypnuto posts a synthetic record that Parse maps to OFF.
 */
package com.pritavel.mpt5lib;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class TaximeterState
{
    MPT5 mpt5;
    /**
     * Static, so every instance shares this lock, although taximeter_on belongs to each instance.
     */
    static Object tax_connected_lock = new Object();

    boolean taximeter_on;

    Object Lock = new Object();

    protected TaxiCurrentState ActualTaxiState = new TaxiCurrentState();
    OnCurrentStateListener CurrentStateListener = null;

    /**
     * Record length copied into each message; Parse reads offsets 0 to 132, so it needs exactly
     * this many bytes.
     */
    int pocetB = 133;

    int POZ_StavTax = 10;
    final int STAV_Tax_Sleep = 1;
    final int STAV_Tax_Vyp = 3;

    public TaximeterState(MPT5 mpt5)
    {
        this.mpt5 = mpt5;
    }

    /**
     * Accepts only command 8 whose byte just before PozData equals 1; the record itself starts one
     * byte after PozData. Returning false lets the caller try other handlers.
     */
    public boolean ZpracovanaPrichoziData(ArrayList<Byte> PrichoziData, int Cmd, int DataLen, byte indexDat, int PozData, Handler h)
    {
        if(Cmd != 8)
        {
            return false;
        }
        if(PrichoziData.get(PozData -1) != 1)
        {
            return false;
        }
        SendMessage(h, mpt5.MSG_AKT_ST, PrichoziData, PozData + 1);
        return true;
    }

    void SendMessage(Handler h, int MSG_TYPE, ArrayList<Byte> PrichoziData, int PozData)
    {
        // PrichoziData must hold at least pocetB bytes from PozData on, or ArrayList.get throws
        // IndexOutOfBoundsException.
        byte[] sendB = new byte[pocetB];

            for(int zx = 0; zx < sendB.length; zx++)
            {
                sendB[zx] = PrichoziData.get(PozData + zx);
            }


        Message msg = new Message();
        msg.what = MSG_TYPE;
        msg.obj = sendB;
        h.sendMessage(msg);

    }

    /**
     * Every byte is zero except the state byte, which is set to STAV_Tax_Vyp, so Parse yields
     * State OFF and taximeter_on false.
     */
    public void NastavVypnuto(Handler h, int MSG_TYPE)
    {
        byte[] sendB = new byte[pocetB];
        sendB[POZ_StavTax] = STAV_Tax_Vyp;

        Message msg = new Message();
        msg.what = MSG_TYPE;
        msg.obj = sendB;
        h.sendMessage(msg);
    }

    void SetTaximeterOn(boolean b)
    {
        synchronized (tax_connected_lock)
        {
            taximeter_on = b;
        }
    }

    public boolean GetTaximeterOn()
    {
        synchronized (tax_connected_lock)
        {
            return taximeter_on;
        }
    }

    public void Parse(byte[] arr)
    {
        TaxiCurrentState currentState = new TaxiCurrentState();

        // Masking with 0xFF reads the byte as unsigned, so 0xC8 gives 200 rather than -56.
        currentState.Day = arr[0] & 0xFF;
        currentState.Month = arr[1] & 0xFF;
        currentState.Year = arr[2] & 0xFF;
        currentState.Hour = arr[3] & 0xFF;
        currentState.Minute = arr[4] & 0xFF;
        currentState.Second = arr[5] & 0xFF;

        currentState.SerialNumber = Utils.getMSBLSB(arr, 6, 4);



        // State byte 1 or 3 gives OFF, and 2 gives FREE. 10 and 20 both give HIRED, and they
        // differ only in IsFixedPrice. 11/12 and 21/22 give KASA, and any other value gives
        // UNKNOWN.
        if(arr[POZ_StavTax] == STAV_Tax_Sleep) currentState.State = ParameterOfDrive.TaxiState.OFF;
        else if (arr[POZ_StavTax] == 2) currentState.State = ParameterOfDrive.TaxiState.FREE;
        else if (arr[POZ_StavTax] == STAV_Tax_Vyp) currentState.State = ParameterOfDrive.TaxiState.OFF;
        else if(arr[POZ_StavTax] == 10)
        {
            currentState.IsFixedPrice = false;
            currentState.State = ParameterOfDrive.TaxiState.HIRED;
        }
        else if(arr[POZ_StavTax] == 11 || arr[POZ_StavTax] == 12)  currentState.State = ParameterOfDrive.TaxiState.KASA;
        else if(arr[POZ_StavTax] == 20)
        {
            currentState.IsFixedPrice = true;
            currentState.State = ParameterOfDrive.TaxiState.HIRED;
        }
        else if(arr[POZ_StavTax] == 21 || arr[POZ_StavTax] == 22) currentState.State = ParameterOfDrive.TaxiState.KASA;
        else currentState.State = ParameterOfDrive.TaxiState.UNKNOWN;

        // The taximeter counts as on for every state byte except 1 and 3, including unknown
        // values.
        SetTaximeterOn(arr[POZ_StavTax] != STAV_Tax_Vyp && arr[POZ_StavTax] != STAV_Tax_Sleep);

        currentState.BeginJourney = new GeneralTypes().new T_TimeDate(arr, 13);
        currentState.EndJourney = new GeneralTypes().new T_TimeDate(arr, 19);

        currentState.JourneyDistance_m = Utils.getMSBLSB(arr, 42, 4);


        // Money fields arrive as integers in hundredths, so a raw 1250 becomes 12.5.
        currentState.InitialCharge = (double) Utils.getMSBLSB(arr, 66, 4) / 100;
        currentState.Fare = (double) Utils.getMSBLSB(arr, 70, 4) / 100;
        currentState.FareName = Utils.PrekodujTtext(arr, 74, 11);
        currentState.Supplement = (double) Utils.getMSBLSB(arr, 85, 4) / 100;
        currentState.SupplementName = Utils.PrekodujTtext(arr, 89, 11);


        currentState.CurrentTariff = Utils.getMSBLSB(arr, 54, 1);
        currentState.CurrentTariffName = Utils.PrekodujTtext(arr, 55, 11);

        currentState.DiscountAbsolute = (double)Utils.getMSBLSB(arr, 100, 4) / 100;
        currentState.DiscountAbsoluteName = Utils.PrekodujTtext(arr, 104, 11);
        currentState.DiscountPercent = (double)Utils.getMSBLSB(arr, 115, 4) / 100;
        // Kept as a signed byte, without the 0xFF mask used for the date fields.
        currentState.DiscountPercentInPercent = arr[119];
        currentState.DiscountPercentName = Utils.PrekodujTtext(arr, 120, 11);

        currentState.VehicleSpeedInJourney_kmh = arr[131] & 0xFF;

        // Only bits 4 and 5 select the method: 0x2A & 0x30 = 0x20, and shifting right by 4 gives
        // 2, which is BASED_ON_DISTANCE.
        if(((arr[132] & 0b00110000) >> 4) == 0) currentState.CalculationMethod = CalculationMethod_t.NO_CALCULATION;
        if(((arr[132] & 0b00110000) >> 4) == 1) currentState.CalculationMethod = CalculationMethod_t.BASED_ON_TIME;
        if(((arr[132] & 0b00110000) >> 4) == 2) currentState.CalculationMethod = CalculationMethod_t.BASED_ON_DISTANCE;
        if(((arr[132] & 0b00110000) >> 4) == 3) currentState.CalculationMethod = CalculationMethod_t.DOUBLE;






        // The whole object is replaced rather than mutated, so the getters below always read one
        // consistent record.
        synchronized(Lock)
        {
            ActualTaxiState = currentState;
        }

        // The listener runs on the caller's thread outside the lock and receives the same object
        // that was just published.
        if(CurrentStateListener != null)
        {
            CurrentStateListener.OnReceive(currentState);
        }
    }

    /**
     * Before the first Parse, these getters read a default TaxiCurrentState, so the state is null,
     * the serial number 0 and the fixed-price flag false.
     */
    ParameterOfDrive.TaxiState GetActualTaxiState()
    {
        synchronized (Lock) {return ActualTaxiState.State;}
    }

    int GetSerialNumber()
    {
        synchronized (Lock) {return ActualTaxiState.SerialNumber;}
    }

    boolean IsFixedPrice()
    {
        synchronized (Lock) {return ActualTaxiState.IsFixedPrice;}
    }

    public enum CalculationMethod_t
    {
        NO_CALCULATION,
        BASED_ON_TIME,
        BASED_ON_DISTANCE,
        DOUBLE
    }

    public interface OnCurrentStateListener
    {
        void OnReceive(TaxiCurrentState currentState);
    }



    public class TaxiCurrentState
    {
        public int Day;
        public int Month;
        public int Year;
        public int Hour;
        public int Minute;
        public int Second;

        public int SerialNumber;


        // DULEZITE
        public ParameterOfDrive.TaxiState State;

        public GeneralTypes.T_TimeDate BeginJourney;
        public GeneralTypes.T_TimeDate EndJourney;

        public int JourneyDistance_m;

        public double InitialCharge;
        public double Fare;
        public String FareName;
        public double Supplement;
        public String SupplementName;

        public int CurrentTariff;
        public String CurrentTariffName;

        public double DiscountAbsolute;
        public String DiscountAbsoluteName;
        public double DiscountPercent;
        public byte DiscountPercentInPercent;
        public String DiscountPercentName;

        public int VehicleSpeedInJourney_kmh;

        public CalculationMethod_t CalculationMethod;

        // DULEZITE
        public boolean IsFixedPrice;

    }


}
