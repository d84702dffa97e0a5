package com.zalvilor.cropper;

import android.graphics.RectF;

/**
 * Holds the crop window rectangle and its movement limits, and picks which part of the window a
 * touch point grabs.
 */
final class CropWindowHelper {

    //region: Fields and Consts

    /**
     * The Rectangle of the crop window for the image in relation to the View.
     */
    private final RectF cropRect = new RectF();

    /**
     * Temp rectangle (allocation preventing) for cropRect return value.
     */
    private final RectF cropRectCopy = new RectF();

    /**
     * The left bound of the crop window.
     */
    private float minLeft;

    /**
     * The top bound of the crop window.
     */
    private float minTop;

    /**
     * The right bound of the crop window.
     */
    private float maxRight;

    /**
     * The bottom bound of the crop window.
     */
    private float maxBottom;

    /**
     * The left bound of the image.
     */
    private float imageLeft;

    /**
     * The top bound of the image.
     */
    private float imageTop;

    /**
     * The right bound of the image.
     */
    private float imageRight;

    /**
     * The bottom bound of the image.
     */
    private float imageBottom;

    /**
     * Starts at 1 so the limit getters use the image bounds as they are until setLimits supplies
     * scales. A zero scale would make those divisions infinite.
     */
    private float scaleX = 1;
    private float scaleY = 1;

    // endregion

    public RectF getCropRect() {
        // Returns a copy so callers cannot change the internal rectangle. The same copy object is
        // reused, so a later call overwrites what an earlier caller holds.
        this.cropRectCopy.set(this.cropRect);
        return this.cropRectCopy;
    }

    public float getMinLeft() {
        // Takes the tighter of the two left limits, with the image edge converted by scaleX. For
        // example, imageLeft 200 and scaleX 2 give 100, and with minLeft 50 the result is 100.
        return Math.max(this.minLeft, this.imageLeft / this.scaleX);
    }

    public float getMinTop() {
        return Math.max(this.minTop, this.imageTop / this.scaleY);
    }

    public float getMaxRight() {
        return Math.min(this.maxRight, this.imageRight / this.scaleX);
    }

    public float getMaxBottom() {
        return Math.min(this.maxBottom, this.imageBottom / this.scaleY);
    }

    public float getScaleX() {
        return this.scaleX;
    }

    public float getScaleY() {
        return this.scaleY;
    }

    /**
     * scaleX and scaleY become divisors in the limit getters, so they must be non-zero.
     */
    public void setLimits(float maxRight, float maxBottom, float scaleX, float scaleY) {
        this.maxRight = maxRight;
        this.maxBottom = maxBottom;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    /**
     * Only the min and image bounds come from the options. maxRight and maxBottom are set only by
     * setLimits.
     */
    public void setOptions(CropImageOptions options) {
        this.minLeft = options.minLeft;
        this.minTop = options.minTop;
        this.imageLeft = options.imageLeft;
        this.imageTop = options.imageTop;
        this.imageRight = options.imageRight;
        this.imageBottom = options.imageBottom;
    }

    /**
     * Set the edges of the crop window.
     *
     * @param rect the new crop window rectangle
     */
    public void setCropRect(RectF rect) {
        this.cropRect.set(rect);
    }

    /**
     * Whether current crop window is of valid size.
     */
    public boolean isBigEnough() {
        // Each side must be at least 100 in crop rectangle units. A side of exactly 100 counts as
        // big enough.
        return !(this.cropRect.width() < 100) && !(this.cropRect.height() < 100);
    }

    /**
     * Returns null when the touch resolves to no region. Only the rectangular path can do that,
     * because the oval path always returns a type and ignores targetRadius.
     */
    public CropWindowMoveHandler getMoveHandler(float x, float y, float targetRadius, CropImageView.CropShape cropShape) {

        // Note: if we are asking for a move handler then the size of the crop window should already be
        // set otherwise we won't be able to detect the selected position of the crop window.
        CropWindowMoveHandler.Type moveType = cropShape == CropImageView.CropShape.OVAL
                ? resolveOvalMoveType(x, y)
                : resolveMoveType(x, y, targetRadius);

        return moveType != null ? new CropWindowMoveHandler(moveType, this, x, y) : null;
    }

    //region: Private methods

    private CropWindowMoveHandler.Type resolveMoveType(float x, float y, float targetRadius) {

        // Order matters. Corners win over edges near them, and for a too-small window an inside
        // touch moves it before any edge test can resize it.
        if (isInCorner(x, y, this.cropRect.left, this.cropRect.top, targetRadius)) {
            return CropWindowMoveHandler.Type.TOP_LEFT;
        } else if (isInCorner(x, y, this.cropRect.right, this.cropRect.top, targetRadius)) {
            return CropWindowMoveHandler.Type.TOP_RIGHT;
        } else if (isInCorner(x, y, this.cropRect.left, this.cropRect.bottom, targetRadius)) {
            return CropWindowMoveHandler.Type.BOTTOM_LEFT;
        } else if (isInCorner(x, y, this.cropRect.right, this.cropRect.bottom, targetRadius)) {
            return CropWindowMoveHandler.Type.BOTTOM_RIGHT;
        } else if (isInsideRect(x, y, this.cropRect.left, this.cropRect.top, this.cropRect.right, this.cropRect.bottom) && isTooSmall())
            return CropWindowMoveHandler.Type.CENTER;
        else if (isOnHorizontalEdge(x, y, this.cropRect.left, this.cropRect.right, this.cropRect.top, targetRadius))
            return CropWindowMoveHandler.Type.TOP;
        else if (isOnHorizontalEdge(x, y, this.cropRect.left, this.cropRect.right, this.cropRect.bottom, targetRadius))
            return CropWindowMoveHandler.Type.BOTTOM;
        else if (isOnVerticalEdge(x, y, this.cropRect.left, this.cropRect.top, this.cropRect.bottom, targetRadius))
            return CropWindowMoveHandler.Type.LEFT;
        else if (isOnVerticalEdge(x, y, this.cropRect.right, this.cropRect.top, this.cropRect.bottom, targetRadius))
            return CropWindowMoveHandler.Type.RIGHT;
        else if (isInsideRect(x, y, this.cropRect.left, this.cropRect.top, this.cropRect.right, this.cropRect.bottom) && !isTooSmall())
            return CropWindowMoveHandler.Type.CENTER;

        // Outside the crop window
        return null;
    }

    /**
     * Splits the window into a 3x3 grid with one-sixth outer bands. For example, left 0 and width
     * 600 give left1 100 and left5 500. Points outside the window still map to the nearest band.
     */
    private CropWindowMoveHandler.Type resolveOvalMoveType(float x, float y) {

        float left1 = this.cropRect.left + (this.cropRect.width() / 6);
        float left5 = this.cropRect.left + (this.cropRect.width() / 6) * 5;
        float top1 = this.cropRect.top + (this.cropRect.height() / 6);
        float top5 = this.cropRect.top + (this.cropRect.height() / 6) * 5;

        return x < left1
                ? (y < top1 ? CropWindowMoveHandler.Type.TOP_LEFT : (y < top5 ? CropWindowMoveHandler.Type.LEFT : CropWindowMoveHandler.Type.BOTTOM_LEFT)) : (
                x < left5
                        ? (y < top1 ? CropWindowMoveHandler.Type.TOP : (y < top5 ? CropWindowMoveHandler.Type.CENTER : CropWindowMoveHandler.Type.BOTTOM)) :
                        (y < top1 ? CropWindowMoveHandler.Type.TOP_RIGHT : (y < top5 ? CropWindowMoveHandler.Type.RIGHT : CropWindowMoveHandler.Type.BOTTOM_RIGHT)));
    }

    /**
     * Check if the given x,y is within a certain distance from the given crop window corner.<br>
     * Return true if it is within the target else false.
     *
     * @param x            x-coordinate of the location to check
     * @param y            y-coordinate of the location to check
     * @param cornerX      x-coordinate of the target corner to check
     * @param cornerY      y-coordinate of the target corner to check
     * @param targetRadius the target radius from the x,y coordinates
     * @return true - the (x,y) coordinates are within the target, else - not in target
     */
    private static boolean isInCorner(float x, float y, float cornerX, float cornerY, float targetRadius) {
        // Tests a square of half-side targetRadius around the corner, not a circle. Both bounds
        // are inclusive.
        return Math.abs(x - cornerX) <= targetRadius && Math.abs(y - cornerY) <= targetRadius;
    }

    /**
     * Check if the given x,y is within a certain distance from the given crop window edge.<br>
     * The edge is defined (left, right) like this:<br>
     * <code>
     * left,y ____________________ right,y
     * </code>
     * <br>
     * Return true if it is within the target else false.
     * <br>
     *
     * @param x            x-coordinate of the location to check
     * @param y            y-coordinate of the location to check
     * @param left         the left of the edge to check
     * @param right        the right of the edge to check
     * @param edgeY        the horizontal edge y-coordinate to check
     * @param targetRadius the target radius from the x,y coordinates
     * @return true - the (x,y) coordinates are within the target, else - not in target
     */
    private static boolean isOnHorizontalEdge(float x, float y, float left, float right, float edgeY, float targetRadius) {
        // The x range is strict, so x exactly at left or right never matches. The y distance is
        // inclusive.
        return (x > left && x < right) && (Math.abs(y - edgeY) <= targetRadius);
    }

    /**
     * Check if the given x,y is within a certain distance from the given crop window edge.<br>
     * The edge is defined (top, bottom) like this:<br>
     * <code>
     * top,x
     * |
     * |
     * |
     * |
     * bottom,x
     * </code>
     * <br>
     * Return true if it is within the target else false.
     * <br>
     *
     * @param x            x-coordinate of the location to check
     * @param y            y-coordinate of the location to check
     * @param edgeX        the vertical edge x-coordinate to check
     * @param top          the top of the edge to check
     * @param bottom       the bottom of the edge to check
     * @param targetRadius the target radius from the x,y coordinates
     * @return true - the (x,y) coordinates are within the target, else - not in target
     */
    private static boolean isOnVerticalEdge(float x, float y, float edgeX, float top, float bottom, float targetRadius) {
        return (Math.abs(x - edgeX) <= targetRadius) && (y > top && y < bottom);
    }

    /**
     * Check if the given x,y is within the given rectangle.<br>
     * Return true if it is within the rectangle else false.
     *
     * @param x      x-coordinate of the location to check
     * @param y      y-coordinate of the location to check
     * @param left   the left of the rectangle to check
     * @param top    the top of the rectangle to check
     * @param right  the right of the rectangle to check
     * @param bottom the bottom of the rectangle to check
     * @return true - the (x,y) coordinates are within the rectangle, else - not in rectangle
     */
    private static boolean isInsideRect(float x, float y, float left, float top, float right, float bottom) {
        // The bounds are strict, so a point exactly on the border is not inside.
        return x > left && x < right && y > top && y < bottom;
    }

    /**
     * Check if width or height of crop window are not big enough.
     */
    private boolean isTooSmall() {
        return !this.isBigEnough();
    }

    //endregion

}
