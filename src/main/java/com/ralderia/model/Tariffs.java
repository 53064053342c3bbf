/*
 * Holds one tariff name and the text entries that addTariffValue builds from an amount and a
 * label.
 */
package com.ralderia.model;

import java.util.List;
import java.util.Vector;

public class Tariffs {
	
	public String tariff;

	public List<String> tariffValues = new Vector<String>();
	
    public void addTariffValue(double amount, String text){
    	
        TariffValues tariffValues2 = new TariffValues();  
        // For example, 12.5 and "km" give "12.5 km"; only this string is added to the list, not
        // the TariffValues object.
        tariffValues2.tariffValue = String.valueOf(amount) + " " + text;
        this.tariffValues.add(tariffValues2.tariffValue);
    }
	
	
	public class TariffValues {

		public String tariffValue;
	}
}
