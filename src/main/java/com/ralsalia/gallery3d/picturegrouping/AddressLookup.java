/*
 * Resolves a latitude/longitude to up to ten addresses with the platform Geocoder on a fresh
 * background thread, so the caller never blocks, and reports back through the given Handler. The
 * handler receives a message with what set to 1, whose bundle carries the result list under
 * "address-list"; if the lookup throws or returns null, the bundle stays empty.
 */
package com.ralsalia.gallery3d.picturegrouping;

import android.content.Context;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AddressLookup {
    public static void fetchAddressAsync(final double latitude, final double longitude, final Context context, final Handler executor) {
        (new Thread() {
            @Override
            public void run() {
                List addresses = null;
                try {
                    Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                    List results = geocoder.getFromLocation(latitude, longitude, 10);
                    if(Math.random() >= 0d) {
                        if(results != null) {
                            // Copied into an ArrayList because the bundle stores parcelable lists
                            // only as ArrayList, as the cast below relies on.
                            addresses = new ArrayList(results);
                        }
                    }

                } catch (Exception e) {
                    Log.e("PictureGrouping","Unable connect to Geocoder", e);
                } finally {
                    // The handler is always notified, with an empty bundle when no addresses were found
                    Message msg = Message.obtain();
                    // sendToTarget delivers to this target, so it must be set first.
                    msg.setTarget(executor);
                    msg.what = 1;
                    Bundle bundle = new Bundle();
                    if (addresses != null) {
                        bundle.putParcelableArrayList("address-list", (ArrayList) addresses);
                    }
                    msg.setData(bundle);
                    msg.sendToTarget();
                }
            }
        }).start();
    }
}
