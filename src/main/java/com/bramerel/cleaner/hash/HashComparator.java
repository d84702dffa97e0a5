/*
 * Base for the image hashers. A hasher writes its result onto an ImageItem and later compares two
 * items using those stored fields. It holds the shared grid size, a per-instance mode flag and
 * bitmap cleanup.
 */
package com.bramerel.cleaner.hash;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.bramerel.cleaner.util.ImageItem;

public abstract class HashComparator {

  /**
   * Side of the square gray grid; 32 gives 1024 bits, or 256 hex digits.
   */
  public static int hashSize = 32;

  /**
   * BlockHash and DiffHash compute a blur score only when this is 1.
   */
  public int mode;

  public static void recycle(Bitmap bmp) {
    // Skips null and already recycled bitmaps, so the method can be called twice on one bitmap.
    if (bmp != null && !bmp.isRecycled()) bmp.recycle();
  }

  public static boolean isNotEmpty(String str) {
    return !TextUtils.isEmpty(str);
  }

  public abstract String computeHash(Bitmap bmp, ImageItem image);

  public void setMode(int mode) {
    this.mode = mode;
  }

  public abstract boolean isSimilar(boolean strict, ImageItem image1, ImageItem image2);
}
