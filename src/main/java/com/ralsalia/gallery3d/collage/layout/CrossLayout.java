package com.ralsalia.gallery3d.collage.layout;

import com.ralsalia.gallery3d.collage.puzzle.PuzzleLayout;

/**
 * The 2-photo family of collage templates: side by side or stacked; styles 2 to 4 cut four areas
 * (crossed, one above three, two columns of two) that the presenter fills with the two photos. Rows
 * are {aspect ratio type, direction, cells per band...} (see PuzzleLayout).
 */
public class CrossLayout extends PuzzleLayout {
    private static final int[][] STYLES = {
            {0, 1, 1, 1}, {0, 0, 1, 1}, {0, 0, 2, 2}, {0, 0, 1, 3},
            {0, 1, 2, 2}, {1, 1, 1, 1}, {1, 0, 1, 1}, {1, 0, 1, 1, 1},
    };

    public CrossLayout(int style) {
        super(style, STYLES);
    }
}
