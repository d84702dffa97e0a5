/*
 * Holds one entry of a filter category list: a filter representation, its label, a type code and a
 * thumbnail bitmap that is rendered asynchronously. When a view reports its bounds through
 * updateBounds, the item shows the controller's shared thumbnail and asks RenderPipeline to render
 * its filter at that size, with itself as listener. onRenderComplete returns the previous
 * thumbnail to the bitmap cache, keeps the pipeline's bitmap, paints any overlay icon onto it and
 * notifies the attached adapter. Every constructor registers the item with the activity.
 */
package com.ralsalia.gallery3d.filtershow.category;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ArrayAdapter;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.filtershow.FilterShowActivity;
import com.ralsalia.gallery3d.filtershow.filters.FilterRepresentation;
import com.ralsalia.gallery3d.filtershow.imageshow.ImageShowController;
import com.ralsalia.gallery3d.filtershow.pipeline.RenderListener;
import com.ralsalia.gallery3d.filtershow.pipeline.RenderPipeline;
import com.ralsalia.gallery3d.filtershow.pipeline.RenderRequest;

public class CategoryItem implements RenderListener {

    private Rect bounds;
    private Bitmap thumbnail;
    private ArrayAdapter adapter;
    private String text;
    private FilterRepresentation filter;
    /**
     * Defaults to 1; updateBounds never renders for type 2.
     */
    private int type = 1;
    private boolean draggable = false;
    private Bitmap icon;
    /**
     * Default offset used by drawIconOnto unless the draggable constructor replaces it with the
     * panel text size dimension.
     */
    private int textSize = 32;
    private boolean busy = false;
    private FilterShowActivity activity;

    public CategoryItem(FilterShowActivity activity, FilterRepresentation filter,
            int type) {
        // Registration inside the chained constructor runs before setFilter, so the activity
        // receives the item while its filter and text are still null.
        this(activity, type);
        setFilter(filter);
    }

    public CategoryItem(FilterShowActivity activity, FilterRepresentation filter) {
        this(activity, filter, 1);
    }

    public CategoryItem(FilterShowActivity activity, FilterRepresentation filter,
            int type, boolean draggable) {
        this(activity, filter, type);
        this.draggable = draggable;
        this.textSize = activity.getResources().getDimensionPixelSize(
                R.dimen.category_panel_text_size);
    }

    public CategoryItem(FilterShowActivity activity, int type) {
        this.activity = activity;
        setType(type);
        // All constructors chain here, so every item is registered exactly once.
        this.activity.registerCategoryItem(this);
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public int getType() {
        return type;
    }

    public FilterRepresentation getFilter() {
        return filter;
    }

    public void setFilter(FilterRepresentation filter) {
        this.filter = filter;
        // The label is copied from the filter at assignment time; a null filter throws here.
        text = filter.getName();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void updateBounds(Rect bounds, int orientation) {
        // Renders only when the bounds change, so repeated draws at the same size start no new
        // request.
        if (this.bounds == null || !this.bounds.equals(bounds)) {
            if (getType() != 2) {
                Bitmap originalThumb = ImageShowController.getInstance()
                        .getThumbnailBitmap();
                if (originalThumb != null) {
                    // The shared thumbnail serves as a placeholder until the render completes.
                    thumbnail = originalThumb;
                }
                if (ImageShowController.getInstance().getPreviewBitmap() == null) {
                    // Bounds are not stored on this path, so the next call retries once a preview
                    // exists.
                    return;
                }
                this.bounds = bounds;
                renderThumbnail(this.bounds.width(), bounds.height());
            }
        }
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setAdapter(ArrayAdapter adapter) {
        this.adapter = adapter;
    }

    public void setType(int type) {
        this.type = type;
    }

    private void renderThumbnail(int w, int h) {
        // Without a filter nothing is rendered and the placeholder thumbnail stays.
        if (filter == null) {
            return;
        }
        RenderRequest request = new RenderRequest();
        request.addFilter(filter);
        // The result arrives later through onRenderComplete.
        RenderPipeline.render(activity, w, h, request, this);
    }

    // draws the icon scaled to 11/30 of the thumbnail, centred, raised by the text size in portrait bounds
    private void drawIconOnto(Bitmap original, Bitmap bmp, boolean drawText) {
        int w = Math.min(bmp.getWidth(), bmp.getHeight());
        Matrix m = new Matrix();
        // The icon's short side is scaled to the bitmap's short side; for a 300x300 icon on a
        // 200x300 thumbnail, sc is 0.667 and the final scale 0.244, so dx is (200 - 110 * 0.667) /
        // 2 ≈ 63 and dy is (300 - 150 * 0.667) / 2 = 100.
        float sc = 1.0f * w / Math.min(original.getWidth(), original.getHeight());
        float dx = (bmp.getWidth() - original.getWidth() * 11 / 30 * sc) / 2.0f;
        float dy = (bmp.getHeight() - original.getHeight() / 2 * sc) / 2.0f;
        if (bounds.height() > bounds.width()) {
            dy -= textSize;
        }
        m.setScale(sc * 11f / 30, sc * 11f / 30);
        m.postTranslate(dx, dy);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(original, m, paint);
    }

    @Override
    public void onRenderComplete(RenderPipeline pipeline) {
        // The old rendered bitmap goes back to the cache before the field is overwritten.
        releaseThumbnail();
        thumbnail = pipeline.getBitmap();
        if (thumbnail == null) {
            // Clearing bounds makes the next updateBounds render again even if the size is
            // unchanged.
            bounds = null;
        } else {
            // An overlay id of 0 means no icon; a decoded icon is kept and reused for later
            // renders.
            if (filter.getOverlayId() != 0 && icon == null) {
                icon = BitmapFactory.decodeResource(activity.getResources(),
                        filter.getOverlayId());
            }
            if (icon != null) {
                // Style 1 stretches the icon over the whole render; other styles replace the
                // render with dark gray and draw the scaled, centred icon.
                if (getFilter().getStyle() == 1) {
                    new Canvas(thumbnail).drawBitmap(icon,
                            new Rect(0, 0, icon.getWidth(), icon.getHeight()),
                            new Rect(0, 0, thumbnail.getWidth(), thumbnail.getHeight()), new Paint());
                } else {
                    new Canvas(thumbnail).drawColor(activity.getResources().getColor(R.color.dark_gray));
                    drawIconOnto(icon, thumbnail, false);
                }
            }
            // With no adapter, views pick up the new thumbnail only on their next draw.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void releaseThumbnail() {
        // The controller's shared thumbnail is never cached, since updateBounds hands that same
        // bitmap to every item.
        if (thumbnail != null
                && thumbnail != ImageShowController.getInstance().getThumbnailBitmap()) {
            ImageShowController.getInstance().getBitmapCache().cache(thumbnail);
        }
        thumbnail = null;
    }
}
