/*
 * Builds a new map of values that identify the running app, the device language and the platform
 * level, to be sent with server requests. Package name, language, country and SDK level are always
 * present.
 */
package com.ralsalia.gallery3d.net.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.ralsalia.gallery3d.app.GalleryAppImpl;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The parameters every server request carries: which app, which version, which language.
 */
public class CommonParams {

    public static Map<String, String> buildParamMap() {
        // Needs the application instance to exist, because every value is read through its
        // context.
        Context context = GalleryAppImpl.getInstance().getContext();
        Map<String, String> params = new HashMap<>();
        params.put("pkg", context.getPackageName());
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            params.put("versionName", info.versionName);
            params.put("versionCode", String.valueOf(info.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
        }
        // For example "en" and "US"; the country is an empty string for a locale that names only a
        // language.
        params.put("language", Locale.getDefault().getLanguage());
        params.put("country", Locale.getDefault().getCountry());
        params.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
        return params;
    }
}
