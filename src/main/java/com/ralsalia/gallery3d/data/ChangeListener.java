package com.ralsalia.gallery3d.data;

/**
 * Hears that a media set's content changed. It is one callback under three names: a set calls
 * onContentDirty, and a listener implements whichever of the three it uses.
 */
public interface ChangeListener {
    default void onContentDirty() {
        onContentChanged();
    }

    default void onContentChanged() {
        onDataChanged();
    }

    default void onDataChanged() {
    }
}
