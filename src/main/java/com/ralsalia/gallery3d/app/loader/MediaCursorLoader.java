package com.ralsalia.gallery3d.app.loader;

import android.database.Cursor;
import android.net.Uri;

import com.ralsalia.gallery3d.app.fragment.GalleryFragment;
import com.ralsalia.gallery3d.app.moments.DateSectionAdapter;
import com.ralsalia.gallery3d.app.moments.LocationSectionAdapter;

/**
 * Loads the moments rows and hands them on with their headers: one per month in the month layout,
 * one per day (with its place) in the day and staggered layouts.
 */
public class MediaCursorLoader extends CursorLoaderBase {

    public MediaCursorLoader(GalleryFragment fragment, Uri uri, String[] projection, String selection,
                             String[] selectionArgs, String sortOrder, int id) {
        super(fragment.getActivity(), uri, projection, selection, selectionArgs, sortOrder, fragment.getState());
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = super.loadInBackground();
        if (cursor == null) {
            return null;
        }
        if (state == GalleryFragment.State.MONTH) {
            return new DateSectionAdapter(getContext(), cursor);
        }
        return new LocationSectionAdapter(getContext(), cursor);
    }
}
