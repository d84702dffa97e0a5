/*
 * Shows the full-size burst pictures. updateItemSize computes one width and height from the first
 * item's dimensions so that the picture fits the screen area left over by the burst margins.
 * getView applies that size to each newly created row, then shows the thumbnail or a gray
 * background, and the selected or unselected mark. If the first item has no cached item and the
 * context is a BurstShotActivity, that activity is finished instead.
 */
package com.ralsalia.gallery3d.app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.BurstShotActivity;
import com.ralsalia.gallery3d.app.model.BurstItem;
import com.ralsalia.gallery3d.data.CachedItem;

/**
 * the adapter for the full-size burst shot pictures
 */
public class BurstPictureAdapter extends BaseThumbnailAdapter {

    private static final String LOG_TAG = BurstPictureAdapter.class
            .getSimpleName();
    private Context context = null;

    public BurstPictureAdapter(Context context, BurstItem[] items) {
        super(context, items);
        this.context = context;

        // Runs once at construction; rows created later take this size.
        updateItemSize();
    }

    /**
     * Fits the first item's aspect ratio into the available area. An empty array or a non-positive
     * width or height leaves width and height unchanged.
     */
    public void updateItemSize() {
        if (items.length > 0) {
            CachedItem tiny = items[0].item;
            if (tiny == null) {
                //can not get the item, select item does not exist , do not show
                if(BurstShotActivity.class.isInstance(context)){
                    ((BurstShotActivity)context).finish();
                }
            } else {
                if (tiny.width > 0 && tiny.height > 0) {
                    Resources res = context.getResources();
                    DisplayMetrics dm = res.getDisplayMetrics();
                    int topMargin = res
                            .getDimensionPixelSize(R.dimen.burst_gallery_ry_margin_top);
                    int bottom_height = res
                            .getDimensionPixelSize(R.dimen.burst_bottom_height);
                    // Available height is the screen height minus the top margin and the bottom
                    // bar height. Available width is the screen width minus burst_other_width.
                    int rvHeight = dm.heightPixels - topMargin - bottom_height;

                    int other_width = res
                            .getDimensionPixelSize(R.dimen.burst_other_width);
                    int rvWidth = dm.widthPixels - other_width;
                    // Example: a 3000x4000 picture in a 1000x1600 area has scale 0.75. The height
                    // is filled to 1600, giving width 1200, which exceeds 1000, so the width
                    // becomes 1000 and the height 1333.
                    float scale = (float) tiny.width / (float) tiny.height;
                    if (tiny.width < tiny.height) {
                        //height should full
                        height = rvHeight;
                        width = (int) (scale * height);
                        if (width > rvWidth) {
                            width = rvWidth;
                            height = (int) (width / scale);
                        }
                    } else {
                        //width should full
                        width = rvWidth;
                        height = (int) (width / scale);
                        if (height > rvHeight) {
                            height = rvHeight;
                            width = (int) (height * scale);
                        }
                    }
                }
            }

        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(
                    R.layout.burstshot_picture_item, null);
            holder.image = (ImageView) convertView
                    .findViewById(R.id.picture_item);
            holder.selectedMark = (ImageView) convertView
                    .findViewById(R.id.icon_item);
            // Size is applied only when a row is created; recycled rows keep the size they had.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            holder.image.setLayoutParams(params);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        BurstItem item = items[position];
        // A null item leaves a recycled row showing whatever it showed before.
        if (item != null) {
            if (item.thumbnail == null) {
                holder.image.setImageBitmap(null);
                holder.image
                        .setBackgroundColor(Color.GRAY);
            } else {
                holder.image.setImageBitmap(item.thumbnail);
            }
            if (item.selected) {
                holder.selectedMark
                        .setImageResource(R.drawable.ic_select_selected);
            } else {
                holder.selectedMark
                        .setImageResource(R.drawable.ic_select_unselect);
            }
        }
        return convertView;
    }

}
