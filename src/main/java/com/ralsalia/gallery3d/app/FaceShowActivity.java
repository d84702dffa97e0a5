/*
 * Builds a four-column grid of face thumbnails. One job on the app's thread pool reads the face
 * album's items and decodes a micro thumbnail for each of them. The result is handed to the main
 * thread and shown through a FaceShowAdapter. The job is cancelled when the activity is destroyed.
 */
package com.ralsalia.gallery3d.app;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.adapter.FaceShowAdapter;
import com.ralsalia.gallery3d.app.model.FaceItem;
import com.ralsalia.gallery3d.data.CachedItem;
import com.ralsalia.gallery3d.data.LocalAlbumSet;
import com.ralsalia.gallery3d.data.MediaItem;
import com.ralsalia.gallery3d.data.MediaSet;
import com.ralsalia.gallery3d.util.Future;
import com.ralsalia.gallery3d.util.FutureListener;
import com.ralsalia.gallery3d.util.ThreadPool;

import java.util.List;

/**
 * The selfies: a grid of face thumbnails, one for each picture of the face album
 * (LocalAlbumSet.FACE_PATH). The album is read and the thumbnails are decoded off the main thread.
 */
public class FaceShowActivity extends AbstractGalleryActivity {
    private static final int COLUMNS = 4;

    /**
     * What is known of the face in one picture. The face album records only that a picture holds
     * one.
     */
    public static class FaceInfo {
    }

    private GridView grid;
    private Future<FaceItem[]> loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faceshow_page);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        grid = (GridView) findViewById(R.id.face_grid);
        // Each cell's side is a quarter of the screen width, for example 1080 / 4 = 270 pixels.
        final int thumbSize = getResources().getDisplayMetrics().widthPixels / COLUMNS;
        final GalleryApp app = (GalleryApp) getApplication();
        loading = app.getThreadPool().submit(new ThreadPool.Job<FaceItem[]>() {
            @Override
            public FaceItem[] run(ThreadPool.JobContext jc) {
                MediaSet album = app.getDataManager().getMediaSet(LocalAlbumSet.FACE_PATH);
                // Math.max keeps the requested count from going below zero, so every item from 0
                // up to the count is asked for.
                List<MediaItem> pictures = album.getMediaItems(0, Math.max(album.getItemCount(), 0));
                FaceItem[] items = new FaceItem[pictures.size()];
                // Cancellation stops the loop early; entries not reached stay null.
                for (int i = 0; i < items.length && !jc.isCancelled(); i++) {
                    items[i] = new FaceItem(i, (CachedItem) pictures.get(i));
                    // The thumbnail load job runs inline with the same JobContext, so cancelling
                    // the outer job reaches the decode too.
                    items[i].thumbnail = items[i].item.newLoadJob(MediaItem.TYPE_MICROTHUMBNAIL).run(jc);
                }
                return items;
            }
        }, new FutureListener<FaceItem[]>() {
            @Override
            public void onFutureDone(final Future<FaceItem[]> future) {
                // runOnUiThread moves the adapter work to the main thread, whatever thread reports
                // completion.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the grid when the activity is already destroyed or the job
                        // produced no array.
                        if (!isDestroyed() && future.get() != null) {
                            grid.setAdapter(new FaceShowAdapter(FaceShowActivity.this, future.get(), thumbSize));
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancels the load so no more thumbnails are decoded for a destroyed screen.
        loading.cancel();
        super.onDestroy();
    }
}
