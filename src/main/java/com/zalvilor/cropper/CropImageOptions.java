package com.zalvilor.cropper;

/**
 * Where the crop window may go: its smallest left and top, and the image's bounds in the view.
 */
class CropImageOptions {
    public float minLeft;
    public float minTop;
    public float imageLeft;
    public float imageTop;
    public float imageRight;
    public float imageBottom;
}
