package com.ralsalia.gallery3d.util;

import android.content.Context;
import android.content.Intent;

import com.ralsalia.gallery3d.app.PermissionActivity;

/**
 * Intents that start the app.
 */
public class IntentHelper {

    /**
     * The launcher start: the permission and privacy gate, which then opens the main screen.
     */
    public static Intent createLaunchIntent(Context context) {
        return new Intent(Intent.ACTION_MAIN).setClass(context, PermissionActivity.class);
    }
}
