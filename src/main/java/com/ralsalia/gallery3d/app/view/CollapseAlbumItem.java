/*
 * Card standing for several collapsed albums: it looks up its four cover views and count label
 * after inflation, and the caller fills or clears each cover by index; selection mode only changes
 * its opacity.
 */
package com.ralsalia.gallery3d.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.image.ImageWorker;

/**
 * The card of collapsed albums in the album grid: four covers and the number of albums. It takes
 * no part in a selection, so it is dimmed while one is made.
 */
public class CollapseAlbumItem extends RelativeLayout {
    /**
     * The order here fixes the index used by getCoverView and clearCover, so valid indexes are 0
     * to 3.
     */
    private static final int[] COVER_IDS = {
            R.id.collapse_cover_0, R.id.collapse_cover_1, R.id.collapse_cover_2, R.id.collapse_cover_3
    };
    private final ImageView[] covers = new ImageView[COVER_IDS.length];
    private TextView countText;

    public CollapseAlbumItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < COVER_IDS.length; i++) {
            covers[i] = (ImageView) findViewById(COVER_IDS[i]);
        }
        countText = (TextView) findViewById(R.id.collapse_count);
    }

    public void setSelectionMode(boolean selectionMode) {
        setAlpha(selectionMode ? 0.4f : 1f);
    }

    /**
     * The count arrives already formatted as text and is shown as given.
     */
    public void setAlbumItemCount(String count) {
        countText.setText(count);
    }

    public ImageView getCoverView(int index) {
        return covers[index];
    }

    /**
     * Passes the view to ImageWorker.cancelLoad before removing its drawable, so the cover is
     * blank before it is reused.
     */
    public void clearCover(int index) {
        ImageWorker.cancelLoad(covers[index]);
        covers[index].setImageDrawable(null);
    }

    public void resetCovers() {
        for (int i = 0; i < covers.length; i++) {
            clearCover(i);
        }
    }
}
