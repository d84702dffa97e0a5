package com.ralsalia.gallery3d.app.layout;

import com.ralsalia.gallery3d.data.LayoutData;

import java.util.ArrayList;

/**
 * One way of laying out a block of photos: how many it takes, whether the next photos fit it, and
 * their sizes and places once the pattern is chosen.
 */
public abstract class LayoutPattern {

    public abstract int getSize();

    /**
     * The number of items the pattern takes from the start of mediaArray, or -1 if they don't fit.
     */
    public abstract int match(ArrayList<LayoutData.Item> mediaArray);

    public abstract void apply(ArrayList<LayoutData.Item> mediaArray, int[] availableArea, int spacing,
                               int[] usedArea);

    /**
     * Solves the n linear equations of the augmented matrix a (n rows of n coefficients and the
     * constant) into x, by Gaussian elimination with partial pivoting. a is changed in place.
     */
    protected void solve(float[][] a, float[] x, int n) {
        for (int col = 0; col < n; col++) {
            int pivot = col;
            for (int row = col + 1; row < n; row++) {
                if (Math.abs(a[row][col]) > Math.abs(a[pivot][col])) {
                    pivot = row;
                }
            }
            float[] swap = a[col];
            a[col] = a[pivot];
            a[pivot] = swap;
            if (a[col][col] == 0) {
                continue;
            }
            for (int row = col + 1; row < n; row++) {
                float factor = a[row][col] / a[col][col];
                for (int k = col; k <= n; k++) {
                    a[row][k] -= factor * a[col][k];
                }
            }
        }
        for (int row = n - 1; row >= 0; row--) {
            float sum = a[row][n];
            for (int k = row + 1; k < n; k++) {
                sum -= a[row][k] * x[k];
            }
            x[row] = a[row][row] == 0 ? 0 : sum / a[row][row];
        }
    }
}
