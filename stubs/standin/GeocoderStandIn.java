/*
 * Stand-in for the device's geocoding service, registered for every run in robolectric.properties.
 * Robolectric's own shadow keeps addresses per Geocoder, and the app makes a new Geocoder for each lookup,
 * so this one answers every Geocoder from the places that the run gives it: the nearest within 1 km.
 */
package standin;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(Geocoder.class)
public class GeocoderStandIn {
    static final List<Address> places = new CopyOnWriteArrayList<>();

    public static void addPlace(double latitude, double longitude, String street, String city) {
        Address place = new Address(Locale.getDefault());
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        place.setThoroughfare(street);
        place.setLocality(city);
        places.add(place);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        Address nearest = null;
        double best = 1000;
        for (Address place : places) {
            float[] metres = new float[1];
            android.location.Location.distanceBetween(latitude, longitude, place.getLatitude(), place.getLongitude(), metres);
            if (metres[0] < best) {
                best = metres[0];
                nearest = place;
            }
        }
        if (nearest != null && maxResults > 0) found.add(nearest);
        return found;
    }
}
