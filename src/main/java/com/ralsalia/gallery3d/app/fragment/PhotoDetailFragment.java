/*
 * Shows a swipeable pager of photos whose pages PhotoDetailAdapter builds, and gives page views
 * their image through loadImage. onViewCreated reads the item path and the opening bounds from the
 * arguments before it creates the adapter; resume and pause start and stop the adapter's loading,
 * and onDestroyView releases the adapter and leaves fullscreen. currentPath links the tapped
 * thumbnail to the matching page, and startBounds holds the rectangle the first photo opens out
 * of. Each page selection updates currentItem, which drives the title, the edit button and the
 * toolbar buttons.
 */
package com.ralsalia.gallery3d.app.fragment;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.BurstShotActivity;
import com.ralsalia.gallery3d.app.adapter.PhotoDetailAdapter;
import com.ralsalia.gallery3d.app.view.PhotoDetailView;
import com.ralsalia.gallery3d.data.MediaItem;
import com.ralsalia.gallery3d.drm.AlbumPolicy;
import com.zalvilor.android.hicamera.edit.EditImageActivity;

/**
 * The photo viewer, shown over the page it was opened from: one photo a page, swiped to the
 * next, with share, edit, delete and details. Its arguments name the item ("media-item-path")
 * and its set ("media-set-path"); a tap shows or hides the bars, a tap on a video plays it.
 */
public class PhotoDetailFragment extends GalleryFragment implements View.OnClickListener,
        PhotoDetailView.GestureEventListener, ViewPager.OnPageChangeListener {
    public static final String TAG = PhotoDetailFragment.class.getSimpleName();
    public static final String DETAIL_TAG = TAG;

    /**
     * The page shown; -1 until the adapter has found the item in its set.
     */
    public int currentPosition = -1;

    private ViewPager viewPager;
    private PhotoDetailAdapter adapter;
    private View topBar;
    private View bottomBar;
    private TextView titleView;
    private Drawable placeholder;
    private MediaItem currentItem;
    private String currentPath;
    /**
     * Filled by setTransitionRect as width, height, x and y; a width of 0 makes loadImage skip the
     * opening transition.
     */
    private final int[] startBounds = new int[4];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.photo_detail_page, container, false);
        viewPager = (ViewPager) root.findViewById(R.id.view_pager);
        topBar = root.findViewById(R.id.toolbar);
        bottomBar = root.findViewById(R.id.bottom_bar);
        titleView = (TextView) root.findViewById(R.id.title);
        int[] buttons = {R.id.back, R.id.action_share, R.id.action_edit, R.id.action_delete,
                R.id.action_details};
        for (int id : buttons) {
            root.findViewById(id).setOnClickListener(this);
        }
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Assumes arguments are present; missing int values read as 0, so no transition runs.
        currentPath = getArguments().getString("media-item-path");
        setTransitionRect(getArguments().getInt("width"), getArguments().getInt("height"),
                getArguments().getInt("locationX"), getArguments().getInt("locationY"));
        adapter = new PhotoDetailAdapter(this, viewPager);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);
        // The pager already starts on page 0, and -1 means the item has not been found yet, so
        // only a later page is set, without a scroll animation.
        if (currentPosition > 0) {
            viewPager.setCurrentItem(currentPosition, false);
        }
        setFullscreen(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.resumeLoading();
    }

    @Override
    public void onPause() {
        super.onPause();
        adapter.pauseLoading();
    }

    @Override
    public void onDestroyView() {
        // The adapter is released before fullscreen is left and before super tears down the view.
        adapter.release();
        setFullscreen(false);
        super.onDestroyView();
    }

    /**
     * The tapped thumbnail, shown on the first page until the photo is loaded.
     */
    public void setPlaceholder(Drawable drawable) {
        placeholder = drawable;
    }

    /**
     * onViewCreated calls this with the argument values, so a call made before then is
     * overwritten.
     */
    public void setTransitionRect(int width, int height, int x, int y) {
        startBounds[0] = width;
        startBounds[1] = height;
        startBounds[2] = x;
        startBounds[3] = y;
    }

    /**
     * Like setTransitionRect, this is overwritten by the "media-item-path" argument in
     * onViewCreated.
     */
    public void setPath(String path) {
        currentPath = path;
    }

    public void loadImage(MediaItem item, PhotoDetailView view) {
        // The placeholder goes only to the page whose item matches currentPath, and is then
        // cleared so later binds never reuse it; the full image loads in every case.
        if (placeholder != null && item.getPath().toString().equals(currentPath)) {
            view.setImageDrawable(placeholder);
            if (startBounds[0] > 0 && placeholder instanceof BitmapDrawable) {
                // The photo opens out of the tapped thumbnail.
                view.setThumbBounds(startBounds[0], startBounds[1], startBounds[2], startBounds[3]);
                view.transformIn();
            }
            placeholder = null;
        }
        loadDetailImage(item, view);
    }

    public void onCurrentItemChanged(MediaItem item) {
        currentItem = item;
        currentPath = item.getPath().toString();
        titleView.setText(item.getTitle());
        // Type 4 items play as video in onClick and cannot be edited, nor can items that
        // AlbumPolicy refuses.
        bottomBar.findViewById(R.id.action_edit).setEnabled(item.getMediaType() != 4
                && AlbumPolicy.canEdit(galleryActivity, item));
    }

    @Override
    public void onPageSelected(int position) {
        // The position is stored even when the adapter has no item there.
        currentPosition = position;
        MediaItem item = adapter.getItemAt(position);
        if (item != null) {
            adapter.updateMediaItem(item);
            onCurrentItemChanged(item);
            if (item.getDrmState() == 1) {
                // The page was bound off screen without its picture; bound again as the current
                // page, it runs the DRM check.
                adapter.onItemRemoved(position);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onClick(View v) {
        // Back works with no item; every other action is ignored until some item is known.
        MediaItem item = currentItem != null ? currentItem : adapter.getCurrentItem();
        int id = v.getId();
        if (id == R.id.back) {
            galleryActivity.onBackPressed();
        } else if (item == null) {
            return;
        } else if (v instanceof PhotoDetailView) {
            if (item.getMediaType() == 4) {
                playVideo(item);
            } else {
                int visibility = topBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
                topBar.setVisibility(visibility);
                bottomBar.setVisibility(visibility);
            }
        } else if (id == R.id.action_share) {
            // Shares one stream and grants the receiving app read access to its URI.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(item.getMimeType());
            intent.putExtra(Intent.EXTRA_STREAM, item.getUri());
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
        } else if (id == R.id.action_edit && AlbumPolicy.canEdit(galleryActivity, item)) {
            Intent intent = new Intent(galleryActivity, EditImageActivity.class);
            intent.putExtra("source", "source_photo_detail");
            intent.putExtra("photoPath", item.getFilePath());
            startActivity(intent);
        } else if (id == R.id.action_delete) {
            // The adapter carries out the delete for this path.
            adapter.onDeleteTarget(item.getPath());
        } else if (id == R.id.id_photoview_button) {
            // The burst badge opens the burst's shots.
            Intent intent = new Intent(galleryActivity, BurstShotActivity.class);
            intent.putExtra(BurstShotActivity.KEY_MEDIA_ITEM_PATH, item.getPath().toString());
            startActivity(intent);
        } else if (id == R.id.action_details) {
            // Details open through an implicit action that carries the item path.
            Intent intent = new Intent("com.ralsalia.gallery.DetailsAction");
            intent.putExtra("media-item-path", item.getPath().toString());
            startActivity(intent);
        }
    }

    private void playVideo(MediaItem item) {
        // The player gets the content URI and MIME type, plus the item path as an extra.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(item.getUri(), item.getMimeType());
        intent.putExtra("media-item-path", item.getPath().toString());
        startActivity(intent);
    }
}
