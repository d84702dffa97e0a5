package com.bramerel.cleaner.util;

import android.graphics.Bitmap;

import com.bramerel.cleaner.hash.ColorHash;
import com.bramerel.cleaner.hash.DiffHash;

/**
 * Native routines from the "lipton" library. cvtBlurLocal, cvtBlur and isSimilarByHm run in Java.
 */
public class Imgproc {
    /**
     * Sharpness: BlurDetector's edge sum per pixel pair, so thumbnails of any size share one scale
     * (higher is sharper; DiffHash.strictDiffThreshold apart still counts as alike).
     */
    public static double cvtBlur(Bitmap bitmap) {
        int pairs = (bitmap.getWidth() - 1) * (bitmap.getHeight() - 1);
        return pairs > 0 ? cvtBlurLocal(bitmap) / pairs : 0;
    }

    public native static double cvtBlur1(int[] gray, int width, int height);

    public static double cvtBlurLocal(Bitmap bitmap) {
        return BlurDetector.measure(bitmap);
    }

    public native static String cvtHash(String filepath);

    public native static String cvtHash1(Bitmap bitmap);

    public native static String cvtaHFinger(int[] gray);

    public native static String cvtaHash(Bitmap bitmap);

    public native static int hanmingDistance(String hash1, String hash2);

    /**
     * Hex-digit distance within DiffHash's strict or loose limit and colour cosine above
     * ColorHash's threshold.
     */
    public static boolean isSimilarByHm(boolean strict, double distance, double colorCosine) {
        boolean close = strict ? distance <= DiffHash.strictDiffThreshold : distance < DiffHash.looseDiffThreshold;
        return close && colorCosine > ColorHash.similarityThreshold;
    }

    static {
        try {
            // A load failure is ignored. The class still loads, but any native call then throws
            // UnsatisfiedLinkError.
            System.loadLibrary("lipton");
        } catch (Throwable th) {
        }
    }
}
