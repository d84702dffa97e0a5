package com.ralsalia.gallery3d.collage.layout;

import com.ralsalia.gallery3d.collage.puzzle.PuzzleLayout;

/**
 * The 7-photo family of collage templates: rows of three and four, or three bands of two, three and
 * two. Rows are {aspect ratio type, direction, cells per band...} (see PuzzleLayout).
 */
public class TallLayout extends PuzzleLayout {
    private static final int[][] STYLES = {
            {0, 0, 3, 4}, {0, 0, 4, 3}, {0, 1, 3, 4}, {0, 1, 4, 3},
            {0, 0, 2, 3, 2}, {0, 1, 2, 3, 2}, {1, 0, 2, 3, 2}, {1, 0, 3, 1, 3},
    };

    public TallLayout(int style) {
        super(style, STYLES);
    }
}
