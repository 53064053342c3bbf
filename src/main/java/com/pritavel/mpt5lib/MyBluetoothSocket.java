/*
 * Provides a Bluetooth RFCOMM connection to a bonded device picked by exact name, behind the
 * AbsMujSocket operations. The constructor finds the device and connects. After that, callers
 * queue bytes with PridejDataDoFrontyKOdeslani, send them with ZapisDataZFronty, and poll DoRead,
 * which passes received bytes to the MPT5.IReadBytes callback. The socket and the error flag are
 * static, so every instance and the static methods share them. Read, write and some connect
 * failures set the flag, and it stays set until ZrusRestartovatTerminalKvuliChybeBluetooth clears
 * it.
 */
package com.pritavel.mpt5lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class MyBluetoothSocket extends AbsMujSocket
{
    BluetoothAdapter mBluetoothAdapter;
    BluetoothDevice mDevice;
    /**
     * Static, so IsConnected, close and the stream getters of every instance act on the most
     * recently assigned socket; close does not reset it to null.
     */
    private static BluetoothSocket mmSocket;
    ArrayList<Byte> FrontaKOdeslani = new ArrayList<>(); //synchronizovat: nove ziskana data mohou byt zapisovana zaroven s tim, co terminal vybira data pro poslani

    private static boolean chybaBT=false; //chyba BT soketu = BT se nepodarilo navazat nebo doslo ke ztrate komunikace soketem kvuli ztrate komunikace Bluetooth

    /**
     * doConnect spins on LzePouzit until it returns true and releases through lock.unlock in a
     * finally block.
     */
    private static Zamek zamek = new Zamek()
    {
        @Override
        boolean DoCode4() {
            return false;
        }

        @Override
        boolean DoCode3() {
            return false;
        }

        @Override
        boolean DoCode2() {
            return false;
        }

        @Override
        void DoCode1() {}
    };

    /**
     * Guards chybaBT in the three static flag methods, with the same spin-then-unlock pattern as
     * zamek.
     */
    private static Zamek zamekChybaBT = new Zamek()
    {
        @Override
        boolean DoCode4() {
            return false;
        }

        @Override
        boolean DoCode3() {
            return false;
        }

        @Override
        boolean DoCode2() {
            return false;
        }

        @Override
        void DoCode1() {}
    };

    MPT5.IReadBytes rozhrCteni;
    /**
     * Reused by every DoRead, so the bytes handed to ReadBytes are overwritten by the next read;
     * one read takes at most 1024 bytes.
     */
    byte []buffer = new byte[1024];

    MyBluetoothSocket(String NameBTDevice, MPT5.IReadBytes rozhrCteni) throws Exception
    {
        this.rozhrCteni = rozhrCteni;

        try
        {
            StartBlueTooth(NameBTDevice);
        }
        catch(Exception e)
        {
            throw e;
        }
    }

    /**
     * Throws a message-less Exception when there is no default adapter, the adapter is disabled,
     * or no bonded device's name equals NameDevice exactly (case-sensitive); the first match is
     * used.
     */
    private void StartBlueTooth(String NameDevice) throws Exception
    {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null)
        {
            // Device does not support Bluetooth
            throw new Exception();
        }

        if(!mBluetoothAdapter.isEnabled())
            throw new Exception();

        // Get a set of currently paired devices
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if(pairedDevices.size()>0)
        // Loop through paired devices
            for(BluetoothDevice device : pairedDevices)
            {
                if(device.getName().compareTo(NameDevice)==0)
                {
                    mDevice=device;
                    break;
                }
            }

        if(mDevice==null)
            throw new Exception();

        BluetoothSocket tmp;
        try
        {
            tmp = mDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        }
        catch (IOException e)
        {
            throw e;
        }

        doConnect(tmp);
    }

    /**
     * On failure the socket is closed and the connect exception is rethrown only after the lock is
     * released, with close==false marking failure; on success the queue is cleared so bytes queued
     * earlier are not sent.
     */
    private void doConnect(BluetoothSocket tmp) throws Exception
    {
        boolean close=true;
        IOException e=null;

        while(!zamek.LzePouzit()){}
        try
        {
            // Assigned before connect so that close() in the catch acts on this new socket.
            mmSocket=tmp;

            try
            {
                tmp.connect();
            }
            catch (IOException connectException)
            {
                // Only a message containing JSR82 sets the shared error flag; other connect
                // failures only propagate.
                if(connectException.getMessage().contains("JSR82"))
                    NastavChybaBTsoketu();

                e=connectException;
                close();
                close=false;
            }
        }
        finally {zamek.lock.unlock();}

        if(close==false)
            throw e;
        else
        {
            synchronized (FrontaKOdeslani)
            {
                FrontaKOdeslani.clear();
            }
        }
    }

    public static boolean IsConnected()
    {
        if(mmSocket!=null && mmSocket.isConnected()==true)
            return true;
        else
            return false;
    }

    @Override
    boolean close()
    {
        if(mmSocket==null)
            return true;

        try
        {
            mmSocket.getInputStream().close();
        }
        catch (Exception e)
        {
            //pri chybe jen se to nepodarilo
        }

        try
        {
            mmSocket.getOutputStream().close();
        }
        catch (Exception e)
        {
            //pri chybe jen se to nepodarilo
        }

        try
        {
            mmSocket.close();
            return !mmSocket.isConnected();
        }
        catch (Exception e)
        {
            //pri chybe jen se to nepodarilo
            return false;
        }
    }

    @Override
    InputStream getInputStream() throws Exception
    {
        if(mmSocket==null)
            throw new Exception();
        else
            return mmSocket.getInputStream();
    }

    @Override
    OutputStream getOutputStream() throws Exception
    {
        if(mmSocket==null)
            throw new Exception();
        else
            return mmSocket.getOutputStream();
    }

    @Override
    void setKeepAlive(boolean b) throws Exception
    {
        //pro Bluetooth soket se nenastavuje
    }

    @Override
    void setSoTimeout(int i) throws Exception
    {
        //pro Bluetooth soket se nenastavuje
    }

    /**
     * Sends the whole queue in one write under the queue monitor; the queue is cleared only after
     * a successful write, so on IOException the bytes stay queued and the error flag is set.
     */
    void ZapisDataZFronty()
    {
        synchronized (FrontaKOdeslani)
        {
            try
            {
                if(FrontaKOdeslani.size()>0)
                {
                    byte[] bajty = new byte[FrontaKOdeslani.size()];

                    for(int i=0; i<FrontaKOdeslani.size(); i++)
                        bajty[i] = FrontaKOdeslani.get(i);

                    mmSocket.getOutputStream().write(bajty, 0, bajty.length);

                    FrontaKOdeslani.clear();
                }
            }
            catch(IOException e)
            {
                NastavChybaBTsoketu();
            }
        }
    }

    void PridejDataDoFrontyKOdeslani(byte[] bajty)
    {
        synchronized (FrontaKOdeslani)
        {
            for(int i=0; i<bajty.length; i++)
                FrontaKOdeslani.add(bajty[i]);
        }
    }

    /**
     * Reads only when available() reports data, so it never blocks; returns 0 both when nothing
     * waits and after an IOException.
     */
    int DoRead(InputStream readInputStream)
    {
        int bytes=0;

        try
        {
            if(readInputStream.available()>0) //uvadi se protoze read je blokujici
            {
                bytes = readInputStream.read(buffer);
            }
        }
        catch (IOException e)
        {
            NastavChybaBTsoketu();
            return 0;
        }

        if(bytes>0)
            rozhrCteni.ReadBytes(buffer, bytes);

        return bytes;
    }

    public static void NastavChybaBTsoketu()
    {
        while(!zamekChybaBT.LzePouzit()){}
        try
        {
            chybaBT = true;
        }
        finally {zamekChybaBT.lock.unlock();}
    }

    public static boolean MaSeRestartovatTerminalKvuliChybeBluetooth()
    {
        boolean ret;
        while(!zamekChybaBT.LzePouzit()){}
        try
        {
            ret = chybaBT;
        }
        finally {zamekChybaBT.lock.unlock();}

        return ret;
    }

    public static void ZrusRestartovatTerminalKvuliChybeBluetooth()
    {
        while(!zamekChybaBT.LzePouzit()){}
        try
        {
            chybaBT = false;
        }
        finally {zamekChybaBT.lock.unlock();}
    }
}
