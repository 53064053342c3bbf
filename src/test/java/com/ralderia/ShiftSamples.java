/*
 * Builds the shift and ride data that WorkshiftsScreenTest loads into a TaximeterStandIn. ride and
 * shift each fill one object with fixed values, and addShifts sets the taximeter's identity,
 * tariffs 1 and 2, and shifts 6, 7 and 8 in ascending order.
 */
package com.ralderia;

import standin.TaximeterStandIn;
import standin.TaximeterStandIn.Ride;
import standin.TaximeterStandIn.Shift;

/** Work shifts for the taximeter stand-in: 6 and 7 with two rides each, 8 with cash, card, invoice and storno rides. */
public class ShiftSamples {

    /**
     * Amounts are in hundredths and distance in 10 m steps, so 1250 comes out as 12.5 km; VAT is
     * in per mille, so 60 gives 6.0 percent. Only payment type 2 gets a customer number.
     */
    public static Ride ride(int number, int price, int supplement, int paymentType, boolean storno, int... tariffs) {
        Ride r = new Ride();
        r.number = number;
        r.price = price;
        r.supplement = supplement;
        r.fareVatPromile = 60;
        r.supplementVatPromile = 250;
        r.paymentType = paymentType;
        r.storno = storno;
        r.customerNumber = paymentType == 2 ? 5 : 0;
        r.distance = 1250;
        r.tariffs = tariffs;
        return r;
    }

    /**
     * Totalizer 0 advances 5000 steps per shift (50.0 km) and totalizer 3 advances by the ride
     * count. The date arrays hold day, month, two-digit year, hour, minute and second.
     */
    public static Shift shift(int number, int firstTotalizerCount, Ride... rides) {
        Shift s = new Shift();
        s.number = number;
        s.driverNumber = "42";
        s.plate = "ABC123";
        s.begin = new int[] {1, 12, 26, 6, 0, 0};
        s.end = new int[] {1, 12, 26, 14, 0, 0};
        s.beginTotalizers[0] = 100000 + 1000 * number;
        s.endTotalizers[0] = 100000 + 1000 * number + 5000;
        s.beginTotalizers[3] = firstTotalizerCount;
        s.endTotalizers[3] = firstTotalizerCount + rides.length;
        s.beginTotalizers[6] = 20000;
        s.endTotalizers[6] = 23000;
        s.endTotalizers[2] = 65400;
        s.rides.addAll(java.util.List.of(rides));
        return s;
    }

    public static void addShifts(TaximeterStandIn taximeter) {
        taximeter.serial = 4711;
        taximeter.company = new String[] {"Taxi Ralderia AB", "Storgatan 1", "111 22 Stockholm", "", "556677-8899"};
        taximeter.sealBroken = new int[] {3, 11, 25, 10, 0, 0};
        for (int t = 1; t <= 2; t++) {
            taximeter.tariffs[t].enabled = true;
            taximeter.tariffs[t].initialCharge = 4500 * t;
            taximeter.tariffs[t].pricePerKm = 1590 * t;
            taximeter.tariffs[t].pricePerMin = 650 * t;
        }
        // Totalizer 3 chains across the shifts: 16 to 18, 18 to 20, then 20 to 24.
        taximeter.shifts.add(shift(6, 16, ride(17, 9000, 0, 0, false, 1), ride(18, 7000, 0, 1, false, 1)));
        taximeter.shifts.add(shift(7, 18, ride(19, 12000, 0, 0, false, 1), ride(20, 8000, 0, 1, false, 2)));
        taximeter.shifts.add(shift(8, 20, ride(21, 25000, 2000, 0, false, 2, 1), ride(22, 10600, 0, 1, false, 2),
                ride(23, 31800, 0, 2, false, 1), ride(24, 5000, 0, 0, true, 1)));
    }
}
