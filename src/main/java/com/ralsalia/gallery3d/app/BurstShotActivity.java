/*
 * Shows one burst of shots, found through the gapp_burst_id column of the image whose id ends the
 * path it is started with. loadShots queries MediaStore and fills items, which then serves as the
 * shared array of both galleries. The big picture gallery and the thumbnail strip are kept on the
 * same position by the click and selection listeners. Each shot's selected flag is toggled in
 * place, and both adapters are refreshed afterward. Thumbnails are decoded by a background task
 * into the same BurstItem objects, and the adapters are told to redraw once it ends.
 */
package com.ralsalia.gallery3d.app;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.adapter.BurstPictureAdapter;
import com.ralsalia.gallery3d.app.adapter.BurstThumbnailAdapter;
import com.ralsalia.gallery3d.app.model.BurstItem;
import com.ralsalia.gallery3d.data.BurstMediaObject;
import com.ralsalia.gallery3d.data.CachedItem;
import com.ralsalia.gallery3d.data.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * The shots of one burst: the big picture of the shot being looked at, and below it a strip of
 * thumbnails with that shot marked. It is started with "media-item-path", the path of any shot of
 * the burst; the shots are the images sharing its gapp_burst_id, in gapp_burst_index order, and
 * the one passed is shown first. A tap on a thumbnail shows that shot; a tap on the big picture
 * marks or unmarks it as chosen.
 */
public class BurstShotActivity extends AbstractGalleryActivity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
    public static final String KEY_MEDIA_ITEM_PATH = "media-item-path";
    /**
     * The target long side of a thumbnail in pixels; the decoded side lands between this and about
     * twice it.
     */
    private static final int THUMBNAIL_SIZE = 256;

    /**
     * The burst columns of one shot.
     */
    public static class BurstInfo extends com.ralsalia.gallery3d.data.BurstInfo {
    }

    /**
     * Starts empty so the adapters and the thumbnail task can run over it even when no shot loads.
     */
    private BurstItem[] items = new BurstItem[0];
    private Gallery pictureGallery;
    private Gallery thumbnailGallery;
    private BurstPictureAdapter pictureAdapter;
    private BurstThumbnailAdapter thumbnailAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.burstshot_page);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String itemPath = getIntent().getStringExtra(KEY_MEDIA_ITEM_PATH);
        // The path's suffix is taken as the MediaStore image id; without the extra, no shots load
        // and index 0 is used.
        int current = loadShots(itemPath == null ? null : Path.fromString(itemPath).getSuffix());
        pictureGallery = (Gallery) findViewById(R.id.burst_picture_gallery);
        thumbnailGallery = (Gallery) findViewById(R.id.burst_thumbnail_gallery);
        pictureAdapter = new BurstPictureAdapter(this, items);
        thumbnailAdapter = new BurstThumbnailAdapter(this, items, current);
        pictureGallery.setAdapter(pictureAdapter);
        thumbnailGallery.setAdapter(thumbnailAdapter);
        pictureGallery.setOnItemClickListener(this);
        pictureGallery.setOnItemSelectedListener(this);
        thumbnailGallery.setOnItemClickListener(this);
        // With no shots, selection and decoding are skipped, since setSelection and the task need
        // at least one item.
        if (items.length > 0) {
            pictureGallery.setSelection(current);
            thumbnailGallery.setSelection(current);
            new ThumbnailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Fills items with the shots of the burst the image id belongs to and returns the index of
     * that image. An image outside any burst is shown alone.
     */
    private int loadShots(String imageId) {
        // No id means no query; items stays empty.
        if (imageId == null) {
            return 0;
        }
        String[] projection = BurstMediaObject.getDefaultProjection();
        // A burst id of 0 means the image is not part of any burst.
        int burstId = 0;
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, MediaStore.Images.Media._ID + "=?", new String[]{imageId}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    burstId = cursor.getInt(cursor.getColumnIndex("gapp_burst_id"));
                }
            } finally {
                cursor.close();
            }
        }
        // A burst loads all its shots by index, with the image id breaking ties. A lone image
        // loads just itself, so the screen still shows one shot.
        if (burstId > 0) {
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, "gapp_burst_id=?", new String[]{String.valueOf(burstId)},
                    "gapp_burst_index ASC, " + MediaStore.Images.Media._ID + " ASC");
        } else {
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, MediaStore.Images.Media._ID + "=?", new String[]{imageId}, null);
        }
        int current = 0;
        List<BurstItem> shots = new ArrayList<>();
        if (cursor != null) {
            try {
                GalleryApp app = (GalleryApp) getApplication();
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    CachedItem item = new BurstMediaObject(BurstMediaObject.ROOT.getChild(id), app,
                            cursor);
                    // shots.size() before the add is the shot's position, so each BurstItem's
                    // index matches its place in items.
                    BurstItem shot = new BurstItem(false, shots.size(), item);
                    BurstInfo info = new BurstInfo();
                    info.setMediaType(cursor.getInt(cursor.getColumnIndex("gapp_media_type")));
                    info.setBurstId(cursor.getInt(cursor.getColumnIndex("gapp_burst_id")));
                    info.setBurstIndex(cursor.getInt(cursor.getColumnIndex("gapp_burst_index")));
                    shot.info = info;
                    // Marks the passed image's position as the one shown first; it stays 0 if the
                    // image is not found.
                    if (imageId.equals(String.valueOf(id))) {
                        current = shots.size();
                    }
                    shots.add(shot);
                }
            } finally {
                cursor.close();
            }
        }
        items = shots.toArray(new BurstItem[shots.size()]);
        return current;
    }

    /**
     * A thumbnail tap moves the big picture to that shot. A tap on the big picture flips its
     * chosen mark, and both adapters redraw to show it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == thumbnailGallery) {
            pictureGallery.setSelection(position);
            showShot(position);
        } else {
            items[position].selected = !items[position].selected;
            pictureAdapter.notifyDataSetChanged();
            thumbnailAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only the picture gallery has this listener, so swiping the big picture moves the strip's
     * mark with it.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        showShot(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * The adapter's selected position draws the mark, and setSelection scrolls the strip to it.
     */
    private void showShot(int position) {
        thumbnailAdapter.setSelectedPosition(position);
        thumbnailAdapter.notifyDataSetChanged();
        thumbnailGallery.setSelection(position);
    }

    /**
     * Decodes each shot at about THUMBNAIL_SIZE pixels off the main thread, then shows them.
     */
    private class ThumbnailTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            for (BurstItem shot : items) {
                String path = shot.item.getFilePath();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode reads only the size, so the sample size can be chosen before
                // any pixels load.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                int longSide = Math.max(options.outWidth, options.outHeight);
                options.inJustDecodeBounds = false;
                options.inSampleSize = 1;
                // Doubles the sample size while the next halving still leaves at least
                // THUMBNAIL_SIZE. For a 4000 pixel side it stops at 8: 4000/16 = 250 is below 256,
                // so the bitmap's side is 500.
                while (longSide / (options.inSampleSize * 2) >= THUMBNAIL_SIZE) {
                    options.inSampleSize *= 2;
                }
                Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                // The bitmap is stored on the shared BurstItem from the worker thread; views pick
                // it up only after the adapters are notified.
                shot.thumbnail = bitmap;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The activity may be gone when decoding ends, so its views are left alone then.
            if (!isDestroyed()) {
                pictureAdapter.notifyDataSetChanged();
                thumbnailAdapter.notifyDataSetChanged();
            }
        }
    }
}
