/*
 * Keeps a cached copy of the taximeter's tariff list, 99 tariffs with IDs 1 to 99, and refreshes
 * it on a background thread started by the constructor. Each call to NastalNovyConnectNaBT adds
 * one to a counter. The thread checks that counter once a second and runs NactiNovyTariffList,
 * which reads two system parameters and reloads the whole list through GetList when either differs
 * from the last read or nothing is cached yet. The cache reference, the counter and the run flag
 * are shared with callers and guarded by zamek.
 */
package com.pritavel.mpt5lib;

import com.pritavel.mpt5lib.NationalSpecific.NationalParameters;

import java.util.ArrayList;

public class TariffListModule extends NationalParameters{
    //The structure with the information about the tariff
    public class TariffListItem
    {
        public byte TariffID;           //number of the tariff in the tariff list
        public boolean Enabled;         //the state of the tariff, true = enabled, false = disabled
        public double InitialCharge;    //Initial charge of the tariff
        public double InitialDistance_Km;        //Initial distance of the tariff
        public double InitialTime_s;       //Initial time of the tariff
        public double PricePerDistance; //Value of the price per distance
        public double PricePerTime;     //Value of the price per time

        public TariffListItem()
        {
            TariffID = 0;
            Enabled = false;
            InitialCharge = 0;
            InitialDistance_Km = 0;
            InitialTime_s = 0;
            PricePerDistance = 0;
            PricePerTime = 0;
        }

        void CopyTo(TariffListItem Item)
        {
            Item.TariffID = TariffID;
            Item.Enabled = Enabled;
            Item.InitialCharge = InitialCharge;
            Item.InitialDistance_Km = InitialDistance_Km;
            Item.InitialTime_s = InitialTime_s;
            Item.PricePerDistance = PricePerDistance;
            Item.PricePerTime = PricePerTime;
        }
    };

    //Structure containing the list of items
    public class TariffList
    {
        public TariffListItem[] Items;  //array (List) containing individual items
    };

    public enum ErrorIDs_t
    {
        OK,
        API_PARAMETERS_NOT_YET_READY,
        OTHER_ERROR,
        TAX_IN_OFF
    }

    public class Result
    {
        public TariffList tariffList;
        public ErrorIDs_t ErrorID;
    }

    /**
     * Number of tariffs fetched by GetList and number of bits scanned in a tariff history bitmap.
     * Array index i holds tariff ID i + 1.
     */
    static final int LIST_ITEMS = 99;
    /**
     * Null until the first successful reload, which is what IsTariffListAPILoaded reports. In this
     * class the list is only ever replaced as a whole, so a reference taken under zamek stays
     * consistent.
     */
    TariffList tariffListAPI = null;
    Object zamek = new Object();
    boolean Spusteno = true;
    /**
     * Pending reload requests. The counter is lowered only after a reload reports success, so a
     * failed reload is tried again on the next poll.
     */
    int NovyConnectBT = 0;
    /**
     * Last values of the two parameters that NactiNovyTariffList compares against. Both start at
     * zero and are written only by that method.
     */
    int PosledniNacteneVC = 0;
    byte[] PoslBajtyZmenaSazeb = new byte[10];

    public TariffListModule()
    {
        Thread TariffListModuleSpoustej = new Thread(new Runnable() {
            public void run()
            {
                do
                {
                    try
                    {
                        Thread.sleep(1000);
                    } catch (InterruptedException e)
                    {
                    }

                    int novyConn;
                    synchronized (zamek)
                    {
                        novyConn = NovyConnectBT;
                    }

                    // One reload runs per pass even when several connects are pending, and each
                    // success removes one request. A later pass with unchanged parameters and a
                    // loaded cache succeeds without calling GetList.
                    if (novyConn > 0)
                    {
                        if (NactiNovyTariffList() == true)
                        {
                            synchronized (zamek)
                            {
                                NovyConnectBT--;
                            }
                        }
                    }

                    // The run flag is checked after the work, so after Exit the thread can still
                    // finish one more pass before it stops.
                    synchronized (zamek)
                    {
                        if (Spusteno == false)
                        {
                            break;
                        }
                    }
                }
                while (true);
            }
        });

        TariffListModuleSpoustej.start();
    }

    void Exit()
    {
        synchronized (zamek)
        {
            Spusteno = false;
        }
    }

    void NastalNovyConnectNaBT()
    {
        synchronized (zamek)
        {
            NovyConnectBT++;
        }
    }

    boolean IsTariffListAPILoaded()
    {
        boolean ret;
        synchronized (zamek)
        {
            ret = tariffListAPI != null;
        }

        return ret;
    }

    boolean NactiNovyTariffList()
    {
        MPT5 mpt5 = MPT5.GetMPT5Instance();
        if(mpt5 == null)
        {
            return false;
        }

        if(mpt5.GetCommunicationProblemState() != null)
        {
            return false;
        }

        ZakladKomunikace komModul = new ZakladKomunikace();
        int NacteneVC;
        byte BajtyZmenaSazeb[];

        // Two separate requests, each on a new ZakladKomunikace. Parameter 20 yields a four-byte
        // value and parameter 14 yields ten raw bytes, both starting three bytes past the data
        // position.
        byte as8_Response[] = komModul.s8_SendRequestSystemTaximeterPARAM_VALUE_GET_REQsKontrolou(20);
        if(as8_Response == null)
        {
            return false;
        }

        NacteneVC = Utils.getMSBLSB(as8_Response, komModul.GetPozDataTaximeterPacket() + 3, 4);

        komModul = new ZakladKomunikace();
        as8_Response = komModul.s8_SendRequestSystemTaximeterPARAM_VALUE_GET_REQsKontrolou(14);
        if(as8_Response == null)
        {
            return false;
        }

        BajtyZmenaSazeb = new byte[10];
        System.arraycopy(as8_Response, komModul.GetPozDataTaximeterPacket() + 3, BajtyZmenaSazeb, 0 , 10);

        //Check the tariff change status
        boolean jineSazby = false;
        for(int i = 0; i < 10; i++)
        {
            if(BajtyZmenaSazeb[i] != PoslBajtyZmenaSazeb[i])
            {
                jineSazby = true;
                break;
            }
        }

        // On the first run the cache is empty, so the list loads even when the stored values still
        // match their zero start. A failed GetList returns false before the stored values change,
        // so the next pass compares against the old values and tries again.
        if((NacteneVC != PosledniNacteneVC) || (jineSazby == true) || (IsTariffListAPILoaded() == false))
        {
            //The tariff list has changed, we need to actualize it
            Result result = GetList();

            if(result.ErrorID == ErrorIDs_t.OK)
            {
                synchronized (zamek)
                {
                    tariffListAPI = result.tariffList; //update the tariff list
                }
            }
            else
            {
                return false;
            }
        }

        PoslBajtyZmenaSazeb = BajtyZmenaSazeb;
        PosledniNacteneVC = NacteneVC;

        return  true;
    }

    /**
     * Returns a deep copy of the list taken under zamek, so callers can change the returned items
     * without touching the cache. It expects the cache to be loaded, which GetListAPI checks
     * first.
     */
    private  TariffListModule.TariffList CopyTariffListAPI()
    {
        TariffListModule.TariffList ret = new TariffListModule.TariffList();
        TariffListModule.TariffList pom;

        synchronized (zamek) {
            pom = tariffListAPI;
        }

        ret.Items = new TariffListModule.TariffListItem[pom.Items.length];

        for (int i = 0; i < ret.Items.length; i++) {
            ret.Items[i] = new TariffListModule.TariffListItem();
            pom.Items[i].CopyTo(ret.Items[i]); //copy the item values
        }
        return ret;
    }

    //Returns information about the tariffs flagged in the workshift tariff history bitmap
    public Workshifts.JourneyItem.TariffInformationItem[] GetWorkshiftTariffHistoryInformation(byte[] tariffHistory, Workshifts.JourneyItem journeyItem)
    {
        ArrayList<Workshifts.JourneyItem.TariffInformationItem> RetList = new ArrayList<>();
        TariffList tariffListAPI;

        synchronized (zamek)
        {
            tariffListAPI = this.tariffListAPI;
        }

        // Bits are read most significant first, so tariff index i is bit 7 - i % 8 of byte i / 8.
        // For example, index 10 (tariff ID 11) is mask 0x20 in byte 1. Covering 99 bits needs at
        // least 13 bytes of bitmap.
        for (int i = 0; i < LIST_ITEMS; i++)
        {
            int PosHist = i / 8;
            int shift_left = 7 - i % 8;
            int mask = 1 << shift_left;
            int masked_bajt = tariffHistory[PosHist] & 0xFF; masked_bajt &= mask;
            if (masked_bajt > 0)
            {
                //Create the item
                Workshifts.JourneyItem.TariffInformationItem Dest = journeyItem.CreateTariffHistoryInstance();
                // Only the ID, the initial charge and the two prices are copied into each item
                // that journeyItem creates.
                TariffListItem srcItem = tariffListAPI.Items[i];

                Dest.TariffID = srcItem.TariffID;
                Dest.InitialCharge_SEK = srcItem.InitialCharge;
                Dest.PricePerDistance_SEK = srcItem.PricePerDistance;
                Dest.PricePerTime_SEK = srcItem.PricePerTime;

                RetList.add(Dest);
            }
        }

        // The array is sized exactly to the number of flagged tariffs, so an all-clear bitmap
        // gives an empty array.
        Workshifts.JourneyItem.TariffInformationItem[] ret = new Workshifts.JourneyItem.TariffInformationItem[RetList.size()];

        for (int i = 0; i < RetList.size(); i++)
        {
            ret[i] = RetList.get(i);
        }

        return ret;
    }

    //Returns the list of tariffs
    Result GetListAPI()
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

        // Sends no tariff requests and answers from the cache alone. It returns
        // API_PARAMETERS_NOT_YET_READY until the background thread has loaded the cache, and
        // otherwise a deep copy of it.
        if(mpt5.T_TariffListModule.IsTariffListAPILoaded() == false)
        {
            result.ErrorID = ErrorIDs_t.API_PARAMETERS_NOT_YET_READY;
            return result;
        }
        else
        {
            result.tariffList = CopyTariffListAPI();
            result.ErrorID = ErrorIDs_t.OK;
            return result;
        }
    }

    //Returns the list of tariffs
    Result GetList()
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

        // Fetches the 99 tariffs with one request each, putting ID i + 1 into index i and retrying
        // each once. A second failure on any tariff aborts with OTHER_ERROR, and no partial list
        // is returned.
        TariffListItem[] Data = new TariffListItem[LIST_ITEMS];

        for (int i = 0; i < Data.length; i++)
        {
            TariffListItem item;

            item = GetItemReceivedBytes((byte)(i + 1));
            if(item == null)
            {
                item = GetItemReceivedBytes((byte)(i + 1));
            }

            if(item == null)
            {
                result.ErrorID = ErrorIDs_t.OTHER_ERROR;
                return result;
            }

            Data[i] = item;
        }

        result.tariffList = new TariffList();
        result.tariffList.Items = Data;

        result.ErrorID = ErrorIDs_t.OK;
        return result;
    }

    //Get the information about tariff from taximeter
    TariffListItem GetItemReceivedBytes(byte TariffID)
    {
        // After the data position the response holds an error code byte, then the echoed tariff
        // ID, then the item bytes up to the end. A null response, a nonzero code or an ID
        // different from the one requested all give null, which GetList treats as a failed read.
        ZakladKomunikace komModul = new ZakladKomunikace();

        byte as8_Response[] = komModul.s8_SendRequestToTaximeter(ZakladKomunikace.Cmd_TypPak_taximeter.TYP_PAK_NACTI_SAZ_DOTAZ, ZakladKomunikace.Cmd_TypPak_taximeter.TYP_PAK_NACTI_SAZ_ODP, new byte[] {TariffID});

        if(as8_Response == null)
        {
            return null;
        }

        int error_code;
        int poz_data;

        //Read the error code from taximeter
        poz_data = komModul.GetPozDataTaximeterPacket();
        error_code = as8_Response[poz_data];
        if(error_code != 0)
        {
            return null;
        }

        //Check the tariff ID
        if(as8_Response[poz_data + 1] != TariffID)
        {
            return null;
        }

        byte []ItemData = new byte[as8_Response.length - (poz_data + 2)];

        System.arraycopy(as8_Response, poz_data + 2 , ItemData, 0, ItemData.length);
        return ParseListItem(ItemData, TariffID);
    }

    //Parses the byte array and return the information about the tariff
    TariffListItem ParseListItem(byte []ItemData, byte TariffID)
    {
        // Fields are read with Utils.getMSBLSB at a given offset and length: enabled at 0 (one
        // byte, nonzero is true), initial charge at 1 (four bytes, hundredths), initial distance
        // at 5 (two bytes, thousandths of a km), initial time at 7 (two bytes, seconds), and
        // prices per distance at 9 and per time at 11 (two bytes each, hundredths). For example, a
        // stored charge of 1250 becomes 12.50 and a distance of 1500 becomes 1.5 km.
        TariffListItem ReceivedItem = new TariffListItem();

        ReceivedItem.TariffID = TariffID;
        ReceivedItem.Enabled = Utils.getMSBLSB(ItemData, 0, 1) != 0;
        ReceivedItem.InitialCharge = Utils.getMSBLSB(ItemData, 1, 4) / 100.0;
        ReceivedItem.InitialDistance_Km = Utils.getMSBLSB(ItemData, 5, 2) / 1000.0;
        ReceivedItem.InitialTime_s = Utils.getMSBLSB(ItemData, 7, 2);
        ReceivedItem.PricePerDistance = Utils.getMSBLSB(ItemData, 9, 2) / 100.0;
        ReceivedItem.PricePerTime = Utils.getMSBLSB(ItemData, 11, 2) / 100.0;

        return ReceivedItem;
    }
}
