/*
 * Checked exception root carrying no message or cause; ImageException extends it.
 */
package com.bramerel.cleaner.exception;

public class BaseException extends Exception {

  public BaseException() {
    super();
  }

}
