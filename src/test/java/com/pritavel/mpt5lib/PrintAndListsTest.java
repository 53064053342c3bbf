/*
 * Checks printing and list reading against the taximeter AppHost runs, and two pieces of library
 * decoding that need no host: framing by ElementPacking and list-row parsing by
 * ParseDiscountsOrSupplementsUserListItem. The host tests put data into the taximeter before
 * host.start(), wait for the taximeter, then read the data back through FP5Device.
 */
package com.pritavel.mpt5lib;

import static org.junit.Assert.*;

import com.pritavel.mpt5lib.NationalSpecific.FP5Device;
import com.pritavel.mpt5lib.NationalSpecific.PrintSetTypes.PrintSetIDs_t;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AppHost;
import standin.TaximeterStandIn;

@RunWith(RobolectricTestRunner.class)
public class PrintAndListsTest {
    final AppHost host = new AppHost();
    final TaximeterStandIn taximeter = host.taximeter;

    @After
    public void close() throws Exception {
        host.close();
    }

    @Test
    public void printStandardPrintoutPrintsASetWithOrWithoutAnIdAndRefusesTheWrongKind() throws Exception {
        host.start();
        assertTrue(host.waitForTaximeter());
        // Totalizers print without an id and the workshift set prints with id 300. Both receipt
        // sets are refused as INVALID_PARAMETER_FORMAT with or without an id, and a busy printer
        // gives PRINTER_BUSSY.
        assertEquals(PrintSets.ErrorIDs_t.OK, FP5Device.PrintStandardPrintout(PrintSetIDs_t.TAXI_TOTALIZERS_PRINTSET).ErrorID);
        assertEquals(PrintSets.ErrorIDs_t.OK, FP5Device.PrintStandardPrintout(PrintSetIDs_t.WORKSHIFT_PRINTSET, 300).ErrorID);
        assertEquals(PrintSets.ErrorIDs_t.INVALID_PARAMETER_FORMAT, FP5Device.PrintStandardPrintout(PrintSetIDs_t.RECEIPT_PRINTSET).ErrorID);
        assertEquals(PrintSets.ErrorIDs_t.INVALID_PARAMETER_FORMAT, FP5Device.PrintStandardPrintout(PrintSetIDs_t.LAST_RECEIPT_PRINTSET, 1).ErrorID);
        taximeter.printerBusy = true;
        assertEquals(PrintSets.ErrorIDs_t.PRINTER_BUSSY, FP5Device.PrintStandardPrintout(PrintSetIDs_t.IDENTIFICATION_PRINTSET).ErrorID);
        // Only the two accepted requests were printed, each logged as its set number plus the id
        // when one was given.
        assertEquals(List.of("print set 6", "print set 2 id 300"), taximeter.printout);
    }

    @Test
    public void discountsOrSupplementsListsGiveTheirFiveItems() throws Exception {
        // Values are put in hundredths for contract ride, absolute discount and surcharge (45000
        // reads as 450.0), and they read back unscaled for the relative discount and VAT (10 and
        // 60).
        taximeter.putListItem(2, 0, "Airport", 45000);
        taximeter.putListItem(3, 4, "Member", 2500);
        taximeter.putListItem(4, 1, "Senior", 10);
        taximeter.putListItem(5, 2, "Luggage", 1500);
        taximeter.putListItem(TaximeterStandIn.VAT_LIST, 0, "Moms", 60);
        host.start();
        assertTrue(host.waitForTaximeter());
        Object[][] expected = {{Lists.DiscountsOrSupplementsUserList_t.CONTRACT_RIDE_LIST, 0, "Airport", 450.0},
                {Lists.DiscountsOrSupplementsUserList_t.ABSOLUTE_DISCOUNT_LIST, 4, "Member", 25.0},
                {Lists.DiscountsOrSupplementsUserList_t.RELATIVE_DISCOUNT_LIST, 1, "Senior", 10.0},
                {Lists.DiscountsOrSupplementsUserList_t.ABSOLUTE_SURCHARGE_LIST, 2, "Luggage", 15.0},
                {Lists.DiscountsOrSupplementsUserList_t.VAT_LIST, 0, "Moms", 60.0}};
        for (Object[] e : expected) {
            Lists.DiscountsOrSupplementsUserListResult list = FP5Device.GetDiscountsOrSupplementsList((Lists.DiscountsOrSupplementsUserList_t) e[0]);
            assertEquals(Lists.ErrorIDs_t.OK, list.ErrorID);
            // Each list reads back as five items even though only one row was put in it.
            assertEquals(5, list.userList.Items.length);
            Lists.BasicListItem item = list.userList.Items[(Integer) e[1]];
            assertEquals(e[2], item.TextDescription);
            assertEquals((Double) e[3], item.Value, 0);
        }
    }

    @Test
    public void smartTariffListsGiveTheTariffsAndTheirGroups() throws Exception {
        // The arguments are, in order, the id, name, group, physical tariff, next tariff, change
        // limit and condition, as the asserts below read them back.
        taximeter.putSmartTariff(3, "City", 2, 1, 4, 100000, 1);
        // The group name is zero-padded to 21 bytes, and the parsed name drops the padding.
        taximeter.putListRow(TaximeterStandIn.SMART_TARIFF_GROUP_LIST, 2, Arrays.copyOf("Weekday".getBytes(StandardCharsets.US_ASCII), 21));
        host.start();
        assertTrue(host.waitForTaximeter());
        Lists.SmartTariffListResult tariffs = FP5Device.GetSmartTariffList();
        assertEquals(Lists.ErrorIDs_t.OK, tariffs.ErrorID);
        // Items are indexed by id, so item 3 is tariff 3 and group item 2 is group 2.
        assertEquals(99, tariffs.smartTariffList.Items.length);
        Lists.SmartTariffListItem city = tariffs.smartTariffList.Items[3];
        assertEquals("City", city.Name);
        assertEquals(3, city.SmartTariffID);
        assertEquals(2, city.GroupID);
        assertEquals(1, city.PhysicTariffID);
        assertEquals(4, city.NextSmartTariffID);
        assertEquals(100000, city.LimitForTariffChange);
        assertEquals(1, city.ConditionID);
        Lists.SmartTariffGroupListResult groups = FP5Device.GetSmartTariffGroupList();
        assertEquals(Lists.ErrorIDs_t.OK, groups.ErrorID);
        assertEquals(10, groups.smartTariffGroupList.Items.length);
        assertEquals("Weekday", groups.smartTariffGroupList.Items[2].Name);
        assertEquals(2, groups.smartTariffGroupList.Items[2].GroupID);
    }

    @Test
    public void elementsArePackedWholeInAFrameWithTheirCheckByte() {
        UtAndBmpMemories memories = new UtAndBmpMemories();
        UtAndBmpElement line = new UtAndBmpElement(1);
        line.ElementID = UtAndBmpMemories.BmpUtElementIDs_t.BITMAP_LINE;
        for (int i = 0; i < 54; i++) line.add((byte) i);
        // 54 data bytes become 58: 0xA5, the frame length 58 and 1, then the data at indexes 3 to
        // 56 (so data byte 53 sits at 56), then one check byte.
        ArrayList<Byte> packed = memories.ElementPacking(line);
        assertEquals(58, packed.size());
        assertEquals((byte) 0xA5, (byte) packed.get(0));
        assertEquals(58, (int) packed.get(1));
        assertEquals(1, (int) packed.get(2));
        assertEquals(53, (int) packed.get(56));
        // The check byte is 0xCA XORed with every byte before it.
        byte check = (byte) 0xCA;
        for (int i = 0; i < 57; i++) check ^= packed.get(i);
        assertEquals(check, (byte) packed.get(57));
        // At 100 data bytes the frame is 104, with the same four bytes of framing; at 101
        // ElementPacking returns null.
        for (int i = 54; i < 100; i++) line.add((byte) i);
        assertEquals(104, memories.ElementPacking(line).size());
        line.add((byte) 0);
        assertNull(memories.ElementPacking(line));
    }

    @Test
    public void listRowsAreReadAsTheirListLaysThemOut() {
        Lists lists = new Lists();
        byte[] row = Arrays.copyOf("Senior".getBytes(StandardCharsets.US_ASCII), 17);
        // After an 11-byte text field, the value starts at byte 11 as 01 2C 00 10, and each list
        // reads its own width: the relative discount reads one byte (1), VAT reads two bytes
        // big-endian (0x012C = 300), and the surcharge reads all four in hundredths.
        row[11] = 0x01;
        row[12] = 0x2C;
        row[13] = 0;
        row[14] = 0x10;
        assertEquals(1.0, lists.ParseDiscountsOrSupplementsUserListItem(row, Lists.Lists_t.RELATIVE_DISCOUNT_LIST).Value, 0);
        assertEquals(300.0, lists.ParseDiscountsOrSupplementsUserListItem(row, Lists.Lists_t.VAT_LIST).Value, 0);
        assertEquals(0x012C0010 / 100.0, lists.ParseDiscountsOrSupplementsUserListItem(row, Lists.Lists_t.ABSOLUTE_SURCHARGE_LIST).Value, 0);
        assertEquals("Senior", lists.ParseDiscountsOrSupplementsUserListItem(row, Lists.Lists_t.CONTRACT_RIDE_LIST).TextDescription);
        byte[] full = "ElevenChars".getBytes(StandardCharsets.US_ASCII);
        // Text that fills all 11 bytes with no zero after it is still read whole.
        assertEquals("ElevenChars", lists.ParseDiscountsOrSupplementsUserListItem(Arrays.copyOf(full, 15), Lists.Lists_t.VAT_LIST).TextDescription);
    }
}
