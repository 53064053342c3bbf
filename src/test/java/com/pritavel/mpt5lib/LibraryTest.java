/*
 * Checks StartTariffJourney and WakeUpTaximeter against the taximeter AppHost runs. Each test sets
 * the taximeter's fields, starts the host and waits for the library to see the taximeter, then
 * compares the returned error ids and the taximeter's resulting state.
 */
package com.pritavel.mpt5lib;

import static org.junit.Assert.*;
import static standin.TaximeterStandIn.*;

import com.pritavel.mpt5lib.NationalSpecific.FP5Device;
import com.pritavel.mpt5lib.NationalSpecific.MPT5Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AppHost;
import standin.TaximeterStandIn;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    final AppHost host = new AppHost();
    final TaximeterStandIn taximeter = host.taximeter;

    @After
    public void close() throws Exception {
        host.close();
    }

    @Test
    public void startTariffJourneyStartsARideOrReturnsTheRefusal() throws Exception {
        // Tariff 4 is not enabled here, so starting it gives INVALID_TARIFF_ID; the 3900 initial
        // charge becomes the fare when the ride on tariff 3 starts.
        taximeter.tariffs[3].enabled = true;
        taximeter.tariffs[3].initialCharge = 3900;
        host.start();
        assertTrue(host.waitForTaximeter());
        assertEquals(TariffJourney.ErrorIDs_t.INVALID_TARIFF_ID, FP5Device.StartTariffJourney((byte) 4).ErrorID);
        // The multi-driver parameter requires a logged-in driver; setting driver then lets the
        // same start through.
        taximeter.parameters[MULTI_DRIVER_SYSTEM_ENABLE] = 1;
        assertEquals(TariffJourney.ErrorIDs_t.DRIVER_IS_NOT_LOGGED_IN, FP5Device.StartTariffJourney((byte) 3).ErrorID);
        taximeter.driver = "12";
        assertEquals(TariffJourney.ErrorIDs_t.OK, FP5Device.StartTariffJourney((byte) 3).ErrorID);
        assertEquals(HIRED, taximeter.state);
        assertEquals(3, taximeter.tariff);
        assertEquals(3900, taximeter.fare);
        // Once the taximeter is HIRED, it refuses a second start.
        assertEquals(TariffJourney.ErrorIDs_t.TAXIMETER_IS_NOT_IN_FREE, FP5Device.StartTariffJourney((byte) 3).ErrorID);
    }

    @Test
    public void wakeUpTaximeterWakesASleepingTaximeterOrReportsThatItCouldNot() throws Exception {
        host.start();
        assertTrue(host.waitForTaximeter());
        taximeter.setState(ASLEEP);
        assertEquals(ParameterOfDrive.TaximeterWakeUpErrorIDs_t.OK_IS_WAKEN_UP, MPT5Device.WakeUpTaximeter().ErrorID);
        assertEquals(FREE, taximeter.state);
        // A taximeter that cannot wake reports OTHER_ERROR and is left asleep.
        taximeter.wakeable = false;
        taximeter.setState(ASLEEP);
        assertEquals(ParameterOfDrive.TaximeterWakeUpErrorIDs_t.OTHER_ERROR, MPT5Device.WakeUpTaximeter().ErrorID);
        assertEquals(ASLEEP, taximeter.state);
    }
}
