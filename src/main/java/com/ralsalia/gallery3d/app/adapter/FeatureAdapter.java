/*
 * Shows a grid of feature buttons built from TaggedItem entries, where each item's label decides
 * both how its icon is drawn and what a click opens. bindFeature stores the label in the button
 * tag, and the single shared onClick switches on that tag to start an activity or a slideshow. For
 * label "1006", the icon is loaded with Glide, and the click listener and title are attached only
 * once the image is ready. The holder keeps that Glide request, so a rebind to another label can
 * cancel it. item.start holds a drawable resource id and item.end the title.
 */
package com.ralsalia.gallery3d.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.eldevan.ad.FamilyAdListActivity;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.analytics.Analytics;
import com.ralsalia.gallery3d.app.EditPickPicActivity;
import com.ralsalia.gallery3d.app.GalleryActivity;
import com.ralsalia.gallery3d.app.model.TaggedItem;
import com.ralsalia.gallery3d.app.fragment.PhotosFragment;
import com.ralsalia.gallery3d.similar.SimilarPicActivity;
import com.ralsalia.gallery3d.tubeyeah.video.VideoListActivity;
import com.ralsalia.gallery3d.util.ResUtil;

import java.util.List;

public class FeatureAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private static final String TAG = FeatureAdapter.class.getSimpleName();
    /**
     * May be null, in which case the list shows as empty.
     */
    private List<TaggedItem> items;
    private Context context;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFeature((FeatureViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFeatureHolder(parent, viewType);
    }

    public FeatureAdapter(Context context, List<TaggedItem> items) {
        this.context = context;
        this.items = items;
    }

    public FeatureAdapter.FeatureViewHolder createFeatureHolder(ViewGroup parent, int viewType) {
        // The parent is passed with attachToRoot false, so the RecyclerView's layout params apply
        // while the RecyclerView itself adds the view.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feature_lay, parent, false);
        return new FeatureAdapter.FeatureViewHolder(view);
    }

    public void bindFeature(final FeatureViewHolder holder, int position) {
        final TaggedItem item = items.get(position);

        if ("1006".equals(item.label)) {
            holder.button.setBackgroundColor(ResUtil.getColor(R.color.create_page_background));
            // The listener and title are set only when the image has loaded, so a failed load
            // leaves them unset by this bind.
            GlideDrawableImageViewTarget target = new GlideDrawableImageViewTarget(holder.button) {
                @Override
                public void onResourceReady(GlideDrawable resource,
                        GlideAnimation<? super GlideDrawable> p) {
                    super.onResourceReady(resource, p);
                    holder.button.setOnClickListener(FeatureAdapter.this);
                    holder.title.setText(item.end);
                    Analytics.getInstance().logEvent("video_icon", "action", "show");
                }
            };
            // Boxing item.start to an Integer makes Glide load it as a resource id.
            Glide.with(holder.itemView.getContext())
                    .load(Integer.valueOf(item.start))
                    .fitCenter()
                    .priority(Priority.HIGH)
                    .crossFade()
                    .into(target);
            // Kept while the view tag still holds the request: the label replaces it below.
            holder.videoRequest = target.getRequest();
        } else {
            // A holder that showed the video tile drops its load and picture; Glide.clear cannot
            // find the request through the view, whose tag is the label.
            if (holder.videoRequest != null) {
                holder.videoRequest.clear();
                holder.videoRequest = null;
            }
            // Label "1005" expects an animation-list drawable; if the resource is anything else,
            // the cast throws.
            if ("1005".equals(item.label)) {
                holder.button.setImageResource(item.start);
                ((AnimationDrawable) holder.button.getDrawable()).start();
            } else {
                // Other labels use the resource as the background rather than the image.
                holder.button.setBackgroundResource(item.start);
            }
            holder.button.setOnClickListener(this);
            holder.title.setText(item.end);
        }
        // onClick switches on this tag, so a label with no matching case does nothing when tapped.
        holder.button.setTag(item.label);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items.
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        long currentTime = System.currentTimeMillis();
        // ignore clicks that follow the previous one within 300 ms
        boolean validClick = currentTime - lastClickTime > 300;
        // The time is recorded even for ignored clicks. For example, taps at t, t+200 and t+400 ms
        // are all ignored after the first, because each follows its predecessor by 200 ms; the
        // time is also shared across all buttons.
        lastClickTime = currentTime;
        if (validClick) {
            switch (v.getTag().toString()) {
                case "1006":
                    intent = new Intent(context, VideoListActivity.class);
                    context.startActivity(intent);
                    Analytics.getInstance().logEvent("video_icon", "action", "click");
                    break;
                case "1001":
                    intent = new Intent();
                    // This is an implicit intent; SELECTION_TAG 4 is passed on to whichever
                    // activity handles the action.
                    intent.setAction("com.ralsalia.gallery.GET_CONTENT");
                    intent.putExtra("SELECTION_TAG", 4);
                    context.startActivity(intent);
                    Analytics.getInstance().logEvent("CreateCollage_PV");
                    break;
                case "1002":
                    // Requires context to be a GalleryActivity whose fragment at index 1 is a
                    // PhotosFragment, or these casts throw.
                    GalleryActivity galleryActivity = (GalleryActivity)  context;
                    PhotosFragment momentsFragment2 = (PhotosFragment) galleryActivity.getFragmentAt(1);
                    MomentsPhotoAdapter momentsPhotoAdapter = momentsFragment2.getAdapter();
                    // A fragment without an adapter yet makes the click do nothing.
                    if (momentsPhotoAdapter != null) {
                        // setupSelection runs only when there are items; if it returns false, the
                        // alert is shown instead of the slideshow.
                        if (momentsPhotoAdapter.getItemCount() == 0 || !momentsPhotoAdapter.setupSelection()) {
                            Toast.makeText(context, R.string.slideshow_alert, Toast.LENGTH_SHORT).show();
                        } else {
                            String path = momentsPhotoAdapter.getSetPath();
                            Bundle data = new Bundle();
                            // The slideshow page opens at slot 0 of the set whose path
                            // setupSelection prepared.
                            data.putInt("index-slot", 0);
                            data.putInt("from_page", 0);
                            data.putString("media-set-path", path);
                            galleryActivity.scheduleShowPage(data);
                            Analytics.getInstance().logEvent("CreateSlideshow_PV");
                        }
                    }
                    break;
                case "1003":
                    Analytics.getInstance().logEvent("CreateSimilarPhotos_PV");
                    intent = new Intent(context, SimilarPicActivity.class);
                    context.startActivity(intent);
                    break;
                case "1004":
                    intent = new Intent(context, EditPickPicActivity.class);
                    context.startActivity(intent);
                    Analytics.getInstance().logEvent("CreateEdit_PV");
                    break;
                case "1005":
                    intent = new Intent(context, FamilyAdListActivity.class);
                    context.startActivity(intent);
                    Analytics.getInstance().logEvent("st_create_discover_click");
                    break;
            }
        }

    }

    /**
     * Starts at 0, so the first click always passes the 300 ms check.
     */
    private long lastClickTime;

    static class FeatureViewHolder extends RecyclerView.ViewHolder {
        ImageButton button;
        TextView title;
        /**
         * Non-null only after a "1006" bind, and cleared as soon as the holder is rebound to any
         * other label.
         */
        Request videoRequest;

        public FeatureViewHolder(View view) {
            super(view);
            this.button = (ImageButton) view.findViewById(R.id.item_btn);
            this.title = (TextView) view.findViewById(R.id.item_title);
        }
    }


}
