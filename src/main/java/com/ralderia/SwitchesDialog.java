/*
 * Reads the device's feature switches and shows each one as ON or OFF in the dialog. When the
 * dialog is attached it sets the layout, then posts Load with a 100 ms delay. Load asks FP5Device
 * for the switches and fills one text view per flag. The title reports Loaded or Error according
 * to Load's result.
 */
package com.ralderia;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.pritavel.mpt5lib.NationalSpecific.FP5Device;
import com.pritavel.mpt5lib.SwitchesModule;

public class SwitchesDialog extends MyDialog
{
    public SwitchesDialog(Context context)
    {
        super(context);
    }
    public void ShowDialog()
    {
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        setContentView(R.layout.switches_dialog);
        setTitle("Switches - Loading...");
        // The Handler uses the attaching thread's looper, so Load and its device call run on the
        // main thread after the delay.
        Handler h = new Handler();
        Runnable r = new Runnable()
        {
            @Override
            public void run() {
                boolean Loaded = Load();
                if (Loaded)
                    setTitle("Switches - Loaded");
                else
                    setTitle("Switches - Error");

            }
        };
        // The delay lets the Loading title and the layout show before the device is queried.
        h.postDelayed(r, 100);

    }

    private boolean Load()
    {
        SwitchesModule.Switches MySwitches;
        try
        {
            // A non-OK error ID or any exception returns false before any view is touched, so the
            // fields keep their layout values.
            SwitchesModule.Result result = FP5Device.GetSwitches();
            if (result.ErrorID != SwitchesModule.ErrorIDs_t.OK)
                return false;
            MySwitches = result.switches;
        }
        catch(Exception e)
        {
            return false;
        }

        // Each flag maps to one text view, and true shows "ON" while false shows "OFF".
        TextView tv = null;
        String Value;
        tv = (TextView)findViewById(R.id.tvAbsoluteDiscountList);
        if (MySwitches.AbsoluteDiscountListEnable) Value = "ON"; else Value = "OFF";
        tv.setText(Value);
        tv = (TextView)findViewById(R.id.tvRelativeDiscountList);
        if (MySwitches.RelativeDiscountListEnable) Value = "ON"; else Value = "OFF";
        tv.setText(Value);
        tv = (TextView)findViewById(R.id.tvSupplementList);
        if (MySwitches.SupplementListEnable) Value = "ON"; else Value = "OFF";
        tv.setText(Value);
        tv = (TextView)findViewById(R.id.tvFixedPriceList);
        if (MySwitches.FixedPriceListEnable) Value = "ON"; else Value = "OFF";
        tv.setText(Value);

        tv = (TextView)findViewById(R.id.tvOwnAbsoluteDiscountInJourney);
        if (MySwitches.OwnAbsoluteDiscountEnable) Value = "ON"; else Value = "OFF";
        tv.setText(Value);
        tv = (TextView)findViewById(R.id.tvOwnRelativeDiscountInJourney);
        if (MySwitches.OwnRelativeDiscountEnable) Value = "ON"; else Value = "OFF";
        tv.setText(Value);
        tv = (TextView)findViewById(R.id.tvOwnSupplementInJourney);
        if (MySwitches.OwnSupplementEnable) Value = "ON"; else Value = "OFF";
        tv.setText(Value);
        tv = (TextView)findViewById(R.id.tvOwnFixedPriceInJourney);
        if (MySwitches.OwnFixedPriceEnable) Value = "ON"; else Value = "OFF";
        tv.setText(Value);

        tv = (TextView)findViewById(R.id.tvPrivate);
        if (MySwitches.PrivateEnable) Value = "ON"; else Value = "OFF";
        tv.setText(Value);
        tv = (TextView)findViewById(R.id.tvStorno);
        if (MySwitches.StornoEnable) Value = "ON"; else Value = "OFF";
        tv.setText(Value);
        tv = (TextView)findViewById(R.id.tvAutomaticLampFunctionality);
        if (MySwitches.AutomaticLampFuncEnable) Value = "ON"; else Value = "OFF";
        tv.setText(Value);
        tv = (TextView)findViewById(R.id.tvGPS);
        if (MySwitches.GpsEnable) Value = "ON"; else Value = "OFF";
        tv.setText(Value);
        tv = (TextView)findViewById(R.id.tvTextLocalizationFromGPS);
        if (MySwitches.TextLocalizationEnable) Value = "ON"; else Value = "OFF";
        tv.setText(Value);
        tv = (TextView)findViewById(R.id.tvClearAPIreceiptPrintAreaOnJourney);
        if (MySwitches.ApiReceiptPrintAreaClearOnJourneyEnable) Value = "ON"; else Value = "OFF";
        tv.setText(Value);
        tv = (TextView)findViewById(R.id.tvMultidriver);
        if (MySwitches.MultidriverEnable) Value = "ON"; else Value = "OFF";
        tv.setText(Value);
        // Reaching here means the device returned OK and every listed view was filled.
        return true;
    }

    @Override
    public void onBackPressed()
    {
        KonecZPET();
    }
    /**
     * Dismisses the dialog and then hides it. The back key routes here.
     */
    private void KonecZPET()
    {
        dismiss();
        hide();
    }

}
