/*
 * Bridges the Android GPS provider and the MPT5 taximeter. After construction two loops run until
 * ExitApi: a Handler-posted routine every 2 s that registers or removes the location listener
 * according to ModulEnabled, and a background thread that every 10 ms checks the flag and, at most
 * once a second, packs the latest stored fix into an 11-byte packet sent one-way as
 * SET_GPS_POSITION_REQ. The listener and the sender share PosledniNactena, locked on itself, while
 * the mode, enable and running flags are locked by zamek. SetGpsMode switches sending and
 * listening on or off; GetGpsPosition reads a position back from the device and
 * SetBeginEndJourneyAddress writes two address texts, each trying twice.
 */
package com.pritavel.mpt5lib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.pritavel.mpt5lib.Parameters.Individual_t;
import com.pritavel.mpt5lib.ZakladKomunikace.Cmd_IDs_t;

import java.io.UnsupportedEncodingException;

public class GPS {

    /**
     * Last fix accepted by the listener together with whether the provider currently counts as
     * valid; DoOperations reads both under the same lock so they stay a matching pair.
     */
    class MojeLocation
    {
        Location location;
        boolean GPSJePlatna;
    }

    /**
     * Written by the listener callbacks and read by DoOperations on the background thread; both
     * sides synchronize on this object, and its location stays null until the first fix arrives,
     * which DoOperations reports as status 1.
     */
    MojeLocation PosledniNactena = new MojeLocation();
    public enum GpsMode
    {
        OFF,
        ON
    }

    public enum ErrorIDs_t
    {
        OK,
        OTHER_ERROR,
        TAX_IN_OFF
    }

    /**
     * gps is filled only when ErrorID is OK; on any error it stays null.
     */
    public class PositionResult
    {
        public ErrorIDs_t ErrorID;

        public GeneralTypes.T_GPS gps;
    }

    public class AddressResult
    {
        public ErrorIDs_t ErrorID;
    }

    public class ModeResult
    {
        public ErrorIDs_t ErrorID;
        public GpsMode gpsMode;
    }

    LocationManager locationManager;
    // Define a listener that responds to location updates
    LocationListener locationListener;
    /**
     * Only stored and reported by GetGpsMode; what actually gates listening and sending is
     * ModulEnabled.
     */
    GpsMode ActualGpsMode = GpsMode.OFF;
    /**
     * elapsedRealtime of the last fix written into PosledniNactena, used to accept at most one fix
     * per second.
     */
    long dtSystemGPS = 0;
    /**
     * elapsedRealtime of the last send attempt, checked with Utils.Timeout so packets leave about
     * once a second.
     */
    long dtLastSend;
    boolean ModulEnabled;
    /**
     * Guards ActualGpsMode, ModulEnabled and isRunningBackground, which are read from the Handler
     * routine, the background thread and the API callers.
     */
    Object zamek = new Object();
    Context context;


    /**
     * One instance serves every periodic send, while the request methods below create a fresh
     * ZakladKomunikace for each attempt.
     */
    ZakladKomunikace komModulSendGPSBezDetekceOdpovedi = new ZakladKomunikace();
    public GPS(Context context)
    {
        this.context = context;

        //Vypustíme rutinu
        Handler h = new Handler();
        // Calls ZkusInicGPS, then reschedules itself 2 s later until ExitApi clears
        // isRunningBackground, so enabling or disabling the module reaches the listener within
        // about two seconds.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                ZkusInicGPS();
                boolean retIsRunning;
                synchronized (zamek)
                {
                    retIsRunning = isRunningBackground;
                }
                if (!retIsRunning) return;
                h.postDelayed(this, 2000);
            }
        };

        h.post(r);

        // The thread starts here, so DoOperations may run before any caller has enabled the
        // module; it then returns at once because ModulEnabled starts false.
        this.threadBackground.start();
    }

    boolean isRunningBackground = true;
    Runnable runnableBackGround = new Runnable() {
        @Override
        public void run()
        {
            // Runs until isRunningBackground is false; an interrupt during the 10 ms sleep is only
            // printed and the loop goes on.
            for(;;)
            {
                boolean retIsRunning;
                synchronized (zamek)
                {
                    retIsRunning = isRunningBackground;
                }
                if (!retIsRunning) return;

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                //Provedem výpocty
                DoOperations();
            }
        }
    };
    //Vlákno
    Thread threadBackground = new Thread(runnableBackGround);

    /**
     * Only clears the running flag; both the Handler routine and the background thread stop at
     * their next check.
     */
    void ExitApi()
    {
        synchronized (zamek)
        {
            isRunningBackground = false;
        }
    }


    ModeResult GetGpsMode()
    {
        GpsMode ret;
        synchronized (zamek)
        {
            ret = ActualGpsMode;
        }
        ModeResult result = new ModeResult();
        result.ErrorID = ErrorIDs_t.OK;
        result.gpsMode = ret;
        return result;
    }

    /**
     * Records the mode and sets ModulEnabled to match; nothing is started here, the 2 s routine
     * registers or removes the listener and DoOperations starts or stops sending on its next pass.
     */
    ModeResult SetGpsMode(GpsMode NewMode) {
        //Nastavíme nový stav modulu
        synchronized (zamek)
        {
            ActualGpsMode = NewMode;
        }

        switch (ActualGpsMode)
        {
            case OFF:
                SetModulEnabled(false);
                break;
            case ON:
                SetModulEnabled(true);
                break;
        }

        //Připravíme odpověď
        ModeResult result = new ModeResult();
        result.gpsMode = NewMode;
        result.ErrorID = ErrorIDs_t.OK;
        return result;
    }

    /**
     * Builds and sends the 11-byte position packet: bytes 0–3 latitude and 5–8 longitude in
     * 1/10000 of a minute, MSB first, byte 4 'N' or 'S', byte 9 'E' or 'W', byte 10 status.
     */
    void DoOperations()
    {
        boolean modulenabled = false;
        synchronized (zamek)
        {
            modulenabled = ModulEnabled;
        }
        if (modulenabled == false) return;

        //Jednou za sekundu pošleme na modul.
        if (Utils.Timeout(dtLastSend, 1000)) {

            byte[] GPSSendData;
            GPSSendData = new byte[11];
            synchronized (PosledniNactena) {
                if (PosledniNactena.location != null) {
                    double longitude = PosledniNactena.location.getLongitude();
                    // Maps a longitude above 180 into the negative range, for example 190 becomes
                    // (360 − 190) × −1 = −170.
                    if (longitude > 180)
                        longitude = (360 - longitude) * -1;
                    double latitude = PosledniNactena.location.getLatitude();

                    // Hemisphere letters come from the sign, then both values are made positive so
                    // only magnitudes are encoded.
                    byte polar_lat = (byte) ((latitude < 0) ? 'S' : 'N');
                    byte polar_long = (byte) ((longitude < 0) ? 'W' : 'E');
                    if (longitude < 0) longitude *= -1;
                    if (latitude < 0) latitude *= -1;

                    // Degrees to 1/10000 minute: 50.0755° × 60 × 10000 = 30045300; even 180° gives
                    // 108000000, which fits in the 32-bit field.
                    latitude *= 60 * 10000;
                    longitude *= 60 * 10000;

                    // The cast drops the fraction, so precision is one ten-thousandth of a minute.
                    long latitudel = (long)latitude;
                    long longitudel = (long)longitude;

                    Utils.Nastav32bUnsignedMSB_LSB_doPole(GPSSendData, 0, (int) (latitudel & 0xffffffff));    //Lattitude only up to 90°, not 180°
                    GPSSendData[4] = polar_lat;
                    Utils.Nastav32bUnsignedMSB_LSB_doPole(GPSSendData, 5, (int) (longitudel & 0xffffffff));
                    GPSSendData[9] = polar_long;
                    // Status 2 when a fix was just accepted or the provider was last reported
                    // available, 0 when a position exists but the provider reported another
                    // status; the else branch sets 1 when no fix has arrived yet, leaving bytes
                    // 0–9 zero.
                    GPSSendData[10] = (byte) ((PosledniNactena.GPSJePlatna) ? 2 : 0);

                }
                else GPSSendData[10] = 1;
            }

            // Odešleme GPS data na základní desku
            MPT5 mpt5 = MPT5.GetMPT5Instance();
            // With no MPT5 instance nothing is sent, yet dtLastSend still advances so the next
            // attempt waits another second.
            if (mpt5 != null)
            {
                //Odešleme GPS do modulu bez detekce výsledku - jednosměrně.
                komModulSendGPSBezDetekceOdpovedi.s8_SendRequestBezDetekceVysledku(Cmd_IDs_t.SET_GPS_POSITION_REQ, Cmd_IDs_t.SET_GPS_POSITION_ANSWER, GPSSendData, ZakladKomunikace.TIMEOUT_1SEC);
            }

            dtLastSend = SystemClock.elapsedRealtime();

        }
    }

    //-----------------------------------------------------------------ZISKANI dat z GPS
    public void ZkusInicGPS()
    {
        //Služba GPS je vypnuta?
        synchronized (zamek)
        {
            // When disabled, the listener is unregistered and the manager dropped, so a later
            // enable goes through full registration again.
            if (ModulEnabled == false)
            {
                if (locationManager != null)
                {
                    locationManager.removeUpdates(locationListener);
                    locationManager = null;
                }
                return;
            }
        }

        // A non-null manager means a listener is already registered.
        if (locationManager !=null) return;   //Úspora volání
        locationManager = (LocationManager) context.getSystemService(context.LOCATION_SERVICE);


        if (locationManager != null)
        {
            // With the GPS provider off the manager is dropped and registration is retried on the
            // next 2 s tick.
            if (locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) == false)  //GPS provider je vypnutý
            {
                locationManager = null;
            }
        }

        if (locationManager != null)
        {
            // Define a listener that responds to location updates
            locationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    // Fixes arriving less than a second after the last accepted one are ignored;
                    // an accepted fix also marks the position valid.
                    if (Utils.Timeout(dtSystemGPS, 1000))
                    {
                        //Zapíšeme do naší proměnné poslední zjištěnou polohu.
                        synchronized (PosledniNactena)
                        {
                            PosledniNactena.location = location;
                            PosledniNactena.GPSJePlatna = true;
                        }
                        dtSystemGPS = SystemClock.elapsedRealtime();
                    }
                }
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    //Zápis do proměnné poslední zjištěné polohy
                    synchronized (PosledniNactena)
                    {
                        // Any status other than AVAILABLE marks the stored position invalid until
                        // the next accepted fix sets it valid again.
                        if (status == LocationProvider.AVAILABLE)
                        {
                            PosledniNactena.GPSJePlatna = true;
                        }
                        else
                            PosledniNactena.GPSJePlatna = false;
                    }
                }

                public void onProviderEnabled(String provider) {}
                public void onProviderDisabled(String provider)
                {
                    // Unregistering and dropping the manager lets ZkusInicGPS register anew once
                    // the provider is turned back on.
                    locationManager.removeUpdates(this);
                    locationManager = null;
                }
            };
            // Register the listener with the Location Manager to receive location updates
            if ((locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) == true)
                &&
                    (
                                (Build.VERSION.SDK_INT <23) ||
                            ((Build.VERSION.SDK_INT >=23) && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) ||
                            ((Build.VERSION.SDK_INT>=23) &&  (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                    )

                )
            {
                // Reached only when the provider is on and, from API 23, either fine or coarse
                // location permission is granted; below API 23 no runtime check is made. Updates
                // are asked for every 1000 ms with no minimum distance.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
            }
            else locationManager = null; //Bez oprávnění: zkusíme to znovu při dalším volání
        }
    }

    /**
     * Fails with OTHER_ERROR when there is no MPT5 instance, with the converter's code when a
     * communication problem is reported, and otherwise tries GetGpsPositionOnce twice before
     * giving OTHER_ERROR.
     */
    PositionResult GetGpsPosition(Individual_t Param)
    {
        PositionResult result = new PositionResult();
        MPT5 mpt5 = MPT5.GetMPT5Instance();
        //Pokud je někde komunikační problém
        if (mpt5 == null)
        {
            result.ErrorID = ErrorIDs_t.OTHER_ERROR;
            return result;
        }
        if (mpt5.GetCommunicationProblemState() != null)
        {
            result.ErrorID = Utils.ErrorIDs_tEnumConvertor.GetErrorTaxiOffEnum(ErrorIDs_t.values());
            return result;
        }

        for(int i = 0; i < 2; i++)
        {
            GeneralTypes.T_GPS gps;
            if ((gps = GetGpsPositionOnce(Param)) != null)
            {
                result.ErrorID = ErrorIDs_t.OK;
                result.gps = gps;
                return result;
            }
        }

        result.ErrorID = ErrorIDs_t.OTHER_ERROR;
        return result;
    }


    /**
     * Returns null when the parameter request gets no reply or the status byte at the data
     * position is nonzero; otherwise decodes the 11-byte position that starts three bytes after
     * it.
     */
    GeneralTypes.T_GPS GetGpsPositionOnce(Individual_t Param)
    {
        ZakladKomunikace komModul = new ZakladKomunikace();
        byte[] ret = komModul.s8_SendRequestPARAM_VALUE_GET_REQsKontrolou(Param, ZakladKomunikace.TIMEOUT_1SEC);
        if (ret == null) return null;

        if (ret[komModul.GetPozDataPrinterPacket()] != 0)
        {
            return null;
        }

        GeneralTypes.T_GPS JourneyGPS = new GeneralTypes.T_GPS();
        JourneyGPS.GetGpsFromBytes(ret, komModul.GetPozDataPrinterPacket() + 3);
        return JourneyGPS;
    }


    /**
     * Produces a fixed 25-byte field: text cut to 24 characters and encoded in Windows-1250, one
     * byte per character, so at least the last byte stays zero; if the encoding is unavailable the
     * field is all zeros. TextAddress must not be null.
     */
    byte[] GetAddressBytes(String TextAddress)
    {
        byte[] ret = new byte[25];
        String StringResult = TextAddress;
        if (TextAddress.length() > 24)
            StringResult = StringResult.substring(0,24);
        try
        {
            byte[] pom = StringResult.getBytes("Windows-1250");
            System.arraycopy(pom,0,ret, 0,pom.length);
            return ret;
        }
        catch(UnsupportedEncodingException e)
        {
            return new byte[25];
        }
    }

    /**
     *  Nastavení textu adresy počátku a konce jízdy (každý nejvýše 24 znaků, kódování Windows-1250).
     * @param TextStartRide     Adresa počátku jízdy
     * @param TextEndRide       Adresa konce jízdy
     * @return výsledek zápisu
     */
    AddressResult SetBeginEndJourneyAddress(String TextStartRide, String TextEndRide)
    {
        AddressResult result = new AddressResult();
        MPT5 mpt5 = MPT5.GetMPT5Instance();
        //Pokud je někde komunikační problém
        if (mpt5 == null)
        {
            result.ErrorID = ErrorIDs_t.OTHER_ERROR;
            return result;
        }
        if (mpt5.GetCommunicationProblemState() != null)
        {
            result.ErrorID = Utils.ErrorIDs_tEnumConvertor.GetErrorTaxiOffEnum(ErrorIDs_t.values());
            return result;
        }
        if (TextStartRide == null)
        {
            result.ErrorID = ErrorIDs_t.OTHER_ERROR;
            return result;
        }
        if (TextEndRide == null)
        {
            result.ErrorID = ErrorIDs_t.OTHER_ERROR;
            return result;
        }


        byte[] BeginAddress = GetAddressBytes(TextStartRide);
        byte[] EndAddress = GetAddressBytes(TextEndRide);

        // Start address fills bytes 0–24 and end address bytes 25–49.
        byte[] BeginEndJourneyAddress = new byte[50];

        for(int i = 0; i < 25; i++) BeginEndJourneyAddress[i] = BeginAddress[i];
        for(int i = 0; i < 25; i++) BeginEndJourneyAddress[i+25] = EndAddress[i];



        //Pokus se dvakrát odeslat dotaz. Pokud se nic nevrátí nebo zápis není potvrzen, vzdát to.
        for(int i = 0; i < 2; i++)
        {
            // A fresh instance per attempt, unlike the shared one used for periodic sends.
            ZakladKomunikace komModul = new ZakladKomunikace();
            byte[] ret;

            ret = komModul.s8_SendRequest(Cmd_IDs_t.SET_START_END_RIDE_TEXT_REQ, Cmd_IDs_t.SET_START_END_RIDE_TEXT_ANSWER, BeginEndJourneyAddress);

            if (ret == null)
                continue;

            // No reply or a nonzero status byte counts as a failed attempt; after two the result
            // is OTHER_ERROR.
            if (ret[komModul.GetPozDataPrinterPacket()] != 0) //Není potvrzen zapis
            {
                continue;
            }

            // Only reached with a confirmed write; the converter derives the final code from the
            // packet.
            result.ErrorID = Utils.ErrorIDs_tEnumConvertor.GetResultEnumFromValidPacket(ret, komModul, ErrorIDs_t.values());
            return result;

        }

        result.ErrorID = ErrorIDs_t.OTHER_ERROR;
        return result;
    }


    /**
     * Povolení/zákaz čtení GPS a odesílání polohy na MPT5.
     * @param enabled true pro povolení
     */
    void SetModulEnabled(boolean enabled)
    {
        synchronized (zamek)
        {
            ModulEnabled = enabled;
        }
    }

}
