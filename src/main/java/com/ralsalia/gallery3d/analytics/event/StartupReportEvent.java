/*
 * Collects the parameters of the "daily_startup" event when it is constructed: the app version
 * name, the SDK level and the default locale's language tag. Analytics reads them through getName
 * and getParams.
 */
package com.ralsalia.gallery3d.analytics.event;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.ralsalia.gallery3d.app.GalleryAppImpl;

import java.util.Locale;

/**
 * The once-a-day report that the app was started: app version, Android version and language.
 */
public class StartupReportEvent {
    private static final String NAME = "daily_startup";

    private final Bundle params = new Bundle(3);

    public StartupReportEvent() {
        Context context = GalleryAppImpl.getInstance().getContext();
        String version = "";
        try {
            version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // If the package lookup fails, "version" is still sent, as an empty string.
            version = "";
        }
        params.putString("version", version);
        params.putString("sdk", String.valueOf(Build.VERSION.SDK_INT));
        // Gives a BCP 47 tag such as "en-US".
        params.putString("language", Locale.getDefault().toLanguageTag());
    }

    public String getName() {
        return NAME;
    }

    public Bundle getParams() {
        return params;
    }
}
