/*
 * Checks a list of runtime permissions and asks for the missing ones, using a stored preference to
 * tell a first request from later ones. checkAndRequestPermissions returns true only when every
 * permission is granted or the list is empty. Otherwise it returns false after at most one
 * request, and the answer arrives in the activity's permission-result callback, where
 * hasDeniedPermission reads it.
 */
package com.zalvilor.android.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.zalvilor.android.cameralib.util.PreferenceHelper;

import java.util.ArrayList;

public class PermissionHelper {

    /** 遍历所有权限 查看是否有禁止申请权限的  */
    public static boolean checkAndRequestPermissions(Activity context, int requestCode, String[] permissionsList) {
        ArrayList<String> needApply = null;
        boolean needRequest = false;


        for (String permission : permissionsList) {
            if (ActivityCompat.checkSelfPermission(context, permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                if (needApply == null) {
                    needApply = new ArrayList<>();
                }
                needApply.add(permission);
                needRequest = true;
            }
        }

        if (needRequest) {
            // The key is built from every permission in the list, granted or not, so the same list
            // in the same order maps to the same key.
            String shortStrings = getShortPermissionNames(permissionsList);
            String targetValue = PreferenceHelper.getString(context, shortStrings, "");

            // An empty stored value marks the first request for this list; the marker is saved
            // before asking, so later calls take the other branch.
            if ("".equals(targetValue)) {
                PreferenceHelper.putString(context, shortStrings, "firstAccessed");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        ActivityCompat.requestPermissions(context, needApply.toArray(new String[needApply.size()]), requestCode);
                    } catch (Exception e) {
                    }
                }
            } else {
                // allExplained becomes true as soon as any missing permission has no rationale to
                // show, so the request is made again only when every missing permission still has
                // one.
                boolean allExplained = false;
                for (String permission : needApply) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(context, permission)) {
                        allExplained = true;
                    }
                }
                if(!allExplained && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ActivityCompat.requestPermissions(context, needApply.toArray(new String[needApply.size()]), requestCode);
                }
            }

            return false;
        } else {
            return true;
        }
    }

    public static boolean hasDeniedPermission(Activity context, String[] permissions, int[] grantResults) {
        boolean hasDeniedPermission = false;
        // Any result other than granted counts as denied; an empty array, as when the request was
        // interrupted, gives false.
        if (grantResults.length >= 1) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    hasDeniedPermission = true;
                }
            }
        }
        return hasDeniedPermission;
    }


    private static String getShortPermissionNames(String[] permissions) {
        StringBuilder sb = new StringBuilder();
        for (String permission : permissions) {
            int index = permission.lastIndexOf("\\.");
            String targetStr = permission;
            if (index > 0) {
                targetStr = permission.substring(index + 1);
            }
            sb.append(targetStr);
        }
        return sb.toString();
    }
}
