/*
 * Stand-in for the account SDK's manifest reader (com.ralsadex.account.sdk, a sign-in service that
 * is not available here): reads one <meta-data> value of the application.
 */
package com.ralsadex.account.sdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class MetaDataReader {

    private MetaDataReader() {
    }

    /** The value as a string, or null when the application declares none. */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = info.metaData == null ? null : info.metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
