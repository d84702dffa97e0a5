package com.ralsalia.gallery3d.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * Product feature switches, each a bool resource named after its key (for example
 * "feature_Gallery2_Settings_on"). A key without a resource is off.
 */
public class FeatureUtil {

    public static boolean isFeatureEnabled(Context context, String key) {
        Resources res = context.getResources();
        int id = res.getIdentifier(key, "bool", context.getPackageName());
        return id != 0 && res.getBoolean(id);
    }
}
