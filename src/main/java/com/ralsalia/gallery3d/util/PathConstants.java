package com.ralsalia.gallery3d.util;

import android.os.Environment;

import java.io.File;
import java.util.Locale;

/**
 * Bucket ids of the folders the gallery treats specially. A bucket id is the hash code of the
 * folder's lower-cased path, as the media provider computes it. They are read from the external
 * storage when the class loads and again at each application start (ComponentInitializer).
 */
public class PathConstants {
    public static int CAMERA_BUCKET_ID;
    /** The camera folder: the default album of the create and pick pages. */
    public static int BUCKET_ID;
    public static int localImagePath;
    public static int PANORAMA_BUCKET_ID;
    public static int SELFIES_BUCKET_ID;
    public static int GIF_BUCKET_ID;
    public static int SCREENSHOT_BUCKET_ID;
    public static int DOWNLOAD_BUCKET_ID;

    static {
        init();
    }

    static synchronized void init() {
        String root = Environment.getExternalStorageDirectory().toString();
        String dcim = root + "/" + Environment.DIRECTORY_DCIM;
        String pictures = root + "/" + Environment.DIRECTORY_PICTURES;
        CAMERA_BUCKET_ID = getBucketId(dcim + "/Camera");
        BUCKET_ID = CAMERA_BUCKET_ID;
        localImagePath = CAMERA_BUCKET_ID;
        PANORAMA_BUCKET_ID = getBucketId(dcim + "/Panorama");
        SELFIES_BUCKET_ID = getBucketId(dcim + "/Selfies");
        GIF_BUCKET_ID = getBucketId(pictures + "/GIF");
        SCREENSHOT_BUCKET_ID = getBucketId(pictures + "/Screenshots");
        DOWNLOAD_BUCKET_ID = getBucketId(root + "/" + Environment.DIRECTORY_DOWNLOADS);
    }

    private static int getBucketId(String path) {
        return new File(path).getAbsolutePath().toLowerCase(Locale.ROOT).hashCode();
    }
}
