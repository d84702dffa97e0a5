/*
 * Stand-in for the account SDK's set-up (com.ralsadex.account.sdkapi, a sign-in service that is not
 * available here): keeps the application context.
 */
package com.ralsadex.account.sdkapi;

import android.content.Context;

public final class Setting {
    private static volatile Context applicationContext;

    private Setting() {
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
