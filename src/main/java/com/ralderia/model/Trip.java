/*
 * Holds one trip's amount, serial number and start and stop times, with the distance kept as text,
 * plus lists of tariffs, VAT rows, waybills and receipts that start empty.
 */
package com.ralderia.model;

import java.util.List;
import java.util.Vector;

public class Trip {

	public double grossAmount;

	public int serialNumber;
	
	public String tripStart;
	
	public String tripStop; 
	
	public String distanceKm;	

	public List<Tariffs> tariffs = new Vector<Tariffs>();
	
	public List<TripVatInformations> vatInformations = new Vector<TripVatInformations>();
	
	/**
	 * Waybills use the Receipt type, so each has the same serial number, date-time and amount
	 * fields as a receipt.
	 */
	public List<Receipt> waybills = new Vector<Receipt>();
	
	public List<Receipt> receipts = new Vector<Receipt>();


}
