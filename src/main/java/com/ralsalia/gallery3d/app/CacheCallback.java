package com.ralsalia.gallery3d.app;

/**
 * Start and end of a loader's background pass.
 */
public interface CacheCallback {

    default void onLoadingStarted() {
    }

    /**
     * @param empty whether the loader holds no items
     */
    default void onLoadingFinished(boolean empty) {
        onLoadFinished();
    }

    default void onLoadFinished() {
    }
}
