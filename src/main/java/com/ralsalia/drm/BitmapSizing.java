package com.ralsalia.drm;

import android.os.Build;

public class BitmapSizing {
    private static float cachedScale = -1;

    public static final boolean supportsMutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    /**
     * Returns the largest power of two that is not greater than value.
     */
    public static int floorPowerOfTwo(int value) {
        // Integer.highestOneBit gives 0 or a negative for these inputs, so they are rejected.
        if (value <= 0) throw new IllegalArgumentException();
        return Integer.highestOneBit(value);
    }
}
