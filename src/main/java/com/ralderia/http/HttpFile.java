/*
 * Holds a file's bytes, field name, file name and type for multipart posting.
 */
package com.ralderia.http;

public class HttpFile {
   public byte[] data;
   public String fileField;
   public String fileName;
   public String fileType;
}
