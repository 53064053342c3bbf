/*
 * Dialog whose one button reads the device identification through MPT5Device and shows the serial
 * number and plate number in two text views.
 */
package com.ralderia;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pritavel.mpt5lib.Identification;
import com.pritavel.mpt5lib.NationalSpecific.MPT5Device;

public class IdentificationDialog extends MyDialog
{

	public IdentificationDialog(Context context)
	{
		super(context);
	}

	public void ShowDialog()
	{
		this.show();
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
		// Views and the listener are set up on each attach to a window, not in onCreate.
		this.setContentView(R.layout.identification_dialog);
		this.setTitle("Identification");

		Button btn_get_identification = (Button) findViewById(R.id.btn_get_identification);
		final TextView SerialNr_TextView = (TextView) findViewById(R.id.serial_number_id);
		final TextView CarPlateNr_TextView = (TextView) findViewById(R.id.spz_text_id);

		btn_get_identification.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try
						{
							// OK fills both views with the values, TAX_IN_OFF shows "Taximeter not
							// ready", any other ErrorID shows "Unspecified error", and an
							// exception shows "unknown" in both.
							Identification.Result result = MPT5Device.GetIdentification();
							switch (result.ErrorID)
							{
								case OK:
									SerialNr_TextView.setText("" + result.identification.SerialNumber);
									CarPlateNr_TextView.setText(result.identification.PlateNum);
									break;
								case TAX_IN_OFF:
									SerialNr_TextView.setText("Taximeter not ready");
									CarPlateNr_TextView.setText("Taximeter not ready");
									break;
								default:
									SerialNr_TextView.setText("Unspecified error");
									CarPlateNr_TextView.setText("Unspecified error");
									break;
							}
						} catch (Exception e)
						{
							e.printStackTrace();
							SerialNr_TextView.setText("unknown");
							CarPlateNr_TextView.setText("unknown");
						}
					}
				}
		);
	}

	@Override
	public void onBackPressed()
	{
		KonecZPET();
	}

	/**
	 * Reached from onBackPressed; it dismisses the dialog and then hides it.
	 */
	private void KonecZPET()
	{
		this.dismiss();
		this.hide();
	}
}
