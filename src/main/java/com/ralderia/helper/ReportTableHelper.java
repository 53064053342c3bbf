/*
 * Renders a taximeter workshift record and a Shift into an Android TableLayout as rows of
 * TextViews, passing every row through a caption filter first. createTable clears the report
 * table, then writes the header, company, distance, revenue, end-totalizer, payment-summary and
 * per-journey sections in a fixed order. Each addRow overload funnels into the String-array
 * version, and canaddRow decides on each row by its first cell. Because showOnlyLimitedData starts
 * true and the filter list holds only the report-number caption, that is the only row that
 * appears, while nested tables from addTable are still appended, empty.
 */
package com.ralderia.helper;

import android.content.Context;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.pritavel.mpt5lib.Workshifts;
import com.ralderia.model.Shift;

import java.util.List;
import java.util.Vector;

public class ReportTableHelper extends CommonHelper{
    private Context context;
    private TableLayout tblReport;
    /**
     * When true, canaddRow admits only rows whose first cell matches captionsToLimit; when false,
     * it admits every row. Nothing in the class assigns it after its initializer.
     */
    private boolean showOnlyLimitedData = true;
    /**
     * Captions that are allowed through; they are compared after trimming and lowercasing, so
     * trailing spaces and case in the list don't matter.
     */
    private List<String> captionsToLimit = new Vector<String>();

    public ReportTableHelper(Context ctx, TableLayout tbl){
        tblReport = tbl;
        context = ctx;
        // Field initializers have already run here, so showOnlyLimitedData is true and the list
        // gets its single entry.
        captionsToLimit.clear();
        if(showOnlyLimitedData) {
            captionsToLimit.add("K\u00f6rpassrapport Nr: ");
        }
    }

    private Context getContext(){
        return context;
    }

    /**
     * Rebuilds the report from scratch: removeAllViews drops the previous content, so repeated
     * calls do not pile up rows. Values are joined into strings, so a null string field prints as
     * "null", but a null nested object or array (CompanyIdentification, SealDestroyInfo,
     * SummariesPayments, JourneyItems or a journey's arrays) throws NullPointerException.
     */
    public void createTable(Workshifts.Workshift workshift, Shift shift){
        tblReport.removeAllViews();
        addRow("K\u00f6rpassrapport Nr: ", "" + workshift.WorkshiftNumber, tblReport);
        addRow("Workshift Start: ", getStrDate(workshift.BeginWorkshift), tblReport);
        addRow("Workshift End: ",  getStrDate(workshift.EndWorkshift), tblReport);
        addRow("Car Reg. Num.: ", workshift.CarRegistrationNumber, tblReport);
        Workshifts.TaxiCompanyIdentification identif = workshift.CompanyIdentification;
        addRow("Company identification: ", "", tblReport);
        // Each optional company line is added only when its field is non-null; the address lines
        // use an indented blank caption.
        if(identif.Name != null)
            addRow("  Name: ", identif.Name, tblReport);
        if(identif.Address1 != null)
            addRow("  ", identif.Address1, tblReport);
        if(identif.Address2 != null)
            addRow("  ", identif.Address2, tblReport);
        if(identif.Address3 != null)
            addRow("  ", identif.Address3, tblReport);
        if(identif.ServiceOrganisationNumber != null)
            addRow("  Serv. Org. Num: ", identif.ServiceOrganisationNumber, tblReport);

        addRow("", "", tblReport);
        addRow("Driver number: ", shift.driverCode, tblReport);
        addRow("Taximeter number: ", " " + workshift.TaximeterSerialNumber, tblReport);
        addRow("Total distance: ", " " + workshift.TotalDistance_km + " km", tblReport);
        addRow("Distance in hired: ", workshift.DistanceInHired_km + " km", tblReport);
        addRow("Distance in stopped: ", workshift.DistanceInStopped_km + " km", tblReport);
        addRow("Distance for hire", workshift.DistanceForHire_km + " km", tblReport);
        // ServiceOperationIsRegistered chooses between the formatted LastDestroyDate and the
        // literal text None.
        if(workshift.SealDestroyInfo.ServiceOperationIsRegistered)
            addRow("Seal destroy date: ", getStrDate(workshift.SealDestroyInfo.LastDestroyDate), tblReport);
        else
            addRow("Seal destroy date: ", "None", tblReport);

        addRow("Fare revenue: ", workshift.FareRevenue_SEK + " SEK", tblReport);
        addRow("Supplement revenue: ", workshift.SupplementRevenue_SEK + " SEK", tblReport);
        addRow(" ", " ", tblReport);
        // One-cell section header; it uses the single-value overload.
        addRow("-------  END TOTALIZERS -------", tblReport);
        addRow("Journeys count", "" + workshift.endTotalizers.CountOfJourneys, tblReport);
        addRow("Distance for Rent: ", "" + workshift.endTotalizers.DistanceForRent_km + " km", tblReport);
        addRow("Distance in hired:", "" + workshift.endTotalizers.DistanceInHired_km  + " km", tblReport);
        addRow("Fare revenue:", "" + workshift.endTotalizers.FareRevenue_SEK  + " SEK", tblReport);
        addRow("Supplement revenue:", "" + workshift.endTotalizers.SupplementRevenue_SEK  + " SEK", tblReport);
        addRow("Total distance:", "" + workshift.endTotalizers.TotalDistance_km  + " km", tblReport);
        addRow(" ", " ", tblReport);
        addRow("-------  SUMMARIES PAYMENTS -------","", tblReport);

        Workshifts.Payment[] summariesPayments = workshift.SummariesPayments;
        // Each payment summary row is followed by its MOMS rows, indented two spaces, and then a
        // blank spacer row.
        for(int i = 0; i < summariesPayments.length; i++){
            Workshifts.Payment payment = summariesPayments[i];
            addRow(" " + payment.SummaryCaption," " + payment.TotalPayment_SEK + " SEK", tblReport);

            Workshifts.MOMSInPayment[] momSinPayment = payment.MOMSinSummary;
            for(int m = 0; m < momSinPayment.length; m++){
                Workshifts.MOMSInPayment mip = momSinPayment[m];
                addRow("  " + mip.Caption," " + mip.MOMS_Result_SEK + " SEK", tblReport);
            }
            addRow(" ", " ", tblReport);
        }
        addRow(" ", " ", tblReport);
        addRow("-------  JOURNEYS -------","", tblReport);
        addRow("Journeys count: ", "" + workshift.JourneysCount, tblReport);
        // all the journeys....
        for(int i = 0; i < workshift.JourneyItems.length; i++) {
            addRow("-------  Journey -------", "", tblReport);
            Workshifts.JourneyItem journey = workshift.JourneyItems[i];
            addRow("  Journey number: ", "" + journey.JourneyNumber, tblReport);
            addRow("  Payment date: ", getStrDate(journey.PaymentDate), tblReport);
            addRow("  Journey Start: ", "" + getStrDate(journey.BeginJourney), tblReport);
            addRow("  Journey End: ", "" + getStrDate(journey.EndJourney), tblReport);
            addRow("  Is storno?: ", journey.IsStorno?"Yes":"No", tblReport);
            addRow("  Distance:", journey.Distance_km + " km", tblReport);
            addRow(" ", " ", tblReport);

            // Fare and extras go into a nested table so the row can hold three cells instead of
            // the report's two.
            TableLayout tblSummatariff = addTable();
            addRow("  Fare: ",  "  " + journey.Fare_SEK + " SEK", "  Extras:  " +  journey.Extras_SEK + " SEK", tblSummatariff);

            addRow(" ", " ", tblReport);
            addRow("  -- MOMS --", tblReport);
            // MOMS rows get their own nested table so the three-column header and its rows line
            // up.
            TableLayout tblMoms = addTable();
            addRow("  Caption", "  Price [SEK]", "  moms [SEK]", tblMoms);

            Workshifts.JourneyItem.MomsinformationItem[] momsItems = journey.Momsinformation;
            for(int m = 0; m < momsItems.length; m++){
                Workshifts.JourneyItem.MomsinformationItem moms = momsItems[m];
                addRow("  " + moms.Caption, "  " + moms.Price_SEK, "  " + moms.MOMS_Result_SEK, tblMoms);
            }
            addRow(" ", " ", tblReport);
            addRow("  -- Tariff Information --", tblReport);

            Workshifts.JourneyItem.TariffInformationItem[] tariffs = journey.TariffInformation;
            TableLayout tblTariffs = addTable();
            addRow("  Tariff ID", " Ground[SEK]", "  Price[SEK/km]", "  Price[SEK/min]", tblTariffs);
            for(int t = 0; t < tariffs.length; t++){
                Workshifts.JourneyItem.TariffInformationItem tariff = tariffs[t];
                // The tariff ID is printed through an int cast, so it appears as a whole number.
                addRow("  " + (int) tariff.TariffID, "  " + tariff.InitialCharge_SEK, "  " + tariff.PricePerDistance_SEK, "  " + tariff.PricePerTime_SEK, tblTariffs);
            }
            addRow("  Payment type: ", "" + journey.paymentType, tblReport);
            addRow(" ", " ", tblReport);
        }
        addRow(" ", " ", tblReport);
    }

    /**
     * Returns true when the filter is off, or when firstVal, trimmed and lowercased, equals a list
     * entry treated the same way. For example, "Workshift Start: " becomes "workshift start:",
     * which matches nothing, so it returns false. "Körpassrapport Nr: " becomes "körpassrapport
     * nr:", which matches, so it returns true. An empty list with the filter on rejects every row.
     */
    private boolean canaddRow(String firstVal){
        boolean foundInLimited = showOnlyLimitedData?false:true;
        if(showOnlyLimitedData){
            for(int i = 0; i < captionsToLimit.size(); i++){
                if(captionsToLimit.get(i).trim().toLowerCase().compareTo(firstVal.trim().toLowerCase()) == 0)
                    return true;
            }
            foundInLimited = false;
        }
        return foundInLimited;
    }

    /**
     * Creates a nested table with span 2 and appends it to tblReport after the rows added so far,
     * so rows later added to it show at that point in the report. It ignores the caption filter,
     * so the table is added even when all of its rows are rejected.
     */
    private TableLayout addTable(){
        TableLayout tblTabl = new TableLayout(getContext());
        tblTabl.setLayoutParams(new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT));
        TableRow.LayoutParams params = (TableRow.LayoutParams)tblTabl.getLayoutParams();
        params.span = 2;
        tblTabl.setLayoutParams(params);

        tblReport.addView(tblTabl);
        return tblTabl;
    }

    /**
     * Filters on vals[0], then adds one TextView per value in order. An empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    private void addRow(String []vals, TableLayout tbl){
        if(!canaddRow(vals[0])) return;

        TableRow tableRow = new TableRow(getContext());
        for(int i = 0; i < vals.length; i++) {
            TextView txt = new TextView(getContext());
            txt.setText(vals[i]);
            tableRow.addView(txt);
        }
        tbl.addView(tableRow);
    }

    /**
     * Every fixed-arity overload checks the first cell and then wraps its values in an array. The
     * array version repeats that check with the same result.
     */
    private void addRow(String val1, TableLayout tbl){
        if(!canaddRow(val1)) return;
        addRow(new String[]{val1}, tbl);
    }

    private void addRow(String val1, String val2, TableLayout tbl){
        if(!canaddRow(val1)) return;
        addRow(new String[]{val1, val2}, tbl);
    }

    private void addRow(String val1, String val2, String val3, TableLayout tbl){
        if(!canaddRow(val1)) return;
        addRow(new String[]{val1, val2, val3}, tbl);
    }
    private void addRow(String val1, String val2, String val3, String val4, TableLayout tbl){
        if(!canaddRow(val1)) return;
        addRow(new String[]{val1, val2, val3, val4}, tbl);
    }
}
