/*
 * Sends request packets to the device through the MPT5 instance and blocks until the matching
 * reply arrives or a timeout passes. The full s8_SendRequest builds the payload, registers the
 * caller in the shared AktivniModuly list and polls the Prijato flag. ProvedZpracovaniDat, given
 * an incoming packet, matches it to waiting modules by expected reply type and telegram id, and
 * stores its bytes for them. In asynchronous mode a module stays registered for one packet type,
 * and each such packet goes to the overridable ZpracujAsynchroAVratJestliJeKonecOK. That mode ends
 * when the handler reports the last packet or DobaCekani runs out.
 */
package com.pritavel.mpt5lib;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class ZakladKomunikace
{
	/**
	 * Header values of the last reply, written by ProvedZpracovaniDat; PozData is the index in
	 * PrijBajty where the reply's data starts.
	 */
	byte tel_id;
	/**
	 * Telegram id of the last sent request; a reply reaches this module only when its id equals
	 * this value.
	 */
	byte tel_id_odes;
	int DelkaPak;
	protected int PozData;
	int TypPak;
	byte[] PrijBajty;
	/**
	 * Guarded by the AktivniModuly lock: cleared before each send and set once a reply has been
	 * stored.
	 */
	boolean Prijato;  //- k detekci prijeti
	/**
	 * Guarded by ZamekAsynchro, together with DobaCekani.
	 */
	boolean KonecOk; //- k detekci vysledku asynchro paketu
	/**
	 * TIMEOUT_MSx100 values count waiting rounds of about 100 ms, so 100 is about 10 s and 20 is
	 * about 2 s.
	 */
	protected final int TIMEOUT_MSx100_LONG=100;
	protected  final  int TIMEOUT__MS_ASYNC_SLEEP=100;
	protected static final int TIMEOUT_MSx100_DEFAULT=20;
	/**
	 * TIMEOUT_1SEC is also the number of 10 ms sleeps in one 100 ms waiting round of
	 * s8_SendRequest.
	 */
	protected static final int TIMEOUT_10SEC=100;
	protected static final int TIMEOUT_3SEC=30;
	protected static final int TIMEOUT_1SEC=10;
	byte tax_cmd_response;
	/**
	 * Remaining 100 ms steps before ZiskejNactenyVsechnyAsynchroPakety gives up; it is reset
	 * whenever an asynchronous packet is handled.
	 */
	int DobaCekani;

	/**
	 * Nonzero while asynchronous mode is on; it is compared with incoming packet types.
	 */
	int TypAsynchroPaketu; //viz enum Cmd_IDs_t
	/**
	 * Expected reply type of the pending request; it is null until the first send.
	 */
	Cmd_IDs_t t_CommandIDResponse;
	/**
	 * Constant that ZapisKlicSeed XORs with the time seed.
	 */
	final long TajnyKlicFP5=-1407459754;

	Object ZamekAsynchro=new Object();

	public ZakladKomunikace()
	{
	}

	/**
	 * Shared by all instances; the list object is also the lock guarding Prijato, PrijBajty,
	 * TypAsynchroPaketu and list membership.
	 */
	public static List<ZakladKomunikace> AktivniModuly=new ArrayList<>();//Moduly, ktere cekaji odpoved...

	/**
	 * Waits for the reply but does not register this module, so a reply reaches it only if it is
	 * already in AktivniModuly, as in asynchronous mode.
	 */
	protected byte[] s8_SendRequestBezDetekceVysledku(Cmd_IDs_t t_CommandID,Cmd_IDs_t t_CommandIDResponse, byte[] as8_Data, int timeoutMsx100){
		return s8_SendRequest(t_CommandID,t_CommandIDResponse,(byte)0,(byte)0,false,as8_Data,true,timeoutMsx100,true); //viz nize
	}
	protected byte[] s8_SendRequest(Cmd_IDs_t t_CommandID,Cmd_IDs_t t_CommandIDResponse, byte[] as8_Data, int timeoutMsx100){
		return s8_SendRequest(t_CommandID,t_CommandIDResponse,(byte)0,(byte)0,false,as8_Data,true,timeoutMsx100,false); //viz nize
	}

	/**
	 * These shorter overloads wait for the reply with TIMEOUT_MSx100_DEFAULT and send no key
	 * bytes.
	 */
	protected byte[] s8_SendRequest(Cmd_IDs_t t_CommandID,Cmd_IDs_t t_CommandIDResponse, byte[] as8_Data){
		return s8_SendRequest(t_CommandID,t_CommandIDResponse,as8_Data,true);
	}
	protected byte[] s8_SendRequest(Cmd_IDs_t t_CommandID,Cmd_IDs_t t_CommandIDResponse, byte[] as8_Data, boolean CekatOdpoved){
		return s8_SendRequest(t_CommandID,t_CommandIDResponse,(byte)0,(byte)0,as8_Data,CekatOdpoved);
	}
	protected byte[] s8_SendRequest(Cmd_IDs_t t_CommandID,Cmd_IDs_t t_CommandIDResponse, byte tax_cmd, byte tax_cmd_response, byte[] as8_Data, boolean CekatOdpoved){
		return s8_SendRequest(t_CommandID,t_CommandIDResponse,tax_cmd,tax_cmd_response,false,as8_Data,CekatOdpoved,TIMEOUT_MSx100_DEFAULT,false); //viz nize
	}
	protected byte[] s8_SendRequest(Cmd_IDs_t t_CommandID,Cmd_IDs_t t_CommandIDResponse, byte tax_cmd, byte tax_cmd_response, boolean ZapisovatKlicTisk, byte[] as8_Data, boolean CekatOdpoved, int timeoutMsx100){
		return s8_SendRequest(t_CommandID,t_CommandIDResponse,tax_cmd,tax_cmd_response,ZapisovatKlicTisk,as8_Data,CekatOdpoved,timeoutMsx100,false); //viz nize
	}
	/**
	 * Taximeter requests travel inside TAXIMETER_REQUEST / TAXAMETER_ANSWER packets, with tax_cmd
	 * and tax_cmd_response as the sub-command bytes.
	 */
	protected byte[] s8_SendRequestToTaximeter(byte tax_cmd, byte tax_cmd_response, byte[] as8_Data){
		return s8_SendRequestToTaximeter(tax_cmd,tax_cmd_response,false,as8_Data,true,TIMEOUT_MSx100_DEFAULT,false); //viz nize
	}
	protected byte[] s8_SendRequestToTaximeter(byte tax_cmd, byte tax_cmd_response, boolean ZapisovatKlicTisk, byte[] as8_Data, boolean CekatOdpoved, int timeoutMsx100, boolean BezDetekceVysledku){
		return s8_SendRequest(Cmd_IDs_t.TAXIMETER_REQUEST,Cmd_IDs_t.TAXAMETER_ANSWER,tax_cmd,tax_cmd_response,ZapisovatKlicTisk,as8_Data,CekatOdpoved,timeoutMsx100,BezDetekceVysledku);
	}

	/**
	 * Returns the reply bytes, or null when there is no MPT5 instance, when CekatOdpoved is false
	 * or when no reply was stored in time.
	 */
	protected byte[] s8_SendRequest(Cmd_IDs_t t_CommandID,Cmd_IDs_t t_CommandIDResponse, byte tax_cmd, byte tax_cmd_response, boolean ZapisovatKlicTisk, byte[] as8_Data,
									boolean CekatOdpoved, int timeoutMsx100, boolean BezDetekceVysledku)
	{

		byte[] data; // in
		int data_Length;
		MPT5 mpt5=MPT5.GetMPT5Instance();
		if(mpt5==null)
			return null;
		if(as8_Data==null)
			data_Length=0;
		else
			data_Length=as8_Data.length;
		// A fresh telegram id for each request lets ProvedZpracovaniDat tell this reply apart from
		// replies to earlier requests.
		tel_id_odes=mpt5.IncTelIDAndGet();

		// Header size: a taximeter request carries the command and the id (2 bytes); any other
		// carries the id plus, when ZapisovatKlicTisk is set, the 6 bytes written by ZapisKlicSeed
		// (4 + 2).
		int PocetBPovinneTisk=ZapisovatKlicTisk?7:1;
		int PocetBPovinne=(t_CommandID== Cmd_IDs_t.TAXIMETER_REQUEST)?2:PocetBPovinneTisk;
		data = new byte[data_Length + PocetBPovinne];
		if(t_CommandID== Cmd_IDs_t.TAXIMETER_REQUEST)
		{
			data[0] =tax_cmd;
			data[1] =tel_id_odes;
			// Stored so that ProvedZpracovaniDat skips taximeter answers that carry another
			// sub-command.
			this.tax_cmd_response=tax_cmd_response; //Mel by byt zapsaný stejny command+1
		}
		else
		{
			data[0] = tel_id_odes;
			if(ZapisovatKlicTisk)
				ZapisKlicSeed(data, 1);
		}
		for(int i=0; i< data_Length;i++)
		{
			data[  PocetBPovinne  + i] = as8_Data[i];
		}
		// Set before the packet is queued, because the matcher reads it to recognise the reply.
		this.t_CommandIDResponse=t_CommandIDResponse;

		// The enum ordinal is the command byte on the wire.
		byte[] as8_Packet=mpt5.Vytvor_paket_s_obalkou2_3SE((byte) t_CommandID.ordinal(),data);
		int pocetMS=timeoutMsx100;
		//---------------------------------------
		synchronized(ZakladKomunikace.AktivniModuly)
		{
			// Cleared under the matcher's lock before queuing, so a flag left from an earlier
			// request cannot end this wait.
			Prijato=false;
			if(!BezDetekceVysledku)
				if(!ZakladKomunikace.AktivniModuly.contains(this))
					ZakladKomunikace.AktivniModuly.add(this);
		}
		//---------------------------------------
		mpt5.PridejDoFrontyKOdeslani(as8_Packet);
		//---------------------------------------

		if(!CekatOdpoved)
			return null;//Asi nemá cekat na vysledek, sporadam jen poslal nastaveni parametru?
		//---------------------------------------
		cekani:
		while(pocetMS>=0)
		{
			// Each outer round sleeps 10 × 10 ms; rounds run while pocetMS >= 0, so timeoutMsx100
			// = 20 gives up to 21 rounds, about 2.1 s.
			for(int i=0;i<TIMEOUT_1SEC;i++)
			{
				try
				{
					Thread.sleep(10); //cekam 10 ms...
					synchronized(ZakladKomunikace.AktivniModuly)
					{
						if(Prijato)
						{
							// In asynchronous mode the module stays registered for further
							// packets; otherwise it removes itself.
							if(TypAsynchroPaketu==0) //Asynrhynni rezim nechci ukoncovat.
								ZakladKomunikace.AktivniModuly.remove(this); //Vysvobodim sam sebe

							pocetMS=-1; //prijalo se
							break;
						}
					}
				}
				catch(InterruptedException e){
					e.printStackTrace();
					// Restarting the outer loop skips the decrement, so an interrupted round does
					// not count toward the timeout.
					continue cekani; //preruseni se do timeoutu nepocita
				}
			}
			//---------------------------------------
			pocetMS--;
		}
	    // PrijBajty is read and cleared under the lock, so a stored reply is handed out only once.
	    byte[] Vystup=null;
		synchronized(ZakladKomunikace.AktivniModuly)
		{
			if(Prijato)
			{
				Vystup=PrijBajty;
				PrijBajty=null;
			}
		}
		return Vystup;
	}

	/**
	 * Writes 6 bytes: the low 16 bits of the current milliseconds form the seed (e.g. 0x1234), d
	 * repeats it in both halves (0x12341234), and d XOR TajnyKlicFP5 goes as 4 bytes at poz_key,
	 * with the seed as 2 bytes at poz_key + 4.
	 */
	protected void ZapisKlicSeed(byte[] Data, int poz_key)
	{
		Date dtNow = new Date();
		int seed=(int)(dtNow.getTime()&0xffff);
		long d=(long)seed<<16;
		d|=(long)seed;
		long key=d^TajnyKlicFP5;
		Utils.Zapis4BMSBLSB((int)key,Data,poz_key);
		Utils.Zapis2BMSBLSB(seed,Data,poz_key+4);
	}

	protected byte[] s8_SendRequestPARAM_VALUE_GET_REQsKontrolou(Parameters.Individual_t Param)
	{
		return s8_SendRequestPARAM_VALUE_GET_REQsKontrolou(Param,TIMEOUT_MSx100_DEFAULT); //viz nize
	}
	/**
	 * The parameter id goes out as two bytes, high byte first (ordinal 300 → 0x01, 0x2C). The
	 * reply counts only if it is a PARAM_VALUE_GET_ANSWER whose status byte at PozData is 0 and
	 * whose next 16 bits echo the id; otherwise null. timeoutMS is passed on as the count of 100
	 * ms rounds.
	 */
	protected byte[] s8_SendRequestPARAM_VALUE_GET_REQsKontrolou(Parameters.Individual_t Param, int timeoutMS)
	{
		int IDParam=Param.ordinal();
		byte[] ret=s8_SendRequest(Cmd_IDs_t.PARAM_VALUE_GET_REQ,Cmd_IDs_t.PARAM_VALUE_GET_ANSWER,new byte[]{(byte)(IDParam>>8),(byte)IDParam},timeoutMS);
		if(ret==null)
			return null;
		if(TypPak!=Cmd_IDs_t.PARAM_VALUE_GET_ANSWER.ordinal())
			return null;
		if(ret[PozData]!=0)
			return null;
		if(Utils.Ziskej16bMSB_LSB(ret,PozData+1)!=IDParam)
			return null;

		return ret;
	}

	/**
	 * Uses the same checks as the parameter getter, but the taximeter data begins two bytes after
	 * PozData.
	 */
	protected byte[] s8_SendRequestSystemTaximeterPARAM_VALUE_GET_REQsKontrolou(int IDParam)
	{
		byte[] ret=s8_SendRequestToTaximeter(Cmd_TypPak_taximeter.TYP_PAK_NACTI_SYS_PAR_DOTAZ, Cmd_TypPak_taximeter.TYP_PAK_NACTI_SYS_PAR_ODP, new byte[]{(byte)(IDParam>>8),(byte)IDParam});
		if(ret==null)
			return null;

		int poz_data=GetPozDataTaximeterPacket();
		if(ret[poz_data]!=0)
			return null;
		if(Utils.Ziskej16bMSB_LSB(ret,poz_data+1)!=IDParam)
			return null;

		return ret;
	}


	protected byte[] s8_SendRequestKonfigTaximeterPARAM_VALUE_GET_REQsKontrolou(int IDParam)
	{
		return s8_SendRequestKonfigTaximeterPARAM_VALUE_GET_REQsKontrolou(IDParam,TIMEOUT_MSx100_DEFAULT);
	}

	/**
	 * Uses the caller's timeout in 100 ms rounds and sends no key bytes.
	 */
	protected byte[] s8_SendRequestKonfigTaximeterPARAM_VALUE_GET_REQsKontrolou(int IDParam, int timeoutMS)
	{
		byte[] ret=s8_SendRequestToTaximeter(Cmd_TypPak_taximeter.TYP_PAK_KONF_PAR_NACTI_DOTAZ, Cmd_TypPak_taximeter.TYP_PAK_KONF_PAR_NACTI_ODP,false, new byte[]{(byte)(IDParam>>8),(byte)IDParam},true,timeoutMS,false);
		if(ret==null)
			return null;

		int poz_dataTax=GetPozDataTaximeterPacket();
		if(ret[poz_dataTax]!=0)
			return null;
		if(Utils.Ziskej16bMSB_LSB(ret,poz_dataTax+1)!=IDParam)
			return null;
		return ret;
	}

	protected boolean s8_SendRequestPARAM_VALUE_SET_REQsKontrolou(int IDParam, byte value)
	{
		// The value goes out as a 4-byte field with value in the last byte (5 → {0,0,0,5}); true
		// means a checked reply came back.
		byte[] ret=s8_SendRequestPARAM_VALUE_SET_REQsKontrolou(IDParam,new byte[] {0,0,0,value});
		return ret!=null;
	}

	protected byte[] s8_SendRequestPARAM_VALUE_SET_REQsKontrolou(int IDParam, byte[] buffer)
	{
		// Payload: 2-byte parameter id, high byte first, then buffer; this request is also sent
		// with the key bytes (ZapisovatKlicTisk true).
		byte[] data=new byte[buffer.length+2];
		data[0]=(byte)((IDParam>>8)&0xFF);
		data[1]=(byte)(IDParam&0xFF);
		System.arraycopy(buffer, 0, data, 2, buffer.length);

		//data: word ID + buffer
		byte[] ret=s8_SendRequest(Cmd_IDs_t.PARAM_VALUE_SET_REQ,Cmd_IDs_t.PARAM_VALUE_SET_ANSWER,(byte)0,(byte)0,true,data,true,TIMEOUT_MSx100_DEFAULT);
		if(ret==null)
			return null;
		// A set succeeds only for a PARAM_VALUE_SET_ANSWER whose status byte at PozData is 0.
		if(TypPak!=Cmd_IDs_t.PARAM_VALUE_SET_ANSWER.ordinal())
			return null;
		if(ret[PozData]!=0)
			return null;

		return ret;
	}

	/**
	 * State is reset before the module is registered, so the reset cannot overwrite KonecOk for a
	 * packet that was already dispatched to it.
	 */
	protected  void SpustAsynchroRezim(int TypAsynchroPaketuTMP)
	{
		synchronized(ZamekAsynchro)
		{
			DobaCekani=TIMEOUT_MSx100_DEFAULT;
			KonecOk=false;
		}
		synchronized(AktivniModuly)
		{
			TypAsynchroPaketu=TypAsynchroPaketuTMP;
			if(!AktivniModuly.contains(this))
				AktivniModuly.add(this);
		}
	}
	/**
	 * After this the matcher no longer sends packets of the old asynchronous type to this module.
	 */
	protected void StopAsynchroRezim()
	{
		synchronized(AktivniModuly)
		{
			TypAsynchroPaketu=0;
			if(AktivniModuly.contains(this))
				AktivniModuly.remove(this);

		}
	}
	/**
	 * Sleeps 100 ms per step and decrements DobaCekani; each packet that is not the last resets it
	 * to 20, so it returns false after about 2 s without packets, or true once a packet is
	 * reported as the last.
	 */
	protected boolean ZiskejNactenyVsechnyAsynchroPakety() //Ceka v asynchronnim rezimu na posledni paket nebo na vyprseni DobaCekani
	{
		while(true)
		{
			try
			{
				Thread.sleep(TIMEOUT__MS_ASYNC_SLEEP);
				synchronized(ZamekAsynchro)
				{
					DobaCekani--;
				}
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
			synchronized(ZamekAsynchro)
			{
				if(KonecOk||DobaCekani<0)
					break;
			}
		}
		synchronized(ZamekAsynchro)
		{
			return KonecOk;
		}
	}
	//Tuto metodu bude overridovat potomek...
	protected boolean ZpracujAsynchroAVratJestliJeKonecOK(Paket paket)
	{
		// This default never reports a last packet, so without an override the wait ends only by
		// timeout.
		return false;
	}

	public int GetPozDataPrinterPacket()
	{
		return PozData;
	}

	/**
	 * Taximeter replies carry two extra leading bytes, the first being the sub-command checked in
	 * ProvedZpracovaniDat, so their data starts at PozData + 2.
	 */
	public int  GetPozDataTaximeterPacket()
	{
		return PozData+2;
	}

	/**
	 * Each answer code is its request code plus one.
	 */
	static class Cmd_TypPak_taximeter
	{
		static final byte TYP_PAK_KONF_PAR_NACTI_DOTAZ = 0x04;
		static final byte TYP_PAK_KONF_PAR_NACTI_ODP = 0x05;

		static final byte TYP_PAK_NACTI_SYS_PAR_DOTAZ = 0x24;
		static final byte TYP_PAK_NACTI_SYS_PAR_ODP = 0x25;

		static final byte TYP_PAK_NACTI_SAZ_DOTAZ = 0x14;
		static final byte TYP_PAK_NACTI_SAZ_ODP = 0x15;

		static final byte TYP_PAK_ZMENA_STAVU_DOTAZ = 0x20;
		static final byte TYP_PAK_ZMENA_STAVU_ODP = 0x21;

		static final byte TYP_PAK_KONF_JIZDY_DOTAZ = 0x1A;
		static final byte TYP_PAK_KONF_JIZDY_ODP = 0x1B;
	}

	/**
	 * Ordinals are sent as command bytes and compared with incoming packet types, so inserting or
	 * reordering constants changes the wire values.
	 */
	protected enum Cmd_IDs_t
	{
		UNKNOW_COMMAND_ANSWER, 			 //0
		PARAM_VALUE_GET_REQ,
		PARAM_VALUE_GET_ANSWER,
		PARAM_VALUE_SET_REQ,
		PARAM_VALUE_SET_ANSWER,
		PARAM_LIMITS_GET_REQ,   			//5
		PARAM_LIMITS_GET_ANSWER,
		TAXIMETER_REQUEST,
		TAXAMETER_ANSWER,
		WRITE_REC_TEMP_HEAD_REQ,
		WRITE_REC_TEMP_HEAD_ANSWER, 		//10
		STORE_REC_HEAD_REQ,
		STORE_REC_HEAD_ANSWER,
		WRITE_BMP_AND_UT_REQ,
		WRITE_BMP_AND_UT_ANSWER,
		SET_LIST_WP_FLAG_REQ, 				//15
		SET_LIST_WP_FLAG_ANSWER,
		ERASE_LIST_REQ,
		ERASE_LIST_ANSWER,
		WRITE_LIST_ROW_REQ,
		WRITE_LIST_ROW_ANSWER, 				//20
		READ_LIST_ROW_REQ,
		READ_LIST_ROW_ANSWER,
		WRITE_LIST_CELL_REQ,
		WRITE_LIST_CELL_ANSWER,
		READ_LIST_CELL_REQ, 				//25
		READ_LIST_CELL_ANSWER,
		WRITE_LIST_COLUMN_REQ,
		WRITE_LIST_COLUMN_ANSWER,
		READ_LIST_COLUMN_REQ,
		READ_LIST_COLUMN_ANSWER, 			//30
		WRITE_LIST_NAME_REQ,
		WRITE_LIST_NAME_ANSWER,
		READ_LIST_NAME_REQ,
		READ_LIST_NAME_ANSWER,
		GET_LIST_INFO_REQ, 					//35
		GET_LIST_INFO_ANSWER,
		READ_LIST_ROW_RANGE_REQ,
		READ_LIST_ROW_RANGE_ANSWER,
		READ_LIST_ROW_RANGE_EVENT,
		GET_DYNAMIC_DATA_ARRAY_INFO_REQ,			//40
		GET_DYNAMIC_DATA_ARRAY_ANSWER,
		READ_DYNAMIC_DATA_ARRAY_ITEMS_REQ,
		READ_DYNAMIC_DATA_ARRAY_ITEMS_ANSWER,
		READ_DYNAMIC_DATA_ARRAY_ITEMS_DATA_EVENT,
		PRINT_SELECTED_PRINT_TASK_TO_FILE_REQ,		//45
		PRINT_SELECTED_PRINT_TASK_TO_FILE_ANSWER,
		PRINT_TASK_FILE_DATA_EVENT,
		DRIVER_LOGIN_REQ,
		DRIVER_LOGIN_ANSWER,
		DRIVER_LOGOUT_REQ,     					//50
		DRIVER_LOGOUT_ANSWER,
		INVENTORY_RESET_REQ,
		INVENTORY_RESET_ANSWER,
		RESERVED_1,
		RESERVED_2,								//55
		PRINT_EXTERNAL_PRINT_MEMORY_REQ,
		PRINT_EXTERNAL_PRINT_MEMORY_ANWER,
		RESTORE_FACTORY_SETTINGS_REQ,
		RESTORE_FACTORY_SETTINGS_ANSWER,
		REGIME_PRIVATE_CHANGE_STATUS_REQ,     	//60
		REGIME_PRIVATE_CHANGE_STATUS_ANSWER,
		GET_IDENTIFICATION_REQ,
		GET_IDENTIFICATION_ANSWER,
		READ_REC_SPECIFIC_HEAD_REQ,
		READ_REC_SPECIFIC_HEAD_ANSWER,     		//65
		READ_BMP_AND_UT_REQ,
		READ_BMP_AND_UT_ANSWER,
		FP5_RESET_REQ,
		FP5_RESET_ANSWER,
		AUTHORIZE_GET_PASWORD_REQ,     			//70
		AUTHORIZE_GET_PASWORD_ANSWER,
		AUTHORIZE_KEY_REQ,
		AUTHORIZE_KEY_ANSWER,
		SET_GPS_POSITION_REQ,
		SET_GPS_POSITION_ANSWER,     			//75
		SET_START_END_RIDE_TEXT_REQ,
		SET_START_END_RIDE_TEXT_ANSWER,
		SYSTEM_WAKEUP_REQ,
		SYSTEM_WAKEUP_EVENT,
		SYSTEM_OFF_EVENT,     					//80
		READ_LIST_ROW_EVENT,
		SYSTEM_ERROR_EVENT,
		PRINT_INTERNAL_PRINT_SET_REQ,
		PRINT_INTERNAL_PRINT_SET_ANSWER,
		OTHER_EVENT,     						//85
		START_CONTRACT_JOURNEY_REQ,
		START_CONTRACT_JOURNEY_ANSWER,
		SET_ACTUAL_TARIFF_REQ,
		SET_ACTUAL_TARIFF_ANSWER,
		PRINT_EXTERNAL_PRINT_MEMORY_WITH_HEAD_REQ,      //90
		PRINT_EXTERNAL_PRINT_MEMORY_WITH_HEAD_ANSWER,
		START_TARIFF_JOURNEY_REQ,
		START_TARIFF_JOURNEY_ANSWER,
		ERASE_MEMORY_MODULE_REQ,
		ERASE_MEMORY_MODULE_ANSWER     // 95
	}


	/**
	 * PrichoziBajty holds the packet from index 0, and its first DelkaPak bytes are copied. A
	 * module matches by expected reply type and telegram id, or by its asynchronous packet type; a
	 * taximeter answer also needs its sub-command byte at PozData to equal the module's
	 * tax_cmd_response. Every matching module receives the packet.
	 */
	public static void ProvedZpracovaniDat(int TypPak,byte tel_id_prij,int DelkaPak,int PozData,ArrayList<Byte> PrichoziBajty)
	{
		synchronized(AktivniModuly)
		{
			for(int i=0;i< AktivniModuly.size();i++) { //Prochazej aktivni(cekajici na odpoved) moduly...

				ZakladKomunikace modul= AktivniModuly.get(i);
				Cmd_IDs_t t_CommandIDResponse=modul.t_CommandIDResponse;
				if((t_CommandIDResponse!=null && modul.tel_id_odes==tel_id_prij && t_CommandIDResponse.ordinal()==TypPak) ||  (modul.TypAsynchroPaketu!=0 && TypPak==modul.TypAsynchroPaketu))
				{

					//---------------------------------------
					if((TypPak == Cmd_IDs_t.TAXAMETER_ANSWER.ordinal()) && PrichoziBajty.get(PozData)!= modul.tax_cmd_response) //Tax typpak s jinym tax komandem...
						continue; //opoledne na dalsi modul v poradi

					//---------------------------------------
					byte[] DataPaket;
					DataPaket=new byte[DelkaPak];
					for(int ib=0;ib<DataPaket.length;ib++){ //naplneni paketu
						DataPaket[ib]=PrichoziBajty.get(ib);
					}
					// A packet of the asynchronous type goes to the subclass handler even when it
					// also matches a pending request.
					if(  TypPak==modul.TypAsynchroPaketu)
					{
						Paket paket=new Paket();
						paket.Data=DataPaket;
						paket.TypPak=TypPak;
						paket.tel_id=tel_id_prij;
						paket.DelkaPak=DelkaPak;
						paket.PozData=PozData;
						synchronized(modul.ZamekAsynchro){
							modul.DobaCekani=modul.TIMEOUT_MSx100_LONG;
						}
						synchronized(modul.ZamekAsynchro){
							// On the last packet DobaCekani drops to 0 and KonecOk ends the wait
							// loop; otherwise the timeout restarts at TIMEOUT_MSx100_DEFAULT.
							modul.KonecOk=modul.ZpracujAsynchroAVratJestliJeKonecOK(paket); //vernette true pokud jsme u konce... je posledni paket.
							if(modul.KonecOk)
								modul.DobaCekani=0;
							else
								modul.DobaCekani=TIMEOUT_MSx100_DEFAULT;
						}

					}
					else //je to odpoved na dotaz...
					{
						// These fields are written under the AktivniModuly lock, so the polling
						// sender reads a complete reply once Prijato is true.
						modul.PrijBajty=DataPaket;
						modul.TypPak=TypPak;
						modul.tel_id=tel_id_prij;
						modul.DelkaPak=DelkaPak;
						modul.PozData=PozData;
						modul.Prijato=true;
					}
				}
			}
		}
	}
}
