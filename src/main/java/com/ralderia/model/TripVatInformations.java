package com.ralderia.model;

/**
 * This class contains key metrics related to VAT for a trip.
 */
public class TripVatInformations {
    public double vatAmount;
    public double vatPercentage;
}
