/*
 * Robolectric tests that drive the app's launcher screens through AppHost against
 * TaximeterStandIn. The tests set the taximeter's fields before host.start() or change them
 * mid-test, then read them back to check what each screen sent. Each test starts the host and
 * usually waits for host.waitForTaximeter() before touching a screen that needs the connection. It
 * then opens a dialog by its launcher button, clicks and types, and polls views with host.waitFor
 * until the expected text appears or the timeout passes. The helpers text, click, type and
 * switchesTo keep the tests short, and close() shuts the host after every test.
 */
package com.ralderia;

import static org.junit.Assert.*;
import static standin.TaximeterStandIn.*;

import android.app.Dialog;
import android.widget.TextView;

import com.pritavel.mpt5lib.NationalSpecific.MPT5Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import standin.AppHost;
import standin.TaximeterStandIn;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * One host per test instance; JUnit makes a new instance for each test method, so no taximeter
     * state carries over from one test to the next.
     */
    final AppHost host = new AppHost();
    /**
     * The taximeter object behind the host; fields written here before start() are the values the
     * app reads once it is connected.
     */
    final TaximeterStandIn taximeter = host.taximeter;

    @After
    public void close() throws Exception {
        // Runs after every test, including ones that already called host.close() themselves, as
        // the first test does.
        host.close();
    }

    static String text(Dialog d, int id) {
        // Throws ClassCastException if the view is not a TextView and NullPointerException if the
        // dialog has no such view, either of which fails the test at once.
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    static byte[] name(String s) {
        // Pads the ASCII bytes with zeros up to 11 bytes, or cuts longer text to 11: name("Night")
        // gives five letters and six zero bytes, the fixed-width form the taximeter's name fields
        // hold.
        return Arrays.copyOf(s.getBytes(StandardCharsets.US_ASCII), 11);
    }

    @Test
    public void launcherOpensEachScreenAndHandsTheOpenOneTheTaximeterState() throws Exception {
        host.start();
        // buttons and screens are parallel arrays: the i-th button must open exactly the i-th
        // dialog class, so a new launcher button needs an entry in both at the same index.
        int[] buttons = {R.id.btnTaxiState, R.id.btnDrive, R.id.btnDrivers, R.id.btnGps, R.id.btnIdentification,
                R.id.btnExternalPrintTask, R.id.btnReceiptAdvertising, R.id.btnSwitches, R.id.btnTariffList, R.id.btnWorkshifts};
        Class<?>[] screens = {TaxiStateDialog.class, DriveDialog.class, DriversDialog.class, GPSDialog.class, IdentificationDialog.class,
                ExternalPrintTaskDialog.class, ReceiptAdvertisingDialog.class, SwitchesDialog.class, TariffListDialog.class, WorkshiftsDialog.class};
        for (int i = 0; i < buttons.length; i++) {
            Dialog screen = host.open(buttons[i], Dialog.class);
            // getClass() must equal the listed class exactly, so a subclass of the expected dialog
            // would fail here.
            assertEquals(screens[i], screen.getClass());
            // Dismissing before the next open keeps only one screen showing at a time.
            screen.dismiss();
        }
        assertTrue(host.waitForTaximeter());
        Thread.sleep(700); // a state waits in the main looper when the screen opens, before its first frame
        DriveDialog drive = host.open(R.id.btnDrive, DriveDialog.class);
        // First checks that the initial state arrives with no change made; setState then checks
        // that a later change reaches the same open screen.
        assertTrue(host.waitFor(() -> text(drive, R.id.tvState).equals("FREE"), 5000));
        taximeter.setState(HIRED);
        assertTrue(host.waitFor(() -> text(drive, R.id.tvState).equals("HIRED"), 5000));
        // Closes the host in the middle of the test; after this the library call below must throw.
        host.close();
        try {
            MPT5Device.GetTariffList();
            // fail() throws AssertionError, an Error and not an Exception, so the empty catch
            // below does not swallow it; any Exception from GetTariffList counts as a pass.
            fail("the library still runs after the launcher closed");
        } catch (Exception stopped) {
        }
    }

    @Test
    public void taximeterStateShowsTheBroadcastAsItChanges() throws Exception {
        host.start();
        TaxiStateDialog screen = host.open(R.id.btnTaxiState, TaxiStateDialog.class);
        // Allows up to 20 s for the first broadcast, because this test does not call
        // host.waitForTaximeter() first.
        assertTrue(host.waitFor(() -> text(screen, R.id.tvState).equals("FREE"), 20000));
        // The date must be three dot-separated fields of one or two digits, then a time with a
        // one- or two-digit hour and two-digit minutes and seconds.
        assertTrue(text(screen, R.id.tvDate).matches("\\d{1,2}\\.\\d{1,2}\\.\\d{1,2} \\d{1,2}:\\d\\d:\\d\\d"));
        // Holds the taximeter's monitor while setting all ten fields, so code that synchronizes on
        // the same object sees them all changed at once rather than a mix of old and new values.
        synchronized (taximeter) {
            taximeter.state = HIRED;
            taximeter.tariff = 2;
            taximeter.tariffName = name("Night");
            // Money is held in hundredths: 12350 is shown as 123.5, 500 as 5.0 and 250 as 2.5.
            taximeter.fare = 12350;
            taximeter.supplement = 500;
            taximeter.supplementName = name("Luggage");
            taximeter.discountAbsolute = 250;
            taximeter.discountAbsoluteName = name("Member");
            taximeter.discountPercent = 10;
            taximeter.discountPercentName = name("Senior");
        }
        // Waits only for the state; the other fields are asserted without waiting, so they must
        // already be on screen once the state reads HIRED.
        assertTrue(host.waitFor(() -> text(screen, R.id.tvState).equals("HIRED"), 5000));
        assertEquals("123.5", text(screen, R.id.tvFare));
        assertEquals("2", text(screen, R.id.tvCurrentTariff));
        assertEquals("Night", text(screen, R.id.tvCurrentTariffName));
        assertEquals("5.0", text(screen, R.id.tvSupplement));
        assertEquals("Luggage", text(screen, R.id.tvSupplementName));
        assertEquals("2.5", text(screen, R.id.tvDiscountAbsolute));
        assertEquals("Member", text(screen, R.id.tvDiscountAbsoluteName));
        // Shown as an amount, not as a percentage: 10 percent of the 123.50 fare is 12.35.
        assertEquals("12.35", text(screen, R.id.tvDiscountPercent));
        assertEquals("10", text(screen, R.id.tvDiscountPercentInPercent));
        assertEquals("Senior", text(screen, R.id.tvDiscountPercentName));
    }

    void click(Dialog d, int id) throws Exception {
        d.findViewById(id).performClick();
        // Gives the host 100 ms so the work the click started, such as a toast or a result label,
        // is done before the caller reads it.
        host.run(100);
    }

    /**
     * Only fills the field; nothing reaches the taximeter until that field's set button is
     * clicked.
     */
    void type(Dialog d, int id, String s) {
        ((TextView) d.findViewById(id)).setText(s);
    }

    /**
     * Clicks the state button once, then waits up to 10 s until the result label reads Ok, the
     * taximeter holds taximeterState and the screen shows state. The label and the constant can
     * differ: the screen shows HIRED while the taximeter holds HIRED_FIXED.
     */
    boolean switchesTo(DriveDialog drive, String state, int taximeterState) throws Exception {
        click(drive, R.id.btnSwitchState);
        return host.waitFor(() -> text(drive, R.id.tvResultSwitchState).equals("Ok") && taximeter.state == taximeterState
                && text(drive, R.id.tvState).equals(state), 10000);
    }

    @Test
    public void driveSwitchesTheRideRoundStartsAFixedPriceRideAndSetsItsParameters() throws Exception {
        // Enabled before start so that setting tariff 2 later is accepted; in the refusal test
        // below, tariff 9 gets "Tariff hasn't been set." instead.
        taximeter.tariffs[2].enabled = true;
        host.start();
        assertTrue(host.waitForTaximeter());
        DriveDialog drive = host.open(R.id.btnDrive, DriveDialog.class);
        assertTrue(host.waitFor(() -> text(drive, R.id.tvState).equals("FREE"), 5000));
        // The receipt button is visible in FREE and hidden once the ride is hired.
        assertEquals(android.view.View.VISIBLE, drive.findViewById(R.id.btnPrintReceipt).getVisibility());
        assertTrue(switchesTo(drive, "HIRED", HIRED));
        assertEquals(android.view.View.INVISIBLE, drive.findViewById(R.id.btnPrintReceipt).getVisibility());
        assertTrue(switchesTo(drive, "KASA", KASA));
        // Goes round FREE, HIRED, KASA and back to FREE, one click per step.
        assertTrue(switchesTo(drive, "FREE", FREE));

        ((android.widget.CheckBox) drive.findViewById(R.id.fixedPriceEnable)).setChecked(true);
        // The text 150.5 reaches the taximeter as 15050 hundredths.
        type(drive, R.id.etFixedPriceNum, "150.5");
        type(drive, R.id.etFixedPriceName, "Airport");
        // With the fixed-price box checked, the same button moves the taximeter to HIRED_FIXED
        // while the screen still reads HIRED.
        assertTrue(switchesTo(drive, "HIRED", HIRED_FIXED));
        assertEquals(15050, taximeter.fare);
        // trim() also removes the zero bytes that pad the name, because it strips every character
        // up to U+0020.
        assertEquals("Airport", new String(taximeter.fareName, StandardCharsets.US_ASCII).trim());
        assertTrue(switchesTo(drive, "KASA", KASA_FIXED));

        // Each parameter is typed with its name and sent by its own button; the latest toast is
        // read only after the tariff click and after the percent discount click.
        type(drive, R.id.etTariffNum, "2");
        type(drive, R.id.etTariffName, "Night");
        click(drive, R.id.btnTariffSet);
        assertEquals("Tariff has been set.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        type(drive, R.id.etSupplement, "5");
        type(drive, R.id.etSupplementName, "Bag");
        click(drive, R.id.btnSupplementSet);
        // Whole numbers are scaled by 100 too: supplement 5 becomes 500 and absolute discount 3
        // becomes 300, while the percent stays 10.
        type(drive, R.id.etDiscountAbsolute, "3");
        type(drive, R.id.etDiscountAbsoluteName, "Club");
        click(drive, R.id.btnDiscountAbsoluteSet);
        type(drive, R.id.etDiscountPercent, "10");
        type(drive, R.id.etDiscountPercentName, "Senior");
        click(drive, R.id.btnDiscountPercentSet);
        assertEquals("Percent discount has been set.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(2, taximeter.tariff);
        assertEquals("Night", new String(taximeter.tariffName, StandardCharsets.US_ASCII).trim());
        assertEquals(500, taximeter.supplement);
        assertEquals("Bag", new String(taximeter.supplementName, StandardCharsets.US_ASCII).trim());
        assertEquals(300, taximeter.discountAbsolute);
        assertEquals(10, taximeter.discountPercent);
        assertEquals("Senior", new String(taximeter.discountPercentName, StandardCharsets.US_ASCII).trim());
    }

    /**
     * Returns the latest toast after a click and its 100 ms run; if the click shows no new toast,
     * this returns the previous one.
     */
    String toastAfter(Dialog d, int button) throws Exception {
        click(d, button);
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void driveRefusesValuesThatAreNotNumbersOrOutOfRange() throws Exception {
        host.start();
        assertTrue(host.waitForTaximeter());
        DriveDialog drive = host.open(R.id.btnDrive, DriveDialog.class);
        // Each refusal has its own message: text that does not parse, a negative number, and
        // tariff 9, which parses but is not set.
        type(drive, R.id.etTariffNum, "two");
        assertEquals("Tariff Num must be numeric value.", toastAfter(drive, R.id.btnTariffSet));
        type(drive, R.id.etTariffNum, "-1");
        assertEquals("Tariff Num must be positive numeric value.", toastAfter(drive, R.id.btnTariffSet));
        type(drive, R.id.etTariffNum, "9");
        assertEquals("Tariff hasn't been set.", toastAfter(drive, R.id.btnTariffSet));
        // Supplement takes no decimals: 1.5 is refused as not numeric, unlike the fixed price
        // field in the previous test.
        type(drive, R.id.etSupplement, "1.5");
        assertEquals("Supplement must be numeric value.", toastAfter(drive, R.id.btnSupplementSet));
        type(drive, R.id.etSupplement, "-5");
        assertEquals("Supplement must be positive numeric value.", toastAfter(drive, R.id.btnSupplementSet));
        // An empty field is refused as not numeric.
        type(drive, R.id.etDiscountAbsolute, "");
        assertEquals("Absolute discount must be numeric value.", toastAfter(drive, R.id.btnDiscountAbsoluteSet));
        type(drive, R.id.etDiscountAbsolute, "-3");
        assertEquals("Absolute discount must be positive numeric value.", toastAfter(drive, R.id.btnDiscountAbsoluteSet));
        type(drive, R.id.etDiscountPercent, "ten");
        assertEquals("Percent discount must be numeric value.", toastAfter(drive, R.id.btnDiscountPercentSet));
        // 101 parses as a number but lies outside 0 to 100.
        type(drive, R.id.etDiscountPercent, "101");
        assertEquals("Percent discount must be numeric value in interval from 0 to 100.", toastAfter(drive, R.id.btnDiscountPercentSet));
        // None of the refused values changed the taximeter: the tariff stays 1, and the supplement
        // and the percent discount stay 0.
        assertEquals(1, taximeter.tariff);
        assertEquals(0, taximeter.supplement);
        assertEquals(0, taximeter.discountPercent);
    }

    @Test
    public void driversLogInShowAndLogOutWithTheTaximetersRefusals() throws Exception {
        host.start();
        assertTrue(host.waitForTaximeter());
        DriversDialog drivers = host.open(R.id.btnDrivers, DriversDialog.class);
        // Both a value containing a letter and a seven-digit number are refused as incorrect,
        // while the four-digit 4711 is accepted.
        type(drivers, R.id.et_driver_name, "12a");
        assertEquals("Incorrect driver number", toastAfter(drivers, R.id.btn_log_driver));
        type(drivers, R.id.et_driver_name, "1234567");
        assertEquals("Incorrect driver number", toastAfter(drivers, R.id.btn_log_driver));
        type(drivers, R.id.et_driver_name, "4711");
        assertEquals("Driver set", toastAfter(drivers, R.id.btn_log_driver));
        assertEquals("4711", taximeter.driver);
        click(drivers, R.id.btn_get_current);
        assertEquals("4711", text(drivers, R.id.tv_current));
        // Logging in the same driver again and logging out when no one is logged in both return
        // the same error code.
        assertEquals("Error Driver set, error: SAME_DRIVER_ALREADY_LOGGED_IN_OR_UNSUPPORTED_LOGOUT", toastAfter(drivers, R.id.btn_log_driver));
        assertEquals("Driver logout", toastAfter(drivers, R.id.btn_logout_driver));
        // Logout leaves an empty driver string, not null.
        assertEquals("", taximeter.driver);
        assertEquals("Error, error: SAME_DRIVER_ALREADY_LOGGED_IN_OR_UNSUPPORTED_LOGOUT", toastAfter(drivers, R.id.btn_logout_driver));
        taximeter.setState(HIRED);
        // The field still holds 4711 and no driver is logged in, so this refusal comes from the
        // HIRED state.
        assertEquals("Error Driver set, error: TAXIMETER_NOT_IN_FREE", toastAfter(drivers, R.id.btn_log_driver));
    }

    @Test
    public void identificationShowsSerialAndPlateOrThatTheTaximeterIsOff() throws Exception {
        // Set before start so the values are already there when the screen first asks.
        taximeter.serial = 4711;
        taximeter.plate = "XYZ 987";
        host.start();
        assertTrue(host.waitForTaximeter());
        IdentificationDialog identification = host.open(R.id.btnIdentification, IdentificationDialog.class);
        click(identification, R.id.btn_get_identification);
        assertEquals("4711", text(identification, R.id.serial_number_id));
        assertEquals("XYZ 987", text(identification, R.id.spz_text_id));
        taximeter.setState(OFF);
        // Clicks again on every poll, because a click made before the OFF state reaches the app
        // would still show the old serial.
        assertTrue(host.waitFor(() -> {
            identification.findViewById(R.id.btn_get_identification).performClick();
            return text(identification, R.id.serial_number_id).equals("Taximeter not ready");
        }, 5000));
        assertEquals("Taximeter not ready", text(identification, R.id.spz_text_id));
    }

    @Test
    public void switchesShowEachSwitchOrTheError() throws Exception {
        // Eight parameter indexes are set to 1; the expected array below has eight ON entries.
        int[] on = {34, 36, 39, 47, 56, 81, 85, 66};
        for (int id : on) taximeter.parameters[id] = 1;
        host.start();
        // Opened before the taximeter is connected, the screen titles itself Error; dismissing it
        // lets the later open start fresh.
        SwitchesDialog early = host.open(R.id.btnSwitches, SwitchesDialog.class);
        assertEquals("Switches - Error", org.robolectric.Shadows.shadowOf(early).getTitle().toString());
        early.dismiss();
        assertTrue(host.waitForTaximeter());
        SwitchesDialog switches = host.open(R.id.btnSwitches, SwitchesDialog.class);
        assertTrue(host.waitFor(() -> "Switches - Loaded".equals(org.robolectric.Shadows.shadowOf(switches).getTitle().toString()), 10000));
        // ids and expected are parallel arrays, and the message "switch i" names the index whose
        // view showed the wrong text.
        int[] ids = {R.id.tvAbsoluteDiscountList, R.id.tvRelativeDiscountList, R.id.tvSupplementList, R.id.tvFixedPriceList,
                R.id.tvOwnAbsoluteDiscountInJourney, R.id.tvOwnRelativeDiscountInJourney, R.id.tvOwnSupplementInJourney,
                R.id.tvOwnFixedPriceInJourney, R.id.tvPrivate, R.id.tvStorno, R.id.tvAutomaticLampFunctionality, R.id.tvGPS,
                R.id.tvTextLocalizationFromGPS, R.id.tvClearAPIreceiptPrintAreaOnJourney, R.id.tvMultidriver};
        String[] expected = {"ON", "OFF", "ON", "OFF", "ON", "OFF", "OFF", "OFF", "ON", "OFF", "ON", "ON", "ON", "OFF", "ON"};
        for (int i = 0; i < ids.length; i++) assertEquals("switch " + i, expected[i], text(switches, ids[i]));
    }

    @Test
    public void tariffListStepsThroughTheEnabledTariffs() throws Exception {
        taximeter.tariffVersion = 0; // a first connection: version counter 0 and no tariff changes, as the library starts
        // Only tariffs 2, 5 and 7 are enabled, and each value grows with the tariff number, so a
        // screen showing the wrong tariff's values stands out.
        for (int n : new int[] {2, 5, 7}) {
            taximeter.tariffs[n].enabled = true;
            taximeter.tariffs[n].initialCharge = 1000 * n;
            taximeter.tariffs[n].initialDistanceM = 100 * n;
            taximeter.tariffs[n].initialTimeS = 10 * n;
            taximeter.tariffs[n].pricePerKm = 150 * n;
            taximeter.tariffs[n].pricePerMin = 50 * n;
        }
        host.start();
        TariffListDialog early = host.open(R.id.btnTariffList, TariffListDialog.class);
        assertEquals("Tariff list - Error", org.robolectric.Shadows.shadowOf(early).getTitle().toString());
        early.dismiss();
        assertTrue(host.waitForTaximeter());
        TariffListDialog list = host.open(R.id.btnTariffList, TariffListDialog.class);
        assertEquals("Tariff list - Loaded", org.robolectric.Shadows.shadowOf(list).getTitle().toString());
        // Opens on the lowest enabled tariff, 2: 2000 hundredths show as 20.0 SEK, 200 m as 0.2
        // Km, 300 per km as 3.0 SEK and 100 per minute as 1.0 SEK.
        assertEquals("2", text(list, R.id.tvTariffNr));
        assertEquals("20.0 SEK", text(list, R.id.tvInitialCharge));
        assertEquals("0.2 Km", text(list, R.id.tvInitialDistance));
        assertEquals("20.0 s", text(list, R.id.tvInitialTime));
        assertEquals("3.0 SEK", text(list, R.id.tvPricePerKm));
        assertEquals("1.0 SEK", text(list, R.id.tvPricePerMin));
        // Each step is a direction followed by the tariff number expected after it. Right skips
        // the disabled 3, 4 and 6, and a second R7 or L2 stays put at the last or first enabled
        // tariff.
        String[] steps = {"R5", "R7", "R7", "L5", "L2", "L2"};
        for (String step : steps) {
            click(list, step.charAt(0) == 'R' ? R.id.btnRight : R.id.btnLeft);
            assertEquals(step, step.substring(1), text(list, R.id.tvTariffNr));
        }
    }

    static android.location.Location at(double latitude, double longitude) {
        android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        // Stamped with the current wall-clock time and the current elapsed-realtime time, so the
        // fix looks current to code that checks either one.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return l;
    }

    boolean taximeterHasPosition(double latitude) {
        synchronized (taximeter) {
            // Bytes 0 to 3 of actualGps form a big-endian int, with & 0xFF keeping each byte
            // unsigned, which is divided by 600000: 59.3326 is stored as 35599560. The match
            // allows 0.0001 of slack, and byte 10 must equal 2.
            return taximeter.actualGps[10] == 2 && Math.abs(((taximeter.actualGps[0] & 0xFF) << 24 | (taximeter.actualGps[1] & 0xFF) << 16
                    | (taximeter.actualGps[2] & 0xFF) << 8 | (taximeter.actualGps[3] & 0xFF)) / 600000.0 - latitude) < 0.0001;
        }
    }

    @Test
    public void gpsSwitchesOnAndOffAndWritesTheRidesStartAndEndTextsFromTheGeocoder() throws Exception {
        // The two places the geocoder returns for the ride's start and end positions.
        standin.GeocoderStandIn.addPlace(59.3326, 18.0649, "Drottninggatan", "Stockholm");
        standin.GeocoderStandIn.addPlace(59.8586, 17.6389, "Kungsgatan", "Uppsala");
        MainActivity app = host.start();
        android.location.LocationManager locations = app.getSystemService(android.location.LocationManager.class);
        // Switches the GPS provider on in the shadow LocationManager before the GPS screen is
        // used.
        org.robolectric.Shadows.shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        assertTrue(host.waitForTaximeter());
        GPSDialog gps = host.open(R.id.btnGps, GPSDialog.class);
        String[] location = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
        org.robolectric.Shadows.shadowOf(app.getApplication()).denyPermissions(location); // the user answers the request later
        assertEquals("GPS has been enabled.", toastAfter(gps, R.id.btn_gps_on));
        click(gps, R.id.gps_get_status);
        assertEquals("ON", text(gps, R.id.gps_status));
        host.run(2500); // the library tries to listen every 2 s
        // While the permissions are denied, no location listener is registered, even after a 2.5 s
        // wait that covers a retry.
        assertTrue(org.robolectric.Shadows.shadowOf(locations).getLocationUpdateListeners().isEmpty());
        org.robolectric.Shadows.shadowOf(app.getApplication()).grantPermissions(location);
        // Granting the permissions is enough: a listener appears on a later try without any
        // further click.
        assertTrue(host.waitFor(() -> !org.robolectric.Shadows.shadowOf(locations).getLocationUpdateListeners().isEmpty(), 5000));
        org.robolectric.Shadows.shadowOf(locations).simulateLocation(at(59.3326, 18.0649));
        // The position must reach the taximeter's actualGps, which taximeterHasPosition reads.
        assertTrue(host.waitFor(() -> taximeterHasPosition(59.3326), 10000));
        // Changes the state through the library directly, not through a screen button; the GPS
        // screen's LastState must follow it.
        assertEquals(com.pritavel.mpt5lib.ParameterOfDrive.ErrorIDs_t.OK,
                MPT5Device.SetChangeState(com.pritavel.mpt5lib.ParameterOfDrive.TaxiState.HIRED).ErrorID);
        assertTrue(host.waitFor(() -> gps.LastState == com.pritavel.mpt5lib.ParameterOfDrive.TaxiState.HIRED, 5000));
        host.run(1500); // the library takes at most one position a second
        org.robolectric.Shadows.shadowOf(locations).simulateLocation(at(59.8586, 17.6389));
        assertTrue(host.waitFor(() -> taximeterHasPosition(59.8586), 10000));
        assertEquals(com.pritavel.mpt5lib.ParameterOfDrive.ErrorIDs_t.OK,
                MPT5Device.SetChangeState(com.pritavel.mpt5lib.ParameterOfDrive.TaxiState.KASA).ErrorID);
        // endText is written after KASA. startText comes from the first position and endText from
        // the second, each as street and city joined by a comma.
        assertTrue(host.waitFor(() -> taximeter.endText.length() > 0, 10000));
        assertEquals("Drottninggatan,Stockholm", taximeter.startText);
        assertEquals("Kungsgatan,Uppsala", taximeter.endText);
        // Turning the provider off and on again must leave exactly one listener, not a second one
        // next to the old one.
        org.robolectric.Shadows.shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        host.run(500);
        org.robolectric.Shadows.shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        host.run(2500); // the library listens again on its next try
        assertEquals(1, org.robolectric.Shadows.shadowOf(locations).getLocationUpdateListeners().size());
        assertEquals("GPS has been disabled.", toastAfter(gps, R.id.btn_gps_off));
        click(gps, R.id.gps_get_status);
        assertEquals("OFF", text(gps, R.id.gps_status));
        // Switching GPS off removes the listener within 5 s.
        assertTrue(host.waitFor(() -> org.robolectric.Shadows.shadowOf(locations).getLocationUpdateListeners().isEmpty(), 5000));
    }
}
