package com.ralsalia.gallery3d.util;

import android.content.Context;
import android.provider.Settings;

/**
 * The device's private mode. Items marked private in the media store (is_private = 1) are shown
 * only while the user has private mode on; the device keeps the switch in the system setting
 * "private_mode" (1 on, 0 off, absent when the device has no private mode).
 */
public class PrivacyManager {
    public static final String SETTING_PRIVATE_MODE = "private_mode";

    private static PrivacyManager instance;

    private Context context;

    private PrivacyManager(Context context) {
        this.context = context;
    }

    public static synchronized PrivacyManager getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        if (instance == null) {
            instance = new PrivacyManager(appContext);
        } else {
            instance.context = appContext;
        }
        return instance;
    }

    /** Whether the device offers private mode at all. */
    public boolean isReady() {
        return getMode() >= 0;
    }

    /** Whether the user has private mode on. */
    public boolean isEnabled() {
        return getMode() == 1;
    }

    private int getMode() {
        return Settings.System.getInt(context.getContentResolver(), SETTING_PRIVATE_MODE, -1);
    }
}
