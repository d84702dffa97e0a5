package com.ralsalia.gallery3d.app;

/**
 * The view side of a presenter (the collage presenter).
 */
public interface BaseView {

    void onPresenterCreated();

    void onPhotosReady();
}
