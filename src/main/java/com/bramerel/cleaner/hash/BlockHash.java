/*
 * Builds a combined image signature and compares two images with it. computeHash first stores a
 * colour histogram through ColorHash. It then shrinks the bitmap to a grayscale grid, thresholds
 * each cell at the grid mean and packs the bits into a hex key. It also records that mean and, in
 * mode 1, a blur score. isSimilar later reads those stored fields: the key distance and histogram
 * similarity go to Imgproc, while the brightness ratio and blur score also gate pairs whose
 * modification times are far apart.
 */
package com.bramerel.cleaner.hash;

import android.graphics.Bitmap;

import com.bramerel.cleaner.util.BitmapUtils;
import com.bramerel.cleaner.util.Histogram;
import com.bramerel.cleaner.util.ImageItem;
import com.bramerel.cleaner.util.ImageUtils;
import com.bramerel.cleaner.util.Imgproc;

public class BlockHash extends HashComparator {

  private static final String TAG = DiffHash.class.getSimpleName();

  /**
   * Fills image.hash with the histogram during computeBlockHash; colorDistance later parses that
   * field.
   */
  ColorHash colorHasher = new ColorHash();
  DiffHash diffHasher = new DiffHash();

  /**
   * Returns the cosine similarity from Histogram, not a distance. Both items must already carry a
   * histogram hash, or the substring call throws.
   */
  private double colorDistance(ImageItem first, ImageItem second) {
    String hash1 = first.hash, hash2 = second.hash;
    // Strips the brackets and splits the list form, so "[3, 0, 7]" becomes {"3", "0", "7"}.
    String[] hs1 = hash1.substring(1, hash1.length() - 1).split(", "),
        hs2 = hash2.substring(1, hash2.length() - 1).split(", ");

    return Histogram.cosineSimilarity(hs1, hs2);
  }

  /**
   * Counts positions where the two hashes differ, over the second hash's length; "a3f" against
   * "a2f" gives 1. Characters past the second hash's end are ignored.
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

  /**
   * Reads a hashSize by hashSize grid from the thumbnail, so scaleToThumb must return at least 32
   * pixels on each side. A 32 by 32 grid gives 1024 bits, which become 256 hex digits.
   */
  private String computeBlockHash(Bitmap bmp, ImageItem image) {
    int height = HashComparator.hashSize,
        width = HashComparator.hashSize;

    Bitmap resized = BitmapUtils.scaleToThumb(bmp);
    colorHasher.computeHash(resized, image);
    long start = System.currentTimeMillis();

    int[] array = new int[width * height];
    for (int y = 0; y < width; y++) {
      for (int x = 0; x < height; x++) {
        int pixel = resized.getPixel(y, x);
        int gray = BitmapUtils.toGray(pixel);
        array[y * height + x] = gray;
      }
    }
    long pixel = System.currentTimeMillis();
    int average = BitmapUtils.average(array);
    long average1 = System.currentTimeMillis();

    int[] array1 = new int[width * height];
    for (int i = 0; i < array1.length; i++) {
      // A cell at or above the mean becomes 1, so a uniformly gray image hashes to all 1 bits.
      if (array[i] >= average) {
        array1[i] = 1;
      } else {
        array1[i] = 0;
      }
    }
    long e = System.currentTimeMillis();

    StringBuilder builder = new StringBuilder(width * height / 4); // a nibble on each digit
    // Packs four bits per digit, most significant first; bits 1,0,1,1 give 8+0+2+1 = 11.
    for (int i = 0; i < array1.length; i += 4) {
      builder.append(
          ImageUtils.hexDigit(array1[i] * (int) Math.pow(2, 3) +
              array1[i + 1] * (int) Math.pow(2, 2) +
              array1[i + 2] * (int) Math.pow(2, 1) +
              array1[i + 3]));
    }
    long hex = System.currentTimeMillis();

    String hash = builder.toString();

    double threshold = 0;
    // The blur score stays 0 unless mode is 1 and a bitmap exists; any failure inside cvtBlur also
    // leaves 0.
    if (bmp != null && mode == 1) {
      try {
        threshold = Imgproc.cvtBlur(bmp);
      } catch (Exception ignored) {
      }
    }

    recycle(resized);
    // The caller's bitmap is recycled here, so it cannot be drawn or hashed again after this call.
    recycle(bmp);

    if (image != null) {
      image.score = threshold;
      // order keeps the mean gray level, which isSimilar later uses as a brightness ratio.
      image.order = average;
      image.key = builder.toString();
    }

    return hash;
  }

  @Override
  public String computeHash(Bitmap bmp, ImageItem image) {
    return computeBlockHash(bmp, image);
  }

  /**
   * Any exception from Imgproc is swallowed and counts as not similar.
   */
  public boolean isSimilar(boolean strict, double distance, double diffHashResult) {
    boolean result = false;
    try {
      result = Imgproc.isSimilarByHm(strict, distance, diffHashResult);
    } catch (Exception e) {

    }

    return result;
  }

  @Override
  public boolean isSimilar(boolean strict, ImageItem image1, ImageItem image2) {

    // Both items must already hold key and hash from computeHash, or the comparisons throw.
    int distance = hammingDistance(image1.key, image2.key);
    double diffHashResult = colorDistance(image1, image2);
    // For example, means of 100 and 110 give about 0.91 and pass; 100 and 130 give about 0.77 and
    // fail. A zero second mean yields infinity or NaN, which fails.
    double ratio = (double) image1.order / image2.order;
    boolean aRatio = ratio < 1.2 && ratio > 0.8;
    // Items whose dateModified values differ by less than 3 skip the ratio and blur checks.
    boolean close = (Math.abs(image1.dateModified - image2.dateModified) < 3);
    boolean aScore = true;

    boolean result = false;
    if (close) {
      result = isSimilar(strict, distance, diffHashResult);
    } else {
      // Blur scores that differ by more than 5 reject the pair.
      aScore = !(Math.abs(image1.score - image2.score) > DiffHash.strictDiffThreshold);
      result = isSimilar(strict, distance, diffHashResult) && aRatio && aScore;
    }
    return result;
  }
}
