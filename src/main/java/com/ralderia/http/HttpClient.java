package com.ralderia.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * HTTP client used for http communication.<br>
 * Typical usage on one instance :
 * <code>
 *   client.openConnection(url) or client.openConnection(url, REQUEST_METHOD_POST);<br>
 *   client.openOutput();<br>
 *   client.postData(data);<br>
 *   client.openInput();<br>
 *   client.getResponseAsString();<br>
 *   client.closeConnection();<br>
 *</code>
 *
 */
public class HttpClient {
    private static final String TAG = HttpClient.class.getName();
    /** Buffer size used for reading data from this call */
    private static final int READ_BUFFER_SIZE = 2048;

    public static final String CONTENT_TYPE_MULTIPART_FORMDATA = "multipart/form-data; boundary=";
    public static final String CONTENT_TYPE_FORM_URL_ENCODED = "application/x-www-form-urlencoded";

    public static final String REQUEST_METHOD_GET = "GET";
    public static final String REQUEST_METHOD_POST = "POST";

    public static final String DEFAULT_MULTIPART_BOUNDARY = "----------ydxdqdjimrsdamseeldsrefqnkgvhgyusdfdvmowerqoquw";

    /**
     * Current method for the request.
     */
    private String method = REQUEST_METHOD_GET;
    /**
     * URL for the request.
     */
    private String url;
    private HttpURLConnection connection;

    private OutputStream outputStream;
    private InputStream inputStream;

    //*******************************************************
    //* GETTERS
    //*******************************************************
    public HttpURLConnection getConnection() {
        return connection;
    }
    public OutputStream getOutputStream(){
        return outputStream;
    }
    public InputStream getInputStream(){
        return inputStream;
    }
    public String getUrl(){
        return url;
    }
    //*******************************************************
    /**
     * Returns the response code, or 0 when no response came (no connection).<br>
     * Will block until the response is received.
     *
     * @return the response code.
     * @throws Exception
     */
    public int getResponseCode() throws Exception {
        try {
            return connection.getResponseCode();
        }
        catch (IOException noResponse) {
            return 0;
        }
    }

    private static HttpURLConnection getHttpConnection(String url, boolean doInput,
                                                       boolean doOutput, boolean useCaches) throws Exception {
        URL urlObject = new URL(url);
        HttpURLConnection connection = (HttpURLConnection)urlObject.openConnection();
        connection.setDoInput(doInput);
        connection.setDoOutput(doOutput);
        return connection;
    }

    /**
     * Closes the active opened session of this class.
     */
    public void closeConnection() {
        try {
            outputStream.close();
        }
        catch (Exception ignored) {}
        try {
            inputStream.close();
        }
        catch (Exception ignored) {}
        try {
            connection.disconnect();
        }
        catch (Exception ignored) {}
    }

    public void openConnection(String url) throws Exception{
        openConnection(url, REQUEST_METHOD_GET);
    }

    public void openConnection(String url, String method) throws Exception{
        this.url = url;
        this.method = method;
        if (this.method.compareTo(REQUEST_METHOD_GET) == 0) {
            connection = getHttpConnection(this.url, true, false, false);
        }
        else if (this.method.compareTo(REQUEST_METHOD_POST) == 0) {
            connection = getHttpConnection(this.url, true, true, false);
        }
        setDefaultConnectionProperties();
    }

    private void setDefaultConnectionProperties() throws Exception{
        connection.setRequestMethod(method);
        if (method.compareTo(REQUEST_METHOD_POST) == 0) {
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Connection", "keep-alive");
            connection.setRequestProperty("Pragma", "no-cache");
            connection.setRequestProperty("Content-Type", CONTENT_TYPE_FORM_URL_ENCODED);
            connection.setRequestProperty("Accept", "text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2");
            connection.setRequestProperty("User-Agent", "Android");
        }
    }

    /**
     * Opens an input stream to the response.<br>
     * The method will block until the headers have been received.
     *
     * @throws Exception
     */
    public InputStream openInput() throws Exception {
       return inputStream = connection.getInputStream();
    }

    /**
     * Opens an output stream to write data to.
     *
     * @throws Exception
     */
    public OutputStream openOutput() throws Exception {
       return outputStream = connection.getOutputStream();
    }

    //*******************************************************
    //* PUBLIC HELPERS
    //*******************************************************
    /**
     * Reads the response as a byte array.<br>
     * Note: The method will block until the response has been read.
     *
     * @throws Exception
     */
    public byte[] getResponseAsBytes() throws Exception {
        byte[] buff = new byte[READ_BUFFER_SIZE];
        ByteArrayOutputStream bor = new ByteArrayOutputStream();
        byte[] byteBuff;
        int bread;
        while ((bread = inputStream.read(buff , 0, buff.length)) != -1){
            bor.write(buff, 0, bread);
        }

        byteBuff = bor.toByteArray();
        bor.close();
        return byteBuff;
    }

    /**
     * Reads the response as a string.<br>
     * Note: The method will block until the response has been read.
     *
     * @throws Exception
     */
    public String getResponseAsString() throws Exception {
        return new String(getResponseAsBytes());
    }

    public void postData(Hashtable<String, String> formData) throws Exception{
        String data = "";
        Enumeration<String> en = formData.keys();
        while(en.hasMoreElements()){
           String objKey = en.nextElement();
           String objVal = formData.get(objKey);
           data += HttpUtil.encodeUTF8Data(objKey, objVal);
           data += "&";
        }
        postData(data);
   }
    
    public void postData(String data) throws Exception{
        postData(data.getBytes());
    }

    public void postData(byte []data) throws Exception{
        outputStream.write(data);
    }
    
    public void postMultipartData(Hashtable<String, String> formData, HttpFile file) throws Exception{
        HttpMultipartRequest mr = new HttpMultipartRequest();
        byte [] data = mr.generatePostBytes(formData, file.fileField, file.fileName, file.fileType, file.data);
        postData(data);
    }
}
