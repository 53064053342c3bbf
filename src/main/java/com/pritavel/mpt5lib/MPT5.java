package com.pritavel.mpt5lib;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.io.InputStream;
import java.util.ArrayList;

public class MPT5
{
    static MPT5 Instance=null;
    static ArrayList<Byte> FrontaPrichozichBajtu= new ArrayList<>();//kazdy volat do fronty muzou data zapisovat a volany thredem se zpracovavaji
    static long dtPoslPrijData=SystemClock.elapsedRealtime();
    static Object zamekDtPoslPrijData=new Object();
    static boolean Vypnuto=false;
    static Object bt_tax_connected_lock = new Object();
    private static volatile boolean isExitedBTThread = true;
    NationalVariantIDs_t T_TaxameterNationalVariant = NationalVariantIDs_t.SE;
    boolean bt_connected; //Vyjadruje jestli je modul aplikace spojen s taximetrem
    Context context;
    String btName = "";
    String btMac = null;
    String LastBTMac = null;
    MyBluetoothSocket bluetoothSocket;
    IReadBytes precteniBT;
    IReadBytes precteniFTDI;
    ArrayList<Byte> PrichoziBajty = new ArrayList<>();
    volatile boolean setexit = false;
    Thread ThreadBT = new Thread() {
        public void run() {
            while (true) {
                isExitedBTThread = false;
                MPT5 instCopy = Instance; // Vytvoř kopii instance
                if (instCopy != null && instCopy.bluetoothSocket == null) {
                    long dtNow = SystemClock.elapsedRealtime();
                    do {
                        if (dtNow + 2000 <= SystemClock.elapsedRealtime()) break;
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                        }
                    } while (!setexit);
                }
                if (instCopy != null && instCopy.bluetoothSocket == null) {
                    try {
                        instCopy.bluetoothSocket = new MyBluetoothSocket(btName, precteniBT);
                        instCopy.SetBtConnected(true);
                        synchronized (zamekDtPoslPrijData) {
                            dtPoslPrijData = SystemClock.elapsedRealtime();
                            Vypnuto = false;
                        }
                        instCopy.T_TariffListModule.NastalNovyConnectNaBT();
                    } catch (Exception e) {
                        if (instCopy.bluetoothSocket != null) instCopy.bluetoothSocket.close();
                        instCopy.bluetoothSocket = null;
                        instCopy.SetBtConnected(false);
                    }
                }
                if (setexit) {
                    if (instCopy != null && instCopy.bluetoothSocket != null)
                        instCopy.bluetoothSocket.close();
                    isExitedBTThread = true;
                    return;
                }
                if (instCopy != null && instCopy.bluetoothSocket != null) {
                    instCopy.bluetoothSocket.ZapisDataZFronty();
                    try {
                        InputStream is = instCopy.bluetoothSocket.getInputStream();
                        instCopy.bluetoothSocket.DoRead(is);
                    } catch (Exception e) {
                    }
                }
                if (instCopy != null) {
                    boolean vyp = false;
                    synchronized (zamekDtPoslPrijData) {
                        if (Vypnuto) vyp = true;
                    }
                    if (vyp) {
                        if (instCopy.bluetoothSocket != null)
                            MyBluetoothSocket.NastavChybaBTsoketu();
                    }
                    if (MyBluetoothSocket.MaSeRestartovatTerminalKvuliChybeBluetooth()) {
                        if (instCopy != null) {
                            if (instCopy.bluetoothSocket != null)
                                instCopy.bluetoothSocket.close();
                            instCopy.bluetoothSocket = null;
                        }
                        MyBluetoothSocket.ZrusRestartovatTerminalKvuliChybeBluetooth();
                    }
                }
            }
        }
    };
    FixedPriceJourney T_FixedPriceJourney; //Modul cestovniho poukazu (Voucher)
    Identification T_Identification; //Identifikace taximetru
    long dtVypnuto=SystemClock.elapsedRealtime();
    volatile boolean isExitedThread=false;
    FiltrRozbitychPaketu filtrRozbitychPaketu = new FiltrRozbitychPaketu();
    Thread thr = new Thread() {
        public void run() {
            filtrRozbitychPaketu.Init();
            while (true)
            {
                isExitedThread=false;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                synchronized (FrontaPrichozichBajtu)
                {
                    if (FrontaPrichozichBajtu.size()>0)
                    {
                        PrichoziBajty.addAll(FrontaPrichozichBajtu);
                        FrontaPrichozichBajtu.clear();
                    }
                }//synchronized
                synchronized (zamekDtPoslPrijData) {
                    if (!Vypnuto && dtPoslPrijData + 5000 < SystemClock.elapsedRealtime()) {
                        Vypnuto = true;
                        dtVypnuto=0;
                    }
                    if (Vypnuto)
                    {
                        if (SystemClock.elapsedRealtime()-dtVypnuto>1000)//aktualizuj jen 1x za cca 1 sekundu
                        {
                            aktStav.NastavVypnuto(handler, MSG_AKT_ST);
                            dtVypnuto=SystemClock.elapsedRealtime();
                        }
                    }
                }
                OdmazPokudNeniID();
                //pri prilis mnoha prijatych bajtech zpracuj prvni paket, nebo pri chybe vse zahod
                if (PrichoziBajty.size() > 0 && PrichoziBajty.get(0) == ID_PAKETU)
                    if (PrichoziBajty.size() > MAX_DELKA_PRIJATYCH_BAJTU) {
                        if (KontrolaPaketu(PrichoziBajty)) {
                            synchronized (zamekDtPoslPrijData) {
                                dtPoslPrijData = SystemClock.elapsedRealtime();
                            }
                            ProvedZpracovaniDat();
                            OdmazPokudNeniID();
                        } else PrichoziBajty.clear();
                    }
                if (KontrolaPaketu(PrichoziBajty)) {
                    synchronized (zamekDtPoslPrijData) {
                        dtPoslPrijData = SystemClock.elapsedRealtime();
                    }
                    ProvedZpracovaniDat();
                }
                OdmazPokudNeniID();
                filtrRozbitychPaketu.OdfiltrujZbytkyPokudJsouNalezeny(PrichoziBajty);

                if (setexit) {
                    isExitedThread = true;
                    return;
                }
            }
        }
    };//public void run(

    ParameterOfDrive parameterOfDrive;
    private enum REZIM_APP {
        BT
    }

    private REZIM_APP rezimApp;
    Handler handler;//ze ty data co prijima Taximeter a zpracovava ve vedlejsim Threadu a nasledne je zasila odesilatelum, tak Android musi aktualizovat GUI z hlavniho vlakna (odesilatelovo). Takze mu je poslat zpravou.
    final int MSG_AKT_ST = 1;
    Message msg;
    TaximeterState aktStav;
    Drivers drivers;
    PrintSets T_PrintSets;//Modul tisku
    UtAndBmpMemories T_UtAndBmpMemories;//Modul pamete UT a BMP obrazku
    PrintUserTask T_PrintUserTask;//Modul uzvatelske tiskove ulohy
    Parameters T_Parameters;//Modul parametru taximetru
    GPS gps;
    TariffJourney tariffJourney;
    Workshifts T_workshifts;
    Lists T_fp5Lists; //Modul seznamu jizd
    TariffListModule T_TariffListModule;//Modul seznamu segmentu a tarifu
    SwitchesModule T_SwitchesModule;//okno cisel

    private MPT5(String BTName, Context context)
    {
        INIT(context);

        rezimApp=REZIM_APP.BT;
        precteniBT = new IReadBytes() {
            public void ReadBytes(byte[] buffer, int bytes) {
                synchronized (FrontaPrichozichBajtu) {
                    for (int i = 0; i < bytes; i++) {
                        FrontaPrichozichBajtu.add(buffer[i]);
                    }
                }
            }
        };
        btName = BTName;
        //spust Thread BT
        ThreadBT.start();
        thr.start();
    }//public MPT5

    void SetBtConnected(boolean value)//Vyjadruje jestli je modul aplikace spojen s taximetrem
    {
        synchronized (bt_tax_connected_lock) {
            bt_connected = value;
        }
    }

    boolean GetBtConnected()//Vyjadruje jestli je modul aplikace spojen s taximetrem.
    {
        synchronized (bt_tax_connected_lock) {
            return bt_connected;
        }
    }

    interface IReadBytes {void ReadBytes(byte[] buffer, int bytes);}//Mistopisne implementuje rozhrani ala Delegate pro callback metody.

    static MPT5 GetMPT5Instance() {return Instance;}

    enum          NationalVariantIDs_t {CZ,SE}
    private byte DejIDPaketu()
    {
        switch (T_TaxameterNationalVariant) {
            case SE:
                return ID_PAKETU_SE;
            default:
                return ID_PAKETU_CZ;
        }
    }
    int TelID=0;
    Object lockTelID=new Object();//zamek

    byte IncTelIDAndGet()//zvysuj vzdy i kdyz si o nej neco vypyta, tak tak driv , nez pricnes poslat
    {
        synchronized (lockTelID) {

            if (++TelID == 256) TelID = 0;
            if ((byte) (TelID & 0xff) == DejIDPaketu()) ++TelID;//ID poketu nesmi byt nikdy...
            return (byte) (TelID & 0xff);
        }
    }

    byte GetTelID()//vrati stavajici TelID
    {
        return (byte) (TelID & 0xff);
    }

    private void INIT(Context context) {
        SetBtConnected(false);
        ID_PAKETU = DejIDPaketu();
        drivers = new Drivers(); //Ridice
        aktStav = new TaximeterState(this); //Aktualni stav taximetru
        parameterOfDrive = new ParameterOfDrive(); //Parametry jizdy.
        T_FixedPriceJourney = new FixedPriceJourney(); //Modul prenastaveni dle poukazu (Voucher)
        tariffJourney = new TariffJourney(); //Modul tarifni jizdy
        T_PrintSets = new PrintSets();//Modul tisku
        T_Parameters = new Parameters();//Modul parametru taximetru
        T_UtAndBmpMemories = new UtAndBmpMemories();//Modul pamete UT a BMP obrazku
        T_PrintUserTask = new PrintUserTask();//Modul uzvatelske tiskove ulohy
        gps = new GPS(context);  //GPS lokator
        T_Identification = new Identification();//Identifikace taximetru
        T_TariffListModule = new TariffListModule();//Modul tabulky tarifu a Scrolovacich segmentu..
        T_SwitchesModule= new SwitchesModule();//Modul cisel
        T_fp5Lists=new Lists();//modul seznamu
        T_workshifts=new Workshifts();//modul tabulky smen

        //Prijimani a parsovani dat vzdycky do Handle.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_AKT_ST:
                        byte[] PrijPaketIzHled = (byte[]) msg.obj;
                        aktStav.Parse(PrijPaketIzHled);
                        break;
                }
            }
        };
    }//private void INIT(

    boolean PridejDoFrontyKOdeslani(byte[] bajty)  //Odesila bajty co chce poslat nebo si jinam preda ze je ma  poslat
    {
        if (Instance == null) return false;
        switch (Instance.rezimApp) {
            case BT:
                MyBluetoothSocket s = Instance.bluetoothSocket;

                if (s != null) s.PridejDataDoFrontyKOdeslani(bajty);
                return s != null;
            default:
                return false;
        }//switch
    }//boolean PridejDoFrontyKOdeslani(byte[] bajty)

    byte[] Vytvor_paket_s_obalkou2_3SE(byte typPaketu,byte[] data)//obalka dle AvantaSE
    {//ID_PAKETU,delka paketu,adresa komunikacniho protokolu taximetru(6 pro FP5 protokol),id paketu,data
        int data_Length= (data==null)?(0):(data.length);
        byte[] paket=new byte[data_Length+6];//bajty jsou 8mi bitove a jsou v Javě vždy se znamením....
        paket[0]=ID_PAKETU;//id paketu
        paket[1]=(byte) (((paket.length)) & 0xff);//delka paketu
        paket[2]= API_ADDRESS_FP5_PROTOCOL;//adresa komunikacniho protokolu taximetru(6 pro FP5 protokol)
        paket[3]=typPaketu;//id paketu
        for (int i=0;i<data_Length;++i) paket[i+4]=data[i];//data
        int crc=get_crc(paket,data_Length+4);
        paket[data_Length+4]=(byte) ((crc>>8) & 0xff);
        paket[data_Length+4+1]=(byte) (crc & 0xff);
        return paket;
    }//byte[] Vytvor_paket_s_obalkou2_3SE(byte typPaketu,byte[] data)

    private void ProvedZpracovaniDat() {
        switch (T_TaxameterNationalVariant) {
            case CZ:
                ProvedZpracovaniDat(PrichoziBajty.get(3) & 0xff, (byte) (PrichoziBajty.get(4) & 0xff), PrichoziBajty.get(1) & 0xff, 5);
                break;
            case SE:
                ProvedZpracovaniDat(PrichoziBajty.get(3) & 0xff, (byte) (PrichoziBajty.get(4) & 0xff), PrichoziBajty.get(1) & 0xff, 5);
                break;
        }//switch
    }//private void ProvedZpracovaniDat()

    private void ProvedZpracovaniDat(int TypPak,byte tel_id,int DelkaPak,int PozData)//tato metoda zpracuje obsah PrichoziBajty a zpracovany paket smaze
    {
        switch (TypPak)
        {
            case 8://stav taximetru
                if (aktStav.ZpracovanaPrichoziData(PrichoziBajty,TypPak, DelkaPak, tel_id, PozData, handler)==false)
                    ZakladKomunikace.ProvedZpracovaniDat(TypPak,PrichoziBajty.get(PozData),DelkaPak,PozData-1,PrichoziBajty);
                break;
            default:
                ZakladKomunikace.ProvedZpracovaniDat(TypPak, tel_id, DelkaPak, PozData, PrichoziBajty);
                break;
        }
        PrichoziBajty.subList(0,DelkaPak).clear();
    }//private void ProvedZpracovaniDat(int TypPak,byte tel_id,int DelkaPak)

    private void OdmazPokudNeniID()
    {
        int poc=PrichoziBajty.size();
        for (int i = 0; i < poc && PrichoziBajty.get(0) != ID_PAKETU; ++i)
        {
            PrichoziBajty.remove(0);
        }
    }

    private boolean KontrolaPaketu(ArrayList<Byte> PrijPaket)//vraci true kdyz paket je ok
    {

        switch (T_TaxameterNationalVariant) {
            case CZ:
                return KontrolaPaketuCZSE(PrijPaket);
            case SE:
                return KontrolaPaketuCZSE(PrijPaket);
            default:
                return false;
        }

    }

    private boolean KontrolaPaketuCZSE(ArrayList<Byte> PrijPaket)//vraci true kdyz paket je ok
    {
        final int MIN_DELKA_PAKETU_CZSE=5;//identifikator na zacatku 1, dale delka 1,crc 2,tel id 1
        if (PrijPaket.size()<(MIN_DELKA_PAKETU_CZSE+2))//malo bajtu pro kontrolu
            return false;
        //neznamo jestli je nebo neni, musim cekat
        byte IdPaketu=PrijPaket.get(0);
        if (IdPaketu != ID_PAKETU)//spatne Id paketu
            return false;
        filtrRozbitychPaketu.PoPrijetiIDPaketu();
        int delkaPak=(PrijPaket.get(1) & 0xff);
        if (delkaPak<MIN_DELKA_PAKETU_CZSE) return false;
        if (delkaPak>5000)
        {
            PrijPaket.remove(0);
            return false;
        }
        if (PrijPaket.size()<delkaPak) //paket jeste neni prijat cely
            return false;
        if (delkaPak>MAX_DELKA_PAKETU) return false;
        int crc_vypoct=get_crc(PrijPaket,delkaPak-2,0xffff);
        int crcPrij;
        crcPrij=((PrijPaket.get(delkaPak-2)&0xff)&0xffff) <<8 &0xffff;
        crcPrij|=(PrijPaket.get(delkaPak-1)&0xff)&0xffff;
        crcPrij&=0xffff;
        boolean ret=crc_vypoct==crcPrij;
        if (ret)
        {
            filtrRozbitychPaketu.PoKontroleCRCok();
        }
        return ret;
    }//private boolean KontrolaPaketuCZSE(ArrayList<Byte> PrijPaket)

    final int MAX_DELKA_PAKETU=255;
    final int MAX_DELKA_PRIJATYCH_BAJTU=2000;

    final byte ID_PAKETU_CZ = (byte) 0xa6;
    final byte ID_PAKETU_SE = (byte) 0xa7;
    byte ID_PAKETU;
    final byte API_ADDRESS_FP5_PROTOCOL = (byte) 0x06;//adresa komunikacniho protokolu taximetru(6 pro FP5 protokol)

    int get_crc(byte[] buff,int pocet)
    {
        return get_crc(buff,pocet,0xffff);
    }

    int get_crc(byte[] buff,final int pocet, int crc_ini)
    {
        ArrayList<Byte> pom=new ArrayList<Byte>();
        for (int i=0;i<pocet;++i) pom.add(buff[i]);
        return get_crc(pom,pocet,crc_ini);
    }

    int get_crc(ArrayList<Byte> buff,final int pocet, int crc_ini)
    {
        int pomW,kk,crc=crc_ini;
        for (int i=0;i<pocet;++i)
        {
            pomW=(buff.get(i)&0xff)&0xffff;
            pomW=pomW<<8&0xffff;// zarovnani vysledneho CRC nasobenim 256
            for (kk=0;kk<8;++kk)
            {
                if (((crc^pomW)&0x8000)>0) crc=((crc<<1)^0x1021)&0xffff;
                    else crc=(crc<<1)&0xffff;
                pomW=(pomW<<1)&0xffff;
            }
        }
        return crc;
    }//int get_crc(ArrayList<Byte> buff,int pocet, int crc_ini)

    public static void InitAPI(Activity activity)
    {
        if (Instance!=null) Exit();
        if (Instance==null) Instance=new MPT5("BT-MPT5",activity);
    }



    final String ERR_BT ="BT connection problem";
    final String ERR_TAX_OFF ="Taximeter not ready";

    //vrati null, pokud je spojeni i taximetr v poradku, jinak popis problemu
    String GetCommunicationProblemState() {
        if (GetBtConnected()) {
            if (aktStav.GetTaximeterOn()) {
                return null;
            }
            return ERR_TAX_OFF;
        }
        else return ERR_BT;
    }

    public enum ConnectionState {
        OK,//neni zadny problem
        DISCONNECTED,// blueetooth spojeni neni taktivni nebo jeste navazan
        TAXIMETER_OFF//taximeter je v klidu
    }

    public static void Exit() { // Provede zastavení všech vláken.


        MPT5 mpt5 = Instance;

        if (mpt5 == null) return;

        mpt5.gps.ExitApi();
        mpt5.T_TariffListModule.Exit(); //Ukoncit Modul seznamu tarifů
        mpt5.ExitAllThreads();//Uzavřít vlakna API
        mpt5.SetBtConnected(false); //Nastavit false spojení s taxikou

        Instance = null;
    }

    private void ExitAllThreads()//ceka na ukonceni obou vlaken, nejdele 5 s
    {
        long dt= SystemClock.elapsedRealtime();
        setexit = true;
        while (isExitedThread==false || isExitedBTThread==false)
        {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (Utils.Timeout(dt, 5000))
                break;
        }
    }

    public enum StavTax {
        VOLNY,
        JIZDA,
        KASA,
        VYP,
        NEZJISTEN
    }

}//public class MPT5
