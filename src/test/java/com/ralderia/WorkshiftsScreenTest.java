/*
 * Tests the work-shift screen and its upload path. ShiftSamples fills the taximeter, and once
 * loaded the screen shows the newest unsent shift. Its send button writes the shift as JSON to
 * external storage and starts ShiftJsonActivity, after which host.workshiftServer holds the shift.
 * A sent shift is recorded in LocalStorage, so the next opening shows the one before it. The last
 * test calls WorkshiftServer.sendJsonFile against its own server, whose address is set in a system
 * property, to check the message of each refusal and of a lost connection.
 */
package com.ralderia;

import static org.junit.Assert.*;

import android.os.Environment;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.AppHost;

@RunWith(RobolectricTestRunner.class)
public class WorkshiftsScreenTest {
    final AppHost host = new AppHost();

    @After
    public void close() throws Exception {
        host.close();
    }

    /**
     * Waits up to 30 s for the send button to appear, which marks the shift as loaded, then checks
     * the title and that the first table row labels the report with the given number.
     */
    WorkshiftsDialog openShowingShift(String number) throws Exception {
        WorkshiftsDialog screen = host.open(R.id.btnWorkshifts, WorkshiftsDialog.class);
        View send = screen.findViewById(R.id.btnsendserver);
        assertTrue(host.waitFor(() -> send.getVisibility() == View.VISIBLE, 30000));
        assertEquals("Next work shift - Loaded", Shadows.shadowOf(screen).getTitle().toString());
        TableRow row = (TableRow) ((android.widget.TableLayout) screen.findViewById(R.id.workshifts_table)).getChildAt(0);
        assertEquals("K\u00f6rpassrapport Nr: ", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals(number, ((TextView) row.getChildAt(1)).getText().toString());
        return screen;
    }

    @Test
    public void workShiftScreenShowsTheNewestUnsentShiftAndItsSendButtonWritesItsJsonAndOpensTheUpload() throws Exception {
        ShiftSamples.addShifts(host.taximeter);
        host.taximeter.shifts.get(2).endTotalizers[2] = 1234567890; // the fare totalizer past ten million SEK
        host.start();
        assertTrue(host.waitForTaximeter());
        // Shift 8 is shown because it is the newest and none is marked as sent.
        WorkshiftsDialog screen = openShowingShift("8");
        screen.findViewById(R.id.btnsendserver).performClick();
        // host.started holds the activities the app launched; the first one is the upload screen.
        assertTrue(host.waitFor(() -> !host.started.isEmpty(), 5000));
        ShiftJsonActivity upload = (ShiftJsonActivity) host.started.get(0).get();
        assertEquals("Rapport Nr: 8", ((TextView) upload.findViewById(R.id.txtjson)).getText().toString());

        // The file is named after the taximeter serial and the shift number.
        File file = new File(Environment.getExternalStorageDirectory(), "workshift_4711_8.json");
        JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals(8, json.get("serialNumber").getAsInt());
        assertEquals("4711", json.get("taximeterSerialNumber").getAsString());
        // Driver "42" is zero-padded to six digits.
        assertEquals("000042", json.get("driverCode").getAsString());
        assertEquals("ABC123", json.get("vehiclePlate").getAsString());
        assertEquals("Taxi Ralderia AB", json.get("companyName").getAsString());
        assertEquals("556677-8899", json.get("orgNumber").getAsString());
        assertEquals("2026-12-01T06:00:00", json.get("shiftStart").getAsString());
        assertEquals("2025-11-03", json.get("taximeterSealedDate").getAsString());
        // Totalizer 0 went from 108000 to 113000: 5000 steps of 10 m is 50.0 km.
        assertEquals(50.0, json.get("distanceDrivenKm").getAsDouble(), 0);
        // Cash is rides 21 and 22, 250 + 106 = 356, leaving out the 2000 supplement and the storno
        // ride 24; the invoice ride 23, worth 318, counts as credit.
        assertEquals(356.0, json.get("grossCash").getAsDouble(), 0);
        assertEquals(318.0, json.get("grossCredit").getAsDouble(), 0);
        // 1234567890 hundredths is 12345678.9.
        assertEquals(12345678.9, json.getAsJsonObject("accumulatedValues").get("totalAmountFares").getAsDouble(), 0);
        assertEquals(4, json.getAsJsonArray("trips").size());
        JsonObject first = json.getAsJsonArray("trips").get(0).getAsJsonObject();
        // Ride 21 comes first: 25000 hundredths gives 250.0, and 1250 gives "12.5" km.
        assertEquals(250.0, first.get("grossAmount").getAsDouble(), 0);
        assertEquals("12.5", first.get("distanceKm").getAsString());
        assertEquals(6.0, first.getAsJsonArray("vatInformations").get(0).getAsJsonObject().get("vatPercentage").getAsDouble(), 0);
        // The ride was given tariffs 2 then 1, but the JSON lists 1 first.
        assertEquals("1", first.getAsJsonArray("tariffs").get(0).getAsJsonObject().get("tariff").getAsString());
        assertEquals("2", first.getAsJsonArray("tariffs").get(1).getAsJsonObject().get("tariff").getAsString());
        JsonObject invoice = json.getAsJsonArray("trips").get(2).getAsJsonObject();
        assertEquals(1, invoice.getAsJsonArray("waybills").size());
        assertEquals(0, invoice.getAsJsonArray("receipts").size());
        // The storno ride's gross is 0 even though its price was 5000.
        JsonObject storno = json.getAsJsonArray("trips").get(3).getAsJsonObject();
        assertEquals(0.0, storno.get("grossAmount").getAsDouble(), 0);
    }

    @Test
    public void uploadSendsTheShiftRemembersItAsSentAndTheNextOpeningPassesOverIt() throws Exception {
        ShiftSamples.addShifts(host.taximeter);
        // Registering the serial makes the server accept the upload; the previous test registers
        // none.
        host.workshiftServer.knownSerials.add("4711");
        host.start();
        assertTrue(host.waitForTaximeter());
        WorkshiftsDialog screen = openShowingShift("8");
        screen.findViewById(R.id.btnsendserver).performClick();
        // After a successful send the screen closes and the upload activity finishes.
        assertTrue(host.waitFor(() -> !screen.isShowing(), 10000));
        assertTrue(host.started.get(0).get().isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sent_successfully),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(8, JsonParser.parseString(host.workshiftServer.received.get("4711/8")).getAsJsonObject().get("serialNumber").getAsInt());
        assertTrue(new LocalStorage(RuntimeEnvironment.getApplication()).isInSentShifts(8));
        // Shift 8 is now recorded as sent, so the screen moves on to 7.
        openShowingShift("7");
    }

    @Test
    public void workshiftServerGivesTheMessageOfEachRefusal() throws Exception {
        standin.WorkshiftServerStandIn server = new standin.WorkshiftServerStandIn();
        // start() returns the URL that the client is pointed at through the system property.
        System.setProperty("workshift.server.url", server.start());
        server.knownSerials.add("4711");
        String shift = "{\"taximeterSerialNumber\":\"4711\",\"serialNumber\":8}";
        try {
            WorkshiftServer.sendJsonFile("4711", "8", shift);
            // The same shift sent twice is accepted both times, and the stored body equals the
            // JSON that was sent.
            WorkshiftServer.sendJsonFile("4711", "8", shift);
            assertEquals(shift, server.received.get("4711/8"));
            // Number 9 with a body saying 8, and a body that is not JSON, are both refused as not
            // well formed; an unknown serial gets the server's own message.
            assertMessage("Request not well formed", "4711", "9", shift);
            assertMessage("Request not well formed", "4711", "9", "not json");
            assertMessage("Taxameter med serienummer 1234 hittades ej", "1234", "8", shift);
        } finally {
            server.stop();
        }
        // With the server stopped, the same send fails with the connection message.
        assertMessage("Please check your internet connection", "4711", "8", shift);
    }

    static void assertMessage(String message, String serial, String number, String json) {
        try {
            WorkshiftServer.sendJsonFile(serial, number, json);
            // fail() throws an AssertionError, which the catch for Exception does not take, so a
            // send that succeeds fails the test.
            fail("no refusal");
        } catch (Exception refused) {
            assertEquals(message, refused.getMessage());
        }
    }
}
