/*
 * Carries one image's MediaStore id, path, size and date, plus the hash key, score and selection
 * state used for grouping.
 */
package com.bramerel.cleaner.util;

import android.text.TextUtils;

public class ImageItem {
    public String hash;
    public String key;
    public long mediaId;
    public double score;
    public String path;
    public long size = 0L;
    public int order;
    public boolean selected;
    public boolean locked;
    public boolean loaded = false;
    public long dateModified;

    public ImageItem() {
    }

    public ImageItem(String key, String path) {
        this.key = key;
        this.path = path;
    }

    /**
     * Splits on '-': "abc-0.75" sets key "abc" and score 0.75. Without a dash only the key
     * changes, and an empty input changes nothing.
     */
    public void parseHash(String hash1) {
        if (!TextUtils.isEmpty(hash1)) {
            String[] strings = hash1.split("-");
            this.key = strings[0];
            if (strings.length > 1 && strings[1] != null) {
                this.score = Double.parseDouble(strings[1]);
            }
        }
    }
}
