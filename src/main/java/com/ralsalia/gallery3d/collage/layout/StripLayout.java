package com.ralsalia.gallery3d.collage.layout;

import com.ralsalia.gallery3d.collage.puzzle.PuzzleLayout;

/**
 * The 4-photo family of collage templates: a grid of four, or one large area beside three strips.
 * Rows are {aspect ratio type, direction, cells per band...} (see PuzzleLayout).
 */
public class StripLayout extends PuzzleLayout {
    private static final int[][] STYLES = {
            {0, 0, 2, 2}, {0, 0, 1, 3}, {0, 0, 3, 1}, {0, 1, 1, 3},
            {0, 1, 3, 1}, {0, 0, 4}, {0, 1, 4}, {1, 0, 2, 2},
    };

    public StripLayout(int style) {
        super(style, STYLES);
    }
}
