package com.ralsalia.gallery3d.data;

import android.graphics.Bitmap;

import com.ralsalia.gallery3d.util.ThreadPool;

/**
 * A bitmap request for one item, run on the caller's thread. cancel() marks the running job as
 * cancelled, so it can stop early and return null.
 */
public class ImageRequest implements ThreadPool.JobContext {
    private final MediaItem item;
    private final int type;
    private volatile boolean cancelled = false;

    public ImageRequest(MediaItem item, int type) {
        this.item = item;
        this.type = type;
    }

    public Bitmap loadBitmap() throws Exception {
        if (cancelled) {
            return null;
        }
        return item.newLoadJob(type).run(this);
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
