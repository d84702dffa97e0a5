package com.ralsalia.gallery3d.collage.puzzle;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * One collage template: the areas the photos fill, as fractions of the collage (0..1 on each
 * side), in the order the pieces are added. A family's layouts are built from a table of styles;
 * each row is {aspect ratio type, direction, cells per band...}: the collage is cut into equal
 * bands (rows when direction is 0, columns when it is 1) and each band into equal cells.
 */
public abstract class PuzzleLayout {
    private final int styleIndex;
    private final int aspectRatioType;
    private final List<RectF> areas = new ArrayList<>();

    protected PuzzleLayout(int styleIndex, int[][] styles) {
        this.styleIndex = styleIndex;
        int[] style = styles[styleIndex];
        this.aspectRatioType = style[0];
        boolean columns = style[1] == 1;
        int bands = style.length - 2;
        for (int b = 0; b < bands; b++) {
            int cells = style[b + 2];
            for (int c = 0; c < cells; c++) {
                float bandStart = (float) b / bands;
                float bandEnd = (float) (b + 1) / bands;
                float cellStart = (float) c / cells;
                float cellEnd = (float) (c + 1) / cells;
                areas.add(columns ? new RectF(bandStart, cellStart, bandEnd, cellEnd)
                        : new RectF(cellStart, bandStart, cellEnd, bandEnd));
            }
        }
    }

    public int getAreaCount() {
        return areas.size();
    }

    public int getStyleIndex() {
        return styleIndex;
    }

    /**
     * 0 for a square collage, 1 for a 3:4 (portrait) one.
     */
    public int getAspectRatioType() {
        return aspectRatioType;
    }

    public RectF getArea(int index) {
        return areas.get(index);
    }
}
