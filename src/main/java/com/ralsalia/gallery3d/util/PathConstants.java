package com.ralsalia.gallery3d.util;

import android.os.Environment;

import java.io.File;
import java.util.Locale;

/**
 * Bucket ids of the folders the gallery treats specially. A bucket id is the hash code of the
 * folder's lower-cased path, as the media provider computes it.
 */
public class PathConstants {
    private static final String ROOT = Environment.getExternalStorageDirectory().toString();

    public static final int CAMERA_BUCKET_ID = getBucketId(ROOT + "/" + Environment.DIRECTORY_DCIM
            + "/Camera");
    /** The camera folder: the default album of the create and pick pages. */
    public static final int BUCKET_ID = CAMERA_BUCKET_ID;
    public static final int localImagePath = CAMERA_BUCKET_ID;
    public static final int PANORAMA_BUCKET_ID = getBucketId(ROOT + "/"
            + Environment.DIRECTORY_DCIM + "/Panorama");
    public static final int SELFIES_BUCKET_ID = getBucketId(ROOT + "/"
            + Environment.DIRECTORY_DCIM + "/Selfies");
    public static final int GIF_BUCKET_ID = getBucketId(ROOT + "/"
            + Environment.DIRECTORY_PICTURES + "/GIF");
    public static final int SCREENSHOT_BUCKET_ID = getBucketId(ROOT + "/"
            + Environment.DIRECTORY_PICTURES + "/Screenshots");
    public static final int DOWNLOAD_BUCKET_ID = getBucketId(ROOT + "/"
            + Environment.DIRECTORY_DOWNLOADS);

    private static int getBucketId(String path) {
        return new File(path).getAbsolutePath().toLowerCase(Locale.ROOT).hashCode();
    }
}
