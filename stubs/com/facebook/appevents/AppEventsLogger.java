/*
 * Stand-in for the Facebook SDK's AppEventsLogger (com.facebook.appevents): app-event logging to
 * the Facebook service, which is not used here, so activating it does nothing.
 */
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
    }
}
