/*
 * Stand-in for the vendor framework's TCT DRM client (com.ralsalia.drm.TctDrmManagerClient), over
 * a device that holds no rights: rights queries answer "not acquired", nothing is decrypted (no
 * thumbnails, no real images), there are no constraints, and activating content fails.
 */
package com.ralsalia.drm;

import android.content.ContentValues;
import android.content.Context;
import android.drm.DrmStore;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.mediatek.drm.DeviceDrmManagerClient;

import java.io.FileDescriptor;

public class TctDrmManagerClient {

    private static final String TAG = "TctDrmManagerClient";
    private static TctDrmManagerClient instance;

    private TctDrmManagerClient() {
    }

    public static synchronized TctDrmManagerClient getInstance(Context context) {
        if (instance == null) {
            instance = new TctDrmManagerClient();
        }
        return instance;
    }

    public Bitmap getDrmThumbnail(String path, int kind) {
        return null;
    }

    public Bitmap getDrmVideoThumbnail(Bitmap bitmap, String path, int kind) {
        return null;
    }

    public Bitmap getDrmRealThumbnail(String path, BitmapFactory.Options options, int kind) {
        return null;
    }

    public boolean isRightValid(String path) {
        return false;
    }

    public int checkRightsStatus(FileDescriptor fd) {
        return DrmStore.RightsStatus.RIGHTS_NOT_ACQUIRED;
    }

    public ContentValues getMetadata(String path) {
        return DeviceDrmManagerClient.readMetadata(path);
    }

    public ContentValues getConstraints(String path, int action) {
        return null;
    }

    public boolean hasCountConstraint(String path) {
        return false;
    }

    /** 1 (OMA DRM v1) for a file with a DRM header, else 0. */
    public int getDrmScheme(String path) {
        return DeviceDrmManagerClient.readMetadata(path) != null ? 1 : 0;
    }

    public void activateContent(Context context, String path) {
        Log.w(TAG, "no rights issuer can be reached; rights for " + path + " stay invalid");
    }
}
