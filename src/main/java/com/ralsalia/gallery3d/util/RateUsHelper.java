package com.ralsalia.gallery3d.util;

import android.app.Activity;
import android.content.Context;

/**
 * Opens the app's page in the store so that the user can rate it.
 */
public class RateUsHelper {

    public static void openRatePage(Context context) {
        PlayStoreUtil.openPlayStoreListing(context, context.getPackageName(), null);
    }

    public static void show(Activity activity) {
        openRatePage(activity);
    }
}
