package com.ralsalia.gallery3d.util;

import android.app.Activity;
import android.content.Context;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.ui.GPRateView;

/**
 * Opens the app's page in the store so that the user can rate it, or first asks with the rate-us
 * panel of the Create page.
 */
public class RateUsHelper {

    public static void openRatePage(Context context) {
        PlayStoreUtil.openPlayStoreListing(context, context.getPackageName(), null);
    }

    public static void show(Activity activity) {
        ((GPRateView) activity.findViewById(R.id.gp_rate_view)).show();
    }
}
