/*
 * Shows the taximeter's current state in a dialog. The layout is inflated when the window
 * attaches. Each OnReceiveTaxiState call then overwrites the date, state, fare, tariff, supplement
 * and discount text views with the received values. Those views are looked up by id on every call,
 * so updates only work once onAttachedToWindow has set the content view. Pressing back dismisses
 * the dialog.
 */
package com.ralderia;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.pritavel.mpt5lib.TaximeterState;

public class TaxiStateDialog extends MyDialog {
	 public TaxiStateDialog(Context context) {
	    	super(context);

	    }

	    public void ShowDialog()
	    {
	    	show();
	    }



	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

	    
	    }
            
	    @Override
	    public void onAttachedToWindow ()
	    {
	    	super.onAttachedToWindow();
	    	 // The layout is set here rather than in onCreate, so findViewById in
	    	 // OnReceiveTaxiState returns null until the window has attached.
	    	 setContentView(R.layout.taxistate_dialog);
	    	 

	         setTitle("Taximeter - current state");


	    }

	
	@Override
	public void OnReceiveTaxiState(TaximeterState.TaxiCurrentState CurrentState) {
		TextView tv;
		
		tv = (TextView) findViewById(R.id.tvDate);
		// Only minutes and seconds are zero-padded: hour 9, minute 5, second 7 renders as 9:05:07.
		tv.setText("" + CurrentState.Day + "." + CurrentState.Month + "." + CurrentState.Year + " " 
				+ CurrentState.Hour + ":" + (CurrentState.Minute<10?"0":"") + CurrentState.Minute + ":" + (CurrentState.Second<10?"0":"") + CurrentState.Second );
		
		tv = (TextView) findViewById(R.id.tvState);
		tv.setText(CurrentState.State.toString());

		
		tv = (TextView) findViewById(R.id.tvFare);
		
		// Concatenating with an empty string turns each value into text, so a null name field
		// would appear as the word null.
		tv.setText("" + CurrentState.Fare);
		
		tv = (TextView) findViewById(R.id.tvCurrentTariff);
		tv.setText("" + CurrentState.CurrentTariff);

		
		tv = (TextView) findViewById(R.id.tvCurrentTariffName);
		tv.setText("" + CurrentState.CurrentTariffName);
		
		tv = (TextView) findViewById(R.id.tvSupplement);
		
		tv.setText("" + CurrentState.Supplement);
		
		tv = (TextView) findViewById(R.id.tvSupplementName);
		tv.setText("" + CurrentState.SupplementName);


		
		tv = (TextView) findViewById(R.id.tvDiscountAbsolute);
		
		tv.setText("" + CurrentState.DiscountAbsolute);
		
		tv = (TextView) findViewById(R.id.tvDiscountAbsoluteName);
		tv.setText("" + CurrentState.DiscountAbsoluteName);
		
		tv = (TextView) findViewById(R.id.tvDiscountPercent);
		
		tv.setText("" + CurrentState.DiscountPercent);
		
		tv = (TextView) findViewById(R.id.tvDiscountPercentName);
		tv.setText("" + CurrentState.DiscountPercentName);
		
		tv = (TextView) findViewById(R.id.tvDiscountPercentInPercent);
		
		// The int cast drops the fraction, so 12.7 shows as 12.
		tv.setText("" + (int) CurrentState.DiscountPercentInPercent);
	}
	
	 @Override
	    public void onBackPressed()
	    {
	    	KonecZPET();
	    }
		private void KonecZPET()
    {
    	dismiss();
    	hide();
    }

}
