/*
 * Draws the rounded, colored label bubble that FastScroller shows beside its thumb, with bold
 * white text clipped to the bubble. setText measures the text into textBounds. That measurement
 * then sets the intrinsic size (text plus padding on each side) and the text offset used in draw,
 * while the drawn rectangle always follows the bounds set by the caller. ellipsizeText trims a
 * string with the same paint so that it fits a width before setText is called. Alpha and color
 * filter go to both paints, and the background's alpha is scaled against the color's own alpha.
 */
package com.ralsalia.gallery3d.fastscroll;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;

class BubbleDrawable extends Drawable {

    private static final int BUBBLE_COLOR = Color.parseColor("#00BCD4");

    private int textSize;
    /**
     * Alpha of BUBBLE_COLOR as set on backgroundPaint; setAlpha scales against it, so the
     * background never becomes more opaque than the color itself.
     */
    private int baseAlpha;

    private String text;
    private float cornerRadius = BubbleDrawable.dpToPx(2);

    private int textPadding = dpToPx(14);

    /**
     * Tight glyph bounds of the current text relative to its baseline origin, so top is negative;
     * empty when text is null.
     */
    private Rect textBounds;

    private Paint backgroundPaint;

    private TextPaint textPaint;

    /**
     * Mirrors the drawable bounds through onBoundsChange; draw uses it for the background, the
     * clip and the text origin.
     */
    private RectF bubbleRect;


    public BubbleDrawable() {
        textSize = spToPx(14);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(BUBBLE_COLOR);

        baseAlpha = backgroundPaint.getAlpha();

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);
        textBounds = new Rect();

        bubbleRect = new RectF();
    }

    // Converts sp to pixels.
    private static int spToPx(int value) {
        // Uses the system display metrics and truncates toward zero, e.g. 14 sp at a scale of 2.0
        // gives 28.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, value, Resources.getSystem().getDisplayMetrics());
    }

    private static int dpToPx(int v) {
        // Truncates, e.g. 14 dp at density 2.625 is 36.75, which becomes 36.
        return (int) (v * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public void draw(Canvas canvas) {

        // The background is drawn even when text is null.
        canvas.drawRoundRect(bubbleRect.left, bubbleRect.top,
                bubbleRect.right, bubbleRect.bottom, cornerRadius, cornerRadius, backgroundPaint);

        if (text != null) {
            canvas.save();
            // The clip keeps text inside the bubble when the bounds are narrower than the text, as
            // when FastScroller scales the bubble width by its alpha.
            canvas.clipRect(bubbleRect);
            // Subtracting textBounds.left/top puts the glyphs' top-left corner at the padding,
            // raised by 2dp; e.g. top 100, padding 28, 2dp = 4, textBounds.top -20 gives baseline
            // 100 + 28 - 4 + 20 = 144.
            canvas.drawText(text,
                    bubbleRect.left + this.textPadding - textBounds.left,
                    bubbleRect.top + this.textPadding - dpToPx(2) - textBounds.top,
                    textPaint);
            canvas.restore();
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        bubbleRect.set(bounds);
    }

    @Override
    public void setAlpha(int alpha) {
        // Example: alpha 128 with baseAlpha 255 gives 128, while the text takes the alpha
        // unscaled.
        backgroundPaint.setAlpha((int) (alpha/255f * baseAlpha));
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        backgroundPaint.setColorFilter(cf);
        textPaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Does not invalidate; the new text appears at the next draw.
     */
    public void setText(String text) {
        this.text = text;
        if (this.text != null) {
            textPaint.getTextBounds(text, 0, this.text.length(), textBounds);
        } else {
            textBounds.setEmpty();
        }
    }

    public String ellipsizeText(float width, String sequence) {
        // Padding is removed on both sides, e.g. width 300 with padding 28 leaves 244 for the
        // ellipsized text.
        width -= textPadding * 2;
        return TextUtils.ellipsize(sequence, textPaint, width, TextUtils.TruncateAt.END).toString();
    }

    @Override
    public int getIntrinsicHeight() {
        // With null text the bounds are empty, so the size is just twice the padding.
        return textBounds.height() + textPadding * 2;
    }

    @Override
    public int getIntrinsicWidth() {
        return textBounds.width() + textPadding * 2;
    }

}
