/*
 * An IconView that displays one CategoryItem in a category panel. bindItem attaches the item and
 * its CategoryListener, and both must be set before the view is drawn or clicked. onDraw lets the
 * item update its bounds, which may start a thumbnail render, enables the view only when there is
 * something usable to show, and then draws type-specific decoration: a circle for type 3, labels
 * with frame numbers or an edit icon for the other non-1 types, and normal or selected icons for
 * type 1. Touches go to FilterShowActivity, which starts a drag once movement passes
 * swipeThreshold; clicks add a look, apply the filter or select the view.
 */
package com.ralsalia.gallery3d.filtershow.category;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.filtershow.FilterShowActivity;
import com.ralsalia.gallery3d.filtershow.imageshow.ImageShowController;

public class CategoryView extends IconView implements View.OnClickListener, Refreshable {

    private CategoryItem category;
    private Paint circlePaint = new Paint();
    private float downX = 0;
    private float downY = 0;
    /**
     * Pixels of movement along the panel axis before a drag is started.
     */
    private float swipeThreshold = 20.0f;
    private int selectionColor = Color.WHITE;
    private int textColor = Color.WHITE;
    private boolean dragEnabled = false;
    private long lastClickTime = 0;
    /**
     * Milliseconds within which a second tap on a busy item still applies the filter.
     */
    private long doubleClickInterval = 250;
    private boolean shadowOn = true;
    CategoryListener listener;

    private int position = 0;
    private int radius;
    private int thumbnailMargin;
    // shared by all category views
    private static Paint textPaint = null;
    private Paint bitmapPaint = null;
    private Paint darkPaint;
    private Paint fillPaint;

    @Override
    public boolean isActive() {
        // Only types 1 and 2 count as active; type 3 or an unbound view does not.
        if (category != null) {
            if (category.getType() == 1) {
                return true;
            } else if (category.getType() == 2) {
                return true;
            }
        }
        return false;
    }

    private boolean isDragEnabled() {
        return dragEnabled;
    }

    public void setShadowOn(boolean shadowOn) {
        this.shadowOn = shadowOn;
    }

    private Context mContext = null;
    private Bitmap normalIcon = null;
    private Bitmap selectedIcon = null;
    private Bitmap editIcon;

    public CategoryView(Context context) {
        super(context);
        mContext = context;
        setOnClickListener(this);
        Resources resources = getResources();
        thumbnailMargin = resources.getDimensionPixelSize(R.dimen.thumbnail_margin);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        selectionColor = resources.getColor(R.color.filtershow_category_selection);
        textColor = resources.getColor(R.color.filtershow_categoryview_text);
        fillPaint.setColor(selectionColor);
        darkPaint = new Paint(fillPaint);
        darkPaint.setColor(Color.BLACK);
        radius = thumbnailMargin / 3;
        editIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_edit_nofilter);

        // The static paint is created by the first view, so its text size comes from that view's
        // resources.
        if (textPaint == null) {
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(context.getResources().getDimension(R.dimen.filtershow_position_text_size));
        }
        if (bitmapPaint == null) {
            bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
    }

    private void drawSelectionCircle(Canvas canvas) {
        circlePaint.reset();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(textColor);
        int orientation = getOrientation();
        // Orientation 0 sizes the circle by height, otherwise by width; a 200x100 view at
        // orientation 0 gets radius 20.
        if (orientation == 0) {
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, getHeight() / 5, circlePaint);
        } else {
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 5, circlePaint);
        }
    }

    public void bindItem(CategoryItem item, CategoryListener panel) {
        category = item;
        setText(category.getText());
        listener = panel;
        dragEnabled = item.isDraggable();
        setUseOnlyDrawable(false);
        // The add button shows a fixed drawable and string instead of a rendered thumbnail.
        if (category.getType() == 2) {
            setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.filtershow_add));
            setUseOnlyDrawable(true);
            setText(getResources().getString(R.string.filtershow_add_button_looks));
        } else {
            // The thumbnail may still be null here; onDraw takes it up once rendering finishes.
            setBitmap(category.getThumbnail());
        }
        invalidate();
    }

    @Override
    public boolean isDraggable() {
        // The add button reports itself draggable regardless of the item's own flag.
        if (category != null && category.getType() == 2) {
            return true;
        }
        return super.isDraggable();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (category != null) {
            // Type 3 draws only the selection circle, with no bitmap or label.
            if (category.getType() == 3) {
                drawSelectionCircle(canvas);
                return;
            }
            // Busy items paint nothing, not even the superclass content.
            if (category.isBusy()) {
                return;
            }
            // Passes the view's current size, so the item renders again only when that size
            // changes.
            category.updateBounds(new Rect(0, 0, getWidth(), getHeight()), getOrientation());
            if (category.getThumbnail() != null) {
                setBitmap(category.getThumbnail());
                setEnabled(true);
            } else {
                // An add button without a thumbnail is enabled only once an image is loaded.
                if (category.getType() == 2) {
                    if (ImageShowController.getInstance().getCurrentImage() != null) {
                        setEnabled(true);
                    } else {
                        setEnabled(false);
                    }
                } else {
                    setEnabled(false);
                }
            }
        }
        super.onDraw(canvas);
        if (category == null) {
            return;
        }
        // Reached by every type except 1; type 3 has already returned.
        if (category.getType() != 1) {
            if (shadowOn) {
                canvas.drawARGB(128, 0, 0, 0);
            }
            // Panel type 1 labels position 0 with the none string and other positions with the
            // frame string plus their number; -1 is opaque white.
            if (listener.getPanelType() == 1) {
                int color = listener.isSelectedView(this) ? -1 : getTextColor();
                String s = position == 0 ? mContext.getResources().getString(R.string.filtershow_none) :mContext.getResources().getString(R.string.filtershow_frame);
                drawLabel(canvas, s, color);
                if (position != 0) {
                    textPaint.setColor(color);
                    String numText = String.valueOf(position);
                    canvas.drawText(numText,
                            (getWidth() - textPaint.measureText(numText)) / 2.0f,
                            getHeight() >> 1, textPaint);
                }

            } else {
                if (listener.isSelectedView(this)) {
                    // The edit icon fills 5/16 to 11/16 of the width and 4/16 to 10/16 of the
                    // height, so a 160x160 view draws it at (50,40)-(110,100).
                    canvas.drawBitmap(editIcon, new Rect(0, 0, editIcon.getWidth(), editIcon.getHeight()),
                            new Rect(getWidth() * 5 / 16 , getHeight() * 4 / 16,
                                    getWidth() * 11 / 16, getHeight() * 10 / 16), fillPaint);
                    drawLabel(canvas, getText(), -1);
                } else {
                    drawLabel(canvas, getText(), getTextColor());
                }
            }
        } else {
            Bitmap btn;
            int color = Color.WHITE;
            // A selected view uses selectedIcon with white text, otherwise normalIcon with the
            // normal text color.
            if (listener.isSelectedView(this)) {
                btn = selectedIcon;
            } else {
                btn = normalIcon;
                color = getTextColor();
            }

            // Icons are drawn only on panel type 3, so setNormalIcon and setSelectedIcon must have
            // been called there; a 64px-high icon in a 160px view is drawn at y = (160 - 64) / 2 -
            // 10 = 38.
            if (listener.getPanelType() == 3) {
                canvas.drawARGB(200, 0, 0, 0);
                int w = btn.getWidth(), h = btn.getHeight();
                canvas.drawBitmap(btn, (getWidth() - w) >> 1, ((getHeight() - h) >> 1) - getHeight() / 16 , bitmapPaint);
            }

            drawLabel(canvas, getText(), color);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The superclass handles click detection, which leads to onClick.
        boolean handled = super.onTouchEvent(event);
        FilterShowActivity activity = (FilterShowActivity) getContext();
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // The activity hears every touch release, even when dragging is disabled.
            activity.onCategoryTouchUp(this, event.getX(), event.getY());
        }
        if (!isDragEnabled()) {
            return handled;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            downX = event.getX();
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Releasing clears any translation applied while dragging.
            setTranslationX(0);
            setTranslationY(0);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float y = event.getY();
            float diffY = y - downY;
            int orientation = getOrientation();
            // Orientation 0 measures horizontal movement instead; a press at x=10 moved to x=35
            // gives 25, which passes the 20px threshold, and each later move past it calls
            // startCategoryDrag again.
            if (orientation == 0) {
                float x = event.getX();
                diffY = x - downX;
            }
            if (Math.abs(diffY) > swipeThreshold) {
                activity.startCategoryDrag(this, downX, downY);
            }
        }
        // Returning true with dragging enabled keeps the move and up events of the gesture coming
        // to this view.
        return true;
    }

    @Override
    public void onClick(View v) {
        FilterShowActivity activity = (FilterShowActivity) getContext();
        // Clicks are ignored while the activity is processing.
        if (activity.isProcessing()) {
            return;
        }
        if (category.getType() == 2) {
            activity.addNewLook();
        } else if (category.getType() != 3) {
            // while the item is busy, only a quick second tap applies the filter
            if (category.isBusy()) {
                long currentTime = System.currentTimeMillis();
                // The time is updated on every busy tap, so taps at 0ms and 200ms apply the filter
                // on the second.
                if (currentTime - lastClickTime < doubleClickInterval) {
                    activity.useFilter(category.getFilter());
                }
                lastClickTime = System.currentTimeMillis();
            } else {
                activity.useFilter(category.getFilter());
            }
            listener.selectView(this);
        } else if (category.getType() != 1) {
            listener.selectView(this);
        }
    }

    @Override
    public void refresh() {
        // Delegates to the listener so it can reload this view's item.
        listener.refreshCategory(category);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public Bitmap getNormalIcon() {
        return normalIcon;
    }

    public void setNormalIcon(Bitmap normalIcon) {
        this.normalIcon = normalIcon;
    }

    public Bitmap getSelectedIcon() {
        return selectedIcon;
    }

    public void setSelectedIcon(Bitmap selectedIcon) {
        this.selectedIcon = selectedIcon;
    }
}
