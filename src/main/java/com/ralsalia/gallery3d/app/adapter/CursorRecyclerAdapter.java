/*
 * Adapts an Android Cursor to a RecyclerView, with one item per row; a subclass draws each item in
 * bindView after the cursor has been moved to that position. Two observers are registered on
 * whichever cursor is current, and they keep the list in step. A content or data-set change
 * triggers notifyDataSetChanged, while invalidation marks the data invalid and reports every item
 * as removed. The dataValid flag gates counts, ids and binding, so a null or invalidated cursor
 * shows zero items. swapCursor moves the observers from the old cursor to the new one, and
 * changeCursor also closes the old one.
 */
package com.ralsalia.gallery3d.app.adapter;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements Filterable, AlbumFilter.CursorSource {
    private Cursor cursor;
    private boolean dataValid;
    private int idColumn;
    private CursorContentObserver contentObserver;
    private DataSetObserver dataSetObserver;
    private AlbumFilter filter;
    private FilterQueryProvider filterQueryProvider;

    public CursorRecyclerAdapter(Cursor c) {
        this.initCursor(c);
    }

    /**
     * The cursor must have an "_id" column, or getColumnIndexOrThrow throws. A null cursor leaves
     * idColumn at -1 and dataValid false, so the list is empty. Both observers are created even
     * then, so that swapCursor can register them later.
     */
    void initCursor(Cursor c) {
        boolean cursorPresent = c != null;
        this.cursor = c;
        this.dataValid = cursorPresent;
        this.idColumn = cursorPresent ? c.getColumnIndexOrThrow("_id") : -1;
        this.contentObserver = new CursorRecyclerAdapter.CursorContentObserver();
        this.dataSetObserver = new CursorRecyclerAdapter.CursorDataSetObserver();
        if (cursorPresent) {
            if (this.contentObserver != null) {
                c.registerContentObserver(this.contentObserver);
            }

            if (this.dataSetObserver != null) {
                c.registerDataSetObserver(this.dataSetObserver);
            }
        }

    }

    public abstract void bindView(VH holder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Binding while the data is invalid throws, rather than drawing rows from a stale cursor.
        if (!this.dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        } else if (!this.cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn\'t move cursor to position " + position);
        } else {
            this.bindView(holder, this.cursor);
        }
    }

    @Override
    public int getItemCount() {
        return this.dataValid && this.cursor != null ? this.cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Moves the shared cursor as a side effect and returns 0 when the data is invalid or the
        // position is out of range.
        return this.dataValid && this.cursor != null && this.cursor.moveToPosition(position) ? this.cursor.getLong(this.idColumn) : 0L;
    }

    @Override
    public Cursor getCursor() {
        return this.cursor;
    }

    @Override
    public void changeCursor(Cursor cursor) {
        Cursor old = this.swapCursor(cursor);
        if (old != null) {
            old.close();
        }

    }

    public Cursor swapCursor(Cursor newCursor) {
        // Passing the current cursor again returns null, so changeCursor does not close the cursor
        // that is still in use.
        if (newCursor == this.cursor) {
            return null;
        } else {
            Cursor oldCursor = this.cursor;
            if (oldCursor != null) {
                if (this.contentObserver != null) {
                    oldCursor.unregisterContentObserver(this.contentObserver);
                }

                if (this.dataSetObserver != null) {
                    oldCursor.unregisterDataSetObserver(this.dataSetObserver);
                }
            }

            this.cursor = newCursor;
            if (newCursor != null) {
                if (this.contentObserver != null) {
                    newCursor.registerContentObserver(this.contentObserver);
                }

                if (this.dataSetObserver != null) {
                    newCursor.registerDataSetObserver(this.dataSetObserver);
                }

                this.idColumn = newCursor.getColumnIndexOrThrow("_id");
                this.dataValid = true;
                this.notifyDataSetChanged();
            } else {
                this.idColumn = -1;
                // The old row count is read before the flag drops. For example, a valid old cursor
                // with 12 rows reports notifyItemRangeRemoved(0, 12), while an already invalid one
                // reports 0.
                int removed = this.dataValid ? oldCursor.getCount() : 0;
                this.dataValid = false;
                this.notifyItemRangeRemoved(0, removed);
            }

            return oldCursor;
        }
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        return cursor == null ? "" : cursor.toString();
    }

    @Override
    public Cursor queryCursor(CharSequence constraint) {
        // Without a FilterQueryProvider, the current cursor is returned unfiltered for every
        // constraint.
        return this.filterQueryProvider != null ? this.filterQueryProvider.runQuery(constraint) : this.cursor;
    }

    @Override
    public Filter getFilter() {
        if (this.filter == null) {
            // Created lazily with this adapter as its CursorSource, and reused on later calls.
            this.filter = new AlbumFilter(this);
        }

        return this.filter;
    }

    public void onContentChanged() {
        this.notifyDataSetChanged();
    }

    private class CursorDataSetObserver extends DataSetObserver {
        private CursorDataSetObserver() {
        }

        @Override
        public void onChanged() {
            CursorRecyclerAdapter.this.dataValid = true;
            CursorRecyclerAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            // The count must be taken before dataValid is cleared, because getItemCount returns 0
            // afterwards.
            int removed = CursorRecyclerAdapter.this.getItemCount();
            CursorRecyclerAdapter.this.dataValid = false;
            CursorRecyclerAdapter.this.notifyItemRangeRemoved(0, removed);
        }
    }

    private class CursorContentObserver extends ContentObserver {
        public CursorContentObserver() {
            // A Handler built this way is tied to the Looper of the thread that builds the
            // adapter, so onChange runs on that thread.
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Also reacts to changes that the owning code made itself.
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            CursorRecyclerAdapter.this.onContentChanged();
        }
    }
}
