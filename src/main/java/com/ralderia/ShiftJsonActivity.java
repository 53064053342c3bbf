/*
 * Serializes the cached shift to JSON with Gson, shows its report number and uploads it on a
 * background thread. On success the shift number is recorded in LocalStorage, the cached shift
 * dialog is dismissed if set, and the activity finishes. On failure the exception message is
 * logged and shown, and the activity also finishes. onDestroy clears the cached dialog reference.
 */
package com.ralderia;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.ralderia.model.Shift;

public class ShiftJsonActivity extends AppCompatActivity {
    private final static String TAG = ShiftJsonActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shift_json);
        TextView txt = (TextView) findViewById(R.id.txtjson);
        Gson g = new Gson();
        // Reads AppCache.shift, so a shift must be cached before this activity starts.
        final String json = g.toJson(AppCache.shift);
        txt.setText("Rapport Nr: " + AppCache.shift.serialNumber);
        sendJson(json, AppCache.shift);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // Clears the shared reference so nothing later dismisses a dialog that belonged to this
        // run.
        AppCache.shiftDialog = null;
    }

    private void showMessage(final String msg)
    {
        // Posts the toast to the UI thread, so the worker thread can call this method.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ShiftJsonActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void sendJson(final String json, final Shift shift)
    {
        showMessage(getString(R.string.sending_to_domain));
        // The upload runs off the main thread. The UI changes it makes are posted back with
        // runOnUiThread.
        Thread thr = new Thread()
        {
            @Override
            public void run() {

                try
                {
                    WorkshiftServer.sendJsonFile(shift.taximeterSerialNumber, String.valueOf(shift.serialNumber), json);
                    showMessage(getString(R.string.sent_successfully));
                    // The shift is recorded as sent only after sendJsonFile returns without
                    // throwing.
                    LocalStorage lst = new LocalStorage(ShiftJsonActivity.this);
                    lst.addSentShift(shift.serialNumber);
                    ShiftJsonActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (AppCache.shiftDialog != null)
                            {
                                AppCache.shiftDialog.dismiss();
                            }
                            ShiftJsonActivity.this.finish();
                        }
                    });
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "Exception in sending: " + ex.getMessage());
                    showMessage(ex.getMessage());
                    // The activity closes after a failure as well, leaving the error toast as the
                    // only feedback.
                    ShiftJsonActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ShiftJsonActivity.this.finish();
                        }
                    });
                }
            }
        };
        thr.start();
    }
}
