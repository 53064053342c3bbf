/*
 * Exposes the FP5 taximeter operations as static methods, each passing its arguments unchanged to
 * the same-named static method of FP5DeviceBase and returning that method's result object as it
 * comes. Nothing is stored here, so there is no shared state and no call order of its own. Any
 * order the device needs is kept by the base class, and every exception it throws passes straight
 * through.
 */
package com.pritavel.mpt5lib.NationalSpecific;

import com.pritavel.mpt5lib.Drivers;
import com.pritavel.mpt5lib.FP5DeviceBase;
import com.pritavel.mpt5lib.FixedPriceJourney;
import com.pritavel.mpt5lib.GPS;
import com.pritavel.mpt5lib.Lists;
import com.pritavel.mpt5lib.PrintSets;
import com.pritavel.mpt5lib.PrintUserTask;
import com.pritavel.mpt5lib.SwitchesModule;
import com.pritavel.mpt5lib.TariffJourney;
import com.pritavel.mpt5lib.UtAndBmpElement;
import com.pritavel.mpt5lib.UtAndBmpMemories;
import com.pritavel.mpt5lib.Workshifts;

/**
 * Static methods declared here hide, rather than override, the base class's ones with the same
 * signature, so each body must name FP5DeviceBase explicitly; an unqualified call would resolve to
 * this class and recurse until the stack overflows.
 */
public class FP5Device extends FP5DeviceBase 
{

	public static Drivers.Result GetLoggedDriver() throws Exception
	{	return FP5DeviceBase.GetLoggedDriver();	}
	
	public static Drivers.Result LogoutDriver() throws Exception
	{	return FP5DeviceBase.LogoutDriver();	}
	
	public static FixedPriceJourney.Result StartFixedPriceJourney(double Price, String TextDescription) throws Exception
	{	return FP5DeviceBase.StartFixedPriceJourney(Price, TextDescription);	}
	
	public static TariffJourney.Result StartTariffJourney(byte TariffID) throws Exception
	{	return FP5DeviceBase.StartTariffJourney(TariffID);	}
	
	/**
	 * PrintSetTypes classifies most print sets, for example LAST_RECEIPT_PRINTSET or
	 * INVENTORY_PRINTSET, as taking no parameter, which is the case this overload serves.
	 */
	public static PrintSets.Result PrintStandardPrintout(PrintSetTypes.PrintSetIDs_t t_PrintSetID) throws Exception
	{	return FP5DeviceBase.PrintStandardPrintout(t_PrintSetID);	}
	
	/**
	 * The u32_ID overload fits the sets that PrintSetTypes marks as taking an ID, RECEIPT_PRINTSET
	 * and WORKSHIFT_PRINTSET; the value is passed on as a signed int.
	 */
	public static PrintSets.Result PrintStandardPrintout(PrintSetTypes.PrintSetIDs_t t_PrintSetID, int u32_ID) throws Exception
	{	return FP5DeviceBase.PrintStandardPrintout(t_PrintSetID, u32_ID);	}
	
	public static PrintUserTask.Result PrintUserTask(UtAndBmpElement[] at_ElementArray) throws Exception
	{	return FP5DeviceBase.PrintUserTask(at_ElementArray);	}
	
	public static GPS.ModeResult SetGpsMode(GPS.GpsMode NewMode) throws Exception
	{	return FP5DeviceBase.SetGpsMode(NewMode);	}
	
	public static GPS.ModeResult GetGpsMode() throws Exception
	{	return FP5DeviceBase.GetGpsMode();		}
	
	public static GPS.PositionResult GetGpsStartRide() throws Exception
	{	return FP5DeviceBase.GetGpsStartRide();		}
	
	public static GPS.PositionResult GetGpsEndRide() throws Exception
	{	return FP5DeviceBase.GetGpsEndRide();	}
	
	public static GPS.AddressResult SetBeginEndJourneyAddress(String BeginAddress, String EndAddress) throws Exception
	{	return FP5DeviceBase.SetBeginEndJourneyAddress(BeginAddress, EndAddress);	}
	
	public static UtAndBmpMemories.Result WriteUtAndBitmapMemory(UtAndBmpMemoryTypes.BmpUtMemoryIDs t_MemoryType, 
			    		                          UtAndBmpElement[] at_ElementArray) throws Exception
	{	return FP5DeviceBase.WriteUtAndBitmapMemory(t_MemoryType,  at_ElementArray);	}
	
	public static SwitchesModule.Result GetSwitches() throws Exception
	{	return FP5DeviceBase.GetSwitches();	}
	
	public static Lists.DiscountsOrSupplementsUserListResult GetDiscountsOrSupplementsList(Lists.DiscountsOrSupplementsUserList_t ListID) throws Exception
	{	return FP5DeviceBase.GetDiscountsOrSupplementsList(ListID);	}
	
	public static Lists.SmartTariffListResult GetSmartTariffList() throws Exception
	{	return FP5DeviceBase.GetSmartTariffList();	}
	
	public static Lists.SmartTariffGroupListResult GetSmartTariffGroupList() throws Exception
	{	return FP5DeviceBase.GetSmartTariffGroupList();	}
	
	public static Workshifts.Result GetWorkshift(int ID) throws Exception
	{	return FP5DeviceBase.GetWorkshift(ID);	}
}
