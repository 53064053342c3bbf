/*
 * Uploads one shift's JSON to the workshift server with an HTTP POST to a URL built from the
 * taximeter serial number and the shift sequence. Failures become exceptions whose message depends
 * on the response code.
 */
package com.ralderia;

import android.util.Log;

import com.ralderia.http.HttpClient;

public class WorkshiftServer
{
    public static final String SERVER_URL = "http://api.workshifts.example/MPT5/";
    private final static String TAG = WorkshiftServer.class.getName();

    
    public static void sendJsonFile(String taximeterSerialNumber, String shiftSequence, String shiftJson) throws Exception
    {
    	Log.d(TAG,"sendJsonFile");
    	// The base comes from the workshift.server.url system property when it is set, otherwise
    	// from SERVER_URL, and it must end with a slash: serial 123 and sequence 7 give
    	// .../MPT5/123/shift/7.
    	String apiURL = System.getProperty("workshift.server.url", SERVER_URL) + taximeterSerialNumber + "/shift/" + shiftSequence;
        Log.d(TAG, apiURL);
        HttpClient httpClient = new HttpClient();
        httpClient.openConnection(apiURL, "POST");
        httpClient.getConnection().setRequestProperty("Content-Type", "application/json");

        try
        { // Post
            httpClient.openOutput();
            httpClient.postData(shiftJson);
            { // Get from server
                httpClient.openInput();

                // The response body is only logged, so a normal return is the caller's only sign
                // of success.
                String body = httpClient.getResponseAsString();
                Log.d(TAG, "body: " + body);
                // Close connection
                httpClient.closeConnection();


            }
        }
        catch (Exception ex)
        {
            httpClient.closeConnection();
            // Code 0 is treated as no server response, and 208 is swallowed so the call returns as
            // if it had succeeded.
            if (httpClient.getResponseCode() == 0)
                throw new Exception("Please check your internet connection");
            else if (httpClient.getResponseCode() == 208)
              {
                  // already reported, nothing to do
              }
            else if(httpClient.getResponseCode() == 400)
                throw new Exception("Request not well formed");
            else if (httpClient.getResponseCode() == 403)
                throw new Exception("Taxameter med serienummer " + taximeterSerialNumber + " hittades ej");
            else
            {
                throw new Exception("Unknown server error (" + httpClient.getResponseCode() + ")");
            }
        }
    }
}
