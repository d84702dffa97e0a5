package com.ralsalia.gallery3d.collage.layout;

import com.ralsalia.gallery3d.collage.puzzle.PuzzleLayout;

/**
 * The 9-photo family of collage templates: three bands of three, bands of two, three and four, or
 * one large area over eight. Rows are {aspect ratio type, direction, cells per band...} (see
 * PuzzleLayout).
 */
public class SplitLayout extends PuzzleLayout {
    private static final int[][] STYLES = {
            {0, 0, 3, 3, 3}, {0, 0, 2, 3, 4}, {0, 0, 4, 3, 2}, {0, 1, 2, 3, 4},
            {0, 1, 4, 3, 2}, {0, 0, 1, 4, 4}, {1, 0, 3, 3, 3}, {1, 0, 2, 2, 2, 3},
    };

    public SplitLayout(int style) {
        super(style, STYLES);
    }
}
