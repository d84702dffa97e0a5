/*
 * Square grid cell that shows one media item's thumbnail with overlay badges. The layout is
 * inflated into the cell once at construction, and its children are cached in fields. setMediaItem
 * then sets the type badge with an optional video duration, the private badge and the DRM lock,
 * using the item and the global privacy and DRM settings. Selection lives in the select icon's
 * enabled flag together with the mask overlay. recycle clears the image, badges, item and indices
 * so the cell can be bound again.
 */
package com.ralsalia.gallery3d.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.data.LocalVideo;
import com.ralsalia.gallery3d.data.MediaItem;
import com.ralsalia.gallery3d.drm.AlbumPolicy;
import com.ralsalia.gallery3d.picturegrouping.PictureGroupManager;
import com.ralsalia.gallery3d.util.ComponentInitializer;
import com.ralsalia.gallery3d.util.PrivacyManager;

public class PhotoItem extends SquareLayout {
    public static final String TAG = PhotoItem.class.getSimpleName();
    private Context context;
    private RecyclingImageView contentImage;
    public TextView videoTimeText;
    private ImageView typeIcon;

    private ImageView selectIcon;
    /**
     * Slot and inner indices use -1 for unbound, and recycle restores that value.
     */
    private int slotIndex = -1;
    private int innerIndex = -1;
    private MediaItem mediaItem;
    public RelativeLayout shadowLayout;
    private ImageView privateIcon;
    private ImageView drmIcon;
    private View maskView;
    private TextView positionText;
    /**
     * Holds the number last passed to setPosition(int); it starts at 0, but recycle sets it to -1
     * without changing the shown text.
     */
    private int position;

    public PhotoItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public PhotoItem(Context context) {
        this(context, null);
    }

    private void initViews() {
        // Inflating with attachToRoot true adds the layout's children to this cell and returns the
        // cell itself, so lookups on view and on this (as for positionText) search the same tree.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.photo_item_layout, this, true);
        contentImage = (RecyclingImageView) view.findViewById(R.id.content);
        typeIcon = (ImageView) view.findViewById(R.id.item_type);
        videoTimeText = (TextView) view.findViewById(R.id.video_time);
        shadowLayout = (RelativeLayout) view.findViewById(R.id.shadow_layout);
        privateIcon = (ImageView) view.findViewById(R.id.item_private);
        drmIcon = (ImageView) view.findViewById(R.id.item_drm);
        maskView = view.findViewById(R.id.mask_layout);
        selectIcon = (ImageView) view.findViewById(R.id.item_selected);
        // The enabled flag doubles as the selected state read by isSelected, so a fresh cell
        // starts unselected.
        selectIcon.setEnabled(false);
        positionText= (TextView) findViewById(R.id.position);
    }

    public void setSelectIconVisible(boolean visible) {
        selectIcon.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void setSelected(boolean selected) {
        // Selection is kept only in the icon's enabled flag and the mask; super is not called, so
        // the View's own selected flag stays unchanged.
        selectIcon.setEnabled(selected);
        maskView.setVisibility(selected ? VISIBLE : GONE);
    }

    public ImageView getItemSelectView() {
        return selectIcon;
    }

    @Override
    public boolean isSelected() {
        return selectIcon.isEnabled();
    }

    public int getSlotIndex() {
        return slotIndex;
    }

    public void setSlotIndex(int slotIndex) {
        this.slotIndex = slotIndex;
    }

    public int getInnerIndex() {
        return innerIndex;
    }

    public void setInnerIndex(int innerIndex) {
        this.innerIndex = innerIndex;
    }

    public MediaItem getMediaItem() {
        return mediaItem;
    }

    /**
     * Each helper dereferences item, so the item must not be null; the three badges are set
     * independently and can appear together.
     */
    public void setMediaItem(MediaItem item) {
        mediaItem = item;
        setItemType(item);
        setItemPrivate(item);
        setItemDrm(item);
    }

    public RecyclingImageView getContent() {
        return contentImage;
    }

    private void setItemDrm(MediaItem item) {
        // The lock shows only when DRM is enabled, the refreshed scheme is 10 and the item's DRM
        // method is 1; valid rights pick the green lock and invalid ones the red, and every other
        // case hides it.
        if (AlbumPolicy.drmEnabled) {
            AlbumPolicy.updateDrmScheme();
            if (AlbumPolicy.drmScheme == 10 && item.getDrmMethod() == 1) {
                if (item.isDrmRightsValid()) {
                    drmIcon.setImageResource(R.drawable.drm_green_lock);
                } else {
                    drmIcon.setImageResource(R.drawable.drm_red_lock);
                }
                drmIcon.setVisibility(View.VISIBLE);
            } else {
                drmIcon.setVisibility(View.GONE);
            }
        } else {
            drmIcon.setVisibility(View.GONE);
        }
    }

    private void setItemPrivate(MediaItem item) {
        // Both conditions must hold: an item private state of 1 and privacy enabled for this
        // context.
        if (item.getPrivateState() == 1 && PrivacyManager.getInstance(context).isEnabled()) {
            privateIcon.setVisibility(View.VISIBLE);
        } else {
            privateIcon.setVisibility(View.GONE);
        }
    }

    private void setItemType(MediaItem item) {
        // The cover type is looked up by the suffix of the item's path.
        String picId = item.getPath().getSuffix();
        int type = PictureGroupManager.getInstance().getCoverType(picId);
        // A cover type of 0 falls back to the media type: a video (media type 4) gets the video
        // cover type 5.
        if (type == 0 && item.getMediaType() == 4) {
            type = 5;
        }
        String time = null;
        int icon_id = 0;
        switch (type) {
            case 2:
                icon_id = R.drawable.ic_thumbnail_burst;
                break;
            case 3:
                icon_id = R.drawable.ic_face;
                break;
            case 4:
                icon_id = R.drawable.ic_thumbnail_panorama;
                break;
            // Case 5 has no break and falls into case 7, so both share the video icon and the
            // duration text.
            case 5:

            case 7:
                icon_id = R.drawable.ic_thumbnail_video;
                // The duration is read only from LocalVideo items; other items of this type show
                // the icon with no time.
                if (item instanceof LocalVideo) {
                    LocalVideo video = (LocalVideo) item;
                    time = ComponentInitializer.formatDuration(getContext(), video.duration);
                }
                break;
            case 6:
                icon_id = R.drawable.ic_thumbnail_slo_mo;
                if (item instanceof LocalVideo) {
                    LocalVideo slomo = (LocalVideo) item;
                    time = ComponentInitializer.formatDuration(getContext(), slomo.duration);
                }
                break;
            case 8:
                icon_id = R.drawable.picto_parallax;
                break;
            default:
                break;
        }
        // An icon id of 0 means no case matched, as for type 0 on a non-video or an unknown type,
        // so the icon and its shadow are hidden.
        if (icon_id == 0) {
            typeIcon.setVisibility(View.GONE);
            shadowLayout.setVisibility(View.GONE);
        } else {
            shadowLayout.setVisibility(VISIBLE);
            typeIcon.setVisibility(View.VISIBLE);
            typeIcon.setImageResource(icon_id);
        }
        // time is non-null only for types 5, 6 and 7 on a LocalVideo, so every other item hides
        // the duration text.
        if (time == null) {
            videoTimeText.setVisibility(View.GONE);
        } else {
            videoTimeText.setVisibility(VISIBLE);
            videoTimeText.setText(time);
        }
    }

    /**
     * Clearing the drawable goes through RecyclingImageView.setImageDrawable, which marks the old
     * drawable as no longer displayed.
     */
    public void recycle() {
        contentImage.setImageDrawable(null);
        videoTimeText.setVisibility(View.GONE);
        typeIcon.setVisibility(View.GONE);
        selectIcon.setVisibility(View.GONE);
        maskView.setVisibility(View.GONE);
        privateIcon.setVisibility(GONE);
        drmIcon.setVisibility(GONE);
        mediaItem = null;
        slotIndex = -1;
        innerIndex = -1;
        position=-1;
    }
    public void setPosition(String index){
        positionText.setText(index);
    }

    public int getPosition() {
        return position;
    }

    /**
     * Stores the number and shows it as decimal text, so 12 becomes "12" in the position label.
     */
    public void setPosition(int position) {
        this.position = position;
        setPosition(position+"");
    }
}
