package com.ralsalia.gallery3d.app.loader;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import com.ralsalia.gallery3d.app.fragment.GalleryFragment;

/**
 * Cursor loader that knows the layout state of the page it loads for, so a reload after a state
 * change can group its rows to match.
 */
public abstract class CursorLoaderBase extends CursorLoader {
    protected volatile GalleryFragment.State state;

    public CursorLoaderBase(Context context, Uri uri, String[] projection, String selection,
                            String[] selectionArgs, String sortOrder, GalleryFragment.State state) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        this.state = state;
    }

    public void setState(GalleryFragment.State state) {
        this.state = state;
    }
}
