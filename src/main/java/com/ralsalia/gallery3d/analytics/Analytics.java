package com.ralsalia.gallery3d.analytics;

import android.os.Bundle;
import android.util.Log;

import com.ralsalia.gallery3d.analytics.event.StartupReportEvent;
import com.ralsalia.gallery3d.util.DataReportPrefs;

/**
 * The app's usage reporting. It keeps the user's data-report switch and logs each event it is
 * given while the switch is on; there is no reporting service behind it.
 */
public class Analytics {
    private static final String TAG = "Analytics";
    private static final String KEY_EVENT_NAME = "event_name";

    private static Analytics instance;

    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    /** Turns usage reporting on or off; the choice is kept for later starts. */
    public void setEnabled(boolean enabled) {
        DataReportPrefs.setEnabled(enabled);
    }

    public void logEvent(String name) {
        log(name, null);
    }

    public void logEvent(String name, String key, String value) {
        Bundle params = new Bundle(1);
        params.putString(key, value);
        log(name, params);
    }

    /** An event whose name, if any, is the "event_name" entry of the bundle. */
    public void logEvent(Bundle params) {
        Bundle copy = new Bundle(params);
        String name = copy.getString(KEY_EVENT_NAME);
        copy.remove(KEY_EVENT_NAME);
        log(name, copy);
    }

    public void logEvent(StartupReportEvent event) {
        log(event.getName(), event.getParams());
    }

    private void log(String name, Bundle params) {
        if (!DataReportPrefs.isEnabled()) {
            return;
        }
        StringBuilder line = new StringBuilder(name == null ? "(params)" : name);
        if (params != null) {
            for (String key : params.keySet()) {
                line.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, line.toString());
    }
}
