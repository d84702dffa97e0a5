/*
 * Turns a byte count into a value string and unit label written into a two-slot array: slot 1 gets
 * B, KB, MB or GB and slot 0 the scaled value, with fewer decimals as it grows.
 */
package com.ralsalia.gallery3d.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public final class SizeFormatter {
  static DecimalFormat oneDecimalFormat;
  static DecimalFormat twoDecimalFormat;
  static DecimalFormat wholeFormat;

  static String unitB;
  static String unitGB;
  static String unitKB;
  static String unitMB;

  static {
    oneDecimalFormat = new DecimalFormat("#0.0");

    // All three formats get these symbols, so output uses '.' as separator in any locale.
    DecimalFormatSymbols localDecimalFormatSymbols = oneDecimalFormat.getDecimalFormatSymbols();
    localDecimalFormatSymbols.setDecimalSeparator('.');

    oneDecimalFormat.setDecimalFormatSymbols(localDecimalFormatSymbols);

    wholeFormat = new DecimalFormat("#0");
    wholeFormat.getDecimalFormatSymbols().setDecimalSeparator('.');
    wholeFormat.setDecimalFormatSymbols(localDecimalFormatSymbols);

    twoDecimalFormat = new DecimalFormat("#0.00");
    twoDecimalFormat.getDecimalFormatSymbols().setDecimalSeparator('.');
    twoDecimalFormat.setDecimalFormatSymbols(localDecimalFormatSymbols);

    unitB = "B";
    unitKB = "KB";
    unitMB = "MB";
    unitGB = "GB";
  }

  /**
   * formatedSize needs at least two slots; negative sizes take the byte branch.
   */
  public static void formatSize(long size, String[] formatedSize)
  {
      float usedSize;

      // Units switch at 1000 but divide by 1024: 1500 bytes gives 1.46 KB. GB is the top unit.
      if(size >= 1000L)
      {
          formatedSize[1] = unitKB;
          usedSize = (float) ((double) size / 1024.0);

          if(usedSize >= 1000.0F)
          {
              usedSize /= 1024.0F;
              formatedSize[1] = unitMB;
          }

          if(usedSize >= 1000.0F)
          {
              usedSize /= 1024.0F;
              formatedSize[1] = unitGB;
          }
      }
      else
      {
          // From 100 to 999 bytes the value is already in KB, so 500 gives 0.49.
          if(size < 100L)
          {
              usedSize = size;
              formatedSize[1] = unitB;
          }
          else
          {
              usedSize = (float) ((double) size / 1024.0);
              formatedSize[1] = unitKB;
          }
      }

      // Above 100 shows no decimals, above 10 one, otherwise two; 2048 bytes gives 2.00 KB.
      if(usedSize > 100.0F)
      {
          formatedSize[0] = wholeFormat.format(usedSize).replaceAll("-", ".");
      }
      else if(usedSize > 10.0F)
      {
          formatedSize[0] = oneDecimalFormat.format(usedSize).replaceAll("-", ".");
      }
      else
      {
          formatedSize[0] = twoDecimalFormat.format(usedSize).replaceAll("-", ".");
      }
  }
}
