package com.zalvilor.android.hicamera.view.snap;

/**
 * What SnapBitmapView reports about the stickers on it.
 */
public interface StickerCallback {
    void onStickerSelected(StickerItem sticker);

    /** The delete handle of the selected sticker was tapped. */
    void onStickerDelete();

    void onStickerTouchUp();

    void onStickerMove();
}
