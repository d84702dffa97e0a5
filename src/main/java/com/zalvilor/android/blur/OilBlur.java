/*
 * Applies an oil-paint effect synchronously and leaves the input bitmap unchanged. applyOilEffect
 * reads the pixels, has oil rewrite them, then writes them into a mutable ARGB_8888 copy. It
 * returns null for a null, empty or recycled input, a failed copy or an out-of-memory error. oil
 * keeps per-level counts and colour sums for a square window and slides that window along each row
 * with addColumn.
 */
package com.zalvilor.android.blur;

import android.graphics.Bitmap;

import java.util.Arrays;

/**
 * Oil Blur Effect
 */
public class OilBlur {

    public static Bitmap applyOilEffect(Bitmap bitmap, int radius) {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0 || bitmap.isRecycled()) {
            return null;
        }
        Bitmap result = null;

        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int size = width * height;
            int[] buf = new int[size];

            bitmap.getPixels(buf, 0, width, 0, 0, width, height);

            oil(buf, width, height, radius);

            result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (result == null) {
                return result;
            }

            result.setPixels(buf, 0, width, 0, 0, width, height);
        } catch (OutOfMemoryError e) {
            System.gc();
        }  catch (Exception e) {
            // ignore
        }
        return result;
    }

    /** Intensity levels the neighbourhood is sorted into. */
    private static final int LEVELS = 20;

    /**
     * Oil paint in place: each pixel takes the mean colour of the most common intensity level in
     * the square of radius pixels around it (alpha kept); 0 or less leaves the pixels as they are.
     */
    private static void oil(int[] pixels, int w, int h, int radius) {
        if (radius <= 0) {
            return;
        }
        int[] src = pixels.clone();
        int[] level = new int[src.length];
        for (int i = 0; i < src.length; i++) {
            int p = src[i];
            // Maps R + G + B (0..765) into one of LEVELS bins: mid grey 128 gives 384 * 20 / 768 =
            // 10 and white gives 19, so the index stays below LEVELS.
            level[i] = (((p >> 16) & 0xff) + ((p >> 8) & 0xff) + (p & 0xff)) * LEVELS / (3 * 256);
        }
        int[] count = new int[LEVELS];
        int[] r = new int[LEVELS];
        int[] g = new int[LEVELS];
        int[] b = new int[LEVELS];
        for (int y = 0; y < h; y++) {
            int y0 = Math.max(0, y - radius);
            int y1 = Math.min(h - 1, y + radius);
            Arrays.fill(count, 0);
            Arrays.fill(r, 0);
            Arrays.fill(g, 0);
            Arrays.fill(b, 0);
            // The window for x = 0 holds columns 0 to radius, clipped to the width, and rows y0 to
            // y1.
            for (int x = 0; x <= Math.min(w - 1, radius); x++) {
                addColumn(src, level, w, x, y0, y1, 1, count, r, g, b);
            }
            for (int x = 0; x < w; x++) {
                int best = 0;
                // Strict > lets the lowest level win ties. The current column is always inside the
                // window, so count[best] is positive and n is never zero.
                for (int l = 1; l < LEVELS; l++) {
                    if (count[l] > count[best]) {
                        best = l;
                    }
                }
                int n = count[best];
                pixels[y * w + x] = (src[y * w + x] & 0xff000000) | (r[best] / n) << 16 | (g[best] / n) << 8 | (b[best] / n);
                // Moving to x + 1 removes column x - radius and adds column x + radius + 1 when
                // they exist; with radius 1 and width 4, the windows are columns 0-1, 0-2, 1-3 and
                // 2-3.
                if (x - radius >= 0) {
                    addColumn(src, level, w, x - radius, y0, y1, -1, count, r, g, b);
                }
                if (x + radius + 1 < w) {
                    addColumn(src, level, w, x + radius + 1, y0, y1, 1, count, r, g, b);
                }
            }
        }
    }

    /**
     * Adds (sign 1) or removes (sign -1) rows y0..y1 of one column in the histograms, reading the
     * untouched copy.
     */
    private static void addColumn(int[] src, int[] level, int w, int x, int y0, int y1, int sign,
            int[] count, int[] r, int[] g, int[] b) {
        for (int y = y0; y <= y1; y++) {
            int p = src[y * w + x];
            int l = level[y * w + x];
            count[l] += sign;
            r[l] += sign * ((p >> 16) & 0xff);
            g[l] += sign * ((p >> 8) & 0xff);
            b[l] += sign * (p & 0xff);
        }
    }
}
