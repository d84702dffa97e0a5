package com.ralsalia.gallery3d.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reverse geocoding through the platform Geocoder, with the answers kept for the process so that
 * the same place is looked up once.
 */
public class GeocoderWrapper {
    private static final String TAG = "GeocoderWrapper";
    private static final Map<String, Address> CACHE = new HashMap<String, Address>();

    private final Geocoder geocoder;

    public GeocoderWrapper(Context context) {
        geocoder = new Geocoder(context, Locale.getDefault());
    }

    /**
     * The address at the coordinates, or null when there is none or no geocoder is reachable.
     * With useCache, an earlier answer for the same coordinates is reused.
     */
    public Address lookupAddress(double latitude, double longitude, boolean useCache) {
        String key = latitude + "," + longitude;
        if (useCache) {
            synchronized (CACHE) {
                if (CACHE.containsKey(key)) {
                    return CACHE.get(key);
                }
            }
        }
        Address address = null;
        try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                address = addresses.get(0);
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.w(TAG, "lookup failed for " + key, e);
            return null;
        }
        synchronized (CACHE) {
            CACHE.put(key, address);
        }
        return address;
    }
}
