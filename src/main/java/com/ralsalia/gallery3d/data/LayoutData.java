package com.ralsalia.gallery3d.data;

/**
 * Input and output of the photo layout solver.
 */
public class LayoutData {
    /**
     * One photo to place: ratio is height / width, type the class bits the solver's quotas test,
     * and width, height, x and y the placed cell.
     */
    public static class Item {
        public float ratio;
        public int type;
        public int width;
        public int height;
        public int x;
        public int y;
    }
}
