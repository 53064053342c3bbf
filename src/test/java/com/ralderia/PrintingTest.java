/*
 * Presses the app's print buttons against the taximeter AppHost runs and checks the toast each
 * press leaves and what the taximeter printed or stored. Screens are opened with host.open and set
 * through their radio buttons and text box, and each press is followed by host.run so the command
 * completes before the toast is read.
 */
package com.ralderia;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.AppHost;
import standin.TaximeterStandIn;

@RunWith(RobolectricTestRunner.class)
public class PrintingTest {
    final AppHost host = new AppHost();
    final TaximeterStandIn taximeter = host.taximeter;
    /**
     * One strip row as the taximeter logs it: 24 runs of eight '#' and eight spaces, 384
     * characters.
     */
    static final String STRIP = "########        ".repeat(24);

    @After
    public void close() throws Exception {
        host.close();
    }

    /**
     * Clicks, lets the host run so the taximeter's answer comes back, then returns the latest
     * toast text.
     */
    String toastAfter(Dialog d, int button) throws Exception {
        d.findViewById(button).performClick();
        host.run(300);
        return ShadowToast.getTextOfLatestToast();
    }

    void type(Dialog d, String lines) throws Exception {
        ((TextView) d.findViewById(R.id.etPrintText)).setText(lines);
        host.run(100);
    }

    @Test
    public void driveScreenPrintsTheLastReceiptAndNamesTheTaximetersAnswer() throws Exception {
        host.start();
        assertTrue(host.waitForTaximeter());
        DriveDialog drive = host.open(R.id.btnDrive, DriveDialog.class);
        // States reach the screen only after its window is attached, so the test waits up to 5000
        // for FREE before printing.
        assertTrue(host.waitFor(() -> ((TextView) drive.findViewById(R.id.tvState)).getText().toString().equals("FREE"), 5000));
        assertEquals("OK", toastAfter(drive, R.id.btnPrintReceipt));
        assertEquals(List.of("print set 0"), taximeter.printout);
        taximeter.paperOut = true;
        // A refusal shows the named error and adds nothing to the printout.
        assertEquals("No paper", toastAfter(drive, R.id.btnPrintReceipt));
        assertEquals(1, taximeter.printout.size());
    }

    @Test
    public void externalPrintTaskPrintsTheTypedLinesInTheChosenFontAndAlignmentAndTheStrips() throws Exception {
        host.start();
        assertTrue(host.waitForTaximeter());
        ExternalPrintTaskDialog print = host.open(R.id.btnExternalPrintTask, ExternalPrintTaskDialog.class);
        ((RadioButton) print.findViewById(R.id.radioButton_Arial22bold)).setChecked(true);
        ((RadioButton) print.findViewById(R.id.radioButton_Right)).setChecked(true);
        String longLine = "Thank you for riding with us, welcome back!";
        type(print, "Taxi Ralderia\n" + longLine);
        assertEquals("OK", toastAfter(print, R.id.btn_print_external_task));
        // Arial 22 bold is logged as font2 with the right alignment, and the long line stays one
        // line.
        assertEquals(List.of("right font2: Taxi Ralderia", "right font2: " + longLine), taximeter.printout);

        taximeter.printout.clear();
        ((RadioButton) print.findViewById(R.id.radioButton_Center)).setChecked(true);
        assertEquals("OK", toastAfter(print, R.id.btn_print_external_task_bmp));
        // The bitmap button sends 50 rows, each logged with the centre alignment, 192 and the
        // strip.
        assertEquals(50, taximeter.printout.size());
        for (String line : taximeter.printout) assertEquals("center 192: " + STRIP, line);

        type(print, "x".repeat(95)); // a row longer than an element holds
        // The 95-character row fails with Memory write fail and prints nothing, so the printout
        // still holds 50.
        assertEquals("Memory write fail", toastAfter(print, R.id.btn_print_external_task));
        assertEquals(50, taximeter.printout.size());
        type(print, "Taxi Ralderia");
        // A busy printer is reported here as Other error.
        taximeter.printerBusy = true;
        assertEquals("Other error", toastAfter(print, R.id.btn_print_external_task));
    }

    @Test
    public void receiptAdvertisingStoresTheTypedLinesOrTheStripsInTheCommercialArea() throws Exception {
        host.start();
        assertTrue(host.waitForTaximeter());
        ReceiptAdvertisingDialog advertising = host.open(R.id.btnReceiptAdvertising, ReceiptAdvertisingDialog.class);
        ((RadioButton) advertising.findViewById(R.id.radioButton_Arial33bold)).setChecked(true);
        type(advertising, "Book a ride\n\nCall 0771-11 22 33");
        assertEquals("OK", toastAfter(advertising, R.id.btn_save_text));
        // Each typed line is one stored element, and the empty middle line is stored as a single
        // space.
        List<byte[]> rows = taximeter.elements(4);
        assertEquals(3, rows.size());
        String[] texts = {"Book a ride", " ", "Call 0771-11 22 33"};
        for (int i = 0; i < 3; i++)
            assertEquals("left font1: " + texts[i], TaximeterStandIn.printLine(rows.get(i)));
        // getLineCount reports 2 for one typed line, which shows that GetElementsFromEditBox makes
        // one element per typed line, not per wrapped screen line.
        android.widget.EditText wrapped = new android.widget.EditText(advertising.getContext()) {
            @Override
            public int getLineCount() {
                return 2; // one typed line that the screen wraps
            }
        };
        wrapped.setText("Book a ride with Taxi Ralderia");
        assertEquals(1, advertising.GetElementsFromEditBox(wrapped, com.pritavel.mpt5lib.UtAndBmpMemories.FontIDs_t.ARIAL_NARROW_26,
                com.pritavel.mpt5lib.UtAndBmpMemories.ControlCharIDs_t.LEFT).length);

        assertEquals("OK", toastAfter(advertising, R.id.btn_save_bmp));
        rows = taximeter.elements(4);
        assertEquals(50, rows.size());
        for (byte[] row : rows) {
            // Each stored bitmap row is 52 bytes, starting with 1, with 0xFF at index 4 and 0
            // last.
            assertEquals(1 + 51, row.length);
            assertEquals(1, row[0]);
            assertEquals((byte) 0xFF, row[4]);
            assertEquals(0, row[51]);
        }
    }
}
