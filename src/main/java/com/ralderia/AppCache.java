/*
 * Holds app-wide static state (the current shift and its dialog) and two helpers. One helper cuts
 * a double to two decimal places by working on its plain decimal string. The other reorders a
 * tariff list in place, ascending by the numeric value of each tariff string.
 */
package com.ralderia;

import android.app.Dialog;
import android.util.Log;

import com.ralderia.model.Shift;
import com.ralderia.model.Tariffs;

import java.math.BigDecimal;
import java.util.List;

public class AppCache {
    private final static String TAG = AppCache.class.getName();

    public static Shift shift;
    public static Dialog shiftDialog;

    public static double getRoundedDouble(double val) {
        // Truncates rather than rounds. For example, 3.14159 splits into "3" and "14159", is cut
        // to "14", and gives 3.14. A value of 2.5 pads "5" to "50" and gives 2.5. A negative value
        // such as -3.149 gives -3.14, toward zero.
        String[] vals = BigDecimal.valueOf(val).toPlainString().split("\\.");
        Log.d(TAG, "vals: " + vals.length);
        String newStr = vals[0];

        if (vals.length > 1) {
            String decVal = vals[1];
            if (decVal.length() > 2) {
                decVal = decVal.substring(0, 2);
            } else if (decVal.length() < 2) {
                decVal += "0";
            }
            newStr += "." + decVal;
        }

        return Double.valueOf(newStr);
    }

    public static void sortTariffsList(List<Tariffs> tariffs) {
        // Exchange sort: for each position i, every later j is compared and swapped when out of
        // order, so position i ends holding the smallest remaining id. Integer.valueOf throws
        // NumberFormatException for a non-numeric tariff.
        for(int i = 0; i < tariffs.size(); i++) {
            for(int j = i + 1; j < tariffs.size(); j++) {
                Tariffs ta = tariffs.get(i);
                Tariffs tb = tariffs.get(j);
                int idA = Integer.valueOf(ta.tariff);
                int idB = Integer.valueOf(tb.tariff);
                if(idA > idB) {
                    tariffs.set(i, tb);
                    tariffs.set(j, ta);
                }
            }
        }
    }
}
