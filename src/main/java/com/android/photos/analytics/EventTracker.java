package com.android.photos.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.ralsalia.gallery3d.analytics.Analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Page and screen tracking over the app's Analytics logger: a page (a screen name) or an activity
 * is timed from its start or resume to its end or pause, and the time it was shown is logged as
 * a "page_time" event.
 */
public class EventTracker {
    private static EventTracker instance;

    private final Map<String, Long> startTimes = new HashMap<String, Long>();

    public static synchronized EventTracker getInstance() {
        if (instance == null) {
            instance = new EventTracker();
        }
        return instance;
    }

    public synchronized void onPageStart(String page) {
        startTimes.put(page, System.currentTimeMillis());
    }

    public void onPageEnd(String page) {
        Long start;
        synchronized (this) {
            start = startTimes.remove(page);
        }
        if (start != null) {
            Bundle params = new Bundle(3);
            params.putString("event_name", "page_time");
            params.putString("page", page);
            params.putString("duration_ms", String.valueOf(System.currentTimeMillis() - start));
            Analytics.getInstance().logEvent(params);
        }
    }

    public void onResume(Activity activity) {
        onPageStart(activity.getClass().getName());
    }

    public void onPause(Activity activity) {
        onPageEnd(activity.getClass().getName());
    }

    public void trackEvent(Context context, String event) {
        Analytics.getInstance().logEvent(event);
    }
}
