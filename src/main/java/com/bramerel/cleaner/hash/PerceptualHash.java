/*
 * Delegates hashing to Imgproc.cvtaHash and hands the result to the item through parseHash.
 * Similarity is an Imgproc Hamming distance on the items' key fields, tested against a limit that
 * is inclusive.
 */
package com.bramerel.cleaner.hash;

import android.graphics.Bitmap;

import com.bramerel.cleaner.util.ImageItem;
import com.bramerel.cleaner.util.Imgproc;

public class PerceptualHash extends HashComparator {

  private static final String TAG = PerceptualHash.class.getSimpleName();

  /**
   * The strict and loose limits are both 10, so the strict flag currently gives the same answer.
   */
  public static int strictThreshold = 10;
  public static int looseThreshold = 10;

  public static boolean checkHammingDistance(boolean strict, String first, String second) {
    boolean result = false;
    // A distance of exactly 10 still counts as similar, since the comparisons use <=.
    int distance = Imgproc.hanmingDistance(first, second);
    if (strict) {
      result = (distance <= strictThreshold);
    } else {
      result = (distance <= looseThreshold);
    }

    return result;
  }

  @Override
  public String computeHash(Bitmap bitmap, ImageItem image) {
    String hash = "";

    hash = Imgproc.cvtaHash(bitmap);
    if (image != null) {
      // The hash reaches the item only through parseHash; isSimilar later compares the items' key
      // fields.
      image.parseHash(hash);
    }

    return hash;
  }

  @Override
  public boolean isSimilar(boolean strict, ImageItem image1, ImageItem image2) {
    return isSimilarHash(strict, image1.key, image2.key);
  }

  public boolean isSimilarHash(boolean strict, String hash1, String hash2) {
    return checkHammingDistance(strict, hash1, hash2);
  }
}
