/*
 * Wraps a source media set and hides some of its items. Each hidden item is recorded as a slot
 * holding its path and source index. getVersion applies queued operations to the slot list and
 * then finds each slot again near its old index. getItemCount and getMediaItems translate merged
 * positions into source positions by skipping slots. Change events from the source are passed on
 * to this album's listeners.
 */
package com.ralsalia.gallery3d.data;

import java.util.ArrayList;

public class MergedAlbum extends MediaSet implements ChangeListener {
    private final MediaSet source;
    /**
     * Once getVersion has relocated them, slots are in ascending source-index order, which the
     * scans in getMediaItems rely on.
     */
    private ArrayList<Slot> slots = new ArrayList<>();
    private ArrayList<MergedAlbum.PendingOp> pendingOps = new ArrayList<>();

    public MergedAlbum(Path path, MediaSet source) {
        super(path, -1L);
        this.source = source;
        this.source.addListener(this);
    }

    @Override
    public String getTitle() {
        return this.source.getTitle();
    }

    @Override
    public int getItemCount() {
        // Each slot hides one source item, e.g. 50 source items with 3 slots give 47.
        int sourceCount = this.source == null ? 0 : this.source.getItemCount();
        return sourceCount - (this.slots != null ? this.slots.size() : 0);
    }

    @Override
    public ArrayList<MediaItem> getMediaItems(int start, int count) {
        ArrayList<MediaItem> items;
        if(count > 0 && this.source != null) {
            int end = start + count - 1;
            int size = this.slots.size();

            // Slots hidden before the requested range
            int slotIndex;
            for (slotIndex = 0; slotIndex < size && this.slots.get(slotIndex).index - slotIndex <= start; ++slotIndex) {
            }

            // Slots hidden inside the requested range
            int ta;
            // Example: with slots at source 2 and 7, start 3 and count 4, slotIndex ends at 1 and
            // ta at 2. Source items 4 to 8 are fetched, and list index 3 (source 7) is removed,
            // leaving source 4, 5, 6 and 8.
            for (ta = slotIndex; ta < size && this.slots.get(ta).index - ta <= end; ++ta) {
            }

            items = this.source.getMediaItems(start + slotIndex, ta - slotIndex + count);

            // Removing from the last slot backward keeps the earlier removal indexes valid.
            for (int offset = ta - 1; offset >= slotIndex; --offset) {
                int removeIndex = this.slots.get(offset).index - (start + slotIndex);

                try {
                    items.remove(removeIndex);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        } else {
            items = new ArrayList<>();
        }

        return items;
    }

    @Override
    public long getVersion() {
        int i = 1;
        boolean requestLoad = this.source != null && this.source.getVersion() > this.dataVersion;
        synchronized (this.pendingOps) {
            if(!requestLoad && this.pendingOps.isEmpty()) {
                return this.dataVersion;
            }
            // Type 1 adds a slot, type 2 removes it, type 3 clears all slots
            for (int opIndex = 0; opIndex < this.pendingOps.size(); ++opIndex) {
                MergedAlbum.PendingOp mp = this.pendingOps.get(opIndex);
                switch (mp.type) {
                    case 1: {
                        int size = this.slots.size();
                        int index = 0;

                        // Paths are compared by reference, so only the same Path object matches,
                        // and a path that is already present is not added twice.
                        while (index < size && this.slots.get(index).path != mp.path) {
                            ++index;
                        }

                        if (index == size) {
                            this.slots.add(new Slot(mp.path, mp.index));
                        }
                        break;
                    }
                    case 2: {
                        int size = this.slots.size();
                        for (int index = 0; index < size; ++index) {
                            if (this.slots.get(index).path == mp.path) {
                                this.slots.remove(index);
                                break;
                            }
                        }
                        break;
                    }
                    case 3:
                        this.slots.clear();
                        break;
                    default:
                        break;
                }
            }

            this.pendingOps.clear();
        }

        if (!this.slots.isEmpty()) {
            int max;
            int min = max = this.slots.get(0).index;

            for (; i < this.slots.size(); ++i) {
                Slot slot = this.slots.get(i);
                min = Math.min(slot.index, min);
                max = Math.max(slot.index, max);
            }

            // Re-locate the slots among the source items around their old positions
            int sourceCount = this.source.getItemCount();
            // The window reaches 5 below the lowest and 5 above the highest slot index, clamped to
            // the source; e.g. slots at 10 and 20 with 22 source items fetch items 5 to 21.
            int start = Math.max(min - 5, 0);
            max += 5;
            int end = Math.min(max, sourceCount);
            ArrayList<MediaItem> newItems = this.source.getMediaItems(start, end - start);
            ArrayList<Slot> newSlots = new ArrayList<>();

            // Each matched slot takes the item's new position and is collected in source order; a
            // slot not found in the window is dropped.
            for (int j = 0; j < newItems.size(); ++j) {
                MediaItem item = newItems.get(j);
                if (item != null) {
                    Path path = item.getPath();
                    for (int si = 0; si < this.slots.size(); ++si) {
                        Slot slot = this.slots.get(si);
                        if (slot.path == path) {
                            slot.index = start + j;
                            newSlots.add(slot);
                            this.slots.remove(si);
                            break;
                        }
                    }
                }
            }

            this.slots = newSlots;
        }

        // A new version is taken after any load or batch of operations, even when the slots end up
        // unchanged.
        this.dataVersion = nextVersionNumber();
        return this.dataVersion;
    }

    @Override
    public void onContentChanged() {
        this.notifyListeners();
    }

    private static class Slot {
        Path path;
        int index;

        public Slot(Path path, int index) {
            this.path = path;
            this.index = index;
        }
    }

    private static class PendingOp {
        int type;
        Path path;
        int index;
    }
}
