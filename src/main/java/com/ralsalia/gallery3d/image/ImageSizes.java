package com.ralsalia.gallery3d.image;

/**
 * Sizes of the grid cells, set by the screen that lays the grid out.
 */
public class ImageSizes {
    /** The side of a grid cell in pixels. */
    public static int gridItemSize;
}
