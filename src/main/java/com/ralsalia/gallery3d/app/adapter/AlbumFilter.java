package com.ralsalia.gallery3d.app.adapter;

import android.database.Cursor;
import android.widget.Filter;

/*
 * A filter which filters an {@link CursorSource} with a
 * constraint provided by the user. The result of the filter is a {@link Cursor}.
 */
class AlbumFilter extends Filter {

    CursorSource source;

    AlbumFilter(CursorSource source) {
        this.source = source;
    }

    /**
     * Provides and receives the cursors handled by this filter.
     */
    interface CursorSource {
        /* Returns a cursor over all the results matching <code>constraint</code>. */
        Cursor queryCursor(CharSequence constraint);

        /* Converts the results of the query to return to the caller of performFiltering() */
        CharSequence convertToString(Cursor cursor);

        /* Invalidates the current cursor and notifies the cursor to the source. */
        void changeCursor(Cursor cursor);

        /* Returns the current cursor. */
        Cursor getCursor();
    }

    /**
     * Converts the query of the filtered result to a CharSequence.
     * @param resultValue The value of the filter result
     */
    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return source.convertToString((Cursor) resultValue);
    }

    /**
     * Perform the task of querying the source based on the constraint set
     * @param constraint The query to use to populate the list
     */
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        // Runs on the filter's worker thread. A null cursor yields count 0 and null values.
        Cursor cursor = source.queryCursor(constraint);
        FilterResults results = new FilterResults();
        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }
        return results;
    }

    /**
     * Display the results obtained from performFiltering()
     * @param constraint Used to constrain the values in performFiltering()
     * @param results The same instance of {@link FilterResults} returned
     *         by performFiltering().
     */
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Runs on the UI thread. A null result keeps the current cursor, and the same cursor is
        // never passed back, so it is not invalidated.
        Cursor oldCursor = source.getCursor();
        if (results.values != null && results.values != oldCursor) {
            source.changeCursor((Cursor) results.values);
        }
    }
}
