/*
 * Static helpers for duplicate cleanup. They map nibbles to hex characters, compare two images'
 * file sizes and pick the one image of a group to keep by score. They also order images newest
 * first and delete an image through MediaStore, falling back to a plain file delete. keepExtreme
 * works through the selected and locked flags that ImageGroup's selection methods read.
 */
package com.bramerel.cleaner.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ImageUtils {
    /**
     * Maps 0 to 15 onto lowercase hex digits; any other value gives a space.
     */
    public static char hexDigit(int digit) {
        switch (digit) {
            case 0:
                return '0';
            case 1:
                return '1';
            case 2:
                return '2';
            case 3:
                return '3';
            case 4:
                return '4';
            case 5:
                return '5';
            case 6:
                return '6';
            case 7:
                return '7';
            case 8:
                return '8';
            case 9:
                return '9';
            case 10:
                return 'a';
            case 11:
                return 'b';
            case 12:
                return 'c';
            case 13:
                return 'd';
            case 14:
                return 'e';
            case 15:
                return 'f';
            default:
                return ' ';
        }
    }

    /**
     * Size difference relative to the larger file: sizes 800 and 1000 give 200 / 1000 = 0.2.
     * Argument order does not matter, and two zero sizes give 0.
     */
    public static float relativeDifference(ImageItem i, ImageItem j) {
        double diff;
        double base;
        if (j.size > i.size) {
            diff = (double) (j.size - i.size);
            base = (double) j.size;
        } else {
            diff = (double) (i.size - j.size);
            base = (double) i.size;
        }
        if (base != 0.0) {
            return (float) (diff / base);
        }
        return 0.0f;
    }

    // Marks every item, then unmarks and locks the one with the highest (or lowest) score.
    public static void keepExtreme(ImageGroup imageGroup, boolean max) {
        // The comparators mark items as they compare them, and Collections.max and min compare
        // each element against the current best, so with two or more items all are marked. A
        // one-item group gets no comparison and ends unmarked and locked. On equal scores the
        // first such item in the list is the one kept.
        if (imageGroup != null && imageGroup.getItems() != null && !imageGroup.getItems().isEmpty()) {
            ImageItem imageItem = max ? Collections.max(imageGroup.getItems(), new Comparator<ImageItem>() {
                public int compare(ImageItem lhs, ImageItem rhs) {
                    lhs.selected = true;
                    rhs.selected = true;
                    return Double.valueOf(lhs.score).compareTo(Double.valueOf(rhs.score));
                }
            }) : Collections.min(imageGroup.getItems(), new Comparator<ImageItem>() {
                public int compare(ImageItem lhs, ImageItem rhs) {
                    lhs.selected = true;
                    rhs.selected = true;
                    return Double.valueOf(lhs.score).compareTo(Double.valueOf(rhs.score));
                }
            });
            imageItem.selected = false;
            imageItem.locked = true;
        }
    }

    public static void sortByDate(List<ImageItem> list) {
        if (list != null && !list.isEmpty()) {
            Collections.sort(list, new Comparator<ImageItem>() {
                public int compare(ImageItem o1, ImageItem o2) {
                    // Newest dateModified first; equal dates put the higher mediaId first.
                    if (o1.dateModified == o2.dateModified) {
                        return Double.valueOf((double) o2.mediaId).compareTo(Double.valueOf((double) o1.mediaId));
                    }
                    return Double.valueOf((double) o2.dateModified).compareTo(Double.valueOf((double) o1.dateModified));
                }
            });
        }
    }

    public static boolean isSmaller(long first, long second) {
        return first < second;
    }

    public static boolean deleteImage(Context context, String path) {
        Cursor cursor = null;
        try {
            if (context == null || TextUtils.isEmpty(path)) return false;
            boolean deleted = false;
            // Looks up the MediaStore row whose _data column equals the path.
            cursor = MediaStore.Images.Media.query(context.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=?", new String[]{path}, null);
            if (cursor.moveToFirst()) {
                Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
                // Counts as success only when exactly one row was removed.
                deleted = context.getContentResolver().delete(uri, null, null) == 1;
            } else {
                // With no MediaStore row, the file is deleted straight from storage.
                deleted = new File(path).delete();
            }
            if (cursor != null) {
                cursor.close();
            }
            return deleted;
        } catch (Exception e) {
            // Any exception closes the cursor and reports failure; other throwables below also
            // close it but are rethrown.
            if (cursor != null) {
                cursor.close();
            }
            return false;
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
    }
}
