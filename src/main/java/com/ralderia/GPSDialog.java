/*
 * Shows GPS controls for the device and, when a ride ends, turns the ride's start and end GPS
 * fixes into short street-and-city strings that it sends back through FP5Device.
 * OnReceiveTaxiState watches state changes and, on a HIRED to KASA step, starts a background
 * thread. That thread reads both fixes, and UpdateStartEndRideAddress geocodes each one with
 * GetAddresFromGPS before sending them. LastState is the state kept between calls. Three buttons
 * switch GPS off or on and show the current mode.
 */
package com.ralderia;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pritavel.mpt5lib.GPS;
import com.pritavel.mpt5lib.GeneralTypes;
import com.pritavel.mpt5lib.NationalSpecific.FP5Device;
import com.pritavel.mpt5lib.ParameterOfDrive;
import com.pritavel.mpt5lib.TaximeterState;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GPSDialog extends MyDialog
{
	/**
	 * Previous taxi state, compared with each new one to spot the HIRED to KASA step; it starts at
	 * UNKNOWN, so the first report never triggers a lookup.
	 */
	ParameterOfDrive.TaxiState LastState = ParameterOfDrive.TaxiState.UNKNOWN;
	boolean AssignTextAddressLocation = true;	//  Ak on, potom po ukonceni jazdy extrahuje z GPS informacii nazov ulice
												//  Zapise tento nazov ulice ako zaciatok a koniec jazdy.

	Runnable runnableTextAddressLocation = new Runnable()
	{
		// Runs on its own thread because Geocoder.getFromLocation is a blocking call. An
		// exception, a non-OK ErrorID from either read, or a Status other than 2 on either fix
		// ends the work without sending anything.
		public void run()
		{
			GeneralTypes.T_GPS BeginJourneyGPS;
			GeneralTypes.T_GPS EndJourneyGPS;

			GPS.PositionResult BeginJourneyGPSResult;
			GPS.PositionResult EndJourneyGPSResult;

			// Vyzdvihni z mPT5 polohu zaciatku a konca jazdy.
			try
			{
				BeginJourneyGPSResult = FP5Device.GetGpsStartRide();
			} catch (Exception InitialGPSException)
			{
				return;
			}

			if (BeginJourneyGPSResult.ErrorID != GPS.ErrorIDs_t.OK)
				return;

			try
			{
				EndJourneyGPSResult = FP5Device.GetGpsEndRide();
			} catch (Exception e)
			{
				return;
			}

			if (EndJourneyGPSResult.ErrorID != GPS.ErrorIDs_t.OK)
				return;

			BeginJourneyGPS = BeginJourneyGPSResult.gps;
			EndJourneyGPS = EndJourneyGPSResult.gps;

			if (BeginJourneyGPS.Status == 2 && EndJourneyGPS.Status == 2)
			{
				UpdateStartEndRideAddress(BeginJourneyGPS, EndJourneyGPS);
			}
		}
	};

	public GPSDialog(Context context)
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
		this.setContentView(R.layout.gps_dialog);
		this.setTitle("GPS");

		Button btn_gps_off = (Button) findViewById(R.id.btn_gps_off);
		Button btn_gps_on = (Button) findViewById(R.id.btn_gps_on);
		Button btn_gps_GetStatus = (Button) findViewById(R.id.gps_get_status);
		TextView Status_TextView = (TextView) findViewById(R.id.gps_status);

		btn_gps_off.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try
						{
							FP5Device.SetGpsMode(GPS.GpsMode.OFF);
							Toast.makeText(getContext(), "GPS has been disabled.", Toast.LENGTH_LONG).show();
						} catch (Exception e)
						{
							e.printStackTrace();
							Toast.makeText(getContext(), "GPS hasnt been disabled.", Toast.LENGTH_LONG).show();
						}
					}
				}
		);

		btn_gps_on.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try
						{
							FP5Device.SetGpsMode(GPS.GpsMode.ON);
							Toast.makeText(getContext(), "GPS has been enabled.", Toast.LENGTH_LONG).show();
						} catch (Exception e)
						{
							e.printStackTrace();
							Toast.makeText(getContext(), "GPS hasnt been enabled.", Toast.LENGTH_LONG).show();
						}
					}
				}
		);

		btn_gps_GetStatus.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try
						{
							// Only an OK result with mode OFF or ON changes the label; any other
							// ErrorID shows "Other error".
							GPS.ModeResult result = FP5Device.GetGpsMode();
							if (result.ErrorID == GPS.ErrorIDs_t.OK)
							{
								switch (result.gpsMode)
								{
									case OFF:
										Status_TextView.setText("OFF");
										break;
									case ON:
										Status_TextView.setText("ON");
										break;
								}
							} else
							{
								Status_TextView.setText("Other error");
							}
						} catch (Exception e)
						{
							e.printStackTrace();
							Toast.makeText(getContext(), "GPS and Names have been enabled.", Toast.LENGTH_LONG).show();
						}
					}
				}
		);
	}

	@Override
	public void OnReceiveTaxiState(TaximeterState.TaxiCurrentState CurrentState)
	{
		// Only a step from HIRED directly to KASA starts a lookup, and each such step starts a new
		// thread. LastState is updated on every call, whether or not a lookup starts.
		if (LastState == ParameterOfDrive.TaxiState.HIRED && CurrentState.State == ParameterOfDrive.TaxiState.KASA)
		{

			// Koniec jazdy - idem zistit adresu startu a cielu a poslat ju na mPT5.
			if (AssignTextAddressLocation)
			{
				Thread Th = new Thread(runnableTextAddressLocation);
				Th.start();
			}
		}
		LastState = CurrentState.State;
	}

	/**
	 * Both addresses must resolve: if either GetAddresFromGPS call returns null, nothing is sent.
	 * A failure in SetBeginEndJourneyAddress is only printed.
	 */
	void UpdateStartEndRideAddress(GeneralTypes.T_GPS BeginJourneyGPS, GeneralTypes.T_GPS EndJourneyGPS)
	{
		String BeginAddress;
		String EndAddress;

		if ((BeginAddress = GetAddresFromGPS(BeginJourneyGPS.GetLatitudeDouble(), BeginJourneyGPS.GetLongitudeDouble())) == null)
		{
			return;
		}
		if ((EndAddress = GetAddresFromGPS(EndJourneyGPS.GetLatitudeDouble(), EndJourneyGPS.GetLongitudeDouble())) == null)
		{
			return;
		}

		try
		{

			FP5Device.SetBeginEndJourneyAddress(BeginAddress, EndAddress);
		} catch (Exception AddressException)
		{
			AddressException.printStackTrace();
		}
	}

	/**
	 * Returns the first geocoder result as street and city joined by a comma and shortened to fit
	 * one line. It returns null when the attempts fail, no result comes back, or the result has
	 * neither locality nor thoroughfare.
	 */
	String GetAddresFromGPS(double latitude, double longitude)
	{

		Geocoder MyGeocoder = new Geocoder(getContext(), Locale.getDefault());
		List<Address> MyAddress;

		// Az tri pokusy o ziskanie adresy
		try
		{
			MyAddress = MyGeocoder.getFromLocation(latitude, longitude, 1);
		} catch (Exception ex)
		{
			ex.printStackTrace();
			// Only the first attempt catches every Exception; the second and third catch only
			// IOException, and after a third failure the method returns null.
			try
			{
				MyAddress = MyGeocoder.getFromLocation(latitude, longitude, 1);
			} catch (IOException e)
			{
				e.printStackTrace();
				try
				{
					MyAddress = MyGeocoder.getFromLocation(latitude, longitude, 1);
				} catch (IOException e1)
				{
					e1.printStackTrace();
					return null;
				}
			}
		}

		if (MyAddress.size() == 0)
		{
			return null;
		}

		String s_City = MyAddress.get(0).getLocality();
		String s_Street = MyAddress.get(0).getThoroughfare();

		if (s_City == null && s_Street == null)
			return null;

		if (s_City == null)
			s_City = "";
		if (s_Street == null)
			s_Street = "";

		//Skrat ulicu a mesto, aby sa zmestili do jedneho riadku.
		if (s_Street.length() + s_City.length() > 23)
		{
			// Example: a 20-character street and a 10-character city total 30, so the street is
			// cut to 14 characters and UpravitOrezanyPopis makes it 15. Since 15 + 1 + 10 = 26
			// exceeds 24, the city is cut to 22 - 15 = 7 characters plus a dot, giving 15 + 1 + 8
			// = 24.
			if (s_Street.length() > 15)
			{                                           //ak je ulica viac ako 15 znakov tak ju uprav tak aby bola iba sucastou riadku
				s_Street = s_Street.substring(0, 14);
				s_Street = UpravitOrezanyPopis(s_Street);
				if (s_Street.length() + 1 + s_City.length() > 24) // 24 je max dlzka zaciatocnej/konecnej pozicie jazdy
				{
					s_City = s_City.substring(0, 22 - s_Street.length());
					s_City = UpravitOrezanyPopis(s_City);
				}
				s_City = s_Street + "," + s_City;
			} else
			{                                                                            //ak ulica zaujima menej ako 15 znakov tak popis prisposob aby bol sucastou riadku
				// Example: a 10-character street with a 20-character city keeps the street whole
				// and cuts the city to 12 characters plus a dot, 24 in all with the comma.
				s_City = s_City.substring(0, 22 - s_Street.length());
				s_City = UpravitOrezanyPopis(s_City);
				if (s_Street != "")
					s_City = s_Street + "," + s_City;
			}
		} else if (s_Street != "")
			s_City = s_Street + "," + s_City;

		return s_City;
	}

	/**
	 * Drops one trailing '.', ',', '-' or space and then appends a dot, so a cut text always ends
	 * in a dot and its length grows by one or stays the same.
	 */
	String UpravitOrezanyPopis(String popis)
	{
		if (popis.endsWith(".") || popis.endsWith(",") || popis.endsWith("-") || popis.endsWith(" "))
			popis = popis.substring(0, popis.length() - 1);  //prisposob orezany popis
		popis += ".";
		return popis;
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
