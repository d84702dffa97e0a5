package com.ralsalia.gallery3d.util;

import android.content.SharedPreferences;

/**
 * Writes preference changes in the background, without blocking the calling thread.
 */
public class EditorCompat {

    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
