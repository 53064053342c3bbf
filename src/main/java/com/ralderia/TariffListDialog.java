/*
 * Loads the taximeter tariff list from the device and shows one tariff at a time, with left and
 * right buttons to step between enabled entries. On attachment the layout is set and Load is
 * posted after 100 ms. Load fetches the list into MyTariffList and shows the first enabled item
 * among indices 0 to 98. It then wires the buttons, which search from the current index for the
 * next enabled item. ShowSpecificTariff fills six text views, and ShowedTariffListItemID tracks
 * which item is on screen.
 */
package com.ralderia;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pritavel.mpt5lib.NationalSpecific.MPT5Device;
import com.pritavel.mpt5lib.TariffListModule;

 public class TariffListDialog extends MyDialog
{

    /**
     * Holds the list from the last successful Load. The buttons and ShowSpecificTariff read it.
     */
    TariffListModule.TariffList MyTariffList;
    /**
     * Holds the index of the item on screen. It starts at 0 and stays 0 if no item is enabled.
     */
    byte ShowedTariffListItemID = 0;

    public TariffListDialog(Context context)
    {
        super(context);
    }

    public void ShowDialog()
    {
        show();
    }

    /**
     * Writes the tariff number, initial charge, distance and time, and the per-km and per-minute
     * prices, with a unit suffix on each. Any exception is printed and the remaining fields are
     * left unchanged.
     */
    public void ShowSpecificTariff(byte TariffListItemID)
    {
        try
        {
            TextView tv = null;
            tv = (TextView)findViewById(R.id.tvTariffNr);
            tv.setText("" + (int) MyTariffList.Items[TariffListItemID].TariffID);
            tv = (TextView)findViewById(R.id.tvInitialCharge);
            tv.setText("" + MyTariffList.Items[TariffListItemID].InitialCharge + " SEK");
            tv = (TextView)findViewById(R.id.tvInitialDistance);
            tv.setText("" + MyTariffList.Items[TariffListItemID].InitialDistance_Km + " Km");
            tv = (TextView)findViewById(R.id.tvInitialTime);
            tv.setText("" + MyTariffList.Items[TariffListItemID].InitialTime_s + " s");
            tv = (TextView)findViewById(R.id.tvPricePerKm);
            tv.setText("" + MyTariffList.Items[TariffListItemID].PricePerDistance + " SEK");
            tv = (TextView)findViewById(R.id.tvPricePerMin);
            tv.setText("" + MyTariffList.Items[TariffListItemID].PricePerTime + " SEK");

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        setContentView(R.layout.tariff_list_dialog);
        setTitle("Tariff list - Loading...");
        Handler h = new Handler();
        Runnable r = new Runnable()
        {
            @Override
            public void run() {
                boolean Loaded = Load();
                if (Loaded)
                    setTitle("Tariff list - Loaded");
                else
                    setTitle("Tariff list - Error");
            }
        };
        h.postDelayed(r, 100);
    }

    private boolean Load()
    {
        Button BtnLeft = (Button)findViewById(R.id.btnLeft);
        Button BtnRight = (Button)findViewById(R.id.btnRight);
        try
        {
            TariffListModule.Result result;
            // A non-OK error ID or an exception returns false, leaving MyTariffList unset and the
            // buttons without listeners.
            result = MPT5Device.GetTariffList();
            if (result.ErrorID != TariffListModule.ErrorIDs_t.OK)
                return false;
            MyTariffList = result.tariffList;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }

        // Only indices 0 to 98 are scanned, and the first enabled one is shown.
        for(byte i = 0; i < 99; i++)
        {
            if (MyTariffList.Items[i].Enabled)
            {
                ShowSpecificTariff(i);
                ShowedTariffListItemID = i;
                break;
            }
        }

        BtnLeft.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Searching starts one below the current item. At index 0 it starts at 0 itself,
                // so item 0 is shown again if it is enabled.
                byte i = ShowedTariffListItemID;
                if (i > 0)
                    i--;
                // nothing to do when already at the first item: i goes below 0
                for( ; i >= 0; i--)
                {
                    if (MyTariffList.Items[i].Enabled)
                    {
                        ShowSpecificTariff(i);
                        ShowedTariffListItemID = i;
                        break;
                    }
                }
            }
        });
        BtnRight.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Searching starts one above the current item. If no later item among the first 99
                // is enabled, the display does not change. For example, from 98 the start is 99
                // and the loop does not run.
                for( byte i = (byte)(ShowedTariffListItemID+1); i < 99; i++)
                {
                    if (MyTariffList.Items[i].Enabled)
                    {
                        ShowSpecificTariff(i);
                        ShowedTariffListItemID = i;
                        break;
                    }
                }
            }
        });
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
