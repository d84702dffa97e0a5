/*
 * Euclidean distance between two points, e.g. (0,0) and (3,4) give 5.
 */
package com.zalvilor.android.cameralib.util;

public class GeometryUtils {
    public static double distance(double x1, double y1, double x2, double y2) {
        double dx = Math.abs(x2 - x1);
        double dy = Math.abs(y2 - y1);
        return Math.sqrt(dx * dx + dy * dy);
    }
}
