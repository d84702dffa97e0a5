/*
 * Application entry point that installs MultiDex before the base setup runs. After the gallery
 * setup, it starts crash reporting and the Facebook SDK and records a files directory path in a
 * static field.
 */
package com.zalvilor.android.app;

import android.content.Context;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.ralsalia.gallery3d.app.GalleryAppImpl;

import io.fabric.sdk.android.Fabric;

import java.io.File;

public class HiApplication extends GalleryAppImpl {


    public static String sharedPath;
    public static String filesPath;
    public static boolean crashReportingEnabled = false;


    @Override
    public void onCreate() {
        super.onCreate();
        initFamilyAd();
    }


    private void initFamilyAd() {

        try {
            Fabric.with(this, new Crashlytics());
        } catch (Exception e) {
        }
        FacebookSdk.sdkInitialize(getApplicationContext());
        File file = null;
        try {
            // getExternalFilesDir can return null or fail when shared storage is missing; both
            // leave file null, so the internal files directory is used.
            file = getApplicationContext().getExternalFilesDir(null);
        } catch (Exception e) {
        }
        // Fall back to internal storage when external storage is unavailable
        filesPath = (file == null ? getApplicationContext().getFilesDir() : file).toString();
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }


}
