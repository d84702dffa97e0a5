/*
 * Holds one burst-shot entry: its selection flag, its index and its cached item; the constructor
 * leaves the thumbnail and the BurstShotActivity.BurstInfo null, to be filled later.
 */
package com.ralsalia.gallery3d.app.model;

import android.graphics.Bitmap;

import com.ralsalia.gallery3d.app.BurstShotActivity;
import com.ralsalia.gallery3d.data.CachedItem;

public class BurstItem {
    public boolean selected;
    public int index;
    public CachedItem item;
    public Bitmap thumbnail;
    public BurstShotActivity.BurstInfo info;

    public BurstItem(boolean selected, int index, CachedItem item) {
        this.selected = selected;
        this.index = index;
        this.item = item;
        this.thumbnail = null;
        this.info = null;
    }
}
