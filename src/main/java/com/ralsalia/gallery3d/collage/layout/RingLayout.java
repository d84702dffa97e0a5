package com.ralsalia.gallery3d.collage.layout;

import com.ralsalia.gallery3d.collage.puzzle.PuzzleLayout;

/**
 * The 5-photo family of collage templates: rows or columns of two and three, or one strip between
 * two. Rows are {aspect ratio type, direction, cells per band...} (see PuzzleLayout).
 */
public class RingLayout extends PuzzleLayout {
    private static final int[][] STYLES = {
            {0, 0, 2, 3}, {0, 0, 3, 2}, {0, 1, 2, 3}, {0, 1, 3, 2},
            {0, 0, 1, 3, 1}, {0, 1, 1, 3, 1}, {1, 0, 2, 1, 2}, {1, 0, 1, 2, 2},
    };

    public RingLayout(int style) {
        super(style, STYLES);
    }
}
