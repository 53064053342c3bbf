package com.ralderia;

import android.app.Dialog;
import android.content.Context;

import com.pritavel.mpt5lib.TaximeterState;

// Base of the app's screens: a dialog that the launcher hands each taximeter state to while it is open
public class MyDialog extends Dialog {

	public MyDialog(Context context)
	{
		super(context);
	}

	// Called on the main thread with each state the taximeter sends, while this screen is open
	public void OnReceiveTaxiState(TaximeterState.TaxiCurrentState CurrentState)
	{
	}
}
