/*
 * Checks that GalleryResetReceiver, sent as an ordered broadcast, clears the gallery's preferences
 * and adds one to the result code it receives. Four preference stores are seeded first: the
 * default store, "album_sort_key", "Gallery" and "Settings.preference". A final receiver records
 * the result code after the gallery receiver has run, which needs the main looper idled. RESULT_OK
 * is -1, so the expected final code is 0.
 */
package com.ralsalia.gallery3d.app;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryResetReceiverTest {

    @Test
    public void resetClearsTheGalleryPreferencesAndCountsItselfInTheResult() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isFirstStart", false).commit();
        app.getSharedPreferences("album_sort_key", Context.MODE_PRIVATE).edit().putInt("album_sort_key", 1).commit();
        app.getSharedPreferences("Gallery", Context.MODE_PRIVATE).edit().putLong("/sd/a.jpg", 5).commit();
        app.getSharedPreferences("Settings.preference", Context.MODE_PRIVATE).edit().putString("pref_photo_key", "2").commit();
        // A one-element array lets the anonymous receiver write the code back; its starting -1
        // differs from the expected 0, so the assert fails if the receiver never ran.
        final int[] result = {-1};

        app.sendOrderedBroadcast(new Intent(app, GalleryResetReceiver.class), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultCode();
            }
        }, null, Activity.RESULT_OK, null, null);
        // Ordered broadcasts are delivered through the main looper, so it must be idled before
        // result[0] is read.
        shadowOf(app.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK + 1, result[0]);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getAll().isEmpty());
        // The default of -1 makes this check that the key now holds 0, not that it was removed.
        assertEquals(0, app.getSharedPreferences("album_sort_key", Context.MODE_PRIVATE).getInt("album_sort_key", -1));
        assertTrue(app.getSharedPreferences("Gallery", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(app.getSharedPreferences("Settings.preference", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
