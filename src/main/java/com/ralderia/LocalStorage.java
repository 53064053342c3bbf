/*
 * Keeps the shift numbers as decimal strings in one string set of a private SharedPreferences
 * file, so addSentShift and isInSentShifts must use the same string form of a number to match.
 */
package com.ralderia;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

// Remembers the numbers of the work shifts that were sent to the server, across restarts of the app
public class LocalStorage {
    private static final String PREFERENCES = "local_storage";
    private static final String SENT_SHIFTS = "sent_shifts";

    private final SharedPreferences preferences;

    public LocalStorage(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public void addSentShift(int shiftNumber) {
        // The set from getStringSet is copied before adding, as the stored instance must not be
        // changed in place.
        Set<String> sent = new HashSet<>(preferences.getStringSet(SENT_SHIFTS, new HashSet<String>()));
        sent.add(String.valueOf(shiftNumber));
        preferences.edit().putStringSet(SENT_SHIFTS, sent).commit();
    }

    public boolean isInSentShifts(int shiftNumber) {
        return preferences.getStringSet(SENT_SHIFTS, new HashSet<String>()).contains(String.valueOf(shiftNumber));
    }
}
