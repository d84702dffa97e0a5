/*
 * Turns a layout-type number into a list of eight layouts of one family, built with style indices
 * 0 to 7, for the presenter's getPuzzleLayouts. Types 1 through 9 each map to one layout class;
 * every other number yields an empty list.
 */
package com.ralsalia.gallery3d.collage.puzzle;

import com.ralsalia.gallery3d.collage.layout.CornerLayout;
import com.ralsalia.gallery3d.collage.layout.CrossLayout;
import com.ralsalia.gallery3d.collage.layout.DiagonalLayout;
import com.ralsalia.gallery3d.collage.layout.GridLayout;
import com.ralsalia.gallery3d.collage.layout.RingLayout;
import com.ralsalia.gallery3d.collage.layout.SplitLayout;
import com.ralsalia.gallery3d.collage.layout.StripLayout;
import com.ralsalia.gallery3d.collage.layout.TallLayout;
import com.ralsalia.gallery3d.collage.layout.WideLayout;

import java.util.ArrayList;
import java.util.List;

public class PuzzleLayoutFactory {

    public static List<PuzzleLayout> createLayouts(int layoutType) {
        List<PuzzleLayout> layoutList = new ArrayList<PuzzleLayout>();
        // E.g. type 2 yields CrossLayout(0) up to CrossLayout(7); all nine cases loop the same
        // eight times, so the list size is 8 or 0.
        switch (layoutType) {
            case 1:
                for (int i = 0; i < 8; i++) {
                    layoutList.add(new GridLayout(i));
                }
                break;
            case 2:
                for (int i = 0; i < 8; i++) {
                    layoutList.add(new CrossLayout(i));
                }
                break;
            case 3:
                for (int i = 0; i < 8; i++) {
                    layoutList.add(new DiagonalLayout(i));
                }

                break;
            case 4:
                for (int i = 0; i < 8; i++) {
                    layoutList.add(new StripLayout(i));
                }

                break;
            case 5:
                for (int i = 0; i < 8; i++) {
                    layoutList.add(new RingLayout(i));
                }
                break;
            case 6:
                for (int i = 0; i < 8; i++) {
                    layoutList.add(new WideLayout(i));
                }
                break;
            case 7:
                for (int i = 0; i < 8; i++) {
                    layoutList.add(new TallLayout(i));
                }
                break;
            case 8:
                for (int i = 0; i < 8; i++) {
                    layoutList.add(new CornerLayout(i));
                }
                break;
            case 9:
                for (int i = 0; i < 8; i++) {
                    layoutList.add(new SplitLayout(i));
                }
                break;
        }
        // With no default case, a type such as 0, the presenter's initial value, matches nothing
        // and returns the empty list.
        return layoutList;
    }
}
