/*
 * Adapts a MomentsCursor of mixed header rows (view type 0) and photo rows (view type 1) to a grid
 * RecyclerView, building holders, binding them, and driving selection through a SelectionManager
 * and an ActionMenuHelper bar. Header selection is tracked apart from photo selection, in
 * selectedHeaders keyed by adapter position, and is recomputed after range and drag selection. For
 * the staggered state, resetLayout walks the cursor once to fill rows, spanSizes and heights; the
 * span lookup, getItemSpan, getItemWidth and bindPhotoViewHolder then read those maps by
 * header-free photo index. resetLayout must therefore run on the current cursor before a staggered
 * bind, and attachLayoutManager must run before any span or visibility query. Subclasses hook in
 * through onItemBound, fillHeaderView, canSelectItem and onSelectedCountChanged.
 */
package com.ralsalia.gallery3d.app.adapter;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.AbstractGalleryActivity;
import com.ralsalia.gallery3d.app.GalleryApp;
import com.ralsalia.gallery3d.app.moments.MomentsCursor;
import com.ralsalia.gallery3d.app.moments.MomentsItem;
import com.ralsalia.gallery3d.app.fragment.GalleryFragment;
import com.ralsalia.gallery3d.app.fragment.MomentsFragment;
import com.ralsalia.gallery3d.app.fragment.PhotoDetailFragment;
import com.ralsalia.gallery3d.app.view.DragSelectRecyclerView;
import com.ralsalia.gallery3d.app.view.ItemSize;
import com.ralsalia.gallery3d.app.view.MomentsHeaderItem;
import com.ralsalia.gallery3d.app.view.PhotoItem;
import com.ralsalia.gallery3d.data.BurstMediaObject;
import com.ralsalia.gallery3d.data.LocalVideo;
import com.ralsalia.gallery3d.data.MediaItem;
import com.ralsalia.gallery3d.data.LocalMediaAlbum;
import com.ralsalia.gallery3d.data.DataManager;
import com.ralsalia.gallery3d.data.Path;
import com.ralsalia.gallery3d.image.ImageWorker;
import com.ralsalia.gallery3d.ui.ActionMenuHelper;
import com.ralsalia.gallery3d.ui.SelectionManager;
import com.ralsalia.gallery3d.util.ComponentInitializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class MomentsAdapter
        extends CursorRecyclerAdapter<RecyclerView.ViewHolder>
        implements View.OnClickListener, View.OnLongClickListener, LocalMediaAlbum.MediaSetListener, ActionMenuHelper.ActionListener, SelectionManager.SelectionListener {
    public static final String TAG = MomentsAdapter.class.getSimpleName();
    protected AbstractGalleryActivity activity;
    /**
     * Layout state read by binding and span lookup; STAGGERED switches them to the maps built by
     * resetLayout, and any other state gives square one-span photos.
     */
    protected GalleryFragment.State state = GalleryFragment.State.DAY;
    protected GalleryApp app;
    protected String mediaPath;
    protected boolean getContent;
    protected boolean allowMultiple;
    protected LocalMediaAlbum mediaSet;
    protected SelectionManager selectionManager;
    protected ActionMenuHelper selectionBar;
    protected int lastAction;
    protected GalleryFragment fragment;
    protected int headerHeight;
    /**
     * Screen width over height, set in the constructor; getRowSpan folds it to at most 1, so
     * 1080x1920 and 1920x1080 both become 0.5625.
     */
    protected float aspectRatio = 0.0F;
    /**
     * Holds one list per header group, in cursor order, with one ItemSize for each photo of that
     * group.
     */
    protected List<List<ItemSize>> rows = new ArrayList();          // store images width and height
    /**
     * Span per photo, keyed by photo index with headers left out; in each group the spans of a run
     * add up to 6.
     */
    protected HashMap<Integer, Integer> spanSizes = new HashMap();
    /**
     * Pixel height per photo, under the same header-free keys as spanSizes.
     */
    protected HashMap<Integer, Integer> heights = new HashMap();
    protected int menuType;
    protected DragSelectRecyclerView recyclerView;
    protected GridLayoutManager layoutManager;
    protected boolean notifySelection;
    /**
     * Adapter position of the header that applyRangeSelection works on; -1 until a caller sets it.
     */
    protected int anchorPosition = -1;
    /**
     * Cached copy of the cursor's header positions, refreshed before each use from the cursor.
     */
    protected List<Integer> headerPositions = new ArrayList();
    /**
     * Adapter positions of headers shown as fully selected; membership is added or removed per
     * group, so a position is kept at most once.
     */
    protected List<Integer> selectedHeaders = new ArrayList();
    /**
     * Optional list of file paths picked so far; when set, it takes precedence over the
     * SelectionManager count for range limits and header state.
     */
    protected ArrayList<String> selectedPaths;
    /**
     * Budget of photos a header tap may select; 10000 is the start value and, while unchanged,
     * skips the counting pass in applyRangeSelection.
     */
    protected int rangeLimit = 10000;
    /**
     * Bound to the looper of the thread that builds the adapter, so item listeners can request a
     * header rebind from any thread.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Message 0 carries the adapter position to refresh in obj, as posted by the
                    // header listener in bindHeaderViewHolder.
                    MomentsAdapter.this.notifyItemChanged(((Integer) msg.obj).intValue());
                    break;
            }
        }
    };
    /**
     * Photo view hidden for a detail transition by prepareTransition, and shown again through
     * setTransitionVisible.
     */
    protected PhotoItem transitionItem;

    public MomentsAdapter(GalleryFragment momentsFragment, DragSelectRecyclerView recyclerView) {
        super(null);
        this.activity = ((AbstractGalleryActivity) momentsFragment.getActivity());
        this.app = ((GalleryApp) this.activity.getApplication());
        this.aspectRatio = ((float) ComponentInitializer.getScreenWidth() / (float) ComponentInitializer.getScreenHeight());
        this.headerHeight = this.activity.getResources().getDimensionPixelSize(R.dimen.moments_header_height);
        this.fragment = momentsFragment;
        this.recyclerView = recyclerView;
        // Lets up to 50 photo views (type 1) wait in the pool, more than the default.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(1, 50);
        Bundle args = momentsFragment.getArguments();
        // Fragment arguments must be non-null; each key falls back to its default here when
        // missing.
        this.mediaPath = args.getString("media-path", "/local/moments");
        this.getContent = args.getBoolean("get-content", false);
        this.allowMultiple = args.getBoolean(Intent.EXTRA_ALLOW_MULTIPLE, false);
        // init runs before setHasStableIds, so mediaSet and the selection objects exist before any
        // binding.
        init();
        // Stable ids rely on getItemId, which hashes header labels and uses cursor ids for photos.
        setHasStableIds(true);
    }

    /**
     * Returns null when no media set is loaded or when its path string is empty.
     */
    public final String getSetPath() {
        if (this.mediaSet != null) {
            String setPath = this.mediaSet.getObjectPath().toString();
            if (!TextUtils.isEmpty(setPath)) {
                return setPath;
            }
        }
        return null;
    }

    public void init() {
        setupSelection();
    }

    private void setupSelection() {
        // The object found for mediaPath must be a LocalMediaAlbum, else the cast fails; the
        // adapter registers as its listener until onFragmentDestroy.
        this.mediaSet = ((LocalMediaAlbum) this.activity.getDataManager().getMediaObject(this.mediaPath));
        this.mediaSet.addListener(this);
        this.selectionManager = new SelectionManager(this.activity, false);
        this.selectionManager.setMediaSet(this.mediaSet);
        this.selectionBar = new ActionMenuHelper(this.activity, this.fragment, this.selectionManager);
        // Both listeners are wired last, so no callback reaches this adapter before the bar and
        // the manager both exist.
        this.selectionManager.setListener(this);
        this.selectionBar.setActionListener(this);
    }

    /**
     * Each setter re-runs updateSelection so the manager applies the new flag at once.
     */
    public void setSelectionEnabled(boolean enabled) {
        this.selectionManager.setEnabled(enabled);
        this.selectionManager.updateSelection();
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionManager.setSelectionMode(selectionMode);
        this.selectionManager.updateSelection();
    }

    /**
     * Enters selection mode with nothing selected yet. With autoLeave, deselecting the last item
     * leaves it again.
     */
    public void startSelection(boolean autoLeave) {
        this.selectionManager.setAutoLeaveSelectionMode(autoLeave);
        this.selectionManager.enterSelectionMode();
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        return this.fragment.onOptionsItemSelected(item);
    }

    @Override
    public void onSelectionChanged(Path path, boolean selected) {
        int count = this.selectionManager.getSelectedCount();
        this.selectionBar.setTitle(String.valueOf(count));
        this.selectionBar.updateSelection(path, selected);
    }

    @Override
    public void onActionSelected(int action) {
        // The incoming action code is stored in lastAction after the switch, so onSelectionEnd can
        // tell whether the last one was 3.
        switch (action) {
            case 1:
                this.activity.showToolbar();
                this.selectionBar.setMenuType(this.menuType);
                this.selectionBar.show();
                // Full rebind so headers pick up their select icon visibility, which
                // bindHeaderViewHolder sets from the bar's state.
                super.notifyDataSetChanged();
                if (ActionMenuHelper.isMenuShowing(this.selectionBar)) {
                    ComponentInitializer.invalidateOptionsMenu(this.activity);
                }
                break;
            // With the menu showing, the whole activity is closed; otherwise the bar is hidden and
            // header marks are dropped before rebinding.
            case 2:
                if (ActionMenuHelper.isMenuShowing(this.selectionBar)) {
                    this.activity.finish();
                } else {
                    this.activity.showToolbar();
                    this.selectionBar.hide();
                    this.selectedHeaders.clear();
                    super.notifyDataSetChanged();
                }
                break;
            // Shows the bar and marks every header selected through resetHeaderSelection.
            case 3:
                this.activity.showToolbar();
                this.selectionBar.show();
                resetHeaderSelection();
                break;
        }
        this.lastAction = action;
    }

    /**
     * Must run before span or scroll queries, since getSpanCount and the visibility lookups read
     * layoutManager.
     */
    public void attachLayoutManager(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        MomentsSpanSizeLookup spanSizeLookup = new MomentsSpanSizeLookup();
        // Span indexes are cached by the layout manager, so span sizes must come from a finished
        // resetLayout before layout.
        spanSizeLookup.setSpanIndexCacheEnabled(true);
        this.layoutManager.setSpanSizeLookup(spanSizeLookup);
    }

    /**
     * Refreshes the bar each start and shows it again if selection mode survived the stop.
     */
    public void onFragmentStart() {
        this.selectionBar.refresh();
        if (isSelectionMode()) {
            this.selectionBar.show();
        }
    }

    public void onFragmentStop() {
        this.selectionBar.hide();
    }

    /**
     * Detaches every listener this adapter registered in setupSelection, so the album and manager
     * stop calling back into it.
     */
    public void onFragmentDestroy() {
        this.selectionBar.setActionListener(null);
        this.selectionBar.destroy();
        this.selectionManager.setListener(null);
        this.mediaSet.removeListener(this);
    }

    /**
     * The underlying cursor must be a MomentsCursor; the cast is unchecked.
     */
    public MomentsCursor<MomentsItem> getMomentsCursor() {
        return (MomentsCursor) super.getCursor();
    }

    @Override
    public Cursor getCursor() {
        return getMomentsCursor();
    }

    /**
     * Returns type 1 when there is no cursor, so photos are the default type.
     */
    @Override
    public int getItemViewType(int position) {
        MomentsCursor cursor = getMomentsCursor();
        return (cursor != null) && (cursor.isHeader(position)) ? 0 : 1;
    }

    @Override
    public long getItemId(int position) {
        // Two different labels with equal hash codes would give equal header ids.
        switch (getItemViewType(position)) {
            case 0:
                // Header ids come from the hashCode of the header's label; photos use the cursor's
                // id.
                return getMomentsItem(position).getLabel().hashCode();
        }
        return super.getItemId(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case 0: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.moments_header_item, parent, false);
                holder = new HeaderViewHolder(view);
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
                break;
            }
            case 1: {                                                                                   //if viewType = 1 photoItem
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_item, parent, false);
                holder = new PhotoViewHolder(view);
                view.setOnClickListener(this);
                // When picking content for a single result, photos get no long-click, so only
                // clicks reach them.
                if ((!this.getContent) || (this.allowMultiple)) {
                    view.setOnLongClickListener(this);
                }
                break;
            }
            default:
                return null;
        }

        return holder;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder, Cursor c) {
        // The holder is stored as the view's tag so the click and long-click handlers, which get
        // only the view, can find it.
        holder.itemView.setTag(holder);
        int position = c.getPosition();
        int viewType = getItemViewType(position);
        MomentsCursor cursor = getMomentsCursor();
        switch (viewType) {
            case 0:
                bindHeaderViewHolder((HeaderViewHolder) holder, cursor, position);
                break;
            case 1:
                bindPhotoViewHolder((PhotoViewHolder) holder, cursor, position);
        }
    }

    /**
     * position is final because the item listener posts it later to the handler.
     */
    protected void bindHeaderViewHolder(HeaderViewHolder holder, MomentsCursor<MomentsItem> cursor, final int position) {
        MomentsHeaderItem headerItem = holder.headerItem;
        headerItem.setPosition(position);
        MomentsItem item = cursor.getItem(position);
        // The header item keeps the icon view so updateRangeSelection and resetHeaderSelection can
        // enable it without a rebind.
        item.setSelectIcon(headerItem.getSelectIcon());
        item.setItemListener(new MomentsItem.MomentsItemListener() {
            @Override
            public void onChanged() {
                MomentsAdapter.this.handler.sendMessage(MomentsAdapter.this.handler.obtainMessage(0, Integer.valueOf(position)));
            }
        });
        // Starts from the stored mark; the scan below replaces it when selectedPaths holds
        // anything.
        boolean selected = this.selectedHeaders.contains(Integer.valueOf(position));
        if (this.selectedPaths != null) {
            if (this.selectedPaths.size() > 0) {
                // Scans the group from the photo after the header to findGroupEnd, moving the
                // cursor as it goes.
                int from = position + 1;
                this.headerPositions = cursor.getHeaderPositions();
                int end = findGroupEnd(position, this.headerPositions);
                // p is the header's index in the list, so p + 1 headers lie at or before any photo
                // in this group.
                int p = this.headerPositions.indexOf(Integer.valueOf(position));
                DataManager model = this.activity.getDataManager();
                List<Long> ids = cursor.getIds();
                for (int j = from; j <= end; j++) {
                    cursor.moveToPosition(j);
                    if (ids.size() < j - p) {
                        break;
                    }
                    // Photo index skips p + 1 headers: with headers at 0 and 10, position 11 gives
                    // 11 - 1 - 1 = 9, the tenth id.
                    Long id = ids.get(j - p - 1);
                    Path path = getPathAt(cursor).getChild(id.longValue());
                    MediaItem mediaItem = (MediaItem) model.getMediaObject(path);
                    // Stops at the first photo not found in selectedPaths; photos with no media
                    // object do not change the result, and an empty group leaves the stored mark.
                    if ((mediaItem != null) && (!this.selectedPaths.contains(mediaItem.getFilePath()))) {
                        selected = false;
                        break;
                    }
                    selected = true;
                }
                // Keeps selectedHeaders in step with the scan so later range and drag passes see
                // the same state.
                if ((selected) && (!this.selectedHeaders.contains(Integer.valueOf(position)))) {
                    this.selectedHeaders.add(Integer.valueOf(position));
                } else if ((!selected) && (this.selectedHeaders.contains(Integer.valueOf(position)))) {
                    this.selectedHeaders.remove(Integer.valueOf(position));
                }
            }
        }
        headerItem.setSelected(selected);
        // The select icon shows only while the bar is active and the manager is in selection mode.
        if (ActionMenuHelper.isActive(this.selectionBar)) {
            headerItem.setSelectIconVisible(this.selectionManager.isInSelectionMode());
        } else {
            headerItem.setSelectIconVisible(false);
        }
        headerItem.setTime(item.getLabel());
        fillHeaderView(headerItem, item);
    }

    /**
     * Binds the media item, then sets the size: square cells unless staggered, where height comes
     * from the heights map.
     */
    protected void bindPhotoViewHolder(PhotoViewHolder holder, MomentsCursor<MomentsItem> cursor, int position) {
        PhotoItem photoItem = holder.photoItem;
        MediaItem mediaItem = createMediaItem(cursor, this.app);
        mediaItem.setState(this.state);
        photoItem.setPosition(position);
        photoItem.setMediaItem(mediaItem);
        boolean staggered = this.state == GalleryFragment.State.STAGGERED;
        photoItem.setSquare(!staggered);
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) photoItem.getLayoutParams();
        // Headers before the photo turn its adapter position into the header-free key; with one
        // header before it, position 5 reads key 4.
        int headerCountBefore = getHeaderCountBefore(position);
        if (staggered) {
            // heights is keyed by header-free photo index and must come from resetLayout on the
            // current cursor; a missing key throws when unboxed.
            layoutParams.height = this.heights.get(position - headerCountBefore).intValue();
            photoItem.setLayoutParams(layoutParams);
        } else {
            photoItem.setLayoutParams(layoutParams);
        }
        // Subclasses get the header-free index, the same key used in heights and spanSizes.
        onItemBound(photoItem, position - headerCountBefore, mediaItem);
    }

    /**
     * Column 3 equal to 1 picks a burst object under BurstMediaObject.ROOT; any other value builds
     * a LocalVideo under LocalVideo.ROOT, both with the row's "_id" as child.
     */
    protected MediaItem createMediaItem(Cursor cursor, GalleryApp app) {
        boolean isBurst = 1 == cursor.getInt(3);
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        Path path = (isBurst ? BurstMediaObject.ROOT : LocalVideo.ROOT).getChild(id);
        return isBurst ? new BurstMediaObject(path, app, cursor, true) : new LocalVideo(path, app, cursor, true);
    }

    /**
     * Cancels any pending image load for a photo view before it returns to the pool, so a late
     * result cannot land on a reused view.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (PhotoViewHolder.class.isInstance(holder)) {
            ImageWorker.cancelLoad(((PhotoItem) holder.itemView).getContent());
        }
        super.onViewRecycled(holder);
    }

    /**
     * Clamps into 0 to itemCount - 1; with zero items the index ends as -1 and is passed on as is.
     */
    public MomentsItem getMomentsItem(int position) {
        if (position < 0) {
            position = 0;
        }
        int itemCount = getItemCount();
        if (position >= itemCount) {
            position = itemCount - 1;
        }
        return getMomentsItemAt(position);
    }

    private MomentsItem getMomentsItemAt(int position) {
        return getMomentsCursor().getItem(position);
    }

    /**
     * Toggles photos between anchor and pivot, then undoes the old range's part outside it; only
     * positions with a bound view holder change, and the anchor itself is never toggled here.
     */
    public void updateRangeSelection(int anchorPosition, int pivotPosition, int oldStart, int oldEnd) {
        int i;
        // A drag that returns to the anchor clears every other position of the old range.
        if (anchorPosition == pivotPosition) {
            i = oldStart;
            while (i <= oldEnd) {
                if (i != anchorPosition) {
                    toggleItemSelection(i, true);
                }
                i++;
            }
        }
        // Dragging up: positions pivot to anchor - 1 are selected, since a false flag toggles only
        // unselected items; for example anchor 8, pivot 5 selects 5, 6 and 7.
        if (pivotPosition < anchorPosition) {
            for (i = pivotPosition; i <= anchorPosition; i++) {
                if (i != anchorPosition) {
                    toggleItemSelection(i, false);
                }
            }
            if ((oldStart > -1) && (oldStart < pivotPosition)) {
                for (i = oldStart; i < pivotPosition; i++) {
                    if (i != anchorPosition) {
                        toggleItemSelection(i, true);
                    }
                }
            }
            // Clears what the old range held below the anchor, from anchor + 1 to oldEnd.
            if (oldEnd > -1) {
                for (i = anchorPosition + 1; i <= oldEnd; i++) {
                    toggleItemSelection(i, true);
                }
            }
        } else {
            // Dragging down mirrors the upward case: anchor 5, pivot 8 selects 6, 7 and 8, then
            // clears old positions past the pivot and before the anchor.
            for (i = anchorPosition; i <= pivotPosition; i++) {
                if (i != anchorPosition) {
                    toggleItemSelection(i, false);
                }
            }
            if ((oldEnd > -1) && (oldEnd > pivotPosition)) {
                for (i = pivotPosition + 1; i <= oldEnd; i++) {
                    if (i != anchorPosition) {
                        toggleItemSelection(i, true);
                    }
                }
            }
            if (oldStart > -1) {
                for (i = oldStart; i < anchorPosition; i++) {
                    toggleItemSelection(i, true);
                }
            }
        }
        // Recomputes every header's mark from its group's bound photos; with headers at 0 and 10
        // and 30 items, groups run 1 to 9 and 11 to 29.
        this.headerPositions = getHeaderPositions();
        for (i = 0; i < this.headerPositions.size(); i++) {
            int e;
            if (i < this.headerPositions.size() - 1) {
                e = this.headerPositions.get(i + 1).intValue() - 1;
            } else {
                e = getItemCount() - 1;
            }
            int header = this.headerPositions.get(i).intValue();
            // A bound unselected photo unmarks the header and ends the group scan; the header is
            // marked only when the bound photo at the group end is reached selected.
            for (int j = header + 1; j <= e; j++) {
                RecyclerView.ViewHolder holder = this.recyclerView.findViewHolderForAdapterPosition(j);
                View view = (holder != null) && ((holder.itemView instanceof PhotoItem)) ? holder.itemView : null;
                PhotoItem picItem = view != null ? (PhotoItem) view : null;
                if (picItem != null) {
                    MediaItem mediaItem = picItem.getMediaItem();
                    if (mediaItem != null) {
                        Path path = mediaItem.getPath();
                        if (!this.selectionManager.isItemSelected(path)) {
                            if (!this.selectedHeaders.contains(Integer.valueOf(header))) {
                                break;
                            }
                            this.selectedHeaders.remove(Integer.valueOf(header));
                            break;
                        }
                        // Positions with no bound holder are skipped, so the result depends on the
                        // views on screen.
                        if ((j >= e) && (!this.selectedHeaders.contains(Integer.valueOf(header)))) {
                            this.selectedHeaders.add(Integer.valueOf(header));
                        }
                    }
                }
            }
            // Headers whose item has no select icon yet are neither updated nor rebound.
            ImageView selectIcon = getMomentsCursor().getItem(header).getSelectIcon();
            if (selectIcon != null) {
                selectIcon.setEnabled(this.selectedHeaders.contains(Integer.valueOf(header)));
                notifyItemChanged(header);
            }
        }
    }

    /**
     * Acts only on a bound PhotoItem; positions that are off screen or are headers are skipped.
     */
    private void toggleItemSelection(int position, boolean select) {
        RecyclerView.ViewHolder holder = this.recyclerView.findViewHolderForAdapterPosition(position);
        View view = (holder != null) && ((holder.itemView instanceof PhotoItem)) ? holder.itemView : null;
        PhotoItem picItem = view != null ? (PhotoItem) view : null;
        if (picItem != null) {
            MediaItem mediaItem = picItem.getMediaItem();
            if (mediaItem != null) {
                Path path = mediaItem.getPath();
                boolean isSelected = this.selectionManager.isItemSelected(path);
                // only items whose current selection state equals the flag get toggled
                if (((!select) || (isSelected)) && ((select) || (!isSelected)) && (!canSelectItem(picItem, path))) {
                    this.selectionManager.toggle(path);
                    picItem.setSelected(this.selectionManager.isItemSelected(path));
                }
            }
        }
    }

    /**
     * Returning true keeps an item out of range toggling; the default false lets every bound photo
     * toggle.
     */
    protected boolean canSelectItem(PhotoItem item, Path path) {
        return false;
    }

    /**
     * Finds the header just before the view's position; with headers [0, 10, 20], a view at 15
     * gives 10 and one at 25 reaches the last entry and gives 20. An empty list gives 0.
     */
    public int findPreviousHeader(List<Integer> headers, View view) {
        int size = headers.size();
        for (int i = 0; i < size; i++) {
            // The last header is returned as soon as the loop reaches it, with no comparison.
            if (size == i + 1) {
                return headers.get(i).intValue();
            }
            if ((headers.get(i).intValue() < ((PhotoItem) view).getPosition()) && (headers.get(i + 1).intValue() > ((PhotoItem) view).getPosition())) {
                return headers.get(i).intValue();
            }
        }
        return 0;
    }

    /**
     * With headers [0, 10, 20] and 30 items, header 10 ends at 19 and header 20 at 29; a position
     * not in the list makes indexOf return -1, which yields the first header minus one.
     */
    public int findGroupEnd(int headerPosition, List<Integer> headerPositions) {
        int itemCount = headerPositions.indexOf(Integer.valueOf(headerPosition));
        if (itemCount < headerPositions.size() - 1) {
            return headerPositions.get(itemCount + 1).intValue() - 1;
        }
        return getItemCount() - 1;
    }

    /**
     * Budget is the position less what is already selected; position 100 with 40 selected gives
     * 60, and a result of 0 or less makes a select pass refuse.
     */
    protected boolean startRangeSelection(int position) {
        if (this.selectedPaths != null) {
            this.rangeLimit = (position - this.selectedPaths.size());
        } else {
            this.rangeLimit = (position - this.selectionManager.getSelectedCount());
        }
        return applyRangeSelection();
    }

    /**
     * Sets every photo in the anchor header's group to the header's marked state; returns false
     * when applied and true when refused for exceeding rangeLimit.
     */
    protected boolean applyRangeSelection() {
        int upper;
        int i = this.anchorPosition + 1;
        int shouldSelect = 0;
        // The target state is the header's mark: true selects the group, false clears it.
        boolean selected = this.selectedHeaders.contains(Integer.valueOf(this.anchorPosition));
        MomentsCursor<MomentsItem> cursor = getMomentsCursor();
        this.headerPositions = cursor.getHeaderPositions();
        int p = this.headerPositions.indexOf(Integer.valueOf(this.anchorPosition));
        int end = findGroupEnd(this.anchorPosition, this.headerPositions);
        DataManager dataManager = this.activity.getDataManager();
        // the last found item is kept when a position has no bound view
        PhotoItem item = null;
        // Counting pass, run only for a select with a set budget, tallies the group's photos not
        // yet selected and, with selectedPaths, not yet listed there.
        if ((selected) && (this.rangeLimit != 10000)) {
            for (int j = i; j <= end; j++) {
                cursor.moveToPosition(j);
                RecyclerView.ViewHolder holder = this.recyclerView.findViewHolderForAdapterPosition(j);
                if ((holder != null) && ((holder.itemView instanceof PhotoItem))) {
                    item = (PhotoItem) holder.itemView;
                }
                if (item == null) {
                    continue;
                }
                List<Long> ids = cursor.getIds();
                // Same header-free indexing as in bindHeaderViewHolder, j - p - 1, and it stops if
                // the ids run out.
                if (ids.size() < j - p) {
                    break;
                }
                Long id = ids.get(j - p - 1);
                Path path = getPathAt(cursor).getChild(id.longValue());
                if ((selected) && (!this.selectionManager.isItemSelected(path))) {
                    if (this.selectedPaths != null) {
                        MediaItem mediaItem = (MediaItem) dataManager.getMediaObject(path);
                        if (mediaItem != null) {
                            String filePath = mediaItem.getFilePath();
                            if (!this.selectedPaths.contains(filePath)) {
                                shouldSelect++;
                            }
                        }
                    } else {
                        shouldSelect++;
                    }
                }
            }
        }
        // Clearing always proceeds; selecting proceeds when the budget is positive and the tally
        // fits, e.g. 50 unselected against 60 passes but 80 does not.
        if ((!selected) || ((this.rangeLimit > 0) && (shouldSelect <= this.rangeLimit))) {
            for (upper = i; upper <= end; upper++) {
                cursor.moveToPosition(upper);
                RecyclerView.ViewHolder holder = this.recyclerView.findViewHolderForAdapterPosition(upper);
                if ((holder != null) && ((holder.itemView instanceof PhotoItem))) {
                    item = (PhotoItem) holder.itemView;
                }
                if (item == null) {
                    continue;
                }
                List<Long> ids = cursor.getIds();
                if (ids.size() < upper - p) {
                    break;
                }
                Long id = ids.get(upper - p - 1);
                Path path = getPathAt(cursor).getChild(id.longValue());
                // Keeps selectedPaths in step with the target state, adding each file path at most
                // once.
                if (this.selectedPaths != null) {
                    MediaItem mediaItem = (MediaItem) dataManager.getMediaObject(path);
                    if (mediaItem != null) {
                        String filePath = mediaItem.getFilePath();
                        if (selected) {
                            if (!this.selectedPaths.contains(filePath)) {
                                this.selectedPaths.add(filePath);
                            }
                        } else if (this.selectedPaths.contains(filePath)) {
                            this.selectedPaths.remove(filePath);
                        }
                        // Each change is pushed to a MomentsFragment only when notifySelection is
                        // set.
                        if ((this.notifySelection) && ((this.fragment instanceof MomentsFragment))) {
                            ((MomentsFragment) this.fragment).setImagePaths(this.selectedPaths.toArray(new String[this.selectedPaths.size()]));
                        }
                    }
                }
                // Already in the target state: only the group's last photo reports, so the bar
                // still receives one onSelectionChanged call.
                if (((selected) && (this.selectionManager.isItemSelected(path))) || ((!selected) && (!this.selectionManager.isItemSelected(path)))) {
                    if (upper == end) {
                        onSelectionChanged(path, this.selectionManager.isItemSelected(path));
                    }
                } else {
                    if (upper == end) {
                        this.selectionManager.setSelected(path, selected);
                    } else {
                        this.selectionManager.setSelected(path, selected);
                        this.selectionBar.setTitle(String.valueOf(this.selectionManager.getSelectedCount()));
                    }
                    // Only positions below the last visible one plus two rows update their view
                    // here; the notifyDataSetChanged below rebinds the rest.
                    if (upper < this.layoutManager.findLastVisibleItemPosition() + getSpanCount() * 2) {
                        item.setSelected(this.selectionManager.isItemSelected(path));
                    }
                }
            }
            // With selectedPaths the count shown is the list size, not the manager's count.
            if (this.selectedPaths != null) {
                int count = this.selectedPaths.size();
                onSelectedCountChanged(count);
                this.selectionBar.setTitle(String.valueOf(count));
            }
            super.notifyDataSetChanged();
            return false;
        }
        // Refused: the header is unmarked so it does not show as selected over a partly changed
        // group.
        this.selectedHeaders.remove(Integer.valueOf(this.anchorPosition));
        return true;
    }

    public void onSelectedCountChanged(int selectedCount) {
    }

    /**
     * Reads column 3 on the cursor's current row, so the cursor must first be moved to the photo.
     */
    public Path getPathAt(MomentsCursor<MomentsItem> cursor) {
        boolean isBurst = 1 == cursor.getInt(3);
        return isBurst ? BurstMediaObject.ROOT : LocalVideo.ROOT;
    }

    protected List<Integer> getHeaderPositions() {
        return getMomentsCursor().getHeaderPositions();
    }

    /**
     * False before setupSelection has made the manager.
     */
    public boolean isSelectionMode() {
        return (this.selectionManager != null) && (this.selectionManager.isInSelectionMode());
    }

    /**
     * Decides how many photos of this group start a run at position: 3, 2 or 1. rowBeforePosition
     * is the header-free index of the group's first photo.
     */
    protected int getRowSpan(int position, int rowIndex, int rowBeforePosition) {
        // Folding to at most 1 keeps the bounds below the same in both orientations; later calls
        // leave it unchanged.
        this.aspectRatio = this.aspectRatio > 1.0F ? 1.0F / this.aspectRatio : this.aspectRatio;
        int span = 1;
        List<ItemSize> row = (List) this.rows.get(rowIndex);
        // Merging needs at least one photo after this one in the row; the last photo of a row
        // always gets 1.
        if (position < rowBeforePosition + row.size() - 1) {
            float ratio = (float) row.get(position - rowBeforePosition).getWidth() / row.get(position - rowBeforePosition).getHeight();
            float ratio_1;
            float ratio_2;
            // Three-way runs need three more photos in the row; two of the three ratios must be
            // equal. With a = 0.5625, three 0.5-ratio photos give 2 x 0.5 + 0.5 = 1.5, inside
            // 1.125 to 2.25, so span 3.
            if (position < rowBeforePosition + row.size() - 3) {
                ratio_1 = (float) row.get(position - rowBeforePosition + 1).getWidth() / row.get(position - rowBeforePosition + 1).getHeight();
                ratio_2 = (float) row.get(position - rowBeforePosition + 2).getWidth() / row.get(position - rowBeforePosition + 2).getHeight();
                if ((ratio == ratio_1) && (0.33333 <= ratio / ratio_2) && (ratio / ratio_2 <= 2.0F) && (this.aspectRatio * 2.0F <= ratio * 2.0F + ratio_2) && (ratio * 2.0F + ratio_2 <= this.aspectRatio * 4.0F)) {
                    return 3;
                } else if ((ratio == ratio_2) && (0.33333 <= ratio / ratio_1) && (ratio / ratio_1 <= 2.0F) && (this.aspectRatio * 2.0F <= ratio * 2.0F + ratio_1) && (ratio * 2.0F + ratio_1 <= this.aspectRatio * 4.0F)) {
                    return 3;
                } else if ((ratio_1 == ratio_2) && (0.33333 <= ratio_1 / ratio) && (ratio_1 / ratio <= 2.0F) && (this.aspectRatio * 2.0F <= ratio_1 * 2.0F + ratio) && (ratio_1 * 2.0F + ratio <= this.aspectRatio * 4.0F)) {
                    return 3;
                }
            }
            // Pairs need two more photos in the row, ratios within a factor of 4, and a summed
            // ratio within 2a to 4a; two 0.75 portraits give 1.5, so span 2.
            if (position < rowBeforePosition + row.size() - 2) {
                ratio_1 = (float) row.get(position - rowBeforePosition + 1).getWidth() / row.get(position - rowBeforePosition + 1).getHeight();
                if ((0.25F <= ratio / ratio_1) && (ratio / ratio_1 <= 4.0F) && (this.aspectRatio * 2.0F <= ratio + ratio_1) && (ratio_1 + ratio <= this.aspectRatio * 4.0F)) {
                    span = 2;
                }
            }
        }
        return span;
    }

    /**
     * Synchronized so only one rebuild of rows, spanSizes and heights runs at a time on this
     * adapter.
     */
    public synchronized void resetLayout() {
        // The three maps are cleared together, keeping their keys aligned.
        if (this.rows.size() != 0) {
            this.rows.clear();
            this.spanSizes.clear();
            this.heights.clear();
        }

        int width = ComponentInitializer.getScreenWidth();
        int height = ComponentInitializer.getScreenHeight();
        MomentsCursor cursor = getMomentsCursor();
        if (cursor != null) {
            cursor.moveToFirst();
            // Photos are grouped per header; a header closes the current group, and empty groups
            // are not stored.
            List row = new ArrayList();
            for (int i = 0; i < cursor.getCount(); i++) {
                if (cursor.isHeader(i)) {
                    if (row.size() > 0) {
                        this.rows.add(row);
                    }
                    row = new ArrayList();
                } else {
                    cursor.moveToPosition(i);
                    int w = cursor.getInt(10);
                    int h = cursor.getInt(11);
                    // Columns 10 and 11 are read as w and h; a zero in either is replaced by a
                    // square of half the screen height so the ratios below never divide by zero.
                    if ((w == 0) || (h == 0)) {
                        w = height / 2;
                        h = height / 2;
                    }
                    row.add(new ItemSize(w, h));
                }
            }
            if (row.size() > 0) {
                this.rows.add(row);
            }

            // s is the header-free index of the group's first photo, so keys run on across groups.
            int s = 0;
            for (int c = 0; c < this.rows.size(); c++) {
                row = (List) this.rows.get(c);
                int e = s + row.size();
                for (int i = s; i < e; i++) {
                    int itemWidth = ((ItemSize) row.get(i - s)).getWidth();
                    int itemHeight = ((ItemSize) row.get(i - s)).getHeight();
                    float m = itemWidth / itemHeight;
                    // A span of 2 or 3 fills that many entries and skips ahead so merged photos
                    // are not laid out again.
                    switch (getRowSpan(i, c, s)) {
                        case 1:
                            // A wide photo fills the width: 4000x3000 on a 1080-wide screen gets
                            // 3000 x 1080 / 4000 = 810.
                            if (m >= 1.0F) {
                                this.heights.put(Integer.valueOf(i), Integer.valueOf(itemHeight * width / itemWidth));
                            } else {
                                // A tall single photo gets three fifths of the screen height, 1152
                                // on a 1920-high screen.
                                this.heights.put(Integer.valueOf(i), Integer.valueOf(height * 3 / 5));
                            }
                            this.spanSizes.put(Integer.valueOf(i), Integer.valueOf(6));
                            break;
                        case 2:
                            // The split 4 + 2, 2 + 4 or 3 + 3 follows which of the pair is wide;
                            // both heights come from the first photo's size, e.g. 1200x800 at 1080
                            // wide with a 4 + 2 split gives 1080 x 2 x 800 / 3600 = 480.
                            float m_1 = (float) ((ItemSize) row.get(i - s + 1)).getWidth() / ((ItemSize) row.get(i - s + 1)).getHeight();
                            if ((m >= 1.0F) && (m_1 < 1.0F)) {
                                this.heights.put(Integer.valueOf(i), Integer.valueOf(width * 2 * itemHeight / (itemWidth * 3)));
                                this.heights.put(Integer.valueOf(i + 1), Integer.valueOf(itemHeight * (width * 2) / (itemWidth * 3)));
                                this.spanSizes.put(Integer.valueOf(i), Integer.valueOf(4));
                                this.spanSizes.put(Integer.valueOf(i + 1), Integer.valueOf(2));
                            } else if ((m < 1.0F) && (m_1 >= 1.0F)) {
                                this.heights.put(Integer.valueOf(i), Integer.valueOf(width * itemHeight / (itemWidth * 3)));
                                this.heights.put(Integer.valueOf(i + 1), Integer.valueOf(itemHeight * width / (itemWidth * 3)));
                                this.spanSizes.put(Integer.valueOf(i), Integer.valueOf(2));
                                this.spanSizes.put(Integer.valueOf(i + 1), Integer.valueOf(4));
                            } else {
                                this.heights.put(Integer.valueOf(i), Integer.valueOf(width * itemHeight / (itemWidth * 2)));
                                this.heights.put(Integer.valueOf(i + 1), Integer.valueOf(itemHeight * width / (itemWidth * 2)));
                                this.spanSizes.put(Integer.valueOf(i), Integer.valueOf(3));
                                this.spanSizes.put(Integer.valueOf(i + 1), Integer.valueOf(3));
                            }
                            // Skips the partner photo already filled in above.
                            i++;
                            break;
                        case 3:
                            // A first photo at least four times taller than wide gets a third of
                            // the screen height for all three; otherwise three 500x1000 photos at
                            // 1080 wide each get 1080 x 1000 / 1500 = 720.
                            if (itemHeight / itemWidth > 3) {
                                this.heights.put(Integer.valueOf(i), Integer.valueOf(height / 3));
                                this.heights.put(Integer.valueOf(i + 1), Integer.valueOf(height / 3));
                                this.heights.put(Integer.valueOf(i + 2), Integer.valueOf(height / 3));
                            } else {
                                this.heights.put(Integer.valueOf(i), Integer.valueOf(width * itemHeight / (itemWidth * 3)));
                                this.heights.put(Integer.valueOf(i + 1), Integer.valueOf(width * itemHeight / (itemWidth * 3)));
                                this.heights.put(Integer.valueOf(i + 2), Integer.valueOf(itemHeight * width / (itemWidth * 3)));
                            }
                            this.spanSizes.put(Integer.valueOf(i), Integer.valueOf(2));
                            this.spanSizes.put(Integer.valueOf(i + 1), Integer.valueOf(2));
                            this.spanSizes.put(Integer.valueOf(i + 2), Integer.valueOf(2));
                            i += 2;
                    }
                }
                s = e;
            }
        }
    }

    /**
     * Headers take the full span count; staggered photos read spanSizes, other photos take 1.
     */
    public int getItemSpan(int position) {
        if (getItemViewType(position) == 0) {
            return getSpanCount();
        }
        if (this.state == GalleryFragment.State.STAGGERED) {
            // A position equal to the map size with no headers before it is moved back one so it
            // stays inside the map.
            if ((position == this.spanSizes.size()) && (getHeaderCountBefore(position) == 0)) {
                position--;
            }
            int j = getHeaderCountBefore(position);
            // One past the last key reuses the last entry; any other missing key throws when
            // unboxed.
            if (position - j == this.spanSizes.size()) {
                return this.spanSizes.get(Integer.valueOf(position - j - 1)).intValue();
            }
            return this.spanSizes.get(Integer.valueOf(position - j)).intValue();
        }
        return 1;
    }

    public int getSpanCount() {
        return this.layoutManager.getSpanCount();
    }

    public int getFirstVisiblePosition() {
        return this.layoutManager.findFirstCompletelyVisibleItemPosition();
    }

    public void setState(GalleryFragment.State state) {
        this.state = state;
    }

    /**
     * Staggered photos return their stored height, other photos the grid cell width, and headers
     * the header height.
     */
    public int getItemWidth(int position) {
        if (getItemViewType(position) == 1) {
            if (this.state == GalleryFragment.State.STAGGERED) {
                int j = getHeaderCountBefore(position);
                return this.heights.get(position - j).intValue();
            }
            return this.recyclerView.getWidth() / getSpanCount();
        }
        return this.headerHeight;
    }

    /**
     * Counting is left to the cursor's countHeaders; with no cursor there are no headers to skip.
     */
    protected int getHeaderCountBefore(int position) {
        return getMomentsCursor() != null ? getMomentsCursor().countHeaders(position) : 0;
    }

    /**
     * Uses View constants 0 (VISIBLE) and 4 (INVISIBLE).
     */
    public void setTransitionVisible(boolean visible) {
        if (this.transitionItem != null) {
            this.transitionItem.setVisibility(visible ? 0 : 4);
        }
    }

    public ActionMenuHelper getSelectionBar() {
        return this.selectionBar;
    }

    protected void onItemBound(PhotoItem photoItem, int position, MediaItem mediaItem) {
    }

    /**
     * The anchor is not used; only the target position matters.
     */
    public boolean handleSelectionChange(int anchor, int position) {
        return toggleSelectionAt(position);
    }

    private boolean toggleSelectionAt(int position) {
        boolean ignore = true;
        // The cursor maps the position to a layout position before the view lookup.
        int itemPosition = getMomentsCursor().toLayoutPosition(position);
        View view = this.layoutManager.findViewByPosition(itemPosition);
        // No view there: the list scrolls toward it, keeping the offset of the completely visible
        // edge item it passed, and returns false.
        if (view == null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            int lastVisible = this.layoutManager.findLastCompletelyVisibleItemPosition();
            int anchor = -1;
            // A position inside the visible range with no view leaves anchor at -1, which finds no
            // view and falls back to a plain scroll.
            if (itemPosition > lastVisible) {
                anchor = lastVisible;
            } else if (itemPosition < firstVisible) {
                anchor = firstVisible;
            }
            View targetView = this.layoutManager.findViewByPosition(anchor);
            if (targetView != null) {
                int offset = targetView.getTop() - this.layoutManager.getPaddingTop();
                this.layoutManager.scrollToPositionWithOffset(itemPosition, offset);
            } else {
                this.layoutManager.scrollToPosition(itemPosition);
            }
            ignore = false;
        } else {
            // A view exists: it is prepared for the detail transition and true is returned.
            prepareTransition(view);
        }
        return ignore;
    }

    @Override
    public void onSelectionEnd() {
        if (this.fragment.isAdded()) {
            this.fragment.onVisibilityChanged(false);
        }
        if (isSelectionMode()) {
            this.selectionBar.show();
            // After action 3 the headers are marked again, matching what onActionSelected did for
            // it.
            if (this.lastAction == 3) {
                resetHeaderSelection();
            }
        }
    }

    /**
     * Marks every header selected and enables its select icon, to go with action 3's
     * selectionBar.show().
     */
    private void resetHeaderSelection() {
        this.selectedHeaders.clear();
        this.headerPositions = getHeaderPositions();
        MomentsCursor<MomentsItem> cursor = getMomentsCursor();
        for (Integer headerPosition : this.headerPositions) {
            ImageView selectIcon = cursor.getItem(headerPosition.intValue()).getSelectIcon();
            // Icons already enabled are left alone; missing icons are skipped.
            if ((selectIcon != null) && (!selectIcon.isEnabled())) {
                selectIcon.setEnabled(true);
            }
        }
        // All headers are marked at once after the icons, and the rebind shows it.
        this.selectedHeaders.addAll(this.headerPositions);
        super.notifyDataSetChanged();
    }

    protected void fillHeaderView(MomentsHeaderItem headerItem, MomentsItem item) {
        headerItem.setTitle(item.getTitle());
    }

    /**
     * Records the photo's size and screen position for PhotoDetailFragment and hides the photo
     * until setTransitionVisible shows it again.
     */
    private void prepareTransition(View view) {
        if ((view != null) && ((view.findViewById(R.id.item) instanceof PhotoItem))) {
            this.transitionItem = ((PhotoItem) view.findViewById(R.id.item));
            int[] location = new int[2];
            if (this.transitionItem != null) {
                this.transitionItem.getLocationOnScreen(location);
                // Hidden even when no PhotoDetailFragment is found, so setTransitionVisible(true)
                // is needed to show it again.
                this.transitionItem.setVisibility(View.INVISIBLE);
                PhotoDetailFragment photoDetailFragment = (PhotoDetailFragment) this.fragment.findActivityFragmentByTag(PhotoDetailFragment.TAG);
                if (photoDetailFragment != null) {
                    photoDetailFragment.setTransitionRect(this.transitionItem.getWidth(), this.transitionItem.getHeight(), location[0], location[1]);
                }
            }
        }
    }

    /**
     * Mirrors getItemSpan, but returns 0 for a staggered photo whose key is missing, where
     * getItemSpan would throw.
     */
    private class MomentsSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        private MomentsSpanSizeLookup() {
        }

        @Override
        public int getSpanSize(int position) {
            switch (MomentsAdapter.this.getItemViewType(position)) {
                case 0:
                    return MomentsAdapter.this.layoutManager.getSpanCount();
                case 1:
                    if (MomentsAdapter.this.state == GalleryFragment.State.STAGGERED) {
                        int j = MomentsAdapter.this.getHeaderCountBefore(position);
                        // One past the last key reuses the last span, as in getItemSpan, but only
                        // when that key exists.
                        if ((position - j == MomentsAdapter.this.spanSizes.size()) && (MomentsAdapter.this.spanSizes.containsKey(Integer.valueOf(position - j - 1))))
                            return MomentsAdapter.this.spanSizes.get(Integer.valueOf(position - j - 1)).intValue();
                        if (MomentsAdapter.this.spanSizes.containsKey(Integer.valueOf(position - j))) {
                            return MomentsAdapter.this.spanSizes.get(Integer.valueOf(position - j)).intValue();
                        }
                        return 0;
                    }
            }
            return 1;
        }
    }

    /**
     * The inflated photo_item layout must hold a PhotoItem with id item; bindPhotoViewHolder uses
     * it directly.
     */
    protected class PhotoViewHolder extends RecyclerView.ViewHolder {
        public PhotoItem photoItem;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            this.photoItem = ((PhotoItem) itemView.findViewById(R.id.item));
        }
    }

    /**
     * The inflated moments_header_item layout must hold a MomentsHeaderItem with id item.
     */
    protected class HeaderViewHolder extends RecyclerView.ViewHolder {
        public MomentsHeaderItem headerItem;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            this.headerItem = ((MomentsHeaderItem) itemView.findViewById(R.id.item));
        }
    }
}
