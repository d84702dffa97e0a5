package com.ralsalia.gallery3d.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralsalia.gallery3d.app.GalleryAppImpl;

/**
 * The user's consent choices: whether the privacy policy was agreed to (the app opens only after
 * that) and whether usage data may be reported (on until the user turns it off).
 */
public class DataReportPrefs {
    private static final String PREFS_NAME = "data_report";
    private static final String KEY_PRIVACY_AGREED = "privacy_agreed";
    private static final String KEY_DATA_REPORT = "data_report_enabled";

    private static SharedPreferences getPrefs() {
        return GalleryAppImpl.getInstance().getContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isPrivacyAgreed() {
        return getPrefs().getBoolean(KEY_PRIVACY_AGREED, false);
    }

    public static void setPrivacyAgreed(boolean agreed) {
        EditorCompat.apply(getPrefs().edit().putBoolean(KEY_PRIVACY_AGREED, agreed));
    }

    public static boolean isEnabled() {
        return getPrefs().getBoolean(KEY_DATA_REPORT, true);
    }

    public static void setEnabled(boolean enabled) {
        EditorCompat.apply(getPrefs().edit().putBoolean(KEY_DATA_REPORT, enabled));
    }
}
