package com.bramerel.cleaner.util;

import android.graphics.Bitmap;

/**
 * Native routines from the "lipton" library. Only cvtBlurLocal runs in Java.
 */
public class Imgproc {
    public native static double cvtBlur(Bitmap bitmap);

    public native static double cvtBlur1(int[] gray, int width, int height);

    public static double cvtBlurLocal(Bitmap bitmap) {
        return BlurDetector.measure(bitmap);
    }

    public native static String cvtHash(String filepath);

    public native static String cvtHash1(Bitmap bitmap);

    public native static String cvtaHFinger(int[] gray);

    public native static String cvtaHash(Bitmap bitmap);

    public native static int hanmingDistance(String hash1, String hash2);

    public native static boolean isSimilarByHm(boolean borderline, double blur1, double blur2);

    static {
        try {
            // A load failure is ignored. The class still loads, but any native call then throws
            // UnsatisfiedLinkError.
            System.loadLibrary("lipton");
        } catch (Throwable th) {
        }
    }
}
