/*
 * Growable byte buffer for one element: add doubles capacity when full, and remove shrinks it by
 * half once fewer than a quarter of the slots are used, never below the default size. remove moves
 * the last byte into the removed slot, so byte order is not kept.
 */
package com.pritavel.mpt5lib;

public class UtAndBmpElement
{
    public UtAndBmpMemories.BmpUtElementIDs_t ElementID;
    public byte[] Data;
    int defaultSize;
    int size = 0;

    public UtAndBmpElement(int DefaultSize)
    {
        defaultSize = DefaultSize;
        Data = new byte[defaultSize];
    }

    public void add(byte NewData)
    {
        if(size == Data.length) enlarge();
        Data[size] = NewData;
        size++;
    }

    private void enlarge()
    {
        byte[] NewData = new byte[size * 2];
        for(int ix = 0; ix < size; ix++)
        {
            NewData[ix] = Data[ix];
        }
        Data = NewData;
    }

    private void trim()
    {
        if(Data.length / 4 > size && Data.length / 2 >= defaultSize)
        {
            byte[] NewData = new byte[Data.length / 2];
            for(int ix = 0; ix < size; ix++)
            {
                NewData[ix] = Data[ix];
            }
            Data = NewData;
        }
    }

    public void remove(int Index)
    {
        Data[Index] = Data[size-1];
        size--;
        trim();
    }

}
