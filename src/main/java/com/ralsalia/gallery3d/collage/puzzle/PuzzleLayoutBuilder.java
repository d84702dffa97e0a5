/*
 * Holds the drawable ids for the collage template strip, grouped by photo count, and turns a
 * family and a style index into a PuzzleLayout. createLayout asks PuzzleLayoutFactory for the
 * family's list and returns the entry at the style index. A strip picture and a layout therefore
 * describe the same template only when both use the same index.
 */
package com.ralsalia.gallery3d.collage.puzzle;

import com.ralsalia.gallery3d.R;

/**
 * Picks one collage template: family N is the N-photo family of PuzzleLayoutFactory (1..9), style
 * is its index 0..7. The thumbnail arrays hold the template strip's pictures, one per style, for
 * each family.
 */
public class PuzzleLayoutBuilder {
    /**
     * Strip pictures for the one-photo family; entry i is the picture for style i.
     */
    public static final int[] typeOneThumbnails = {
            R.drawable.puzzle_template_1_0, R.drawable.puzzle_template_1_1,
            R.drawable.puzzle_template_1_2, R.drawable.puzzle_template_1_3,
            R.drawable.puzzle_template_1_4, R.drawable.puzzle_template_1_5,
            R.drawable.puzzle_template_1_6, R.drawable.puzzle_template_1_7,
    };

    /**
     * Eight ids for the two-photo family, at indexes 0 to 7, in style order.
     */
    public static final int[] typeTwoThumbnails = {
            R.drawable.puzzle_template_2_0, R.drawable.puzzle_template_2_1,
            R.drawable.puzzle_template_2_2, R.drawable.puzzle_template_2_3,
            R.drawable.puzzle_template_2_4, R.drawable.puzzle_template_2_5,
            R.drawable.puzzle_template_2_6, R.drawable.puzzle_template_2_7,
    };

    /**
     * Strip pictures for the three-photo family, one per style, in style order.
     */
    public static final int[] typeThreeThumbnails = {
            R.drawable.puzzle_template_3_0, R.drawable.puzzle_template_3_1,
            R.drawable.puzzle_template_3_2, R.drawable.puzzle_template_3_3,
            R.drawable.puzzle_template_3_4, R.drawable.puzzle_template_3_5,
            R.drawable.puzzle_template_3_6, R.drawable.puzzle_template_3_7,
    };

    /**
     * Strip pictures for the four-photo family, one per style index.
     */
    public static final int[] typeFourThumbnails = {
            R.drawable.puzzle_template_4_0, R.drawable.puzzle_template_4_1,
            R.drawable.puzzle_template_4_2, R.drawable.puzzle_template_4_3,
            R.drawable.puzzle_template_4_4, R.drawable.puzzle_template_4_5,
            R.drawable.puzzle_template_4_6, R.drawable.puzzle_template_4_7,
    };

    /**
     * Five-photo family; the order must follow the family's style order.
     */
    public static final int[] typeFiveThumbnails = {
            R.drawable.puzzle_template_5_0, R.drawable.puzzle_template_5_1,
            R.drawable.puzzle_template_5_2, R.drawable.puzzle_template_5_3,
            R.drawable.puzzle_template_5_4, R.drawable.puzzle_template_5_5,
            R.drawable.puzzle_template_5_6, R.drawable.puzzle_template_5_7,
    };

    /**
     * Six-photo family strip pictures, indexed by style, 0 to 7.
     */
    public static final int[] typeSixThumbnails = {
            R.drawable.puzzle_template_6_0, R.drawable.puzzle_template_6_1,
            R.drawable.puzzle_template_6_2, R.drawable.puzzle_template_6_3,
            R.drawable.puzzle_template_6_4, R.drawable.puzzle_template_6_5,
            R.drawable.puzzle_template_6_6, R.drawable.puzzle_template_6_7,
    };

    /**
     * Seven-photo family strip pictures, one for each of the eight styles.
     */
    public static final int[] typeSevenThumbnails = {
            R.drawable.puzzle_template_7_0, R.drawable.puzzle_template_7_1,
            R.drawable.puzzle_template_7_2, R.drawable.puzzle_template_7_3,
            R.drawable.puzzle_template_7_4, R.drawable.puzzle_template_7_5,
            R.drawable.puzzle_template_7_6, R.drawable.puzzle_template_7_7,
    };

    /**
     * Eight-photo family strip pictures, in the same order as its styles.
     */
    public static final int[] typeEightThumbnails = {
            R.drawable.puzzle_template_8_0, R.drawable.puzzle_template_8_1,
            R.drawable.puzzle_template_8_2, R.drawable.puzzle_template_8_3,
            R.drawable.puzzle_template_8_4, R.drawable.puzzle_template_8_5,
            R.drawable.puzzle_template_8_6, R.drawable.puzzle_template_8_7,
    };

    /**
     * Nine-photo family strip pictures, eight entries, indexed by style.
     */
    public static final int[] typeNineThumbnails = {
            R.drawable.puzzle_template_9_0, R.drawable.puzzle_template_9_1,
            R.drawable.puzzle_template_9_2, R.drawable.puzzle_template_9_3,
            R.drawable.puzzle_template_9_4, R.drawable.puzzle_template_9_5,
            R.drawable.puzzle_template_9_6, R.drawable.puzzle_template_9_7,
    };

    /**
     * Only the layout at the style index is returned. A style outside the range of the returned
     * list makes get throw IndexOutOfBoundsException.
     */
    public static PuzzleLayout createLayout(int family, int style) {
        return PuzzleLayoutFactory.createLayouts(family).get(style);
    }
}
