/*
 * Mutable record of one taxi shift, filled in by assigning its public fields. Identifying strings
 * start empty, numeric totals start at zero, and the nested distance and accumulated-value objects
 * and both lists are created at construction, so they are never null on a new instance. Each trip
 * in the list carries its own tariffs, VAT rows and receipts.
 */
package com.ralderia.model;

import java.util.List;
import java.util.Vector;

public class Shift {
	
	public String orgNumber = "";
	
	public String companyName = "";
	
	public String vehiclePlate = "";
	
	public String driverCode = "";
	
	public String taximeterSerialNumber = "";
	
	public String taximeterSealedDate = "";
	
	public String shiftStart = "";
	
	public String shiftStop= "";
	
	public int serialNumber;
	
	public double distanceDrivenKm;

    public double grossCredit;

    public double grossCash;
    
    public DistanceModes distancesModes = new DistanceModes();
    
    public AccumulatedValues accumulatedValues = new AccumulatedValues();
    
    public List<ShiftVatInformations> vatInformations = new Vector<>();
	
	public List<Trip> trips = new Vector<Trip>();
	
	/**
	 * Inner, non-static class, so an instance needs an enclosing Shift, which the distancesModes
	 * initializer supplies.
	 */
	public class DistanceModes {
	    public double sumDistanceUpptagenOchStoppadEllerTariffOchKassa;
	    
	    public double distanceStoppadOrKassaKm;
	    
	    public double distanceUpptagenOrTariffKm;
	}   
	    
	public class AccumulatedValues {
	    public int totalCountTrips;
	    
	    public double totalDistanceTaxameterKm;
        
	    public double totalDistanceUpptagenKm;
	    
	    public double totalDistanceVehicleKm;
	    
        public double totalAmountFares;
        
        public double totalAmountExtras;
	}   
}
