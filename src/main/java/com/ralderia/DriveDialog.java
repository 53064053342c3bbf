/*
 * A full-screen dialog that drives the taximeter. It mirrors the state reported through
 * OnReceiveTaxiState and steps the meter FREE to HIRED to KASA to FREE, or starts a fixed-price
 * journey from FREE. It prints the last receipt while FREE and sends tariff, supplement and
 * discount parameters to the device. The state field written by the callback is read later by the
 * queued switch and print actions, so they act on whichever state was last reported. All views and
 * listeners are bound in onAttachedToWindow, after setContentView.
 */
package com.ralderia;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pritavel.mpt5lib.FixedPriceJourney;
import com.pritavel.mpt5lib.NationalSpecific.FP5Device;
import com.pritavel.mpt5lib.NationalSpecific.MPT5Device;
import com.pritavel.mpt5lib.NationalSpecific.PrintSetTypes;
import com.pritavel.mpt5lib.ParameterOfDrive;
import com.pritavel.mpt5lib.PrintSets;
import com.pritavel.mpt5lib.TaximeterState;

public class DriveDialog extends MyDialog {

public DriveDialog(Context context) 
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



/**
 * Last state seen by OnReceiveTaxiState. While it is still UNKNOWN, the switch action falls to
 * default and shows "Error", and the print action does nothing.
 */
ParameterOfDrive.TaxiState CurrentState = ParameterOfDrive.TaxiState.UNKNOWN;

@Override
public void OnReceiveTaxiState(TaximeterState.TaxiCurrentState CurrentState) {
	// The parameter shadows the field, hence the explicit this; the field keeps only the State
	// part.
	this.CurrentState = CurrentState.State;
	TextView tvState = (TextView) findViewById(R.id.tvState);
	tvState.setText(CurrentState.State.toString());
	Button btnPrintReceipt = (Button) findViewById(R.id.btnPrintReceipt);
	// Shown only in FREE, matching the print action, which prints only in that state.
	if(CurrentState.State == ParameterOfDrive.TaxiState.FREE){
		btnPrintReceipt.setVisibility(View.VISIBLE);
	}else{
		btnPrintReceipt.setVisibility(View.INVISIBLE);
	}
}

@Override
public void onAttachedToWindow() {
	super.onAttachedToWindow();
	
	// The layout is set here rather than in onCreate, so every findViewById below depends on this
	// call coming first.
	setContentView(R.layout.drive_dialog);
	getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	setTitle("Parameters of drive");
				
	Button btnSwitchState = (Button)findViewById(R.id.btnSwitchState);
	btnSwitchState.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			
			// Declared final so the queued runnable can read it. The result label is reset to
			// "Unknown" in opaque black before the outcome is known.
			final CheckBox FixedPriceEnable = (CheckBox)findViewById(R.id.fixedPriceEnable); 
			TextView tv = (TextView) findViewById(R.id.tvResultSwitchState);
			tv.setText("Unknown");
			tv.setTextColor(0xFF000000);
						
			// The transition runs later, when the Handler delivers it, not inside onClick itself.
			Runnable r = new Runnable() {
			    public void run() {
					boolean result = false;
					TextView tvResultSwitch = (TextView) findViewById(R.id.tvResultSwitchState);
			    	// Transition table: FREE goes to HIRED, or starts a fixed-price journey when
			    	// the box is ticked. HIRED goes to KASA, and KASA goes to FREE. Any other
			    	// state leaves result false, which shows "Error".
			    	switch(CurrentState) {
			    		case FREE:
			    			try
			    			{   
				    			if(FixedPriceEnable.isChecked())
				    			{
				    				EditText etFixedPriceValue = (EditText) findViewById(R.id.etFixedPriceNum);
				    				EditText etFixedPriceName = (EditText) findViewById(R.id.etFixedPriceName);
				    				String ValueStr = etFixedPriceValue.getText().toString();
				    				String NameStr = etFixedPriceName.getText().toString();
				    				// Double.valueOf throws on an empty or non-numeric price. The
				    				// catch below only prints the trace, so result stays false and
				    				// the label shows "Error" with no toast.
				    				FixedPriceJourney.Result t_Result = FP5Device.StartFixedPriceJourney(Double.valueOf(ValueStr), NameStr);
				    				// Only OK sets result to true. Each listed error also shows a
				    				// toast, while an unlisted code shows nothing extra.
				    				switch (t_Result.ErrorID) {
									case OK:
										result = true;
										break;
									case FUNCTIONALITY_DISABLED:
										Toast.makeText(getContext(), "Disabled", Toast.LENGTH_LONG).show();
										break;
									case BLOCKED_BY_TAXIMETER_STATE:
										Toast.makeText(getContext(), "Blocked by taximeter state", Toast.LENGTH_LONG).show();
										break;
									case INVALID_PRICE:
										Toast.makeText(getContext(), "Invalid price", Toast.LENGTH_LONG).show();
										break;
									case OTHER_ERROR:
										Toast.makeText(getContext(), "Other error", Toast.LENGTH_LONG).show();
										break;
									default:
										break;
				    				}
				    			}
				    			else
				    			{
									ParameterOfDrive.Result resultChangeState = MPT5Device.SetChangeState(ParameterOfDrive.TaxiState.HIRED);
									result = resultChangeState.ErrorID == ParameterOfDrive.ErrorIDs_t.OK;
				    			}
			    			}			    			
			    			catch(Exception ex)
			    			{
			    				ex.printStackTrace();
			    			}
			    			break;
			    		case HIRED:
			    			try
			    			{
								ParameterOfDrive.Result resultChangeState = MPT5Device.SetChangeState(ParameterOfDrive.TaxiState.KASA);
								result = resultChangeState.ErrorID == ParameterOfDrive.ErrorIDs_t.OK;
			    			}
			    			catch(Exception ex)
			    			{
			    				ex.printStackTrace();
			    			}
			    			break;
			    		case KASA:
			    			try
			    			{
								ParameterOfDrive.Result resultChangeState = MPT5Device.SetChangeState(ParameterOfDrive.TaxiState.FREE);
								result = resultChangeState.ErrorID == ParameterOfDrive.ErrorIDs_t.OK;
			    			}
			    			catch(Exception ex)
			    			{
			    				ex.printStackTrace();
			    			}
			    			break;
			    		default:
			    			break;
			    	}
					// Green (0xFF00FF00) for success and red (0xFFFF0000) for failure, both fully
					// opaque ARGB.
					if(result){
						tvResultSwitch.setText("Ok");
						tvResultSwitch.setTextColor(0xFF00FF00);
					} else {
						tvResultSwitch.setText("Error");
						tvResultSwitch.setTextColor(0xFFFF0000);
					}
			    }
			};
			// A Handler built with no arguments binds to the calling thread's looper. Here that is
			// the UI thread running onClick, so the runnable runs there after the click returns.
			Handler h = new Handler();
			h.post(r);
}
});  
				
		Button btnPrintReceipt = (Button)findViewById(R.id.btnPrintReceipt);
		btnPrintReceipt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				Runnable r = new Runnable() {
				    public void run() {
				    	PrintSets.Result t_result = null ;
				    	// Printing is attempted only in FREE. In any other state t_result stays
				    	// null and no toast appears.
				    	switch(CurrentState) {
				    		case FREE:
				    			try
				    			{    				
				    				t_result = FP5Device.PrintStandardPrintout(PrintSetTypes.PrintSetIDs_t.LAST_RECEIPT_PRINTSET);
				    			}  
				    			catch(Exception ex)
				    			{
				    				// After an exception t_result stays null, so only "API error"
				    				// is shown and the result switch below is skipped.
				    				ex.printStackTrace();
				    				Toast.makeText(getContext(), "API error", Toast.LENGTH_LONG).show();
				    			}
				    			break;
				    		default:
				    			break;
				    	}
				    	
				    	
				    	if(t_result != null )
				    	{
				    		
				    		switch(t_result.ErrorID)
				    		{
				    		case OK:         Toast.makeText(getContext(), "OK", Toast.LENGTH_LONG).show();                     break;
				    		case PRINTER_BUSSY: Toast.makeText(getContext(), "Printer bussy", Toast.LENGTH_LONG).show();                    break; 
				    		case NO_PAPER:     Toast.makeText(getContext(), "No paper", Toast.LENGTH_LONG).show();    	                 break; 
				    		case INVALID_PARAMETER_FORMAT:Toast.makeText(getContext(), "Invalid parameter format", Toast.LENGTH_LONG).show();                               break; 
				    		case PARAMETER_OUT_OF_RANGE :Toast.makeText(getContext(), "Parameter out of range", Toast.LENGTH_LONG).show();                              break; 
				    		case MEMORY_DATA_READ_FAIL:   Toast.makeText(getContext(), "Memory data failed", Toast.LENGTH_LONG).show();         break; 
				    		case FUNCTIONALITY_IS_NOT_ACTIVATED: Toast.makeText(getContext(), "Functionality is not activated", Toast.LENGTH_LONG).show();       break; 
				    		case BLOCKED_BY_TAXIMETER_STATE: Toast.makeText(getContext(), "Blocked by taximeter state", Toast.LENGTH_LONG).show();       break; 
				    		case OTHER_ERROR: 			         Toast.makeText(getContext(), "Other error", Toast.LENGTH_LONG).show();                            break; 
				    		default:      break;
				    		}
				    	}
				    }
				};
				Handler h = new Handler();
				h.post(r);
	}
	});  

		Button btnTariffSet = (Button)findViewById(R.id.btnTariffSet);
		btnTariffSet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText etNewTariff = (EditText) findViewById(R.id.etTariffNum);
				String s = etNewTariff.getText().toString();
				byte tariff;
				try
				{
					// Byte.valueOf accepts -128 to 127, so "200" throws and shows the numeric
					// message. With negatives rejected next, the accepted range is 0 to 127.
					tariff = Byte.valueOf(s);
				}
				catch (Exception e)
				{
					Toast.makeText(getContext(), "Tariff Num must be numeric value.", Toast.LENGTH_LONG).show();
					return;
				}
				
				if (tariff < 0)
				{
					Toast.makeText(getContext(), "Tariff Num must be positive numeric value.", Toast.LENGTH_LONG).show();
					return;
				}

				EditText etName = (EditText) findViewById(R.id.etTariffName);
				String strName = etName.getText().toString();
				
				// Stays null only when the device call throws. That case is reported as "API
				// error", separate from a returned non-OK code.
				ParameterOfDrive.Result bSetResult = null;
				try {
					bSetResult = MPT5Device.SetParameterOfDrive(tariff, ParameterOfDrive.ParameterType.TARIFF, strName);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (bSetResult == null)
				{
					Toast.makeText(getContext(), "API error", Toast.LENGTH_LONG).show();				
				}else
				{
					Toast.makeText(getContext(), (bSetResult.ErrorID == ParameterOfDrive.ErrorIDs_t.OK) ? "Tariff has been set." : "Tariff hasn't been set.", Toast.LENGTH_LONG).show();
				}
			}
		});

		Button btnSupplementSet = (Button)findViewById(R.id.btnSupplementSet);
		btnSupplementSet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText etSupplement = (EditText) findViewById(R.id.etSupplement);
				String s = etSupplement.getText().toString();
				int supplement;
				try
				{
					// Values outside the int range throw and get the numeric message; zero is
					// accepted by the check below.
					supplement = Integer.valueOf(s);
				}
				catch (Exception e)
				{
					Toast.makeText(getContext(), "Supplement must be numeric value.", Toast.LENGTH_LONG).show();
					return;
				}
				if (supplement < 0)
				{
					Toast.makeText(getContext(), "Supplement must be positive numeric value.", Toast.LENGTH_LONG).show();
					return;
				}
				EditText etName = (EditText) findViewById(R.id.etSupplementName);
				String strName = etName.getText().toString();
				
				ParameterOfDrive.Result bSetResult = null;
				try {
					bSetResult = MPT5Device.SetParameterOfDrive(supplement, ParameterOfDrive.ParameterType.SUPPLEMENT, strName);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (bSetResult == null)
				{
					Toast.makeText(getContext(), "API error", Toast.LENGTH_LONG).show();				
				}else
				{
					Toast.makeText(getContext(), (bSetResult.ErrorID == ParameterOfDrive.ErrorIDs_t.OK) ? "Supplement has been set." : "Supplement hasn't been set.", Toast.LENGTH_LONG).show();
				}
			}
		});

		Button btnDiscountAbsoluteSet = (Button)findViewById(R.id.btnDiscountAbsoluteSet);
		btnDiscountAbsoluteSet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText etDiscountAbsolute = (EditText) findViewById(R.id.etDiscountAbsolute);
				String s = etDiscountAbsolute.getText().toString();
				int DiscountAbsolute;
				try
				{
					// Same parse-then-validate sequence as the supplement: non-numeric input and
					// values below zero are rejected before anything is sent.
					DiscountAbsolute = Integer.valueOf(s);
				}
				catch (Exception e)
				{
					Toast.makeText(getContext(), "Absolute discount must be numeric value.", Toast.LENGTH_LONG).show();
					return;
				}
				if (DiscountAbsolute < 0)
				{
					Toast.makeText(getContext(), "Absolute discount must be positive numeric value.", Toast.LENGTH_LONG).show();
					return;
				}
				EditText etName = (EditText) findViewById(R.id.etDiscountAbsoluteName);
				String strName = etName.getText().toString();

				ParameterOfDrive.Result bSetResult = null;
				try {
					bSetResult = MPT5Device.SetParameterOfDrive(DiscountAbsolute, ParameterOfDrive.ParameterType.DISCOUNT_ABSOLUTE, strName);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (bSetResult == null)
				{
					Toast.makeText(getContext(), "API error", Toast.LENGTH_LONG).show();				
				}else
				{
					Toast.makeText(getContext(), (bSetResult.ErrorID == ParameterOfDrive.ErrorIDs_t.OK) ? "Absolute discount has been set." : "Absolute discount hasn't been set.", Toast.LENGTH_LONG).show();
				}
			}
		});

		Button btnDiscountPercentSet = (Button)findViewById(R.id.btnDiscountPercentSet);
		btnDiscountPercentSet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText etDiscountPercent = (EditText) findViewById(R.id.etDiscountPercent);
				String s = etDiscountPercent.getText().toString();
				int DiscountPercent;
				try
				{
					DiscountPercent = Integer.valueOf(s);
				}
				catch (Exception e)
				{
					Toast.makeText(getContext(), "Percent discount must be numeric value.", Toast.LENGTH_LONG).show();
					return;
				}
				// The bounds are inclusive: 0 and 100 pass, while -1 and 101 are rejected before
				// the device is called.
				if (DiscountPercent < 0 || DiscountPercent > 100)
				{
					Toast.makeText(getContext(), "Percent discount must be numeric value in interval from 0 to 100.", Toast.LENGTH_LONG).show();
					return;
				}
				EditText etName = (EditText) findViewById(R.id.etDiscountPercentName);
				String strName = etName.getText().toString();

				ParameterOfDrive.Result bSetResult = null;
				try {
					bSetResult = MPT5Device.SetParameterOfDrive(DiscountPercent, ParameterOfDrive.ParameterType.DISCOUNT_PERCENT, strName);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (bSetResult == null)
				{
					Toast.makeText(getContext(), "API error", Toast.LENGTH_LONG).show();				
				}else
				{
					Toast.makeText(getContext(), (bSetResult.ErrorID == ParameterOfDrive.ErrorIDs_t.OK) ? "Percent discount has been set." : "Percent discount hasn't been set.", Toast.LENGTH_LONG).show();
				}
			}
		});
}

@Override
public void onBackPressed() {
  // The back press goes to KonecZPET instead of the default Dialog back handling.
  KonecZPET();
}

private void KonecZPET(){
	dismiss();
	hide();
}

}
