package com.ralsalia.gallery3d.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Runtime permission checks and the class names of the screens the permission gates lead to.
 */
public class PermissionUtil {
    private static final String TAG = "PermissionUtil";

    /** The main screen that PermissionActivity opens once storage access is granted. */
    public static final String GALLERY_CLASS_NAME = "com.ralsalia.gallery3d.app.GalleryActivity";
    /** The player for videos that are not slow-motion clips. */
    public static final String FALLBACK_ACTIVITY = "com.ralsalia.gallery3d.app.MovieActivity";

    private static final String ACTION_MANAGE_PERMISSIONS =
            "android.intent.action.tct.MANAGE_PERMISSIONS";

    /**
     * The grant state of each permission, PackageManager.PERMISSION_GRANTED or
     * PERMISSION_DENIED, in the order asked.
     */
    public static int[] checkPermissions(Activity activity, String[] permissions) {
        int[] states = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            states[i] = activity.checkSelfPermission(permissions[i]);
        }
        return states;
    }

    public static void requestPermissions(Activity activity, String[] permissions,
            int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    /**
     * Whether the app may read and write the pictures on external storage; caller names the
     * screen that asks, for the log.
     */
    public static boolean hasPermissions(Activity activity, String caller) {
        boolean granted = activity.checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            Log.w(TAG, caller + ": storage permission not granted");
        }
        return granted;
    }

    /** Whether the device offers its own permission manager screen. */
    public static boolean hasPermissionManager(Context context) {
        Intent intent = new Intent(ACTION_MANAGE_PERMISSIONS);
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}
