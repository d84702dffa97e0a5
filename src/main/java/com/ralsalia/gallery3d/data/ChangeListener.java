package com.ralsalia.gallery3d.data;

/**
 * Hears that a media set's content changed. It is one callback under two names: a set calls
 * onContentChanged, and a listener implements whichever of the two it uses.
 */
public interface ChangeListener {
    default void onContentChanged() {
        onDataChanged();
    }

    default void onDataChanged() {
    }
}
