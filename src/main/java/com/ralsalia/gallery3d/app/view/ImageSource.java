package com.ralsalia.gallery3d.app.view;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Where PhotoDetailView takes an image from: a decoded bitmap or a content uri, with the full size
 * of the source image when it is known.
 */
public final class ImageSource {
    private final Uri uri;
    private final Bitmap bitmap;
    private int width;
    private int height;

    private ImageSource(Uri uri, Bitmap bitmap) {
        this.uri = uri;
        this.bitmap = bitmap;
    }

    public static ImageSource fromUri(Uri uri) {
        return new ImageSource(uri, null);
    }

    public static ImageSource fromBitmap(Bitmap bitmap) {
        return new ImageSource(null, bitmap);
    }

    public ImageSource withDimensions(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public Uri getUri() {
        return uri;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
