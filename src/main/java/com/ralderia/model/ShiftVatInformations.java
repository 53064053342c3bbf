package com.ralderia.model;

/**
 * This class contains key metrics related to VAT for a shift.
 */
public class ShiftVatInformations extends TripVatInformations {
    public boolean isCash;
}
