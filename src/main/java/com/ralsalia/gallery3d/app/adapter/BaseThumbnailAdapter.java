/*
 * Shared base for the burst shot list adapters. It keeps the BurstItem array, a LayoutInflater,
 * and the display metrics read from the activity's default display. It serves the count, the item
 * and the position as id from that array. getView returns null here, so each subclass builds its
 * own rows into the shared ViewHolder.
 */
package com.ralsalia.gallery3d.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralsalia.gallery3d.app.model.BurstItem;

/**
 * the base class for the adapters of burst shot items
 */
public class BaseThumbnailAdapter extends BaseAdapter {

    protected LayoutInflater inflater = null;
    protected BurstItem[] items = null;
    protected DisplayMetrics metrics = null;
    /**
     * Stay 0 unless a subclass computes a size.
     */
    protected int width = 0;
    protected int height = 0;

    /**
     * The context must be an Activity, because it is cast to reach the window manager. items must
     * be non-null for getCount.
     */
    public BaseThumbnailAdapter(Context context, BurstItem[] items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager()
            .getDefaultDisplay()
            .getMetrics(metrics);
    }

    @Override
    public int getCount() {

        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    protected class ViewHolder {
        ImageView image = null;
        ImageView selectedMark = null;
        ImageView icon = null;
    }
}
