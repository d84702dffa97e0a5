package com.ralsalia.gallery3d.app.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.data.MediaItem;
import com.ralsalia.gallery3d.data.MediaObject;
import com.ralsalia.gallery3d.data.MediaSet;

import java.util.ArrayList;

/**
 * The slideshow, shown over the page it was started from: the photos of "media-set-path" from
 * "index-slot" on, full screen, one after another every few seconds; videos are left out. It
 * ends after the last photo, or on a tap or Back.
 */
public class SlideshowFragment extends GalleryFragment implements View.OnClickListener, Runnable {
    public static final String TAG = SlideshowFragment.class.getSimpleName();
    private static final int DELAY = 3000;

    private final ArrayList<MediaItem> photos = new ArrayList<>();
    private ImageView imageView;
    private int shown = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imageView = new ImageView(getActivity());
        // ImageWorker loads into this id its own way.
        imageView.setId(R.id.id_slideShowAdapter);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setOnClickListener(this);
        return imageView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MediaSet set = galleryActivity.getDataManager().getMediaSet(getArguments().getString("media-set-path"));
        if (set != null) {
            for (MediaItem item : set.getMediaItems(getArguments().getInt("index-slot"), set.getItemCount())) {
                if (item.getMediaType() != MediaObject.MEDIA_TYPE_VIDEO) {
                    photos.add(item);
                }
            }
        }
        setFullscreen(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        imageView.postDelayed(this, shown < 0 ? 0 : DELAY);
    }

    @Override
    public void onPause() {
        imageView.removeCallbacks(this);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        setFullscreen(false);
        super.onDestroyView();
    }

    /**
     * Shows the next photo, or ends after the last.
     */
    @Override
    public void run() {
        if (++shown < photos.size()) {
            refreshImage(photos.get(shown), imageView);
            imageView.postDelayed(this, DELAY);
        } else {
            galleryActivity.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        galleryActivity.onBackPressed();
    }
}
