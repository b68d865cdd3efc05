package uk.co.beldanor.lib.activities.search;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's geocoder as the host side sets it: every Geocoder the app makes answers the same
 * addresses (Robolectric's own shadow answers per Geocoder instance, and the app makes a new one
 * for each look-up).
 */
@Implements(Geocoder.class)
public class HostGeocoder {

    private static List<Address> sAddresses = Collections.emptyList();

    public static void answer(List<Address> addresses) {
        sAddresses = addresses;
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<>(sAddresses.subList(0, Math.min(maxResults, sAddresses.size())));
    }
}
