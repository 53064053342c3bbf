/*
 * Base connection socket whose methods are only defaults: the two stream closers do nothing, close
 * reports false, and read, timeout, keep-alive and both stream getters throw, so a subclass must
 * override each one it uses.
 */
package com.pritavel.mpt5lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//Abstraktní třída connection socketu
public class AbsMujSocket
{
    void ZavriInPutStream() {

    }
    void ZavriOutPutStream() {

    }

    int read(byte[] buf,int offset, int lenght) throws IOException
    {
        throw new IOException();
    }

    void setSoTimeout(int millis) throws Exception
    {
        throw new Exception();
    }

    void setKeepAlive(boolean KeepAlive) throws Exception
    {
        throw new Exception();
    }

    /**
     * Returns false because this base has no connection to close.
     */
    boolean close()
    {
        return false;
    }

    OutputStream getOutputStream() throws Exception
    {
        throw new Exception();
    }

    InputStream getInputStream() throws Exception
    {
        throw new Exception();
    }
}
