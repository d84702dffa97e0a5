/*
 * Static helpers for device checks and for launching external apps. IsWifiNetworkAvailable reads
 * connectivity through the context from FamilyAD.getContext. isPkgInstalled asks the package
 * manager about one package, and appListInstalled applies it to a JSON package list stored in
 * DiskCache under "app_names". openGooglePlay, startThirdPartyActivity and openBrowser form a
 * fallback chain: the store app first, then any activity that handles the URL as a plain view
 * intent.
 */
package com.eldevan.ad.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.eldevan.ad.FamilyAD;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class AndroidUtils {

    private static final String GOOGLE_PLAY_PACKAGE = "com.android.vending";

    public static boolean IsWifiNetworkAvailable() {
        ConnectivityManager connecMgr = (ConnectivityManager) FamilyAD.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isNetAvailable = false;
        if (connecMgr != null) {
            try {
                NetworkInfo wifiInfo = connecMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifiInfo != null) {
                    NetworkInfo.State wifiState = wifiInfo.getState();
                    // CONNECTING also counts, so this can return true before the link is actually
                    // up; any exception during the lookup leaves the result false.
                    if (wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTING) {
                        isNetAvailable = true;
                    }
                }
            } catch (Exception e) {
            }
        }

        return isNetAvailable;
    }

    /**
     * Returns true only when getPackageInfo finds the package; a null name or a
     * NameNotFoundException gives false.
     */
    public static boolean isPkgInstalled(Context context, String pkgName) {
        if (pkgName != null) {
            PackageInfo info = null;
            try {
                PackageManager packageManager = context.getPackageManager();
                info = packageManager.getPackageInfo(pkgName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                // nothing to do...
            }
            return info == null ? false : true;
        }
        return false;
    }

    /**
     * Returns true when the cached JSON parses to null (for example when it is missing) or when
     * any listed package is absent. It returns false only when every listed package is installed,
     * which includes an empty list. Example: for ["a","b"] with only "a" installed, the loop
     * returns true at "b".
     */
    public static boolean appListInstalled(Context context) {
        String appJsonString = DiskCache.get(context).getAsString("app_names");
        Type type = new TypeToken<ArrayList<String>>() {
        }.getType();
        ArrayList<String> packageNameList = new Gson().fromJson(appJsonString, type);
        if(packageNameList != null){
            for (int i = 0; i < packageNameList.size(); i++) {
                String name = packageNameList.get(i);
                boolean isLaunchable = AndroidUtils.isPkgInstalled(context, name);
                if (!isLaunchable) {
                    return true;
                }
            }
        }else{
            return true;
        }
        return false;
    }

    public static void openGooglePlay(Context context, String urlString) {
        if (context == null) {
            return;
        }
        // A launch intent exists only when the store app is installed.
        if (context.getPackageManager() != null
                && context.getPackageManager().getLaunchIntentForPackage(GOOGLE_PLAY_PACKAGE) != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage(GOOGLE_PLAY_PACKAGE);
            // If no activity in the store app resolves the URL, the browser path is tried instead.
            if (!startThirdPartyActivity(context, intent)) {
                openBrowser(context, urlString);
            }
        } else {
            openBrowser(context, urlString);
        }
    }

    /**
     * Resolving first keeps startActivity from failing when no handler exists, and NEW_TASK lets a
     * non-activity context start the activity.
     */
    public static boolean startThirdPartyActivity(Context context, Intent intent) {
        if (intent != null && intent.resolveActivity(context.getPackageManager()) != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } else {
            return false;
        }
    }

    public static void openBrowser(Context context, String urlString) {
        try {
            // Exceptions, such as one from a null urlString, are printed and swallowed; an intent
            // that nothing resolves is silently skipped.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString.toString()));
            startThirdPartyActivity(context, i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
