/*
 * Shows the burst thumbnail strip. Each row shows the item's thumbnail or a gray background, an
 * icon visible only for items flagged selected, and a separate mark visible only on the row at
 * selectedPosition. setSelectedPosition only stores the index, and the mark moves when rows next
 * pass through getView.
 */
package com.ralsalia.gallery3d.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.model.BurstItem;

/**
 * the adapter for the burst shot thumbnails
 */
public class BurstThumbnailAdapter extends BaseThumbnailAdapter {

    /**
     * Index of the highlighted row, starting from the constructor argument.
     */
    private int selectedPosition = 0;

    public BurstThumbnailAdapter(Context context, BurstItem[] items,
            int selected) {
        super(context, items);
        selectedPosition = selected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(
                    R.layout.burstshot_thumbnail_item, null);
            holder.image = (ImageView) convertView
                    .findViewById(R.id.thumbnail_item);
            holder.selectedMark = (ImageView) convertView
                    .findViewById(R.id.thumbnail_selected);
            holder.icon = (ImageView) convertView
                    .findViewById(R.id.icon_item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Set on every bind, so a recycled view and setSelectedPosition show the mark right.
        holder.selectedMark.setVisibility(selectedPosition == position ? View.VISIBLE : View.INVISIBLE);
        // The item at position must be non-null here.
        if (items[position].thumbnail == null) {
            holder.image.setImageBitmap(null);
            holder.image
                    .setBackgroundColor(Color.GRAY);
        } else {
            holder.image.setImageBitmap(items[position].thumbnail);
        }

        if (items[position].selected) {
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * Does not refresh any view itself.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }
}
