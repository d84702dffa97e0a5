package com.ralsalia.gallery3d.app;

/**
 * Start and end of a loader's background pass. The loaders and adapters name the two calls in
 * several ways; each name leads on to the next, so an implementation overrides the one name it
 * uses and is reached through any of them.
 */
public interface CacheCallback {

    default void onLoadingStarted() {
    }

    /**
     * @param empty whether the loader holds no items
     */
    default void onLoadingFinished(boolean empty) {
        onReset(empty);
    }

    default void onReset(boolean empty) {
        onLoadFinished();
    }

    default void onLoadFinished() {
    }
}
