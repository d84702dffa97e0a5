package com.ralsalia.gallery3d.data;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.ralsalia.gallery3d.app.GalleryApp;
import com.ralsalia.gallery3d.common.BitmapUtils;
import com.ralsalia.gallery3d.util.ThreadPool;

/**
 * A local image (MediaStore media_type 1), including the frames of a burst shot. Its paths are
 * children of ROOT named by the image id.
 */
public class BurstMediaObject extends CachedItem {
    public static final Path ROOT = Path.fromString("/local/image/item");
    public static final Path DEFAULT_PATH = ROOT;

    /** The stock columns only. */
    public static final String[] FALLBACK_PROJECTION = {
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DISPLAY_NAME,
            MediaStore.Images.ImageColumns.MIME_TYPE,
            MediaStore.Images.ImageColumns.SIZE,
            MediaStore.Images.ImageColumns.DATE_MODIFIED,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            "width",
            "height",
            MediaStore.Images.ImageColumns.ORIENTATION,
            MediaStore.Images.ImageColumns.LATITUDE,
            MediaStore.Images.ImageColumns.LONGITUDE,
            MediaStore.Images.ImageColumns.BUCKET_ID,
    };

    /** The stock columns and the vendor burst columns. */
    public static final String[] TEST_PROJECTION = concat(FALLBACK_PROJECTION,
            "gapp_media_type", "gapp_burst_id", "gapp_burst_index");

    private static final String[] DEFAULT_PROJECTION = concat(TEST_PROJECTION, "is_private");

    public BurstMediaObject(Path path, GalleryApp app, Cursor cursor) {
        super(path, app, cursor);
    }

    /**
     * For a row of a moments cursor (ComponentInitializer.getGalleryProjection); the columns are
     * read by name all the same.
     */
    public BurstMediaObject(Path path, GalleryApp app, Cursor cursor, boolean fromMoments) {
        this(path, app, cursor);
    }

    static String[] concat(String[] first, String... more) {
        String[] result = new String[first.length + more.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(more, 0, result, first.length, more.length);
        return result;
    }

    /** The stock, burst and private columns; a provider without the vendor ones rejects it. */
    public static String[] getDefaultProjection() {
        return DEFAULT_PROJECTION.clone();
    }

    @Override
    protected Uri getBaseContentUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public ThreadPool.Job<Bitmap> newLoadJob(int kind) {
        return new ImageLoadJob(filePath, kind);
    }

    /**
     * Decodes the file at about the size of the kind: a centred square for kind 2, the whole
     * image fitted to the size for any other.
     */
    static class ImageLoadJob implements ThreadPool.Job<Bitmap> {
        private final String filePath;
        private final int kind;

        ImageLoadJob(String filePath, int kind) {
            this.filePath = filePath;
            this.kind = kind;
        }

        @Override
        public Bitmap run(ThreadPool.JobContext jc) {
            int size = MediaItem.getSizeFor(kind);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            if (jc.isCancelled() || options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            int side = kind == TYPE_MICROTHUMBNAIL
                    ? Math.min(options.outWidth, options.outHeight)
                    : Math.max(options.outWidth, options.outHeight);
            options.inSampleSize = 1;
            while (side / (options.inSampleSize * 2) >= size) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
            if (bitmap == null || jc.isCancelled()) {
                return null;
            }
            return kind == TYPE_MICROTHUMBNAIL
                    ? BitmapUtils.resizeAndCropCenter(bitmap, size, true)
                    : BitmapUtils.resizeDownBySideLength(bitmap, size, true);
        }
    }
}
