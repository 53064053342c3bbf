/*
 * Checks HttpClient against a local echo server, started before each test on a free loopback port
 * and stopped after it. The server answers each request with its method, URI and Content-Type
 * header on one line, followed by the body as received. exchange drives the client in the order it
 * needs: openConnection, an optional header, openOutput and the body, openInput, read the
 * response, check the code, then closeConnection.
 */
package com.ralderia.http;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

public class HttpClientTest {
    HttpServer echo;
    String url;

    @Before
    public void startEcho() throws Exception {
        // Port 0 lets the system pick a free port, which the URL below reads back.
        echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        echo.createContext("/", x -> {
            // getFirst gives null when no Content-Type was sent, and the GET case expects that as
            // the text null.
            byte[] body = (x.getRequestMethod() + " " + x.getRequestURI() + " " + x.getRequestHeaders().getFirst("Content-Type") + "\n"
                    + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        echo.start();
        url = "http://127.0.0.1:" + echo.getAddress().getPort() + "/echo";
    }

    @After
    public void stopEcho() {
        echo.stop(0);
    }

    /**
     * Output is opened only when there is a body, and the response code is checked only after the
     * body has been read.
     */
    String exchange(String method, String contentType, Exchange body) throws Exception {
        HttpClient client = new HttpClient();
        client.openConnection(url + "?q=1", method);
        if (contentType != null) client.getConnection().setRequestProperty("Content-Type", contentType);
        if (body != null) {
            client.openOutput();
            body.post(client);
        }
        client.openInput();
        String response = client.getResponseAsString();
        assertEquals(200, client.getResponseCode());
        client.closeConnection();
        return response;
    }

    interface Exchange {
        void post(HttpClient client) throws Exception;
    }

    @Test
    public void getJsonFormAndMultipartPostsAreReadBackAsStrings() throws Exception {
        assertEquals("GET /echo?q=1 null\n", exchange(HttpClient.REQUEST_METHOD_GET, null, null));
        assertEquals("POST /echo?q=1 application/json\n{\"a\":1}",
                exchange(HttpClient.REQUEST_METHOD_POST, "application/json", c -> c.postData("{\"a\":1}")));
        String euros = "x" + "\u20ac".repeat(1000); // characters across the edges of the reading buffer
        assertEquals("POST /echo?q=1 application/json\n" + euros,
                exchange(HttpClient.REQUEST_METHOD_POST, "application/json", c -> c.postData(euros.getBytes(StandardCharsets.UTF_8))));

        Hashtable<String, String> form = new Hashtable<>();
        form.put("name", "Åsa & Per");
        // No content type is passed, yet the echo shows the form type, so postData with a
        // Hashtable sets it. Å is sent as its UTF-8 bytes %C3%85, spaces as + and & as %26, and
        // each pair ends in &.
        String formEcho = exchange(HttpClient.REQUEST_METHOD_POST, null, c -> c.postData(form));
        assertEquals("POST /echo?q=1 " + HttpClient.CONTENT_TYPE_FORM_URL_ENCODED + "\nname=%C3%85sa+%26+Per&", formEcho);

        HttpFile file = new HttpFile();
        file.fileField = "report";
        file.fileName = "shift.json";
        file.fileType = "application/json";
        file.data = "{\"n\":8}".getBytes(StandardCharsets.UTF_8);
        Hashtable<String, String> fields = new Hashtable<>();
        fields.put("serial", "4711");
        // Each part starts with -- and the boundary, the last boundary ends with a further --, and
        // lines end in CRLF.
        String boundary = "--" + HttpClient.DEFAULT_MULTIPART_BOUNDARY;
        String multipart = exchange(HttpClient.REQUEST_METHOD_POST,
                HttpClient.CONTENT_TYPE_MULTIPART_FORMDATA + HttpClient.DEFAULT_MULTIPART_BOUNDARY, c -> c.postMultipartData(fields, file));
        assertEquals("POST /echo?q=1 " + HttpClient.CONTENT_TYPE_MULTIPART_FORMDATA + HttpClient.DEFAULT_MULTIPART_BOUNDARY + "\n"
                + boundary + "\r\nContent-Disposition: form-data; name=\"serial\"\r\n\r\n4711\r\n"
                + boundary + "\r\nContent-Disposition: form-data; name=\"report\"; filename=\"shift.json\"\r\nContent-Type: application/json\r\n\r\n"
                + "{\"n\":8}\r\n" + boundary + "--\r\n", multipart);
    }
}
