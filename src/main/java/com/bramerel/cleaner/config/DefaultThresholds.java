/*
 * Supplies fixed scan limits: a 320 by 240 pixel area, one day in seconds, a group setting of 1,
 * and 1000 per item.
 */
package com.bramerel.cleaner.config;

public class DefaultThresholds implements Thresholds {

  public DefaultThresholds() {
  }

  @Override
  public int getImageArea() {
    return 320 * 240;
  }

  @Override
  public int getMaxAgeSeconds() {
    return 60 * 60 * 24;
  }

  @Override
  public int getMinGroupSize() {
    return 1;
  }

  @Override
  public int getDelayPerItem() {
    return 1000;
  }

}
