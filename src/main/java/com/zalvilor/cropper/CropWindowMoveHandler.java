/*
 * A touch-down builds one handler with the part it drags and the first point. Each move call
 * applies the change since the previous call to a copy of the helper's window and stores the
 * result back, so the helper owns the window between calls. The limits are read fresh from the
 * helper on every call.
 */
package com.zalvilor.cropper;

import android.graphics.RectF;

/**
 * Moves one part of the crop window (a corner, an edge or the whole window) with the finger,
 * inside the helper's limits and never below the minimum size. With a fixed aspect ratio the other
 * side follows: an edge keeps the window centred across it, a corner keeps the opposite corner.
 */
final class CropWindowMoveHandler {

    enum Type {TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, LEFT, TOP, RIGHT, BOTTOM, CENTER}

    /** The smallest side of the window, in view pixels. */
    static final float MIN_SIZE = 40;

    private final Type type;
    private final CropWindowHelper helper;
    private float lastX;
    private float lastY;

    CropWindowMoveHandler(Type type, CropWindowHelper helper, float x, float y) {
        this.type = type;
        this.helper = helper;
        this.lastX = x;
        this.lastY = y;
    }

    void move(float x, float y, boolean fixedAspectRatio, float aspectRatio) {
        // The deltas run from the last event, not from the press, so a step that a clamp cut short
        // is not made up later.
        float dx = x - lastX;
        float dy = y - lastY;
        lastX = x;
        lastY = y;
        RectF rect = new RectF(helper.getCropRect());
        float minLeft = helper.getMinLeft();
        float minTop = helper.getMinTop();
        float maxRight = helper.getMaxRight();
        float maxBottom = helper.getMaxBottom();
        if (type == Type.CENTER) {
            // Each delta is capped by the room left on that side, e.g. left 10, minLeft 0 and dx
            // -30 move only 10 to the left, so the window keeps its size.
            rect.offset(clamp(dx, minLeft - rect.left, maxRight - rect.right),
                    clamp(dy, minTop - rect.top, maxBottom - rect.bottom));
            helper.setCropRect(rect);
            return;
        }
        boolean left = type == Type.TOP_LEFT || type == Type.BOTTOM_LEFT || type == Type.LEFT;
        boolean right = type == Type.TOP_RIGHT || type == Type.BOTTOM_RIGHT || type == Type.RIGHT;
        boolean top = type == Type.TOP_LEFT || type == Type.TOP_RIGHT || type == Type.TOP;
        boolean bottom = type == Type.BOTTOM_LEFT || type == Type.BOTTOM_RIGHT || type == Type.BOTTOM;
        // The longer side gets the larger minimum, so the shorter side still reaches MIN_SIZE:
        // ratio 2 gives 80 by 40, ratio 0.5 gives 40 by 80.
        float minWidth = fixedAspectRatio && aspectRatio > 1 ? MIN_SIZE * aspectRatio : MIN_SIZE;
        float minHeight = fixedAspectRatio && aspectRatio > 0 && aspectRatio < 1 ? MIN_SIZE / aspectRatio : MIN_SIZE;
        if (left) {
            // The dragged edge stops the minimum size short of the opposite edge, and at the limit
            // on its own side.
            rect.left = clamp(rect.left + dx, minLeft, rect.right - minWidth);
        }
        if (right) {
            rect.right = clamp(rect.right + dx, rect.left + minWidth, maxRight);
        }
        if (top) {
            rect.top = clamp(rect.top + dy, minTop, rect.bottom - minHeight);
        }
        if (bottom) {
            rect.bottom = clamp(rect.bottom + dy, rect.top + minHeight, maxBottom);
        }
        if (fixedAspectRatio && aspectRatio > 0) {
            if (!left && !right) {
                // top or bottom edge: the width follows the height, centred
                float width = rect.height() * aspectRatio;
                // E.g. ratio 2 and height 300 ask for width 600; with only 500 across, the width
                // becomes 500 and the height 250, taken off the dragged edge.
                if (width > maxRight - minLeft) {
                    width = maxRight - minLeft;
                    float height = width / aspectRatio;
                    if (top) {
                        rect.top = rect.bottom - height;
                    } else {
                        rect.bottom = rect.top + height;
                    }
                }
                // Centred on the old centre, clamped so the whole width fits between the limits.
                float cx = clamp(rect.centerX(), minLeft + width / 2, maxRight - width / 2);
                rect.left = cx - width / 2;
                rect.right = cx + width / 2;
            } else {
                // a corner or the left or right edge: the height follows the width
                float height = rect.width() / aspectRatio;
                // The room runs from the fixed edge to the limit the dragged edge moves toward;
                // for a left or right edge, whose height is centred, it is the whole span.
                float room = top ? rect.bottom - minTop : (bottom ? maxBottom - rect.top : maxBottom - minTop);
                if (height > room) {
                    height = room;
                    float width = height * aspectRatio;
                    if (left) {
                        rect.left = rect.right - width;
                    } else {
                        rect.right = rect.left + width;
                    }
                }
                if (top) {
                    // E.g. TOP_LEFT at 1:1 on (100, 100, 300, 300), dragged 50 to the left, gives
                    // width 250, so the top moves to 50 and the bottom-right corner stays.
                    rect.top = rect.bottom - height;
                } else if (bottom) {
                    rect.bottom = rect.top + height;
                } else {
                    float cy = clamp(rect.centerY(), minTop + height / 2, maxBottom - height / 2);
                    rect.top = cy - height / 2;
                    rect.bottom = cy + height / 2;
                }
            }
        }
        helper.setCropRect(rect);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
