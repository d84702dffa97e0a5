package com.ralsalia.gallery3d.collage.layout;

import com.ralsalia.gallery3d.collage.puzzle.PuzzleLayout;

/**
 * The 6-photo family of collage templates: two rows of three, three rows of two, or a strip of four
 * between two. Rows are {aspect ratio type, direction, cells per band...} (see PuzzleLayout).
 */
public class WideLayout extends PuzzleLayout {
    private static final int[][] STYLES = {
            {0, 0, 3, 3}, {0, 1, 3, 3}, {0, 0, 2, 2, 2}, {0, 1, 2, 2, 2},
            {0, 0, 1, 4, 1}, {0, 0, 2, 4}, {1, 0, 2, 2, 2}, {1, 1, 3, 3},
    };

    public WideLayout(int style) {
        super(style, STYLES);
    }
}
