/*
 * A dialog for driver login on the device. It shows the name of the logged-in driver, logs in a
 * driver by a numeric id typed in, and logs the current driver out. Reading the current driver is
 * queued on a Handler and runs after the click returns, while login and logout call the device
 * directly inside the click. Views are bound in onAttachedToWindow, after setContentView.
 */
package com.ralderia;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pritavel.mpt5lib.Drivers;
import com.pritavel.mpt5lib.NationalSpecific.FP5Device;

public class DriversDialog extends MyDialog {

	public DriversDialog(Context context)
	{
		super(context);
	}

	public void ShowDialog()
	{
		show();

	}

	/** Called when the dialog is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		setContentView(R.layout.drivers_dialog);

		setTitle("DRIVERS");

		Button buttonGetCurrent = (Button)findViewById(R.id.btn_get_current);
		buttonGetCurrent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView tv = (TextView)findViewById(R.id.tv_current);
				// "Unknown" stays visible until the queued read runs on the same thread.
				tv.setText("Unknown");

				Runnable r = new Runnable() {
					public void run() {
						TextView tv = (TextView)findViewById(R.id.tv_current);
						try {
							Drivers.Result result = FP5Device.GetLoggedDriver();
							if(result.ErrorID == Drivers.ErrorIDs_t.OK){
								tv.setText(result.driver.DriverName);
							} else {
								// A non-OK result shows the error enum's name, and a thrown
								// exception shows its toString.
								tv.setText("Error: " + result.ErrorID.toString());
							}
						} catch (Exception e) {
							e.printStackTrace();
							tv.setText("Error: " + e);
						}
					}
				};
				Handler h = new Handler();
				h.post(r);
			}
		});

		Button buttonSetCurrent = (Button)findViewById(R.id.btn_log_driver);
		buttonSetCurrent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				EditText text = (EditText) findViewById(R.id.et_driver_name);
				// The same fixed birth year is sent with every login, whatever id is typed.
				int BirthYear = 1980;
				String DriverName=null;
				try
				{
					DriverName = text.getText().toString();
					// Empty input is routed to the catch, which shows the same message as an
					// invalid id.
					if (DriverName.length() == 0)
						throw new Exception(); // no driver number typed
					for(int i=0;i<DriverName.length();i++){
						// Accepts only ASCII digits (codes 48 to 57) and at most six characters.
						// "12345" passes, while "12a" or "1234567" fail at their first character.
						if (!(DriverName.charAt(i)>=48 && DriverName.charAt(i)<=57) || !(DriverName.length()<=6)){
							Toast.makeText(getContext(), "Incorrect driver number", Toast.LENGTH_LONG).show();
							return;
						}
					}
				}
				catch (Exception e)
				{
					Toast.makeText(getContext(), "Incorrect driver number", Toast.LENGTH_LONG).show();
					return;
				}

				try {
					// A non-OK code is shown by its enum name. An exception is caught and shown
					// through its toString rather than leaving the click.
					Drivers.Result result = FP5Device.SetCurrentDriver(DriverName, BirthYear);
					if(result.ErrorID ==Drivers.ErrorIDs_t.OK){
						Toast.makeText(getContext(), "Driver set", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getContext(), "Error Driver set, error: " + result.ErrorID.toString(), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getContext(), "Error Driver set, error: " + e, Toast.LENGTH_LONG).show();
				}
			}
		});

		Button btnLogout = (Button)findViewById(R.id.btn_logout_driver);
		btnLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				try {
					// Called directly on the click thread, with the same OK/error/exception
					// reporting as login.
					Drivers.Result result = FP5Device.LogoutDriver();
					if(result.ErrorID ==Drivers.ErrorIDs_t.OK){
						Toast.makeText(getContext(), "Driver logout", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getContext(), "Error, error: " + result.ErrorID.toString(), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getContext(), "Error, error: " + e, Toast.LENGTH_LONG).show();
				}
			}
		});

	}

	@Override
	public void onBackPressed() {
		KonecZPET();
	}

	/**
	 * Closes the dialog through dismiss followed by hide.
	 */
	private void KonecZPET(){
		dismiss();
		hide();
	}


}
