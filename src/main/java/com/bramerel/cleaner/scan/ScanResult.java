/*
 * Carries either one scanned item with its position or the final list of groups from ScanThread to
 * the handler.
 */
package com.bramerel.cleaner.scan;

import com.bramerel.cleaner.util.ImageGroup;
import com.bramerel.cleaner.util.ImageItem;

import java.util.List;

public class ScanResult {

  public List<ImageGroup> groups;
  public ImageItem image;
  public int index;

  /**
   * Per-item result; groups stays null.
   */
  public ScanResult(int index, ImageItem image) {
    this.index = index;
    this.image = image;
  }

  /**
   * Final result; image stays null and index stays 0.
   */
  public ScanResult(List<ImageGroup> groups) {
    this.groups = groups;
  }
}
