/*
 * Grid cell for one album whose child views are looked up once after inflation and then filled by
 * the caller through setAlbum, setAlbumItemCount and getCover; the cell also keeps its selection
 * state and slot index for the adapter to read back.
 */
package com.ralsalia.gallery3d.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.data.MediaSet;

/**
 * One cell of the album grid: cover, name, item count and a select icon. As in PhotoItem, the
 * selection lives in the select icon's enabled flag.
 */
public class AlbumItem extends RelativeLayout {
    private ImageView cover;
    private TextView nameText;
    private TextView countText;
    private ImageView selectIcon;
    /**
     * Stays -1 until setSlotIndex is called.
     */
    private int slotIndex = -1;

    public AlbumItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        cover = (ImageView) findViewById(R.id.album_cover);
        nameText = (TextView) findViewById(R.id.album_name);
        countText = (TextView) findViewById(R.id.album_count);
        selectIcon = (ImageView) findViewById(R.id.album_select);
        // Cells start unselected, since isSelected reads this enabled flag.
        selectIcon.setEnabled(false);
    }

    /**
     * Until the list gives its cells a height (they match the parent), the cover is square with
     * the two lines of text below it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: width 300, horizontal padding 10 and 10, vertical padding 0 and text heights 40
        // and 30 give 300 - 20 + 0 + 40 + 30 = 350, so the cover gets the full inner width as its
        // side.
        if (getLayoutParams() != null && getLayoutParams().height == LayoutParams.MATCH_PARENT) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int textSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
            nameText.measure(textSpec, MeasureSpec.UNSPECIFIED);
            countText.measure(textSpec, MeasureSpec.UNSPECIFIED);
            int height = width - getPaddingLeft() - getPaddingRight() + getPaddingTop() + getPaddingBottom()
                    + nameText.getMeasuredHeight() + countText.getMeasuredHeight();
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public int getSlotIndex() {
        return slotIndex;
    }

    public void setSlotIndex(int slotIndex) {
        this.slotIndex = slotIndex;
    }

    public ImageView getCover() {
        return cover;
    }

    public void setAlbum(MediaSet album) {
        nameText.setText(album.getName());
    }

    public void setAlbumItemCount(int count) {
        countText.setText(String.valueOf(count));
    }

    /**
     * Only hides or shows the icon; the selected flag it holds is kept across mode changes.
     */
    public void setSelectionMode(boolean selectionMode) {
        selectIcon.setVisibility(selectionMode ? VISIBLE : GONE);
    }

    /**
     * Does not call the superclass, so the view's own selected state and drawable state stay
     * unchanged.
     */
    @Override
    public void setSelected(boolean selected) {
        selectIcon.setEnabled(selected);
    }

    @Override
    public boolean isSelected() {
        return selectIcon.isEnabled();
    }
}
