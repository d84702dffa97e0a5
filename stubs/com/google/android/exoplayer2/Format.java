/*
 * Stand-in for ExoPlayer 2's Format (not served): the size of the video being played, -1 where it
 * is not known.
 */
package com.google.android.exoplayer2;

public final class Format {

    public static final int NO_VALUE = -1;

    public final int width;
    public final int height;

    Format(int width, int height) {
        this.width = width > 0 ? width : NO_VALUE;
        this.height = height > 0 ? height : NO_VALUE;
    }
}
