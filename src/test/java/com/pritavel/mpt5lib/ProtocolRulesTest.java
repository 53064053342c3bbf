/*
 * Checks the library's wire rules without a host: CRC and frame building, the private frame check
 * reached by reflection, state broadcast parsing, text coding in the taximeter's character table,
 * and mapping of numeric codes onto each module's error enum.
 */
package com.pritavel.mpt5lib;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {

    /**
     * KontrolaPaketuCZSE takes an ArrayList<Byte>, so frames are boxed into one.
     */
    static ArrayList<Byte> list(byte[] bytes) {
        ArrayList<Byte> l = new ArrayList<>();
        for (byte b : bytes) l.add(b);
        return l;
    }

    @Test
    public void framesCarryTheCrcAndOnlyWholeFramesWithTheRightCrcPass() throws Exception {
        // Exit runs in finally, so the library is stopped even when an assert fails.
        MPT5.InitAPI(Robolectric.buildActivity(Activity.class).get());
        try {
            MPT5 mpt5 = MPT5.GetMPT5Instance();
            byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
            // These are the CRC-16/CCITT check values for "123456789" starting from 0xFFFF and
            // from 0, so the third argument sets the start value.
            assertEquals(0x29B1, mpt5.get_crc(check, check.length));
            assertEquals(0x31C3, mpt5.get_crc(check, check.length, 0));

            // Command 7 with three data bytes gives 9 bytes: 0xA7, the length 9, 6, the command,
            // the data, then the CRC of the first 7 bytes, high byte first.
            byte[] frame = mpt5.Vytvor_paket_s_obalkou2_3SE((byte) 7, new byte[] {0x20, 5, 2});
            int crc = mpt5.get_crc(frame, 7);
            assertArrayEquals(new byte[] {(byte) 0xA7, 9, 6, 7, 0x20, 5, 2, (byte) (crc >> 8), (byte) crc}, frame);

            Method checkFrame = MPT5.class.getDeclaredMethod("KontrolaPaketuCZSE", ArrayList.class);
            checkFrame.setAccessible(true);
            // The check passes the built frame and rejects a changed data byte, a frame cut to 8
            // bytes and a different first byte.
            assertTrue((Boolean) checkFrame.invoke(mpt5, list(frame)));
            byte[] corrupt = frame.clone();
            corrupt[6] = 3;
            assertFalse((Boolean) checkFrame.invoke(mpt5, list(corrupt)));
            assertFalse((Boolean) checkFrame.invoke(mpt5, list(java.util.Arrays.copyOf(frame, 8))));
            byte[] otherMark = frame.clone();
            otherMark[0] = (byte) 0xA6;
            assertFalse((Boolean) checkFrame.invoke(mpt5, list(otherMark)));
        } finally {
            MPT5.Exit();
        }
    }

    @Test
    public void stateBroadcastIsParsedIntoTheTaxiState() {
        // Parse delivers to the listener before returning, so got[0] holds each result right after
        // the call.
        TaximeterState parser = new TaximeterState(null);
        TaximeterState.TaxiCurrentState[] got = new TaximeterState.TaxiCurrentState[1];
        parser.CurrentStateListener = s -> got[0] = s;
        // Bytes 0, 2 and 5 give Day, Year and Second, 6 to 9 the serial MSB first, 10 the state
        // code, 54 the tariff, 55 on its name, 70 and 100 the fare and absolute discount in
        // hundredths (12345 is 123.45, 250 is 2.5), 119 the percent discount, and bit 5 of 132 the
        // calculation method.
        byte[] s = new byte[133];
        s[0] = 18; s[1] = 12; s[2] = 26; s[3] = 9; s[4] = 5; s[5] = 7;
        Utils.Zapis4BMSBLSB(4711, s, 6);
        s[54] = 2;
        s[55] = (byte) 0x81; s[56] = 'a'; s[57] = 's';
        Utils.Zapis4BMSBLSB(12345, s, 70);
        Utils.Zapis4BMSBLSB(250, s, 100);
        s[119] = 10;
        s[132] = 0b00100000;
        // Each pair is a raw state code and its expected TaxiState ordinal; codes 1 and 3 also
        // make GetTaximeterOn false, and code 20 rather than 10 sets IsFixedPrice.
        int[][] states = {{1, 4}, {2, 0}, {3, 4}, {10, 1}, {11, 2}, {12, 2}, {20, 1}, {21, 2}, {22, 2}, {99, 3}};
        for (int[] state : states) {
            s[10] = (byte) state[0];
            parser.Parse(s);
            assertEquals("state " + state[0], ParameterOfDrive.TaxiState.values()[state[1]], got[0].State);
            assertEquals(state[0] != 1 && state[0] != 3, parser.GetTaximeterOn());
            if (state[0] == 10 || state[0] == 20) assertEquals(state[0] == 20, got[0].IsFixedPrice);
        }
        assertEquals(18, got[0].Day);
        assertEquals(26, got[0].Year);
        assertEquals(7, got[0].Second);
        assertEquals(4711, got[0].SerialNumber);
        assertEquals(2, got[0].CurrentTariff);
        assertEquals("Čas", got[0].CurrentTariffName);
        assertEquals(123.45, got[0].Fare, 0);
        assertEquals(2.5, got[0].DiscountAbsolute, 0);
        assertEquals(10, got[0].DiscountPercentInPercent);
        assertEquals(TaximeterState.CalculationMethod_t.BASED_ON_DISTANCE, got[0].CalculationMethod);
    }

    @Test
    public void textsAreEncodedInTheTaximetersCharacterTable() {
        // Č becomes the single byte 0x81, € comes out as a space and ö as 0xA5.
        assertArrayEquals(new byte[] {(byte) 0x81, 'a', 's', ' ', (byte) 0xA5}, Utils.PrekodujTtext("Čas€ö"));
        byte[] encoded = Utils.PrekodujTtext("Žluťoučký kůň");
        // Decoding reverses the encoding and stops at the first zero byte.
        assertEquals("Žluťoučký kůň", Utils.PrekodujTtext(encoded, 0, encoded.length));
        assertEquals("ab", Utils.PrekodujTtext(new byte[] {'a', 'b', 0, 'c'}, 0, 4));
    }

    @Test
    public void taximeterErrorCodesMapToEachModulesErrors() {
        // Codes pick the constant by value; 0xFF and 0x42 give OTHER_ERROR, and 0x100 gives
        // TAX_IN_OFF.
        assertEquals(Drivers.ErrorIDs_t.INVALID_DRIVER_FORMAT, Utils.ErrorIDs_tEnumConvertor.GetEnum(Drivers.ErrorIDs_t.values(), 7));
        assertEquals(Drivers.ErrorIDs_t.OTHER_ERROR, Utils.ErrorIDs_tEnumConvertor.GetEnum(Drivers.ErrorIDs_t.values(), 0xFF));
        assertEquals(Drivers.ErrorIDs_t.OTHER_ERROR, Utils.ErrorIDs_tEnumConvertor.GetEnum(Drivers.ErrorIDs_t.values(), 0x42));
        assertEquals(Drivers.ErrorIDs_t.TAX_IN_OFF, Utils.ErrorIDs_tEnumConvertor.GetEnum(Drivers.ErrorIDs_t.values(), 0x100));
        assertEquals(GPS.ErrorIDs_t.TAX_IN_OFF, Utils.ErrorIDs_tEnumConvertor.GetErrorTaxiOffEnum(GPS.ErrorIDs_t.values()));
        assertEquals(TariffJourney.ErrorIDs_t.OTHER_ERROR, Utils.ErrorIDs_tEnumConvertor.GetErrorOtherEnum(TariffJourney.ErrorIDs_t.values()));
        assertEquals(PrintSets.ErrorIDs_t.PRINTER_BUSSY, Utils.ErrorIDs_tEnumConvertor.GetEnum(PrintSets.ErrorIDs_t.values(), 3));
    }
}
