/*
 * Builds a fixed 64-bin colour histogram of a bitmap and compares two such histograms, given as
 * strings, by cosine similarity. colorHistogram relies on buildSortedBins, which pre-fills all 64
 * bucket keys through initBuckets and counts each pixel into one of them. It then sorts the bins
 * by key, so every histogram lists the same bins in the same order. That fixed order is what lets
 * cosineSimilarity pair values by index.
 */
package com.bramerel.cleaner.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Histogram {

    /**
     * Returns 0 for a null array or for unequal lengths. Example: [1, 0] against [1, 1] gives 1 /
     * (1 × √2) ≈ 0.707. If either side is all zeros, the denominator is zero and the result is
     * NaN.
     */
    public static double cosineSimilarity(String[] bitmap1, String[] bitmap2) {
        if (bitmap1 == null || bitmap2 == null || bitmap1.length != bitmap2.length) {
            return 0.0;
        }
        double dotProduct = 0.0, base1 = 0.0, base2 = 0.0;
        int index = 0;
        for (String temp : bitmap1) {
            int i = 0, j = 0, other = index++;
            try {
                // On a parse failure the values stay 0; if only the second string fails, i keeps
                // its parsed value and j is 0.
                i = Integer.parseInt(temp);
                j = Integer.parseInt(bitmap2[other]);
            } catch (NumberFormatException exception) {
                exception.printStackTrace();
            }
            dotProduct += i * j;
            base1 += Math.pow(i, 2.0D);
            base2 += Math.pow(j, 2.0D);
        }
        return dotProduct / (Math.sqrt(base1) * Math.sqrt(base2));
    }

    /**
     * Keys are three base-4 digits written in decimal (red hundreds, green tens, blue units), from
     * 0 to 333, 64 in all. Every key must exist before counting, or buckets.get in the counting
     * loop would return null.
     */
    private static void initBuckets(Map<Integer, Integer> buckets) {
        buckets.put(0, Integer.valueOf(0));
        buckets.put(1, Integer.valueOf(0));
        buckets.put(2, Integer.valueOf(0));
        buckets.put(3, Integer.valueOf(0));
        buckets.put(10, Integer.valueOf(0));
        buckets.put(11, Integer.valueOf(0));
        buckets.put(12, Integer.valueOf(0));
        buckets.put(13, Integer.valueOf(0));
        buckets.put(20, Integer.valueOf(0));
        buckets.put(21, Integer.valueOf(0));
        buckets.put(22, Integer.valueOf(0));
        buckets.put(23, Integer.valueOf(0));
        buckets.put(30, Integer.valueOf(0));
        buckets.put(31, Integer.valueOf(0));
        buckets.put(32, Integer.valueOf(0));
        buckets.put(33, Integer.valueOf(0));
        buckets.put(100, Integer.valueOf(0));
        buckets.put(101, Integer.valueOf(0));
        buckets.put(102, Integer.valueOf(0));
        buckets.put(103, Integer.valueOf(0));
        buckets.put(110, Integer.valueOf(0));
        buckets.put(111, Integer.valueOf(0));
        buckets.put(112, Integer.valueOf(0));
        buckets.put(113, Integer.valueOf(0));
        buckets.put(120, Integer.valueOf(0));
        buckets.put(121, Integer.valueOf(0));
        buckets.put(122, Integer.valueOf(0));
        buckets.put(123, Integer.valueOf(0));
        buckets.put(130, Integer.valueOf(0));
        buckets.put(131, Integer.valueOf(0));
        buckets.put(132, Integer.valueOf(0));
        buckets.put(133, Integer.valueOf(0));
        buckets.put(200, Integer.valueOf(0));
        buckets.put(201, Integer.valueOf(0));
        buckets.put(202, Integer.valueOf(0));
        buckets.put(203, Integer.valueOf(0));
        buckets.put(210, Integer.valueOf(0));
        buckets.put(211, Integer.valueOf(0));
        buckets.put(212, Integer.valueOf(0));
        buckets.put(213, Integer.valueOf(0));
        buckets.put(220, Integer.valueOf(0));
        buckets.put(221, Integer.valueOf(0));
        buckets.put(222, Integer.valueOf(0));
        buckets.put(223, Integer.valueOf(0));
        buckets.put(230, Integer.valueOf(0));
        buckets.put(231, Integer.valueOf(0));
        buckets.put(232, Integer.valueOf(0));
        buckets.put(233, Integer.valueOf(0));
        buckets.put(300, Integer.valueOf(0));
        buckets.put(301, Integer.valueOf(0));
        buckets.put(302, Integer.valueOf(0));
        buckets.put(303, Integer.valueOf(0));
        buckets.put(310, Integer.valueOf(0));
        buckets.put(311, Integer.valueOf(0));
        buckets.put(312, Integer.valueOf(0));
        buckets.put(313, Integer.valueOf(0));
        buckets.put(320, Integer.valueOf(0));
        buckets.put(321, Integer.valueOf(0));
        buckets.put(322, Integer.valueOf(0));
        buckets.put(323, Integer.valueOf(0));
        buckets.put(330, Integer.valueOf(0));
        buckets.put(331, Integer.valueOf(0));
        buckets.put(332, Integer.valueOf(0));
        buckets.put(333, Integer.valueOf(0));
    }

    public static int[] colorHistogram(Bitmap bitmap) {
        List<Map.Entry<Integer, Integer>> bins = buildSortedBins(bitmap);
        // Always 64 long; index 0 holds key 0 and index 63 holds key 333.
        int[] histogram = new int[bins.size()];
        int index = 0;
        for (Map.Entry<Integer, Integer> entry : bins) {
            histogram[index++] = entry.getValue().intValue();
        }
        return histogram;
    }

    private static List<Map.Entry<Integer, Integer>> buildSortedBins(Bitmap bitmap) {
        Map<Integer, Integer> buckets = new HashMap<Integer, Integer>();
        initBuckets(buckets);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                // Each channel is quantised to 4 levels; the key holds them as decimal digits (RGB).
                int key = ((Color.red(pixel) / 64) * 100) + ((Color.green(pixel) / 64) * 10) + (Color.blue(pixel) / 64);
                // A pixel (200, 70, 10) gives 200/64 = 3, 70/64 = 1 and 10/64 = 0, so bucket 310
                // gains one.
                buckets.put(Integer.valueOf(key), Integer.valueOf(buckets.get(key).intValue() + 1));
            }
        }
        // HashMap iteration order is unspecified, so the entries are sorted by ascending key to
        // give a stable bin order.
        List<Map.Entry<Integer, Integer>> entries = new ArrayList<Map.Entry<Integer, Integer>>(buckets.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<Integer, Integer>>() {
            public int compare(Map.Entry<Integer, Integer> lhs, Map.Entry<Integer, Integer> rhs) {
                return lhs.getKey().compareTo(rhs.getKey());
            }
        });
        return entries;
    }
}
