/*
 * Stand-in for the Facebook SDK's FacebookSdk (com.facebook), an analytics and sign-in service that
 * is not used here: initializing it does nothing.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
    }
}
