/*
 * Pairs a face id with its cached item; the constructor leaves the thumbnail bitmap and the
 * FaceShowActivity.FaceInfo null, to be set later.
 */
package com.ralsalia.gallery3d.app.model;

import android.graphics.Bitmap;

import com.ralsalia.gallery3d.app.FaceShowActivity;
import com.ralsalia.gallery3d.data.CachedItem;

public class FaceItem {

    public int id;
    public CachedItem item;
    public Bitmap thumbnail;
    public FaceShowActivity.FaceInfo info;

    public FaceItem(int id, CachedItem item) {
        this.id = id;
        this.item = item;
        this.thumbnail = null;
        this.info = null;
    }
}
