/*
 * Drives a support-library Loader over the MediaStore Files table and feeds each resulting cursor
 * to a CursorRecyclerAdapter. When loading finishes, the cursor is swapped into the adapter, the
 * fragment's layout visibility is set from whether any rows came back, and the fragment is
 * refreshed; a reset swaps in null. The constructor registers a grouping listener with
 * PictureGroupManager that stays registered until release() is called.
 */
package com.ralsalia.gallery3d.app.moments;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.ralsalia.gallery3d.app.adapter.CursorRecyclerAdapter;
import com.ralsalia.gallery3d.app.fragment.GalleryFragment;
import com.ralsalia.gallery3d.app.loader.CursorLoaderBase;
import com.ralsalia.gallery3d.app.loader.MediaCursorLoader;
import com.ralsalia.gallery3d.picturegrouping.PictureGroupManager;
import com.ralsalia.gallery3d.util.ComponentInitializer;

public class CursorLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = CursorLoaderCallbacks.class.getSimpleName();
    private GalleryFragment fragment;
    private CursorRecyclerAdapter adapter;
    private CursorLoaderBase loader;
    private GroupingCallback groupingCallback;

    private StringBuffer logBuffer = new StringBuffer();

    /**
     * Registers with the PictureGroupManager singleton at once; release() is the only place that
     * unregisters.
     */
    public CursorLoaderCallbacks(GalleryFragment fragment, CursorRecyclerAdapter adapter) {
        this.fragment = fragment;
        this.adapter = adapter;
        groupingCallback = new GroupingCallback();
        PictureGroupManager.getInstance().addListener(groupingCallback);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri contentUri = MediaStore.Files.getContentUri("external");
        String[] mContentProjection = ComponentInitializer.getGalleryProjection();
        String mSelection = "( media_type=1 OR media_type=3 )";
        String sortOrder = "datetaken DESC, _id DESC";
        loader = new MediaCursorLoader(fragment, contentUri, mContentProjection, mSelection,
                null, sortOrder, id);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        this.onCursorLoaded(loader, data);
        return;

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
        return;

    }

    /**
     * A null cursor is ignored, leaving the adapter's current cursor and the fragment untouched.
     * Otherwise setLayoutVisible gets true only when the cursor has no rows, and the fragment is
     * refreshed after the swap.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {

        if (cursor != null) {
            adapter.swapCursor(cursor);

            if (cursor != null && cursor.getCount() != 0) {
                fragment.setLayoutVisible(false);
            } else {
                fragment.setLayoutVisible(true);
            }
            fragment.refresh();
        }
    }

    /**
     * Stops listening to grouping changes once the page is gone.
     */
    public void release() {
        PictureGroupManager.getInstance().removeListener(groupingCallback);
    }

    /**
     * Only sets its public changed flag; nothing in this class clears it.
     */
    public class GroupingCallback implements PictureGroupManager.GroupingListener {
        public boolean changed = false;

        @Override
        public void onGroupingChanged() {
            changed = true;
        }
    }
}
