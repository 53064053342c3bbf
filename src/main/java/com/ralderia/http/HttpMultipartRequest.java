/*
 * Assembles a multipart/form-data body in memory: a text part per form field, then one file part
 * with the raw bytes, then the closing delimiter. Header and field text is encoded as UTF-8, and
 * the file bytes are written as given.
 */
package com.ralderia.http;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Builds a multipart/form-data body with the form fields and one file,
 * separated by HttpClient.DEFAULT_MULTIPART_BOUNDARY.
 */
public class HttpMultipartRequest {
    private static final String LINE_END = "\r\n";

    public byte[] generatePostBytes(Hashtable<String, String> formData, String fileField, String fileName,
                                    String fileType, byte[] data) throws Exception {
        // A part delimiter is two hyphens plus the boundary; the closing one adds two more hyphens
        // after it.
        String boundary = "--" + HttpClient.DEFAULT_MULTIPART_BOUNDARY;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        StringBuilder fields = new StringBuilder();
        if (formData != null) {
            // A null formData gives only the file part; otherwise the parts follow the Hashtable's
            // key order, which need not be the order the fields were put in.
            Enumeration<String> en = formData.keys();
            while (en.hasMoreElements()) {
                String key = en.nextElement();
                fields.append(boundary).append(LINE_END)
                        .append("Content-Disposition: form-data; name=\"").append(key).append("\"").append(LINE_END)
                        .append(LINE_END)
                        .append(formData.get(key)).append(LINE_END);
            }
        }
        fields.append(boundary).append(LINE_END)
                .append("Content-Disposition: form-data; name=\"").append(fileField)
                .append("\"; filename=\"").append(fileName).append("\"").append(LINE_END)
                .append("Content-Type: ").append(fileType).append(LINE_END)
                .append(LINE_END);
        body.write(fields.toString().getBytes("UTF-8"));
        body.write(data);
        // The CRLF before the closing delimiter belongs to the delimiter, not to the file content.
        body.write((LINE_END + boundary + "--" + LINE_END).getBytes("UTF-8"));
        return body.toByteArray();
    }
}
