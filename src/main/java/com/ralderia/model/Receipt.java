/*
 * Holds one receipt's serial number, date-time text and gross amount as public fields.
 */
package com.ralderia.model;

public class Receipt {

	public String serialNumber;

	public String dateTime;
	
	public double grossAmount;

}
