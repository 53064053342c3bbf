/*
 * Checks reading a work shift through FP5Device.GetWorkshift and the VAT and payment arithmetic
 * behind it. The first test loads ShiftSamples into a taximeter that keeps only 2 shifts and 5
 * rides, then reads shift 8 with its rides, payment summaries and VAT. The other two call
 * Workshifts directly with amounts in hundredths and VAT rates in promille.
 */
package com.pritavel.mpt5lib;

import static org.junit.Assert.*;

import com.pritavel.mpt5lib.NationalSpecific.FP5Device;
import com.ralderia.ShiftSamples;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import standin.AppHost;

@RunWith(RobolectricTestRunner.class)
public class WorkshiftsTest {
    final AppHost host = new AppHost();

    @After
    public void close() throws Exception {
        host.close();
    }

    /**
     * Returns the VAT amount for one promille rate in a payment's summary, or -1 when that rate
     * was not summed.
     */
    static double moms(Workshifts.Payment payment, int promile) {
        for (Workshifts.MOMSInPayment m : payment.MOMSinSummary)
            if (m.Promile == promile) return m.MOMS_Result_SEK;
        return -1;
    }

    @Test
    public void getWorkshiftReadsAShiftWithItsRidesPaymentsAndVatFromTheCircularBuffers() throws Exception {
        ShiftSamples.addShifts(host.taximeter);
        // With room for 2 shifts, only 7 and 8 stay readable: 0, 6 and 9 give
        // WORKSHIFT_OUT_OF_RANGE with the valid range 7 to 8 attached.
        host.taximeter.shiftCapacity = 2;
        host.taximeter.rideCapacity = 5;
        host.start();
        assertTrue(host.waitForTaximeter());
        for (int outside : new int[] {0, 6, 9}) {
            Workshifts.Result out = FP5Device.GetWorkshift(outside);
            assertEquals(Workshifts.ErrorIDs_t.WORKSHIFT_OUT_OF_RANGE, out.ErrorID);
            assertTrue(out.MinIDMaxIDisValid);
            assertEquals(7, out.MinID);
            assertEquals(8, out.MaxID);
        }
        Workshifts.Result result = FP5Device.GetWorkshift(8);
        assertEquals(Workshifts.ErrorIDs_t.OK, result.ErrorID);
        Workshifts.Workshift shift = result.WorkshiftResult;
        assertEquals(8, shift.WorkshiftNumber);
        assertEquals(42, shift.DriverNumber);
        assertEquals("ABC123", shift.CarRegistrationNumber);
        assertEquals(4711, shift.TaximeterSerialNumber);
        assertEquals(14, shift.EndWorkshift.Hour);
        assertEquals(50.0, shift.TotalDistance_km, 0);
        assertEquals(30.0, shift.DistanceInHired_km, 0);
        assertEquals(4, shift.JourneysCount);
        assertEquals(24, shift.endTotalizers.CountOfJourneys);
        assertEquals("Taxi Ralderia AB", shift.CompanyIdentification.Name);
        assertEquals("556677-8899", shift.CompanyIdentification.ServiceOrganisationNumber);
        assertTrue(shift.SealDestroyInfo.ServiceOperationIsRegistered);
        assertEquals(25, shift.SealDestroyInfo.LastDestroyDate.Year);

        assertEquals(4, shift.JourneyItems.length);
        Workshifts.JourneyItem first = shift.JourneyItems[0];
        assertEquals(21, first.JourneyNumber);
        assertEquals(230.0, first.Fare_SEK, 0);
        assertEquals(20.0, first.Extras_SEK, 0);
        assertEquals(12.5, first.Distance_km, 0);
        assertEquals(2, first.Momsinformation.length);
        // The 230.00 fare at 60 promille holds 230 × 60 / 1060 = 13.02 VAT, and the 20.00 extras
        // at 250 hold 20 × 250 / 1250 = 4.00.
        assertEquals(13.02, first.Momsinformation[0].MOMS_Result_SEK, 0);
        assertEquals("moms 25.0%", first.Momsinformation[1].Caption);
        assertEquals(4.0, first.Momsinformation[1].MOMS_Result_SEK, 0);
        assertEquals(2, first.TariffInformation.length);
        assertEquals(1, first.TariffInformation[0].TariffID);
        assertEquals(90.0, first.TariffInformation[1].InitialCharge_SEK, 0);
        assertEquals(Workshifts.PaymentType.Invoice, shift.JourneyItems[2].paymentType);
        assertTrue(shift.JourneyItems[3].IsStorno);

        Workshifts.Payment cash = shift.SummariesPayments[0], card = shift.SummariesPayments[1], invoice = shift.SummariesPayments[2];
        assertEquals(Workshifts.PaymentTypeIDs.CASH, cash.PaymentType);
        assertEquals(250.0, cash.TotalPayment_SEK, 0);
        assertEquals(13.02, moms(cash, 60), 0);
        assertEquals(4.0, moms(cash, 250), 0);
        assertEquals(106.0, card.TotalPayment_SEK, 0);
        assertEquals(6.0, moms(card, 60), 0);
        assertEquals(318.0, invoice.TotalPayment_SEK, 0);
        assertEquals(18.0, moms(invoice, 60), 0);
        // The three totals, 250 + 106 + 318 = 674, are the 654 fare revenue plus the 20 supplement
        // revenue.
        assertEquals(654.0, shift.FareRevenue_SEK, 0);
        assertEquals(20.0, shift.SupplementRevenue_SEK, 0);
    }

    @Test
    public void vatIsTakenOutOfTheGrossPriceRoundedToHundredths() {
        Workshifts w = new Workshifts();
        // VAT is price × rate / (1000 + rate): 10600 × 60 / 1060 = 600, 10000 × 60 / 1060 = 566.04
        // giving 566, and 2000 × 250 / 1250 = 400.
        assertEquals(600, w.U32_VAT_GetVATfromPrice_hl(10600, 60));
        assertEquals(566, w.U32_VAT_GetVATfromPrice_hl(10000, 60));
        assertEquals(400, w.U32_VAT_GetVATfromPrice_hl(2000, 250));
        // 10000000 × 250 is 2,500,000,000, above Integer.MAX_VALUE, yet the result is exact.
        assertEquals(2000000, w.U32_VAT_GetVATfromPrice_hl(10000000, 250));
        assertEquals(0, w.U32_VAT_GetVATfromPrice_hl(10000, 0));
    }

    @Test
    public void paymentSumsLeaveOutStornoRidesAndSplitVatBetweenFareAndSupplement() {
        Workshifts w = new Workshifts();
        ArrayList<Workshifts.JourneyListItem> rides = new ArrayList<>();
        // Each row holds the total and the supplement in hundredths, the payment type ordinal, and
        // 1 for a normal ride or 0 for a storno; only the cash supplement is taxed at 250
        // promille.
        int[][] data = {{10600, 0, 0, 1}, {12500, 2500, 0, 1}, {5000, 0, 0, 0}, {21200, 0, 2, 1}, {4000, 1000, 1, 1}};
        for (int[] d : data) {
            Workshifts.JourneyListItem ride = w.new JourneyListItem();
            ride.TotalPrice_hl = d[0];
            ride.SupplementValue_hl = d[1];
            ride.PaymentType = Workshifts.PaymentTypeIDs.values()[d[2]];
            ride.StornoFlag = d[3] == 0;
            ride.FareTariffVATPromile = 60;
            ride.SupplementTariffVATPromile = d[1] > 0 && d[2] == 0 ? 250 : 60;
            rides.add(ride);
        }
        Workshifts.Payment[] payments = w.ConvertToAPIPayments(w.GetSummaryPaymentForAllJourneys(rides));
        // Cash is 10600 + 12500 = 231.00, with the 5000 storno ride left out. VAT at 60 is 600
        // plus 566 on the second ride's 10000 fare, giving 11.66, and its 2500 supplement gives
        // 2500 × 250 / 1250 = 5.00.
        assertEquals(231.0, payments[0].TotalPayment_SEK, 0);
        assertEquals(11.66, moms(payments[0], 60), 0);
        assertEquals(5.0, moms(payments[0], 250), 0);
        // On the card ride, fare and supplement share the 60 rate and give 2.26, the VAT of the
        // whole 40.00 (4000 × 60 / 1060 = 226.4); no amount at 250 exists.
        assertEquals(40.0, payments[1].TotalPayment_SEK, 0);
        assertEquals(2.26, moms(payments[1], 60), 0);
        assertEquals(-1, moms(payments[1], 250), 0);
        // Invoice: 21200 × 60 / 1060 = 1200, so 12.00.
        assertEquals(212.0, payments[2].TotalPayment_SEK, 0);
        assertEquals(12.0, moms(payments[2], 60), 0);
    }
}
