package com.ralsalia.gallery3d.collage.layout;

import com.ralsalia.gallery3d.collage.puzzle.PuzzleLayout;

/**
 * The 3-photo family of collage templates: one large area and two small ones, or three strips. Rows
 * are {aspect ratio type, direction, cells per band...} (see PuzzleLayout).
 */
public class DiagonalLayout extends PuzzleLayout {
    private static final int[][] STYLES = {
            {0, 0, 1, 2}, {0, 0, 2, 1}, {0, 1, 1, 2}, {0, 1, 2, 1},
            {0, 0, 3}, {0, 0, 1, 1, 1}, {1, 0, 1, 2}, {1, 1, 1, 2},
    };

    public DiagonalLayout(int style) {
        super(style, STYLES);
    }
}
