/*
 * Makes a bit hash from a hashSize-square grayscale thumbnail, thresholded at its mean and written
 * as hex digits. computeDiffHash stores the hex key, the mean gray level and, in mode 1, a blur
 * score on the item. isSimilarBits then accepts a pair when the key Hamming distance is under a
 * strict or loose limit and the two means are within a 0.8 to 1.2 ratio.
 */
package com.bramerel.cleaner.hash;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.bramerel.cleaner.util.BitmapUtils;
import com.bramerel.cleaner.util.ImageItem;
import com.bramerel.cleaner.util.ImageUtils;
import com.bramerel.cleaner.util.Imgproc;

public class DiffHash extends HashComparator {
  private static final String TAG = DiffHash.class.getSimpleName();
  /**
   * Strict pairs pass with up to 5 differing digits, since the test uses <=.
   */
  public static int strictDiffThreshold = 5;
  /**
   * Loose pairs use <, so at most 9 differing digits pass.
   */
  public static int looseDiffThreshold = 10;

  /**
   * Counts differing characters over the second hash's length; returns 0 when the first hash is
   * shorter.
   */
  public static int hammingDistance(String first, String second) {
    int diff = 0;                            // Count of different digits
    int s1 = first.length(), s2 = second.length();
    // A first hash shorter than the second is not compared at all
    if (s1 < s2) {
      s2 = 0;
    }

    char digit1, digit2;
    for (int n = 0; n < s2; n++) {          // For each digit
      digit1 = first.charAt(n);
      digit2 = second.charAt(n);

      if (digit1 != digit2) {
        diff++;
      }
    }

    return diff;
  }

  @Override
  public String computeHash(Bitmap bmp, ImageItem image) {
    return computeDiffHash(bmp, image);
  }

  public String computeDiffHash(Bitmap bmp, ImageItem hashimage) {
    int height = HashComparator.hashSize,
        width = HashComparator.hashSize;

    // The thumbnail is requested at hashSize on each side, 32 by default, giving 1024 cells and
    // 256 hex digits.
    Bitmap resized = BitmapUtils.extractThumb(bmp, height, width);

    int[] array = new int[width * height];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int pixel = resized.getPixel(y, x);
        int gray = BitmapUtils.toGray(pixel);
        array[y * width + x] = gray;
      }
    }

    int average = BitmapUtils.average(array);

    int[] array1 = new int[width * height];
    for (int i = 0; i < array1.length; i++) {
      // Cells at or above the mean set a 1 bit; the hash therefore depends on relative, not
      // absolute, brightness.
      if (array[i] >= average) {
        array1[i] = 1;
      } else {
        array1[i] = 0;
      }
    }
    StringBuffer buffer = new StringBuffer(); // a nibble on each digit
    // Each group of four bits becomes one hex digit, most significant first; 0,1,1,0 gives 6.
    for (int i = 0; i < array1.length; i += 4) {
      buffer.append(
          ImageUtils.hexDigit(array1[i] * (int) Math.pow(2, 3) +
              array1[i + 1] * (int) Math.pow(2, 2) +
              array1[i + 2] * (int) Math.pow(2, 1) +
              array1[i + 3]));
    }

    double threshold = 0;
    // The blur score is computed from the full-size bitmap, and only in mode 1; failures leave it
    // at 0.
    if (bmp != null && mode == 1) {
      try {
        threshold = Imgproc.cvtBlur(bmp);
      } catch (Exception ignored) {
      }
    }

    recycle(resized);
    // Both the thumbnail and the caller's bitmap are recycled, so neither may be used afterwards.
    recycle(bmp);

    if (hashimage != null) {
      hashimage.score = threshold;
      hashimage.order = average;
      hashimage.key = buffer.toString();
    }
    return buffer.toString();
  }

  @Override
  public boolean isSimilar(boolean strict, ImageItem image1, ImageItem image2) {
    boolean result = false;
    result = isSimilarBits(strict, image1, image2);
    return result;
  }

  public boolean isSimilarBits(boolean strict, ImageItem image1, ImageItem image2) {
    boolean result = false;
    // An item without a key, such as one whose thumbnail failed to load, never matches.
    if (TextUtils.isEmpty(image1.key) || TextUtils.isEmpty(image2.key)) return false;

    String hash1, hash2;
    hash1 = image1.key;
    hash2 = image2.key;

    int distance = hammingDistance(hash1, hash2);
    // order holds each image's mean gray; means of 90 and 100 give 0.9 and pass.
    double ratio = (double) image1.order / image2.order;
    boolean r = ratio < 1.2 && ratio > 0.8;
    if (strict) {
      // For example, 5 differing digits pass in strict mode but 6 fail; in loose mode 10 fail.
      result = (distance <= strictDiffThreshold) && r;
    } else {
      result = (distance < looseDiffThreshold) && r;
    }

    return result;
  }
}
