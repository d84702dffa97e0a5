/*
 * Keeps the list of image folders shown in a folder picker. The list starts with two fixed
 * entries, all photos at index 0 and the camera bucket at index 1, and then follows an
 * AlbumSetDataLoader over "/local/image". The loader's listener calls reloadFolders after a count
 * change or a finished load, and calls updateFolder when one entry changes. Both merge each
 * FolderInfo into fixed slots by type, or into the tail by path, and shift selectedIndex so it
 * stays on the same folder. A click stores the tapped position, redraws the list and tells the
 * FolderChangeListener; callers then read the chosen path and name.
 */
package com.ralsalia.gallery3d.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.AbstractGalleryActivity;
import com.ralsalia.gallery3d.app.loader.AlbumSetDataLoader;
import com.ralsalia.gallery3d.data.FolderInfo;
import com.ralsalia.gallery3d.data.MediaSet;
import com.ralsalia.gallery3d.util.PathConstants;

import java.util.ArrayList;
import java.util.List;

public class FolderListAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private static final String TAG = FolderListAdapter.class.getSimpleName(); // the TAG for class name

    private AbstractGalleryActivity activity;

    private List<FolderInfo> folders; // the folder info list

    private AlbumSetDataLoader dataSet; // the data set holder
    /**
     * Index into folders of the checked row, starting on the camera entry. Every insertion or
     * removal at or before it shifts it so the same folder stays checked.
     */
    private int selectedIndex = 1;
    private FolderChangeListener listener;

    public FolderListAdapter(final Context context) {
        // The context must be an AbstractGalleryActivity, or the cast throws ClassCastException.
        activity = (AbstractGalleryActivity) context;
        // The default folders must exist before the loader is wired up, because the merge code
        // reads slot 1 with folders.get(1) and overwrites slot 0 directly.
        addDefaultFolders();

        initDataSet();
    }

    private void addDefaultFolders() {// add default folders for display
        folders = new ArrayList<>();
        FolderInfo info = null;

        info = new FolderInfo();
        info.name = activity.getString(R.string.edit_photos_all);
        info.path = "/local/moments/image";
        folders.add(info);

        info = new FolderInfo();
        info.name = activity.getString(R.string.folder_camera);
        info.path = "/local/image/" + PathConstants.CAMERA_BUCKET_ID;
        folders.add(info);
    }

    /**
     * Rebuilds the list from every loaded media set, skipping null entries and entries with an
     * empty path.
     */
    private void reloadFolders() {
        dataSet.setActiveWindow(0, dataSet.size());

        // Slot layout kept by the merge: 0 holds all photos, 1 holds camera or chosen, 2 holds
        // chosen when camera sits at 1, and all other folders follow from index 2 or 3.
        for (int i = 0, size = dataSet.size(); i < size; i++) {
            MediaSet mediaSet = dataSet.getMediaSet(i);
            if (mediaSet == null) {
                continue;
            }

            FolderInfo info = FolderInfo.fromMediaSet(mediaSet); // re-load folder info
            if (TextUtils.isEmpty(info.path)) {
                continue;
            }

            boolean imageExist = false;
            int toDelete = -1;

            if (1 == info.type) { // default folder
                // all photos is the first
                folders.set(0, info);
            } else if (2 == info.type) { // camera folder
                // When slot 1 holds a chosen folder (type 3), the camera entry is inserted in
                // front of it. For example, selectedIndex 1 becomes 2, so the check mark stays on
                // the chosen folder that moved down.
                if (folders.get(1).type != 3) {
                    folders.set(1, info);
                } else {
                    folders.add(1, info);
                    if (selectedIndex >= 1) {
                        selectedIndex++;
                    }
                }
            } else if (3 == info.type) { // chosen folder
                // A chosen folder takes slot 1 unless the camera holds it. In that case it
                // replaces an existing chosen folder at 2, or is inserted at 2, which shifts any
                // selection at 2 or later down by one.
                if (folders.get(1).type != 2) {
                    folders.set(1, info);
                } else if (folders.size() > 2 && folders.get(2).type == 3) {
                    folders.set(2, info);
                } else {
                    folders.add(2, info);
                    if (selectedIndex >= 2) {
                        selectedIndex++;
                    }
                }
            } else { // check same folders
                // Plain folders are searched from index 2, or from 3 when slot 2 holds a chosen
                // folder, so the fixed slots are never matched by path.
                int index = 2;
                int size2 = folders.size();
                if (size2 > index && folders.get(index).type == 3) {
                    index = 3;
                }
                for (; index < size2; index++) { // check existence
                    FolderInfo folder = folders.get(index);
                    if (folder.path.equals(info.path)) {
                        imageExist = true;
                        // A match with photos replaces the stale entry in place; a match with a
                        // zero count is marked for removal.
                        if (info.count != 0) {
                            folders.set(index, info);
                        } else {
                            toDelete = index;
                        }
                        break;
                    }
                }
                // delete if empty
                if (toDelete != -1) {
                    // After removal, a later selection moves up one (selected 5, removed 3 gives
                    // 4). If the removed folder was the selected one, the selection falls back to
                    // slot 1 and the listener is told that the shown folder changed.
                    folders.remove(toDelete);
                    if (selectedIndex == toDelete) {
                        selectedIndex = 1;
                        if (listener != null) {
                            listener.onFolderChanged();
                        }
                    } else if (selectedIndex > toDelete) {
                        selectedIndex--;
                    }
                }
                // add if new and not empty
                if (!imageExist && info.count != 0) {
                    // New non-empty folders go to the end, so tail order follows the loader's
                    // index order.
                    folders.add(info);
                }
            }
        }
        notifyDataSetChanged(); // refresh UI
    }

    /**
     * Applies the same merge as reloadFolders to a single loader position. A position past the
     * loader's size is ignored without a refresh, and an entry with an empty path returns before
     * notifying.
     */
    private void updateFolder(final int pos) { // update from updated entry
        dataSet.setActiveWindow(0, dataSet.size());
        if (pos < dataSet.size()) {
            MediaSet mediaSet = dataSet.getMediaSet(pos);
            if (mediaSet != null) {
                FolderInfo info = FolderInfo.fromMediaSet(mediaSet);
                if (TextUtils.isEmpty(info.path)) {
                    return;
                }

                boolean imageExist = false;
                int toDelete = -1;

                if (1 == info.type) {
                    folders.set(0, info);
                } else if (2 == info.type) { // camera folder
                    if (folders.get(1).type != 3) {
                        folders.set(1, info);
                    } else {
                        folders.add(1, info);
                        if (selectedIndex >= 1) {
                            selectedIndex++;
                        }
                    }
                } else if (3 == info.type) {
                    if (folders.get(1).type != 2) {
                        folders.set(1, info);
                    } else if (folders.size() > 2 && folders.get(2).type == 3) {
                        folders.set(2, info);
                    } else {
                        folders.add(2, info);
                        if (selectedIndex >= 2) {
                            selectedIndex++;
                        }
                    }
                } else {
                    int index = 2;
                    int size = folders.size();
                    if (size > index && folders.get(index).type == 3) {
                        index = 3;
                    }
                    for (; index < size; index++) {
                        FolderInfo folder = folders.get(index);
                        if (folder.path.equals(info.path)) {
                            imageExist = true;
                            if (info.count != 0) {
                                folders.set(index, info);
                            } else {
                                toDelete = index;
                            }
                            break;
                        }
                    }
                    if (toDelete != -1) {
                        folders.remove(toDelete);
                        if (selectedIndex == toDelete) {
                            selectedIndex = 1;
                            if (listener != null) {
                                listener.onFolderChanged();
                            }
                        } else if (selectedIndex > toDelete) {
                            selectedIndex--;
                        }
                    }
                    if (!imageExist && info.count != 0) {
                        folders.add(info);
                    }
                }
            }
            // Runs for any in-range position, even when the loader has no media set there yet.
            notifyDataSetChanged();
        }
    }

    private void initDataSet() { // init data set and related listener for update usage
        MediaSet mediaSet = activity.getDataManager().getMediaSet("/local/image");
        dataSet = new AlbumSetDataLoader(activity, mediaSet, 64);
        // The listener feeds the list from loader events; setItemCount ignores its argument and
        // rebuilds from every entry.
        dataSet.setDataListener(new AlbumSetDataLoader.DataListener() {
            @Override
            public void onItemChanged(final int position) {
                updateFolder(position);
            }

            @Override
            public void setItemCount(final int position) {
                reloadFolders();
            }

            @Override
            public void onDataLoaded(final int totalCount, final boolean isLoadingInProgress) {
                reloadFolders(); // reload when data loaded
            }
        });
    }

    public void setFolderChangeListener(final FolderChangeListener listener) {
        this.listener = listener;
    }

    // misc methods
    public String getCurrentFolderItems() {
        // Assumes selectedIndex is within folders. The merge code keeps it there by shifting or
        // resetting it on each insert and remove.
        return folders.get(selectedIndex).path;
    }

    public String getCurrentFolderName() {
        return folders.get(selectedIndex).name;
    }

    // life circle callbacks
    public void start() {
        dataSet.resume();
    }

    public void stop() {

        dataSet.pause();
    }

    /**
     * After this, start and stop throw a NullPointerException because dataSet is null.
     */
    public void destroy() {
        // Detaching the listener stops loader callbacks from reaching this adapter once it is torn
        // down.
        dataSet.setDataListener(null);
        dataSet = null;
    }

    // view bind callbacks
    public FolderViewHolder inflateHolder(final ViewGroup parent, final int inflateResId) {
        final FolderViewHolder holder;
        // Every row uses the same layout, whatever view type is passed in.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_folder, parent, false);
        holder = new FolderViewHolder(itemView);
        return holder;
    }

    public void bindHolder(final FolderViewHolder holder, final int position) {
        FolderInfo folder = folders.get(position);
        // Rows without a cover show the empty_photo placeholder instead of loading an image.
        if (folder.cover != null) {
            activity.getImageManager().loadImage(folder.cover, holder.thumbnail, null);
        } else {
            holder.thumbnail.setImageResource(R.drawable.empty_photo);
        }
        holder.nameText.setText(activity.getString(R.string.folder_name_and_count, folder.name, folder.count));
        // Only the row at selectedIndex gets the checked box. That is why onClick redraws the
        // whole list instead of a single row.
        if (position == selectedIndex) {
            holder.checkBox.setImageResource(R.drawable.image_folder_cb_checked);
        } else {
            holder.checkBox.setImageResource(R.drawable.image_folder_cb_normal);
        }
        holder.itemLayout.setTag(position); // position tag for click event
        holder.itemLayout.setOnClickListener(this);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindHolder((FolderViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    // UI callbacks
    @Override
    public void onClick(final View view) {
        // The tag is the Integer position stored by bindHolder, so the click maps straight to a
        // folders index.
        selectedIndex = (Integer) view.getTag();
        notifyDataSetChanged();
        if (listener != null) {
            listener.onFolderChanged();
        }
    }

    /**
     * Caches the four child views of item_image_folder so bindHolder skips findViewById on every
     * bind.
     */
    class FolderViewHolder extends RecyclerView.ViewHolder {

        View itemLayout;

        ImageView thumbnail;

        TextView nameText;

        ImageView checkBox;

        FolderViewHolder(View itemView) {
            super(itemView);

            itemLayout = itemView.findViewById(R.id.item_layout);
            thumbnail = (ImageView) itemView.findViewById(R.id.image_view);
            nameText = (TextView) itemView.findViewById(R.id.text_view);
            checkBox = (ImageView) itemView.findViewById(R.id.check_box_iv);
        }
    }

    /**
     * Fired after a row click, and after the selected folder is removed because it became empty.
     */
    public interface FolderChangeListener {

        void onFolderChanged();

    }

}
