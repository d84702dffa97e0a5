package com.ralsalia.gallery3d.ui;

import com.ralsalia.gallery3d.app.AbstractGalleryActivity;
import com.ralsalia.gallery3d.data.MediaItem;
import com.ralsalia.gallery3d.data.MediaSet;
import com.ralsalia.gallery3d.data.Path;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The selected paths of one list (items, or albums of an album set) and whether the list is in
 * selection mode.
 */
public class SelectionManager {
    public static final int ENTER_SELECTION_MODE = 1;
    public static final int LEAVE_SELECTION_MODE = 2;
    public static final int SELECT_ALL_MODE = 3;

    /**
     * The list's side; a list overrides the calls it needs.
     */
    public interface SelectionListener {

        /**
         * @param action ENTER_SELECTION_MODE, LEAVE_SELECTION_MODE or SELECT_ALL_MODE
         */
        default void onActionSelected(int action) {
        }

        default void onSelectionChanged(Path path, boolean selected) {
        }

        /**
         * An action on the selection (delete, copy, move) has finished.
         */
        default void onSelectionEnd() {
        }
    }

    private final AbstractGalleryActivity activity;
    private final boolean isAlbumSet;
    private final Set<Path> selected = new LinkedHashSet<>();
    private SelectionListener listener;
    private MediaSet sourceSet;
    private boolean selectionMode;
    private boolean notifiedMode;
    private boolean autoLeave = true;
    private boolean enabled = true;

    /**
     * @param isAlbumSet whether the list's items are albums
     */
    public SelectionManager(AbstractGalleryActivity activity, boolean isAlbumSet) {
        this.activity = activity;
        this.isAlbumSet = isAlbumSet;
    }

    public AbstractGalleryActivity getActivity() {
        return activity;
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void setMediaSet(MediaSet set) {
        sourceSet = set;
    }

    public MediaSet getMediaSet() {
        return sourceSet;
    }

    public void setAutoLeaveSelectionMode(boolean autoLeave) {
        this.autoLeave = autoLeave;
    }

    /**
     * A disabled manager leaves selection mode and does not enter it again.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            selected.clear();
            selectionMode = false;
        }
    }

    // ---- mode ----

    public boolean isInSelectionMode() {
        return selectionMode;
    }

    /**
     * Sets the mode without telling the listener; updateSelection tells it.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode && enabled;
        if (!this.selectionMode) {
            selected.clear();
        }
    }

    /**
     * Tells the listener that selection mode was entered or left, once per change.
     */
    public void updateSelection() {
        if (selectionMode != notifiedMode) {
            notifiedMode = selectionMode;
            if (listener != null) {
                listener.onActionSelected(selectionMode ? ENTER_SELECTION_MODE : LEAVE_SELECTION_MODE);
            }
        }
    }

    public void enterSelectionMode() {
        setSelectionMode(true);
        updateSelection();
    }

    public void leaveSelectionMode() {
        setSelectionMode(false);
        updateSelection();
    }

    // ---- items ----

    public boolean isItemSelected(Path path) {
        return path != null && selected.contains(path);
    }

    /**
     * Selecting an item enters selection mode; with auto-leave, deselecting the last one leaves it.
     */
    public void setSelected(Path path, boolean select) {
        if (path == null || !enabled || isItemSelected(path) == select) {
            return;
        }
        if (select) {
            enterSelectionMode();
            selected.add(path);
        } else {
            selected.remove(path);
        }
        if (listener != null) {
            listener.onSelectionChanged(path, select);
        }
        if (selected.isEmpty() && autoLeave && selectionMode) {
            leaveSelectionMode();
        }
    }

    public void select(Path path) {
        setSelected(path, true);
    }

    public void deselect(Path path) {
        setSelected(path, false);
    }

    public void toggle(Path path) {
        setSelected(path, !isItemSelected(path));
    }

    public void clearSelection() {
        selected.clear();
    }

    public int getSelectedCount() {
        return selected.size();
    }

    public List<Path> getSelected() {
        return new ArrayList<>(selected);
    }

    /**
     * Selects every album of an album set, or every item of an album.
     */
    public void selectAll() {
        if (sourceSet == null || !enabled) {
            return;
        }
        int albums = sourceSet.getSubSetCount();
        if (isAlbumSet || albums > 0) {
            for (int i = 0; i < albums; i++) {
                MediaSet album = sourceSet.getSubMediaSet(i);
                if (album != null) {
                    selected.add(album.getObjectPath());
                }
            }
        } else {
            for (MediaItem item : sourceSet.getMediaItems(0, sourceSet.getItemCount())) {
                if (item != null) {
                    selected.add(item.getPath());
                }
            }
        }
        if (listener != null) {
            listener.onActionSelected(SELECT_ALL_MODE);
        }
    }

    /**
     * Ends an action on the selection: selection mode is left and the list reloads.
     */
    public void finishAction() {
        leaveSelectionMode();
        if (listener != null) {
            listener.onSelectionEnd();
        }
    }
}
