package com.ralsalia.gallery3d.collage.layout;

import com.ralsalia.gallery3d.collage.puzzle.PuzzleLayout;

/**
 * The 8-photo family of collage templates: two bands of four, three bands of three, two and three,
 * or four bands of two. Rows are {aspect ratio type, direction, cells per band...} (see
 * PuzzleLayout).
 */
public class CornerLayout extends PuzzleLayout {
    private static final int[][] STYLES = {
            {0, 0, 4, 4}, {0, 1, 4, 4}, {0, 0, 3, 2, 3}, {0, 1, 3, 2, 3},
            {0, 0, 2, 2, 2, 2}, {0, 0, 1, 3, 3, 1}, {1, 0, 3, 2, 3}, {1, 1, 2, 2, 2, 2},
    };

    public CornerLayout(int style) {
        super(style, STYLES);
    }
}
