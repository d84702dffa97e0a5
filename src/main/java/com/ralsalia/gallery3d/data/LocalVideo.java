/*
 * Wraps one local video row: the cached-item base reads the common columns, and this class adds
 * the duration in whole seconds. updateFrom refreshes it from a later row and raises the item's
 * version only when the seconds change. Bitmaps come from a job that grabs one frame with
 * MediaMetadataRetriever and scales it for the requested kind.
 */
package com.ralsalia.gallery3d.data;

import android.util.Log;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.ralsalia.gallery3d.app.GalleryApp;
import com.ralsalia.gallery3d.common.BitmapUtils;
import com.ralsalia.gallery3d.util.ThreadPool;

/**
 * A local video (MediaStore media_type 3). Its paths are children of ROOT named by the video id;
 * duration is in seconds (the media store gives milliseconds). Its bitmaps are frames of the video.
 */
public class LocalVideo extends CachedItem {
    public static final Path ROOT = Path.fromString("/local/video/item");

    public int duration;

    public LocalVideo(Path path, GalleryApp app, Cursor cursor) {
        super(path, app, cursor);
        int index = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION);
        if (index >= 0) {
            // Integer division truncates, so 2999 ms gives 2 seconds; a row without the column
            // leaves 0.
            duration = cursor.getInt(index) / 1000;
        }
    }

    /**
     * For a row of a moments cursor (ComponentInitializer.getGalleryProjection); the columns are
     * read by name all the same.
     */
    public LocalVideo(Path path, GalleryApp app, Cursor cursor, boolean fromMoments) {
        // The flag is not used; this does the same as the three-argument constructor.
        this(path, app, cursor);
    }

    @Override
    public void updateFrom(Cursor cursor) {
        super.updateFrom(cursor);
        int index = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION);
        // Compares seconds, not milliseconds: 2100 ms and 2900 ms both give 2, so that change
        // leaves the version alone.
        if (index >= 0 && cursor.getInt(index) / 1000 != duration) {
            duration = cursor.getInt(index) / 1000;
            dataVersion = nextVersionNumber();
        }
    }

    @Override
    protected Uri getBaseContentUri() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public MediaDetails getMediaDetails() {
        MediaDetails details = super.getMediaDetails();
        details.setDetail(MediaDetails.INDEX_DURATION, duration);
        return details;
    }

    @Override
    public ThreadPool.Job<Bitmap> newLoadJob(final int kind) {
        return new ThreadPool.Job<Bitmap>() {
            @Override
            public Bitmap run(ThreadPool.JobContext jc) {
                Bitmap frame = null;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(filePath);
                    frame = retriever.getFrameAtTime();
                } catch (RuntimeException e) {
                    Log.w("LocalVideo", "cannot read a frame of " + filePath);
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        Log.w("LocalVideo", "release failed");
                    }
                }
                // Cancellation is checked only after the frame is read, so a cancelled job still
                // pays for the decode; a failed read also returns null.
                if (frame == null || jc.isCancelled()) {
                    return null;
                }
                // getSizeFor throws for any kind other than 1 or 2. Kind 2 is cropped around the
                // center to 200 pixels, and kind 1 is scaled down by side length toward 640.
                int size = MediaItem.getSizeFor(kind);
                return kind == TYPE_MICROTHUMBNAIL
                        ? BitmapUtils.resizeAndCropCenter(frame, size, true)
                        : BitmapUtils.resizeDownBySideLength(frame, size, true);
            }
        };
    }
}
