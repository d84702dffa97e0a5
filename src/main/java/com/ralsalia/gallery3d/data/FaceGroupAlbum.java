/*
 * Splits a media set into groups by face tag so they can be shown as one album. groupItems visits
 * every item once. Each face tag on an item adds that item to the tag's group, creating the group
 * the first time the tag is seen, and items with no tags go to a single untagged group. The groups
 * are then frozen into an array in tag order with the untagged group last. getGroupCount, getItems
 * and getGroupName index into that array, so groupItems must run before any of them.
 */
package com.ralsalia.gallery3d.data;

import android.content.Context;
import android.graphics.Rect;

import com.ralsalia.gallery3d.R;

import java.util.ArrayList;
import java.util.TreeMap;

public class FaceGroupAlbum extends BaseAlbum {
    private FaceGroupAlbum.FaceGroup[] groups;
    private String untaggedLabel;
    private Context context;

    public FaceGroupAlbum(Context context) {
        this.untaggedLabel = context.getResources().getString(R.string.untagged);
        this.context = context;
    }

    @Override
    public void groupItems(MediaSet mediaSet) {
        // The raw TreeMap keys on FaceTag.compareTo, so tags with equal names share one group and
        // values() come out sorted by name.
        final TreeMap groupsByTag = new TreeMap();
        final FaceGroupAlbum.FaceGroup untagged = new FaceGroupAlbum.FaceGroup(this.untaggedLabel);

        mediaSet.enumerateAllItems(new MediaSet.ItemVisitor() {
            @Override
            public void visit(int index, MediaItem item) {
                FaceTag[] faceList = item.getFaceTags();
                if(faceList != null && faceList.length != 0) {
                    for (int i = 0; i < faceList.length; ++i) {
                        FaceTag tag = faceList[i];
                        FaceGroupAlbum.FaceGroup g = (FaceGroupAlbum.FaceGroup) groupsByTag.get(tag);
                        if(g == null) {
                            g = FaceGroupAlbum.this.new FaceGroup(tag.getName());
                            groupsByTag.put(tag, g);
                        }

                        // The tag's position in the item's face list is passed so the group can
                        // read that face's bounds; an item with two tags lands in two groups.
                        g.addItem(item, i);
                    }
                } else {
                    untagged.addItem(item, -1);
                }
            }
        });
        int size = groupsByTag.size();
        // One extra slot at the end for the untagged group, if it has items
        this.groups = (FaceGroup[])groupsByTag.values().toArray(new FaceGroupAlbum.FaceGroup[(untagged.getSize() > 0 ? 1 : 0) + size]);
        if(untagged.getSize() > 0) {
            this.groups[size] = untagged;
        }

    }

    @Override
    public int getGroupCount() {
        return this.groups.length;
    }

    @Override
    public ArrayList<Path> getItems(int index) {
        return this.groups[index].items;
    }

    @Override
    public String getGroupName(int index) {
        return this.groups[index].name;
    }

    /**
     * Collects the item paths for one tag and tracks the item with the largest face seen so far,
     * seeded by the first tagged item added.
     */
    private class FaceGroup {
        MediaItem bestItem;
        Rect bestBounds;
        int bestIndex;
        ArrayList<Path> items = new ArrayList();
        String name;

        public FaceGroup(String name) {
            this.name = name;
        }

        public void addItem(MediaItem item, int index) {
            Path path = item.getPath();
            this.items.add(path);
            FaceTag[] faceList = item.getFaceTags();
            // Index -1 marks the untagged group, which stores paths only and never touches the
            // best-face fields.
            if(faceList != null && index >= 0) {
                FaceTag tag = faceList[index];
                if(this.bestItem == null) {
                    this.bestItem = item;
                    this.bestBounds = tag.getBounds();
                    this.bestIndex = index;
                } else {
                    // Keep the item whose face is larger in both dimensions
                    Rect bounds = tag.getBounds();
                    // Replacement needs strictly larger width and height, so a face that is wider
                    // but shorter keeps the old best.
                    if(this.bestBounds.width() < bounds.width() && this.bestBounds.height() < bounds.height()) {
                        this.bestItem = item;
                        this.bestBounds = tag.getBounds();
                        this.bestIndex = index;
                    }
                }
            }
        }

        public int getSize() {
            return this.items.size();
        }
    }
}
