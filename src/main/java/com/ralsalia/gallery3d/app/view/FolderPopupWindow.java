package com.ralsalia.gallery3d.app.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.adapter.FolderListAdapter;

/**
 * The edit picker's folder list: a popup holding the folder adapter's rows, as tall as its rows
 * (at most MAX_ROWS of them, the rest scroll). A tap outside it closes it.
 */
public class FolderPopupWindow extends PopupWindow {
    private static final int MAX_ROWS = 6;
    private int itemHeight;

    public FolderPopupWindow(Context context, FolderListAdapter adapter) {
        super(context);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        list.setBackgroundColor(context.getResources().getColor(R.color.white));
        setContentView(list);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    /**
     * The height of one folder row, in pixels.
     */
    public void setItemHeight(int height) {
        itemHeight = height;
    }

    /**
     * Sizes the popup for that many rows.
     */
    public void setItemCount(int count) {
        setHeight(Math.min(count, MAX_ROWS) * itemHeight);
    }
}
