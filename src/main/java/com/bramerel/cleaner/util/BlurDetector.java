/*
 * Scores sharpness as the sum of grey-level gradients from each pixel to its right and lower
 * neighbours; Imgproc.cvtBlur divides this sum by the pair count.
 */
package com.bramerel.cleaner.util;

import android.graphics.Bitmap;

public class BlurDetector {

    public static double measure(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        StringBuilder sb = new StringBuilder();
        double var = 0.0D;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                sb.append(bitmap.getPixel(x, y) + ",");
                // The last row and column add nothing. Integer division runs before the root:
                // differences 3 and 4 give 25/2 = 12, about 3.46.
                if (x < width - 1 && y < height - 1) {
                    int nextX = toGray(bitmap.getPixel(x + 1, y));
                    int nextY = toGray(bitmap.getPixel(x, y + 1));
                    int current = toGray(bitmap.getPixel(x, y));
                    int i = Math.abs(nextX - current);
                    int j = Math.abs(nextY - current);
                    var += Math.sqrt(((i * i) + (j * j)) / 2);
                }
            }
        }
        return var;
    }

    public static int toGray(int pixel) {
        // Same weights as BitmapUtils.toGray, read straight from the packed ARGB bits; alpha is
        // ignored.
        return (int) ((((double) ((pixel >> 16) & 255)) * 0.3d) + (((double) ((pixel >> 8) & 255)) * 0.59d) + (((double) (pixel & 255)) * 0.11d));
    }
}
