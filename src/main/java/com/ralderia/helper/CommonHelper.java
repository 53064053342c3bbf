/*
 * Converts a workshift record read from the taximeter library into the Shift model used for
 * upload, and formats the library's time-date values as text. createShiftFromWorkshift copies the
 * header fields, rounds distances and revenue through AppCache.getRoundedDouble and totals
 * payments by caption. It then builds one Trip per journey, each with a receipt or waybill, VAT
 * entries and tariff entries, and also adds every journey VAT entry to the shift-level VAT list.
 * The two ISO-style formatters supply every date string in that model.
 */
package com.ralderia.helper;

import com.pritavel.mpt5lib.GeneralTypes;
import com.pritavel.mpt5lib.Workshifts;
import com.ralderia.AppCache;
import com.ralderia.model.Receipt;
import com.ralderia.model.Shift;
import com.ralderia.model.ShiftVatInformations;
import com.ralderia.model.Tariffs;
import com.ralderia.model.Trip;
import com.ralderia.model.TripVatInformations;

public class CommonHelper
{
    /**
     * Builds yyyy-MM-ddTHH:mm:ss text by prefixing "20" to the year and zero-padding each other
     * field below 10, so a month of 3 becomes 03 and a minute of 0 becomes 00.
     */
    public static String getDateTimeFromT_TimeDate(GeneralTypes.T_TimeDate dt)
    {
        String result = "";
        result += "20"+String.valueOf(dt.Year);
        result += "-";
        if(dt.Month < 10)
            result += "0";
        result += String.valueOf(dt.Month);
        result += "-";
        if(dt.Day < 10)
            result += "0";
        result += String.valueOf(dt.Day);
        result += "T";
        if(dt.Hour < 10)
            result += "0";
        result += String.valueOf(dt.Hour);
        result += ":";
        if(dt.Minute < 10)
            result += "0";
        result += String.valueOf(dt.Minute);
        result += ":";
        if(dt.Second < 10)
            result += "0";
        result += String.valueOf(dt.Second);

        return result;
    }

    /**
     * Uses the same year and padding rules as getDateTimeFromT_TimeDate, but stops after the day.
     */
    public static String getDateFromT_TimeDate(GeneralTypes.T_TimeDate dt)
    {
        String result = "";
        result += "20"+String.valueOf(dt.Year);
        result += "-";
        if(dt.Month < 10)
            result += "0";
        result += String.valueOf(dt.Month);
        result += "-";
        if(dt.Day < 10)
            result += "0";
        result += String.valueOf(dt.Day);
        return result;
    }
    
    public static String getStrDate(GeneralTypes.T_TimeDate date)
	{
		// Day, month, year and hour are left unpadded while minutes and seconds get a leading
		// zero, matching the text shown in the taxi state dialog.
		return ("" + date.Day + "." + date.Month + "." + date.Year + " "
						+ date.Hour + ":" + (date.Minute<10?"0":"") + date.Minute + ":" + (date.Second<10?"0":"") + date.Second );

	}
    
    /**
     * Reads CompanyIdentification and the SummariesPayments, JourneyItems, Momsinformation and
     * TariffInformation arrays without null checks, so each must be non-null. Empty arrays simply
     * yield zero totals and empty lists.
     */
    public static Shift createShiftFromWorkshift(Workshifts.Workshift workshift)
    {
    	Shift shift = new Shift();
	    // *** workshift ***
	    
	    // shift general things
	    shift.serialNumber = workshift.WorkshiftNumber;
	    shift.vehiclePlate = workshift.CarRegistrationNumber;
	    
	    Workshifts.TaxiCompanyIdentification identif = workshift.CompanyIdentification;
	    // The name and organisation number are only copied when present, so the Shift keeps its
	    // defaults otherwise.
	    if(identif.Name != null)
	        shift.companyName = identif.Name;
	    if(identif.ServiceOrganisationNumber != null)
	        shift.orgNumber = identif.ServiceOrganisationNumber;

	    
	    // pad the driver code with leading zeros to 6 digits
	    String drvCode = String.valueOf(workshift.DriverNumber);
	    // Pads to six digits: driver 42 has length 2, so four zeros are prefixed and the code
	    // becomes 000042. Numbers with six or more digits give a difference of zero or less and
	    // pass through unchanged.
	    int drvCodeLen = drvCode.length();
	    int drvCodediff = 6 - drvCodeLen;
	    for(int padIndex=1; padIndex<=drvCodediff; padIndex++)
	    	drvCode = "0"+drvCode;
	    
	    shift.driverCode = drvCode;
	    shift.taximeterSerialNumber = String.valueOf(workshift.TaximeterSerialNumber);

	    
	    shift.shiftStart = CommonHelper.getDateTimeFromT_TimeDate(workshift.BeginWorkshift);
	    shift.shiftStop = CommonHelper.getDateTimeFromT_TimeDate(workshift.EndWorkshift);
	    
	    
	    shift.distanceDrivenKm = AppCache.getRoundedDouble(workshift.TotalDistance_km);
	    shift.grossCash = 0d;
	    shift.grossCredit = 0d;
	    
	    // taximeter sealed/destroyed date
	    if(workshift.SealDestroyInfo.ServiceOperationIsRegistered == true)
	    	shift.taximeterSealedDate = CommonHelper.getDateFromT_TimeDate(workshift.SealDestroyInfo.LastDestroyDate);

	    // taximeter counter values
	    shift.accumulatedValues.totalDistanceTaxameterKm = AppCache.getRoundedDouble(workshift.endTotalizers.TotalDistance_km);
	    shift.accumulatedValues.totalDistanceUpptagenKm = AppCache.getRoundedDouble(workshift.endTotalizers.DistanceInHired_km);
	    shift.accumulatedValues.totalDistanceVehicleKm = AppCache.getRoundedDouble(workshift.endTotalizers.DistanceForRent_km);

	    shift.distancesModes.distanceUpptagenOrTariffKm = AppCache.getRoundedDouble(workshift.DistanceInHired_km);
	    shift.distancesModes.distanceStoppadOrKassaKm = AppCache.getRoundedDouble(workshift.DistanceInStopped_km);
	    // The two already rounded distances are summed and rounded again, since adding doubles can
	    // bring back floating-point noise.
	    shift.distancesModes.sumDistanceUpptagenOchStoppadEllerTariffOchKassa = AppCache.getRoundedDouble(shift.distancesModes.distanceUpptagenOrTariffKm + shift.distancesModes.distanceStoppadOrKassaKm);

	    shift.accumulatedValues.totalAmountFares = AppCache.getRoundedDouble(workshift.endTotalizers.FareRevenue_SEK);
	    shift.accumulatedValues.totalAmountExtras = AppCache.getRoundedDouble(workshift.endTotalizers.SupplementRevenue_SEK);
	    shift.accumulatedValues.totalCountTrips = workshift.endTotalizers.CountOfJourneys;

	    // payments
	    double grossCash = 0d;
	    double grossCredit = 0d;
	    Workshifts.Payment[] summariesPayments = workshift.SummariesPayments;
	    for(int i=0; i<summariesPayments.length; i++)
	    {
	    	Workshifts.Payment payment = summariesPayments[i];
	    	// Captions are matched in lower case by substring, in the order cash, card, invoice. A
	    	// caption that matches none of them adds to neither total.
	    	if(payment.SummaryCaption.toLowerCase().contains("cash"))
	    		grossCash += payment.TotalPayment_SEK;
	    	else if(payment.SummaryCaption.toLowerCase().contains("card"))
	    		grossCash += payment.TotalPayment_SEK;
	    	else if(payment.SummaryCaption.toLowerCase().contains("invoice"))
	    		grossCredit += payment.TotalPayment_SEK;
	    }
	    shift.grossCash = AppCache.getRoundedDouble(grossCash);
	    shift.grossCredit = AppCache.getRoundedDouble(grossCredit);

	    // walk through the trips
	    for(int i=0; i<workshift.JourneyItems.length; i++)
	    {
	    	Workshifts.JourneyItem journey = workshift.JourneyItems[i];
	    	
	    	boolean isStorno = journey.IsStorno;
	    	
	    	Trip trip = new Trip();
	    	trip.serialNumber = journey.JourneyNumber;
	    	trip.tripStart = CommonHelper.getDateTimeFromT_TimeDate(journey.BeginJourney);
	    	trip.tripStop = CommonHelper.getDateTimeFromT_TimeDate(journey.EndJourney);
	    	trip.distanceKm = String.valueOf(AppCache.getRoundedDouble(journey.Distance_km));
	    	// The gross amount is fare plus extras and is copied into the receipt before a storno
	    	// journey zeroes both, so storno journeys still appear but contribute nothing.
	    	trip.grossAmount = AppCache.getRoundedDouble(journey.Fare_SEK + journey.Extras_SEK);
	    	
	    	// add a receipt
	    	Receipt rpt = new Receipt();
	    	// The receipt is timestamped with the journey end. After storno handling it goes to
	    	// waybills when the payment type reads invoice and to receipts for every other type.
	    	rpt.serialNumber = ""+trip.serialNumber;
	    	rpt.dateTime = CommonHelper.getDateTimeFromT_TimeDate(journey.EndJourney);
	    	rpt.grossAmount = trip.grossAmount;
	    	if(isStorno)
	    	{
	    		trip.grossAmount=0d;
	    		rpt.grossAmount=0d;
	    	}
	    	
	    	// check if the trip is with invoice
	    	if(journey.paymentType.toString().toLowerCase().compareTo("invoice") == 0)
	    		trip.waybills.add(rpt);
	    	else
	    		trip.receipts.add(rpt);
	    	
	    	// add Moms information
	    	Workshifts.JourneyItem.MomsinformationItem[] momsItems = journey.Momsinformation;
	    	for(int m=0; m<momsItems.length; m++)
	    	{
	    		Workshifts.JourneyItem.MomsinformationItem moms = momsItems[m];
	    		
	    		TripVatInformations vi = new TripVatInformations();
	    		vi.vatAmount = moms.MOMS_Result_SEK;
	    		if(isStorno)
	    			vi.vatAmount = 0d;
	    		
	    		// parse moms percentage string
	    		String[] pVals = moms.Caption.split(" ");
	    		try
	    		{
	    			// The percentage is taken from the caption's second space-separated token
	    			// without its last character, so a token of 25% gives 25.0. A missing token or
	    			// non-numeric text is caught and leaves 0.
	    			vi.vatPercentage = Double.valueOf(pVals[1].substring(0, pVals[1].length()-1));
	    		}
	    		catch(Exception ex)
	    		{
	    			vi.vatPercentage = 0d;
	    		}
	    		
	    		trip.vatInformations.add(vi);
	    		
	    		// add VAT information for the shift (for the payment type)
	    		ShiftVatInformations svi = new ShiftVatInformations();
	    		// Shift VAT entries are marked cash unless the journey's payment type reads
	    		// invoice, mirroring the receipt and waybill split.
	    		svi.isCash=true;
	    		// check for payment type
	    		if(journey.paymentType.toString().toLowerCase().compareTo("invoice") == 0)
	    			svi.isCash=false;
	    		svi.vatAmount = vi.vatAmount;
	    		svi.vatPercentage = vi.vatPercentage;

	    		shift.vatInformations.add(svi);
	    	}
	    	
	    	// add tariff information
	    	Workshifts.JourneyItem.TariffInformationItem[] tariffs = journey.TariffInformation;
	    	for(int t=0; t<tariffs.length; t++)
	    	{
	    		Workshifts.JourneyItem.TariffInformationItem tariff = tariffs[t];
	    		
	    		Tariffs trf = new Tariffs();
	    		// The tariff ID is cast to int before becoming text. Three values are then added
	    		// with units: the initial charge, the per-kilometre price and the per-minute
	    		// price.
	    		trf.tariff = ""+(int)tariff.TariffID;
	    		trf.addTariffValue(tariff.InitialCharge_SEK, "SEK");
	    		trf.addTariffValue(tariff.PricePerDistance_SEK, "SEK / km");
	    		trf.addTariffValue(tariff.PricePerTime_SEK, "SEK / min");
	    		
	    		trip.tariffs.add(trf);
	    	}

	    	// sort tariff values
	    	AppCache.sortTariffsList(trip.tariffs);
	    	
	    	// add trip to the trips list
	    	shift.trips.add(trip);
	    }
	    

	    
        return shift;
    }
}
