package com.ralderia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.pritavel.mpt5lib.NationalSpecific.FP5Device;
import com.pritavel.mpt5lib.Workshifts;
import com.ralderia.helper.CommonHelper;
import com.ralderia.helper.ReportTableHelper;
import com.ralderia.model.Shift;

// класс для отображения Диалога по отображению последней выгрузки
public class WorkshiftsDialog extends MyDialog
    {
    private final static String TAG = WorkshiftsDialog.class.getName();
    private TextView txtinfo;          
    private TableLayout tblReport;
    
    private Button btnsendserver;
    
    private boolean firstLoaded = false;
    
    private int workshiftNumberNext;
    
    private Shift lastTrip=null;
    

    private Workshifts.Result lastResult = null;

    private Handler handler = new Handler();
    
    
    
    	
    public WorkshiftsDialog(Context context) {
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
    	 setContentView(R.layout.workshifts_dialog);
    	 
	
    	 txtinfo = (TextView) findViewById(R.id.txtinfo);
    	 btnsendserver = (Button) findViewById(R.id.btnsendserver);
    	 
    	 
    	 btnsendserver.setVisibility(View.GONE);
    	 
    	 
    	 
    	 tblReport = (TableLayout) findViewById(R.id.workshifts_table);
         tblReport.removeAllViews();
         
         setTitle(getContext().getString(R.string.next_workshift));
         
         // update info message
         setInfo(getContext().getString(R.string.loading_please_wait) + "...");
         
         // start the process in a new thread
    	 onWindowInit();
    	 
    	 btnsendserver.setOnClickListener(new View.OnClickListener() {
             public void onClick(View view) {
                 sendServerClick(view);
             }
         });
    }
    
    
    private void toggleSendButton(final int vis)
    {
    	handler.post(new Runnable()
    	{
    		public void run()
    		{
    			btnsendserver.setVisibility(vis);
    		}
    	});
    }
    
    
    // hides the information text view
    private void hideInfo()
    {
    	handler.post(new Runnable()
    	{
    		public void run()
    		{
    			 txtinfo.setVisibility(View.GONE);
    		}
    	});
    }
    
    
    // writes the information text to the information textview and makes it visible
    private void setInfo(final String info)
    {
    	handler.post(new Runnable()
    	{
    		public void run()
    		{
    			 txtinfo.setText(info);
    	    	 txtinfo.setVisibility(View.VISIBLE);
    		}
    	});
    }
    
    
    private void onLoadWorkshiftError(String message)
    {
    	setInfo(message);
    	toggleSendButton(View.GONE);
    	lastTrip = null;
    }
    
    
    // this methods gets called after the Window Dialog opened up
    private void onWindowInit()
    {
    	Thread thr = new Thread()
    	{
    		public void run()
    		{
	    	    firstLoaded = false;
	            try
	            {
	                lastResult = FP5Device.GetWorkshift(0); // последний сохранен по-умолчанию
	                if (lastResult.MinIDMaxIDisValid == true)
	                {
	                    workshiftNumberNext = lastResult.MaxID;
	                    firstLoaded = true;
	                }
	            }
	            catch (Exception ex)
	            {
	            }
	                
	            if (firstLoaded)
	            { // первая загружена
	                // теперь надо пытатся загрузить следующую (на самом деле это идет предыдущая по порядку смена
	                try
	                {
	                    lastResult = getNextReportToDownload(workshiftNumberNext);
	                    
	                    if (lastResult != null)
	                    {
	                    	// the shift/workshift was loaded correctly, update the information 
	                    	hideInfo();
	                    	handler.post(new Runnable()
	                    	{
	                    		public void run()
	                    		{
	                    			setTitle(getContext().getString(R.string.next_workshift_loaded));
	                                // display the loaded result
	                    			displayWorkshiftData(lastResult);
	                    			
	                    			workshiftNumberNext--;
	                    		}
	                    	});
	                    }
	                    else
	                    {
	                    	onLoadWorkshiftError(getContext().getString(R.string.generic_shift_error_msg));
	                    }
	                }
	                catch (Exception ex)
	                {
	                    onLoadWorkshiftError(getContext().getString(R.string.next_workshift_not_loaded) + "\n" + getContext().getString(R.string.data_corrupt_msg));
	                }
	            }
	            else
	            {
	            	onLoadWorkshiftError(getContext().getString(R.string.next_workshift_not_loaded) + "\n" + getContext().getString(R.string.data_corrupt_msg));
	            }
    		}
    	};
    	
    	thr.start();
    }
    
    
    private Workshifts.Result getNextReportToDownload(int workshiftNumberNext) throws Exception
    {
        LocalStorage lst = new LocalStorage(getContext());
        for (int i = workshiftNumberNext; i > 0; i--) // от большего к меньшему
        {
            if (lst.isInSentShifts(i) == true)
            {
                continue; // уже в базе добавлена
            }
            else
            {
                // надо добавить, теперь проверить пустой или нет
                Workshifts.Result result = FP5Device.GetWorkshift(i);
                // если ошибки не было, тогда вернуть
                if (result.ErrorID == Workshifts.ErrorIDs_t.OK)
                {
                    this.workshiftNumberNext = i;
                    return result; // отсылаем на обработку и отправку
                }
            }
        }
                
        return null;
    }
    
    
    private void saveShiftToFile()
    {
    	try
    	{
    	Gson gson = new Gson();
		String gsonString = gson.toJson(lastTrip);
		
		String filePath = Environment.getExternalStorageDirectory().getPath();
		Log.d(TAG, filePath);
				
		// write shift data to a file
		String fileName = filePath + "/workshift_" + lastTrip.taximeterSerialNumber + "_" + String.valueOf(lastTrip.serialNumber) + ".json";
		Log.d(TAG, fileName);
		
		RameezFileWriter.writeFile(fileName, gsonString.getBytes());
    	}
    	catch (Exception ex)
    	{
    		Log.e(TAG, "Exception: " + ex.getMessage());
    		Toast.makeText(getContext(), "Exception in saveShiftToFile: " + ex.getMessage(), Toast.LENGTH_LONG).show();
    	}
    }


    // CALLED ON SEND TO SERVER BUTTON CLICKED
    // write the JSON string of the lastTrip object to a file and transfer to the ShiftJsonActivity to upload it
    public void sendServerClick(View v)
    {
    	Log.d(TAG, "sendServerClick");
    	
    	if(lastTrip == null)
    	{
    		Toast.makeText(getContext(), "Shift is null", Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	// write shift to file
    	saveShiftToFile();
    	
    	// store the shift in the cache
    	AppCache.shift = lastTrip;
    	// store a reference to the shiftDialog in the cache
    	AppCache.shiftDialog = this;
    	    	
    	// start the activity
    	Intent it1 = new Intent(getContext(), ShiftJsonActivity.class);
    	getContext().startActivity(it1);
    }
    
    
    private void displayWorkshiftData(final Workshifts.Result result)
    {
    	Shift shift = CommonHelper.createShiftFromWorkshift(result.WorkshiftResult);

        ReportTableHelper tblHelper = new ReportTableHelper(getContext(), tblReport);
        // fill the table list with data from the Shift
        tblHelper.createTable(result.WorkshiftResult, shift);
        
        lastTrip = shift; // save the shift object for upload
        
        
        // check if button need to be displayed
        boolean showSendButton=true;
        try
        {
            LocalStorage lst = new LocalStorage(this.getContext());
            showSendButton = !lst.isInSentShifts(workshiftNumberNext); // показать если нет в БД
        }
        catch(Exception ex)
        {
        	Log.e(TAG, "Exception: " + ex.getMessage());
        }

        
        if(showSendButton)
        	btnsendserver.setVisibility(View.VISIBLE);
    }
    

    }
