package com.ralderia.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class HttpUtil {

    /**
     * Encodes one field of a form post as key=value, both URL-encoded in UTF-8.
     */
    public static String encodeUTF8Data(String key, String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
    }
}
