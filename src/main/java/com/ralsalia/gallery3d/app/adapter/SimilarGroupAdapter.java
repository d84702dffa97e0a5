/*
 * Flattens a list of photo groups into one RecyclerView list in which each group takes one header
 * row followed by one row per photo, so a group with n photos spans n + 1 adapter positions.
 * setGroups labels each group and caches the total row count in itemCount, which getItemCount
 * returns and removePhoto refreshes. View types, binding and position lookups all recompute
 * positions by walking the groups in order from position 0. Selection is kept on the items
 * themselves: toggleSelected, selectAll and clearSelection change it and notify the view, and
 * getAllPhotos gathers the currently selected items. Clicks reach the ItemClickListener through
 * each PhotoViewHolder together with the current adapter position.
 */
package com.ralsalia.gallery3d.app.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramerel.cleaner.util.ImageGroup;
import com.bramerel.cleaner.util.ImageItem;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.GalleryAppImpl;
import com.ralsalia.gallery3d.app.view.MomentsHeaderItem;
import com.ralsalia.gallery3d.similar.SimilarPicFragment;
import com.ralsalia.gallery3d.util.ComponentInitializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists groups of similar photos, each group shown under a date header.
 */
public class SimilarGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Groups in display order; setGroups stores the caller's list itself, so removePhoto and
     * getGroups act on that same list object.
     */
    public List<ImageGroup> groups = new ArrayList<>();
    private SimilarPicFragment similarSource;
    /**
     * Side of each square photo cell: screen width divided by the column count, e.g. a width of
     * 1080 with 4 columns gives 270 pixels.
     */
    private final int thumbnailSize;
    /**
     * Cached row count, headers included; it must be recomputed whenever groups change, or
     * getItemCount disagrees with the data.
     */
    private int itemCount;
    private ItemClickListener itemClickListener;

    public SimilarGroupAdapter(SimilarPicFragment similarSource) {
        this.similarSource = similarSource;
        this.thumbnailSize = ComponentInitializer.getScreenWidth() / ComponentInitializer.columnCount;
    }

    /**
     * Labels each group with the date of its first photo, converting dateModified from seconds to
     * milliseconds, then counts one header plus the photos of each group; e.g. groups of 3 and 2
     * photos give 4 + 3 = 7 rows. Every group needs at least one item, because get(0) is read
     * without a check. The RecyclerView is not notified here.
     */
    public void setGroups(List<ImageGroup> groups) {
        for (ImageGroup group : groups) {
            ImageItem item = group.getItems().get(0);
            group.label = ComponentInitializer.formatDate(GalleryAppImpl.getInstance().getApplicationContext(), item.dateModified * 1000L);
        }
        this.groups = groups;
        int count = 0;
        for (ImageGroup group : groups) {
            count += group.getItems().size() + 1;
        }
        itemCount = count;
    }

    public List<ImageGroup> getGroups() {
        return groups;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Collects only the selected items of each group, in group order.
     */
    public List<ImageItem> getAllPhotos() {
        List<ImageItem> allPhotos = new ArrayList<>();
        for (ImageGroup group : groups) {
            allPhotos.addAll(group.getSelectedItems());
        }

        return allPhotos;
    }

    public void selectAll() {
        for (ImageGroup group : groups) {
            group.selectAll();
        }
        // Any photo row may have changed its mark, so the whole list is rebound.
        notifyDataSetChanged();
    }

    public void clearSelection() {
        for (ImageGroup group : groups) {
            group.clearSelection();
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // Type 0 is a header and type 1 a photo, matching getItemTypeAt; any other type leaves the
        // holder null.
        switch (viewType) {
            case 0:
                View header = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.moments_header_item, parent, false);
                viewHolder = new HeaderViewHolder(header);
                break;
            case 1: {
                final View photo = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.photo_item_similar_layout, parent, false);
                viewHolder = new PhotoViewHolder(photo, itemClickListener);
                // Forces each photo cell to a thumbnailSize square, whatever size the layout
                // itself declares.
                ViewGroup.LayoutParams layoutParams = photo.getLayoutParams();
                layoutParams.height = thumbnailSize;
                layoutParams.width = thumbnailSize;
                photo.setLayoutParams(layoutParams);
            }
            break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        holder.itemView.setTag(holder);
        int currentPosition = 0;
        int currentSection = 0;

        // Walks the groups with currentPosition at the first row of the current group: a match
        // there is the header, otherwise offset counts into the photos after it. E.g. with groups
        // of 3 and 2 photos, position 5 skips the 4 rows of group 0, misses header 4 and gives
        // offset 0 in group 1. The holder casts rely on getItemViewType having chosen the matching
        // type.
        for (ImageGroup group : groups) {
            if (position == currentPosition) {//header
                bindHeader((HeaderViewHolder) holder, currentSection);
                break;
            } else {
                currentPosition++;
            }
            int offset = position - currentPosition;
            int numItems = group.getItems().size();
            if (offset < numItems) {//photo
                bindPhoto((PhotoViewHolder) holder, currentSection, offset);
                break;
            } else {//next section
                currentPosition += numItems;
                currentSection++;
            }
        }
    }

    /**
     * Removes one photo and reports exactly which rows went away. currentPosition first moves to
     * the end of the matching group; after the photo row is removed, if one or no photos remain
     * the whole group is dropped and currentPosition steps back to the group's header so the
     * header and any leftover photo go in one range. Example: a group starting at 4 with 2 photos
     * ends at 7; removing one leaves 6 and removeCount 2, so rows 4 and 5 are removed. A photo
     * found in no group changes nothing.
     */
    public void removePhoto(ImageItem imageItem) {
        if (groups == null || groups.isEmpty()) {
            return;
        }

        int currentPosition = 0;
        int groupIndex = 0;
        for (ImageGroup group : groups) {
            int itemIndex = group.getItems().indexOf(imageItem);
            // This local itemCount hides the field and holds this group's row count, header
            // included.
            int itemCount = getGroupSize(groupIndex);
            currentPosition += itemCount;
            if (itemIndex == -1) {
                groupIndex++;
                continue;
            }

            int removeCount = itemCount;
            // The position is taken before the item leaves the group, because getItemPosition
            // reads the group's current size.
            int itemPosition = getItemPosition(groupIndex, itemIndex);
            notifyItemRemoved(itemPosition);
            currentPosition--;
            group.getItems().remove(itemIndex);
            removeCount--;
            if (group.getItems().size() <= 1) {
                // Removing from the list being iterated is followed at once by break, so the loop
                // never advances past this change.
                groups.remove(group);
                //remove this section's header and remaining items
                currentPosition -= removeCount;
                notifyItemRangeRemoved(currentPosition, removeCount);
            }

            break;
        }

        // Recounts rows so getItemCount agrees with the notifications just sent.
        updateItemCount();
    }

    private void updateItemCount() {
        int count = 0;
        for (ImageGroup g : groups) {
            count += g.getItems().size() + 1;
        }
        itemCount = count;
    }

    /**
     * Returns the group whose rows, header included, contain position, or -1 past the last row;
     * e.g. with groups of 3 and 2 photos, positions 0 to 3 give 0 and 4 to 6 give 1.
     */
    public int getGroupIndex(int position) {
        int currentPosition = 0;
        int index;
        for (index = 0; index < groups.size(); ++index) {
            currentPosition += getGroupSize(index);
            if (position < currentPosition) {
                return index;
            }
        }

        return -1;
    }

    public ImageItem getPhoto(int position) {
        int groupIndex = getGroupIndex(position);
        if (groupIndex != -1) {
            int photoIndex = getPhotoOffset(groupIndex, position);
            if (photoIndex != -1) {
                return groups.get(groupIndex).getItems().get(photoIndex);
            }
        }

        return null;
    }

    /**
     * Converts an adapter position into a photo index within the group by measuring back from the
     * group's end row: with groups of 3 and 2 photos, group 1 ends at 7, so position 5 gives 2 -
     * (7 - 5) = 0. The header row gives -1, as does a groupIndex past the end.
     */
    public int getPhotoOffset(int groupIndex, int position) {
        if (groupIndex < groups.size()) {
            ImageGroup group = groups.get(groupIndex);
            int groupItemCount = countItemsInRange(0, groupIndex + 1);
            int offset = group.getItems().size() - (groupItemCount - position);
            if (offset >= 0) {
                return offset;
            }
        }

        return -1;
    }

    /**
     * Inverse of getPhotoOffset: the group's end row minus its photo count is its first photo row,
     * so with groups of 3 and 2 photos, group 1 and order 0 map to 7 - 2 + 0 = 5.
     */
    public int getItemPosition(int groupIndex, int order) {
        if (groupIndex < groups.size()) {
            int groupItemCount = countItemsInRange(0, groupIndex + 1);
            int position = groupItemCount - groups.get(groupIndex).getItems().size() + order;
            if (position >= 0) {
                return position;
            }
        }

        return -1;
    }

    /**
     * Searches the groups in order and returns the adapter position of the first match, or -1 when
     * no group holds the photo.
     */
    public int findItemPosition(ImageItem photo) {
        if (groups == null || groups.isEmpty()) {
            return -1;
        }

        int groupIndex = 0;
        for (ImageGroup group : groups) {
            int order = group.getItems().indexOf(photo);
            if (order != -1) {
                return getItemPosition(groupIndex, order);
            }
            groupIndex++;
        }

        return -1;
    }

    /**
     * Sums the row counts, headers included, of at most range groups beginning at start, stopping
     * at the end of the list; callers pass start 0 to get the row just after a group.
     */
    public int countItemsInRange(int start, int range) {
        int numItems = 0;
        for (int i = start; i < groups.size() && i < start + range; ++i) {
            numItems += getGroupSize(i);
        }

        return numItems;
    }

    /**
     * Row count of one group, its photos plus one header; 0 for an index past the end.
     */
    public int getGroupSize(int groupIndex) {
        int size = 0;
        if (groupIndex < groups.size()) {
            ImageGroup group = groups.get(groupIndex);
            size += group.getItems().size() + 1;
        }

        return size;
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        return getItemTypeAt(position);
    }

    /**
     * Shows the group's date label; the listener is cleared because holders are reused across
     * groups.
     */
    void bindHeader(HeaderViewHolder holder, int sectionIndex) {
        MomentsHeaderItem headerItem = holder.headerItem;
        ImageGroup group = groups.get(sectionIndex);
        headerItem.setPosition(sectionIndex);
        headerItem.setTime(group.label);
        headerItem.setListener(null);
    }


    void bindPhoto(PhotoViewHolder holder, int groupIndex, int itemIndex) {
        ImageItem imageItem = groups.get(groupIndex).getItems().get(itemIndex);

        // The selection mark is always shown; only its selected state follows the item.
        holder.setSelectedState(imageItem.selected);
        // Locked items show the excellent label, all others hide it.
        holder.setExcellent(imageItem.locked);

        if (similarSource != null) {
            similarSource.loadThumbnail(imageItem.path, holder.thumbnail);
        }
    }


    /**
     * Returns 0 for the first row of a group and 1 for every photo row, walking the groups the
     * same way as onBindViewHolder; a position past all groups throws IllegalStateException.
     */
    public int getItemTypeAt(int position) {
        int type = 0;
        int currentPosition = 0;
        for (ImageGroup group : groups) {
            if (position == currentPosition) {//header
                return type;
            }

            currentPosition++;
            if (position == currentPosition) {//photo
                type = 1;
                return type;
            }

            currentPosition += group.getItems().size();
            if (position < currentPosition) {//photo
                type = 1;
                return type;
            }
        }

        throw new IllegalStateException("Could not find item getItemType for item position " + position);
    }


    /**
     * Flips the selection of the photo at this position and rebinds that row; header positions get
     * null from getPhoto and are ignored.
     */
    public void toggleSelected(int adapterPosition) {
        if (groups == null || groups.isEmpty()) {
            return;
        }

        ImageItem item = getPhoto(adapterPosition);
        if (item != null) {
            item.selected = !item.selected;
            notifyItemChanged(adapterPosition);
        }
    }

    /**
     * Rebinds a photo's row after its state changed elsewhere, if the photo is still listed.
     */
    public void refreshPhoto(ImageItem item) {
        int adapterPosition = findItemPosition(item);
        if (adapterPosition != -1) {
            notifyItemChanged(adapterPosition);
        }
    }

    /**
     * onSelectedClick is for taps on the selection mark, onItemClick for taps anywhere else on the
     * cell.
     */
    public interface ItemClickListener {
        void onItemClick(View v, int adapterPosition);

        void onSelectedClick(View v, int adapterPosition);
    }

    protected class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView thumbnail;
        public ImageView selectedMark;
        private TextView excellentLabel;

        private ItemClickListener clickListener;

        public PhotoViewHolder(View itemView, ItemClickListener clickListener) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.content);
            selectedMark = (ImageView) itemView.findViewById(R.id.item_selected);
            excellentLabel = (TextView) itemView.findViewById(R.id.item_excellent);

            selectedMark.setOnClickListener(this);
            itemView.setOnClickListener(this);

            this.clickListener = clickListener;
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION is returned while the holder is not tied to an adapter row, e.g. during
            // a removal, and such clicks are dropped.
            if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                if (v.getId() == R.id.item_selected) {
                    clickListener.onSelectedClick(v, getAdapterPosition());
                } else {
                    clickListener.onItemClick(v, getAdapterPosition());
                }
            }
        }

        public void setSelectedState(boolean selected) {
            selectedMark.setSelected(selected);
            selectedMark.setVisibility(View.VISIBLE);
        }

        public void setExcellent(boolean excellent) {
            excellentLabel.setVisibility(excellent ? View.VISIBLE : View.GONE);
        }
    }

    protected class HeaderViewHolder extends RecyclerView.ViewHolder {
        public MomentsHeaderItem headerItem;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerItem = (MomentsHeaderItem) itemView.findViewById(R.id.item);
        }
    }
}
