/*
 * Stand-in for the vendor framework's RingtoneManager members that android-all lacks: whether a
 * ringtone Uri still names a row of the media provider, and the default tone of a type.
 */
package com.mediatek.media;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;

public class VendorRingtoneManager {

    private VendorRingtoneManager() {
    }

    public static boolean isRingtoneExist(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {"_id"},
                null, null, null)) {
            return cursor != null && cursor.getCount() > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The tone the device has set for the type (RingtoneManager.TYPE_*), or null. */
    public static Uri getDefaultRingtoneUri(Context context, int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(context, type);
    }
}
