/*
 * Static helpers for a byte-level device protocol: big-endian packing and unpacking of 16, 32 and
 * 64 bit values into byte arrays and byte lists, an XOR checksum, a timeout check against the
 * monotonic clock, and a single-byte text encoding that maps listed accented letters to fixed byte
 * codes in both directions. Text read back through the byte decoder can then be passed to
 * DekodujRetezecZeZarizeni, which swaps two of its letters. Dates are turned into and out of a
 * pipe-separated string. A nested converter turns a result byte from a packet into a constant of a
 * caller-supplied enum whose last two constants are reserved.
 */
package com.pritavel.mpt5lib;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Calendar;

public class Utils {
    /**
     * XORs the first Length bytes together, so Length 0 gives 0 and bytes 0x01, 0x03 give 0x02;
     * Data must hold at least Length bytes.
     */
    static byte s8_GetCRC_SimpleXor8(byte[] Data, int Length) {
        byte s8_Crc = 0;
        for (int i = 0; i < Length; i++)
            s8_Crc ^= Data[i];

        return s8_Crc;
    }

    /**
     * Writes cislo big-endian into dataOut[poz..poz+3], so 0x01020304 becomes 01 02 03 04; the
     * caller must leave four bytes of room.
     */
    public static void Zapis4BMSBLSB(int cislo, byte[] dataOut, int poz)
    {
        dataOut[poz] = (byte) ((cislo>>24)&0xFF);
        dataOut[poz+1] = (byte)((cislo>>16)&0xFF);
        dataOut[poz+2] = (byte)((cislo>>8)&0xFF);
        dataOut[poz+3] = (byte) (cislo&0xFF);
    }

    /**
     * Only the low 16 bits are written, so 0x12345 becomes 0x23, 0x45.
     */
    public static void Zapis2BMSBLSB(int cislo, byte[] dataOut, int poz)
    {
        dataOut[poz] = (byte) ((cislo>>8)&0xFF);
        dataOut[poz+1] = (byte) (cislo&0xFF);
    }

    /**
     * Builds a big-endian value from length bytes, with the first byte highest; bytes 0x01, 0x02
     * with length 2 give 258. Length 0 gives 0, and only up to four bytes fit in the int.
     */
    static int getMSBLSB(byte[] data, int start, int length) {
        int ret=0;
        for(int i=0;i<length;i++)
            ret|=(data[start+i]&0xFF)<<8*(length-i-1);

        return ret;
    }

    /**
     * Same big-endian 32-bit read as Ziskej32bMSB_LSB but from a list, so each of the four
     * elements is unboxed and must be non-null.
     */
    static int ZiskejIntMSB_LSB(ArrayList<Byte> pole, int pozice)
    {
        int cislo = (pole.get(pozice)&0xFF)<<(3*8);
        cislo|=(pole.get(pozice+1)&0xFF) << (2*8);
        cislo|=(pole.get(pozice+2)&0xFF) << (1*8);
        cislo|=(pole.get(pozice+3)&0xFF) << (0*8);

        return cislo;
    }

    /**
     * The result is signed: a first byte of 0x80 or more gives a negative int, so FF FF FF FF
     * reads as -1.
     */
    public static int Ziskej32bMSB_LSB(byte[] pole, int pozice)
    {
        int cislo = 0;
        for (int i = 0; i < 4; i++)
        {
            cislo |= ( (pole[pozice+i]&0xFF) << (8 * (3 - i)));

        }
        return cislo;
    }

    /**
     * Unsigned variant of Ziskej32bMSB_LSB: FF FF FF FF reads as 4294967295 instead of -1.
     */
    public static long Ziskej32bMSB_LSB_Long(byte[] pole, int pozice)
    {
        long cislo = 0;
        for (int i = 0; i < 4; i++)
        {
            // Masking after the widening cast drops the sign extension of negative bytes before
            // the shift, so each byte lands in the range 0 to 255.
            cislo |= ( (((long)pole[pozice+i])&0xFF) << (8 * (3 - i)));

        }
        return cislo;
    }

    /**
     * Always returns 0 to 65535, since each byte is masked before shifting; 0xFF 0xFE gives 65534.
     */
    public static int Ziskej16bMSB_LSB(byte[] pole, int pozice)
    {
        int cislo = 0;
        for (int i = 0; i < 2; i++)
        {
            cislo |= ( (pole[pozice+i]&0xFF) << (8 * (1 - i)));

        }

        return cislo;
    }

    public static int Ziskej16bUnsignedMSB_LSB(byte[] pole, int pozice)
    {
        return ((pole[pozice] & 0xFF) << 8) | (pole[pozice + 1] & 0xFF);
    }

    /**
     * List form of the unsigned 16-bit read; both elements must be present and non-null.
     */
    static int Ziskej16bUnsignedMSB_LSB(ArrayList<Byte> pole, int pozice)
    {
        return ((pole.get(pozice) & 0xFF) << 8) | (pole.get(pozice + 1) & 0xFF);
    }

    /**
     * Writes the low 16 bits big-endian into pole[index] and pole[index + 1]; higher bits are
     * dropped.
     */
    public static void Nastav16bUnsignedMSB_LSB_doPole(byte[] pole, int index, int cislo)
    {
        pole[index] = (byte)((cislo >> 8) & 0xFF);
        pole[index + 1] = (byte)(cislo & 0xFF);
    }

    /**
     * Writes all 64 bits big-endian into eight bytes starting at index, the most significant byte
     * first.
     */
    public static void NastavLongMSB_LSB_doPole(byte[] pole, int index, long cislo)
    {
        pole[index] = (byte)((cislo >> 56) & 0xFF);
        pole[index + 1] = (byte)((cislo >> 48) & 0xFF);
        pole[index + 2] = (byte)((cislo >> 40) & 0xFF);
        pole[index + 3] = (byte)((cislo >> 32) & 0xFF);
        pole[index + 4] = (byte)((cislo >> 24) & 0xFF);
        pole[index + 5] = (byte)((cislo >> 16) & 0xFF);
        pole[index + 6] = (byte)((cislo >> 8) & 0xFF);
        pole[index + 7] = (byte)(cislo & 0xFF);
    }

    /**
     * Same layout as Zapis4BMSBLSB, with the arguments in the other order.
     */
    public static void Nastav32bUnsignedMSB_LSB_doPole(byte[] pole, int index, int cislo)
    {
        pole[index] = (byte)((cislo >> 24) & 0xFF);
        pole[index + 1] = (byte)((cislo >> 16) & 0xFF);
        pole[index + 2] = (byte)((cislo >> 8) & 0xFF);
        pole[index + 3] = (byte)(cislo & 0xFF);
    }

    /**
     * True once more than timeoutMS milliseconds have passed since dtLast, which must itself come
     * from SystemClock.elapsedRealtime; with dtLast 1000 and timeoutMS 500 it turns true once the
     * clock passes 1500.
     */
    public static boolean Timeout(long dtLast, int timeoutMS) {
        return ((timeoutMS + dtLast) < SystemClock.elapsedRealtime());
    }

    // Converts text to the device's single-byte character set
    static byte[] PrekodujTtext(String vstup)
    {
        // Each input char becomes exactly one output byte, so the result is always as long as the
        // string.
        byte[] ret = new byte[vstup.length()];

        for(int i=0; i<vstup.length(); i++)
        {
            byte ch;
            switch (vstup.charAt(i))
            {

                case 'É':ch = (byte) 0x84;
                    break;

                case 'Ú':ch = (byte) 0x8B;
                    break;

                case 'Ý':ch = (byte) 0x8D;
                    break;

                case 'Č':ch = (byte) 0x81;
                    break;

                case 'Ď':ch = (byte) 0x82;
                    break;

                case 'Ě':ch = (byte) 0x83;
                    break;

                case 'Ť':ch = (byte) 0x8A;
                    break;

                case 'Ň':ch = (byte) 0x86;
                    break;

                case 'Ř':ch = (byte) 0x88;
                    break;

                case 'Š':ch = (byte) 0x89;
                    break;

                case 'Ž':ch = (byte) 0x8E;
                    break;

                case 'Ů':ch = (byte) 0x8C;
                    break;

                case 'ů':ch = (byte) 0x9C;
                    break;

                case 'č':ch = (byte) 0x91;
                    break;

                case 'ď':ch = (byte) 0x92;
                    break;

                case 'ě':ch = (byte) 0x93;
                    break;

                case 'ť':ch = (byte) 0x9A;
                    break;

                case 'ň':ch = (byte) 0x96;
                    break;

                case 'ř':ch = (byte) 0x98;
                    break;

                case 'š':ch = (byte) 0x99;
                    break;

                case 'ž':ch = (byte) 0x9E;
                    break;

                case 'ý':ch = (byte) 0x9D;
                    break;

                case 'á':ch = (byte) 0x90;
                    break;

                case 'í':ch = (byte) 0x95;
                    break;

                case 'é':ch = (byte) 0x94;
                    break;

                case 'ú':ch = (byte) 0x9B;
                    break;

                case 'ó':ch = (byte) 0x97;
                    break;

                case 'Á':ch = (byte) 0x80;
                    break;

                case 'Í':ch = (byte) 0x85;
                    break;

                case 'Ó':ch = (byte) 0x87;
                    break;

                case 'Ä':ch = (byte) 0xA2;
                    break;
                case 'ä':ch = (byte) 0xA3;
                    break;

                case 'Ă':ch = (byte) 0xA0;
                    break;
                case 'ă':ch = (byte) 0xA1;
                    break;

                case 'Ö':ch = (byte) 0xA4;
                    break;
                case 'ö':ch = (byte) 0xA5;
                    break;
                default:
                    // Unlisted chars from 0x20 through 0x80 are copied as their code, and all
                    // others, control chars included, become a space byte.
                    if ((vstup.charAt(i) > 0x80) || (vstup.charAt(i) < 0x20)) ch = (byte) 0x20;
                    else ch = (byte) vstup.charAt(i);
                    break;
            }

            ret[i] = ch;
        }
        return ret;
    }

    /**
     * Reverses the encoding table above, reading at most length bytes from poz; the zero check
     * below makes a 0x00 byte end the string early.
     */
    static String PrekodujTtext(byte[] vstup, int poz, int length)
    {
        String ret = "";

        for(int i=0; i<length; i++)
        {
            if(vstup[poz+i]==0x00)
                break;

            char ch;
            switch (vstup[poz + i])
            {

                case (byte) 0x84: ch= 'É';
                    break;

                case (byte) 0x8B: ch='Ú';
                    break;

                case (byte) 0x8D:ch='Ý';
                    break;

                case (byte) 0x81:ch='Č';
                    break;

                case (byte) 0x82:ch='Ď';
                    break;

                case (byte) 0x83:ch='Ě';
                    break;

                case (byte) 0x8A:ch='Ť';
                    break;

                case (byte) 0x86:ch= 'Ň';
                    break;

                case (byte) 0x88:ch='Ř';
                    break;

                case (byte) 0x89:ch='Š';
                    break;

                case (byte) 0x8E:ch='Ž';
                    break;

                case (byte) 0x8C:ch='Ů';
                    break;

                case (byte) 0x9C:ch='ů';
                    break;

                case (byte) 0x91:ch='č';
                    break;

                case (byte) 0x92:ch='ď';
                    break;

                case (byte) 0x93:ch='ě';
                    break;

                case (byte) 0x9A:ch='ť';
                    break;

                case (byte) 0x96:ch='ň';
                    break;

                case (byte) 0x98:ch='ř';
                    break;

                case (byte) 0x99:ch='š';
                    break;

                case (byte) 0x9E:ch='ž';
                    break;

                case(byte) 0x9D:ch='ý';
                    break;

                case(byte) 0x90:ch='á';
                    break;

                case (byte) 0x95:ch='í';
                    break;

                case (byte) 0x94:ch='é';
                    break;

                case (byte) 0x9B:ch='ú';
                    break;

                case (byte) 0x97:ch='ó';
                    break;

                case (byte) 0x80:ch='Á';
                    break;

                case (byte) 0x85:ch='Í';
                    break;

                case (byte) 0x87:ch='Ó';
                    break;

                case (byte) 0xA2: ch='Ä';
                    break;
                case (byte) 0xA3:ch='ä';
                    break;

                case (byte) 0xA0:ch='Ă';
                    break;
                case (byte) 0xA1:ch='ă';
                    break;

                case (byte) 0xA4: ch='Ö';
                    break;
                case (byte) 0xA5:ch='ö';
                    break;
                default:
                    // Java bytes are signed, so every unlisted byte of 0x80 or more is negative,
                    // fails the first test, passes the second, and becomes a space; only bytes
                    // 0x20 to 0x7F come through as their ASCII character.
                    if((vstup[poz+i]>0x80)||(vstup[poz+i]<0x20)) ch=' ';
                    else ch = (char)vstup[poz+i];
                    break;
            }

            ret+= ch;
        }
        return ret;
    }

    public static String DekodujRetezecZeZarizeni(String retezec)
    {
        // Null is returned unchanged; otherwise a new string is built char by char.
        if (retezec==null) return retezec;

        String strret = "";
        for(int i=0; i<retezec.length(); i++)
        {
            // U+0102 and U+0103 are the letters the byte decoder produces for 0xA0 and 0xA1, so
            // those bytes end up shown as Å and å.
            if (retezec.charAt(i) == 0x0102) strret +="Å";
            else {
                if (retezec.charAt(i) == 0x0103) strret += "å";
                else strret += retezec.charAt(i);
            }
        }
        return strret;
    }

    public static String GetStrJSONDate(Calendar cal)
    {
        // Fields are year, month, day, hour, minute and second, with no zero padding; Calendar
        // months count from 0, hence the +1, which the parser below undoes.
        return cal.get(Calendar.YEAR) + "|" + (cal.get(Calendar.MONTH)+1) + "|" + cal.get(Calendar.DAY_OF_MONTH) + "|"  + cal.get(Calendar.HOUR_OF_DAY) + "|" + cal.get(Calendar.MINUTE)+ "|" + cal.get(Calendar.SECOND);
    }

    public static Calendar GetDateTimeFromStrJSONDate(String JsonDate)
    {
        if (JsonDate==null) return null;
        String[] spl;
        int[] splInt = new int[6];

        // The string needs at least six pipe-separated integers: fewer throw
        // ArrayIndexOutOfBoundsException, a non-number throws NumberFormatException, and extra
        // fields are ignored.
        spl = JsonDate.split("\\|");
        for(int i=0; i<splInt.length; i++)
        {
            splInt[i] = Integer.parseInt(spl[i]);
        }

        // Fields are set in the default time zone of Calendar.getInstance.
        Calendar cal = Calendar.getInstance();
        cal.set(splInt[0], splInt[1]-1, splInt[2], splInt[3], splInt[4], splInt[5]);
        // set() leaves the millisecond field of the current time in place, so it is zeroed to make
        // equal strings give equal calendars.
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Reads up to MaxLength bytes and stops early at a zero byte; with no accent table, each
     * signed byte is cast straight to char, so a byte of 0x80 or more becomes a char from U+FF80
     * to U+FFFF.
     */
    public static String ZiskejRetezecZakonNulou(byte[] array, int Poz, int MaxLength)
    {
        String ret = "";
        for(int i=0; i<MaxLength; i++)
        {
            if (array[Poz+i] == '\0')
                break;
            else
                ret+=(char)array[Poz+i];
        }
        return ret;
    }

    /**
     * The enums passed here must end with two reserved constants: the next-to-last for the 0xFF
     * code and the last for 0x100.
     */
    public static class ErrorIDs_tEnumConvertor
    {
        public static <E extends Enum<E>> E GetResultEnumFromValidPacket(byte[] packet, ZakladKomunikace komModul, E[] myEnumValues)
        {
            // The code is read as one unsigned byte, 0 to 255, so it can reach the 0xFF constant
            // but never the 0x100 one.
            final int err_code = (packet[komModul.GetPozDataPrinterPacket()] & 0xFF);
            return GetEnum(myEnumValues, err_code);
        }

        public static <E extends Enum<E>> E GetErrorOtherEnum(E[] myEnum)
        {
            return GetEnum(myEnum, 255); //255 = 0xFF
        }

        public static <E extends Enum<E>> E GetErrorTaxiOffEnum(E[] myEnum)
        {
            // 256 is 0x0100, which ConvertEnum maps to the last constant.
            return GetEnum(myEnum, 256);
        }

        public static <E extends Enum<E>> E GetEnum(E[] myEnum, int ordinal_code)
        {
            final int count_specialNumber = 2; // 0x00FF - ErrorOther - a 0x0100 - ErrorTaxioff
            return ConvertEnum(myEnum, ordinal_code, count_specialNumber);
        }

        private static <E extends Enum<E>> E ConvertEnum(E[] myEnum, int ordinal_code,int count_specialNumber)
        {
            // Codes below length minus 2 index the array directly; 0x100 picks the last constant
            // and any other larger code picks the next-to-last. With five constants, codes 0 to 2
            // map to themselves, 3, 4 and 255 map to index 3, and 256 maps to index 4.
            if (ordinal_code < myEnum.length - count_specialNumber) return myEnum[ordinal_code];
            else
            {
                if (ordinal_code == 0x0100) return myEnum[myEnum.length - 1];
                else return myEnum[myEnum.length - 2];
            }
        }
    }

}
