package com.ralsalia.gallery3d.app.view;

/**
 * Width and height of one photo, as read from the media store.
 */
public class ItemSize {
    private final int width;
    private final int height;

    public ItemSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
