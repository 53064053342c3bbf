/*
 * Plain mutable holder of five public packet fields with no behaviour.
 */
package com.pritavel.mpt5lib;

public class Paket
{
    public int DelkaPak;
    public byte tel_id;
    public int PozData;
    public int TypPak;
    public byte[] Data;
}
