/*
 * Checked exception for image failures, adding nothing to its BaseException parent.
 */
package com.bramerel.cleaner.exception;

public class ImageException extends BaseException {

  public ImageException() {
    super();
  }
}
