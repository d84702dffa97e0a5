package com.ralsalia.gallery3d.collage.layout;

import com.ralsalia.gallery3d.collage.puzzle.PuzzleLayout;

/**
 * The 1-photo family of collage templates: the photo alone, or repeated in a grid. Rows are {aspect
 * ratio type, direction, cells per band...} (see PuzzleLayout).
 */
public class GridLayout extends PuzzleLayout {
    private static final int[][] STYLES = {
            {0, 0, 1}, {1, 0, 1}, {0, 0, 2, 2}, {0, 0, 1, 1},
            {0, 1, 1, 1}, {0, 0, 3, 3, 3}, {1, 0, 1, 1}, {1, 1, 1, 1},
    };

    public GridLayout(int style) {
        super(style, STYLES);
    }
}
