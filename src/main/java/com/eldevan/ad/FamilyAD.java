package com.eldevan.ad;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.eldevan.ad.service.StartScheduledService;

/**
 * Entry of the promotion ("discover") module. init keeps the app context and the host's callback
 * and starts the guide feed fetch in the background.
 */
public class FamilyAD {

    private static Context context;
    private static int discoverResId;

    public static void init(Context context, FamilyAdLifecycleCallback callback) {
        FamilyAD.context = context.getApplicationContext();
        FamilyAdLifecycleMonitorImpl.getInstance().setLifecycleCallback(callback);
        StartScheduledService.start(FamilyAD.context, StartScheduledService.ACTION_INIT_COMMON_ALL);
    }

    /**
     * The host's string for the discover page, shown as the title of the promotion pages.
     */
    public static void setDiscoverResId(int resId) {
        discoverResId = resId;
    }

    public static int getDiscoverResId() {
        return discoverResId;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * A debuggable build of the host app uses the test feed.
     */
    public static boolean isDebug() {
        return context != null
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
