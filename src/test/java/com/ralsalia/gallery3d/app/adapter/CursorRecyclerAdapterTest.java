/*
 * Checks that CursorRecyclerAdapter tells its observers about rows that disappear, both when its
 * cursor is invalidated and when the cursor is swapped for null. It uses an anonymous subclass
 * whose binding does nothing and a MatrixCursor of _id values.
 */
package com.ralsalia.gallery3d.app.adapter;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CursorRecyclerAdapterTest {

    /**
     * Builds a one-column cursor holding the ids 1 to count.
     */
    private static MatrixCursor rows(int count) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
        for (int i = 0; i < count; i++) {
            cursor.addRow(new Object[]{i + 1});
        }
        return cursor;
    }

    @Test
    public void droppingTheCursorReportsItsRowsRemoved() {
        CursorRecyclerAdapter<RecyclerView.ViewHolder> adapter = new CursorRecyclerAdapter<RecyclerView.ViewHolder>(rows(3)) {
            @Override
            public void bindView(RecyclerView.ViewHolder holder, Cursor cursor) {
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return null;
            }
        };
        final List<String> removed = new ArrayList<String>();
        // Records each removal as start+count, so the order and the sizes can be compared in one
        // assertion.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int start, int count) {
                removed.add(start + "+" + count);
            }
        });

        // An invalidated cursor loses its rows, and so does a cursor swapped for none.
        adapter.getCursor().deactivate();
        adapter.swapCursor(rows(2));
        adapter.swapCursor(null);

        // Deactivating the three-row cursor reports 0+3, and swapping in two rows reports no
        // removal. Swapping to null then reports 0+2, leaving no items.
        assertEquals(Arrays.asList("0+3", "0+2"), removed);
        assertEquals(0, adapter.getItemCount());
    }
}
