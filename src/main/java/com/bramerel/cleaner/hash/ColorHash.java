/*
 * Hashes an image into its colour histogram, kept as the list text of Arrays.toString, and stores
 * that text in the item's hash field. Two images match when the cosine similarity of their parsed
 * histograms exceeds a fixed cut-off.
 */
package com.bramerel.cleaner.hash;

import android.graphics.Bitmap;

import com.bramerel.cleaner.util.Histogram;
import com.bramerel.cleaner.util.ImageItem;

import java.util.Arrays;

public class ColorHash extends HashComparator {

  private static final String TAG = ColorHash.class.getSimpleName();

  /**
   * The cosine similarity must be strictly greater than this value for a match.
   */
  public static double similarityThreshold = 0.9638506770133972;

  @Override
  public String computeHash(Bitmap bitmap, ImageItem image) {
    String ret = Arrays.toString(Histogram.colorHistogram(bitmap));
    if (image != null) {
      image.hash = ret;
    }
    return ret;
  }

  @Override
  public boolean isSimilar(boolean strict, ImageItem image1, ImageItem image2) {
    // Compares the items' hash fields, so computeHash must have run on both items first.
    return isSimilarHash(strict, image1.hash, image2.hash);
  }

  public boolean isSimilarHash(boolean strict, String hash1, String hash2) {
    boolean aColor = true;
    // A null or empty hash on either side always returns false.
    if (isNotEmpty(hash1) && isNotEmpty(hash2)) {
      // colorDistance
      String[] hs1 = hash1.substring(1, hash1.length() - 1).split(", "),
          hs2 = hash2.substring(1, hash2.length() - 1).split(", ");
      double distance = Histogram.cosineSimilarity(hs1, hs2);
      aColor = (distance > similarityThreshold);
    } else {
      aColor = false;
    }

    return aColor;
  }
}
