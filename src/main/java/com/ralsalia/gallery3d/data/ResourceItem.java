/*
 * Exposes a bitmap from an app resource id as a media item that is decoded on demand through a
 * thread-pool job. Each newLoadJob call builds a job that decodes the whole resource and then
 * scales it to the size MediaItem gives for the requested kind. The item has no uri, an empty
 * title and no sub-items.
 */
package com.ralsalia.gallery3d.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.ralsalia.gallery3d.app.GalleryApp;
import com.ralsalia.gallery3d.common.BitmapUtils;
import com.ralsalia.gallery3d.util.ThreadPool;

public class ResourceItem extends MediaItem {

    private GalleryApp app;
    private int resId;

    public ResourceItem(Path path, GalleryApp app, int resId) {
        super(path, nextVersionNumber());
        this.app = app;
        this.resId = resId;
    }

    @Override
    public ThreadPool.Job<Bitmap> newLoadJob(int kind) {
        return new BitmapLoadJob(kind);
    }

    private class BitmapLoadJob implements ThreadPool.Job<Bitmap> {

        private int kind;

        @Override
        public Bitmap run(ThreadPool.JobContext jc) {
            return this.decode(jc);
        }

        protected BitmapLoadJob(int kind) {
            this.kind = kind;
        }

        public Bitmap decode(ThreadPool.JobContext jc) {
            int size = MediaItem.getSizeFor(this.kind);
            Bitmap bitmap = BitmapFactory.decodeResource(ResourceItem.this.app.getResources(), ResourceItem.this.resId);
            // Kind 2 is center-cropped to the target size; any other kind is resized down by side
            // length to that size.
            return this.kind == 2 ? BitmapUtils.resizeAndCropCenter(bitmap, size, true) : BitmapUtils.resizeDownBySideLength(bitmap, size, true);
        }
    }

    @Override
    public int getMaxSize() {
        return 16384;
    }

    @Override
    public int getSampleSize() {
        return 1;
    }

    @Override
    public Uri getUri() {
        return null;
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public int getSubCount() {
        return 0;
    }

    @Override
    public int getFlags() {
        return 0;
    }
}
