package com.ralsalia.gallery3d.data;

/**
 * Hears that a media set's content changed: a set calls onContentChanged.
 */
public interface ChangeListener {
    default void onContentChanged() {
    }
}
