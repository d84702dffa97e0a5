/*
 * Typed wrapper over a SharedPreferences supplied by a subclass: reads pass defaults straight
 * through, and each write opens its own editor and saves through EditorCompat.apply.
 */
package com.ralsalia.gallery3d.util;

import android.content.SharedPreferences;

public abstract class  PreferenceStore {

    /**
     * Called afresh by every get and put, so each put edits one key.
     */
    public abstract SharedPreferences getPreferences();
    public int getInt(String key, int defValue) {
        return getPreferences().getInt(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(key, value);
        EditorCompat.apply(editor);
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(key, value);
        EditorCompat.apply(editor);
    }

}
