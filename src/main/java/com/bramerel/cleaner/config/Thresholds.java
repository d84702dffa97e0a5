/*
 * Contract for the four numeric limits that a scan reads from its configuration.
 */
package com.bramerel.cleaner.config;

public interface Thresholds {

  int getImageArea();

  int getMaxAgeSeconds();

  int getMinGroupSize();

  int getDelayPerItem();
}
