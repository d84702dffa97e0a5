/*
 * Holds a labelled list of images and changes their selection flags in bulk; selectAll leaves
 * locked items alone.
 */
package com.bramerel.cleaner.util;

import java.util.ArrayList;
import java.util.List;

public class ImageGroup {
    public List<ImageItem> items;
    public String label;

    public List<ImageItem> getItems() {
        return this.items;
    }

    public void setItems(List<ImageItem> items2) {
        this.items = items2;
    }

    /**
     * Returns null when the group has no items, but an empty list when items exist and none is
     * selected.
     */
    public List<ImageItem> getSelectedItems() {
        List<ImageItem> selectedItems = new ArrayList<>();
        if (this.items != null && !this.items.isEmpty()) {
            for (ImageItem imageItem : this.items) {
                if (imageItem.selected) {
                    selectedItems.add(imageItem);
                }
            }
            return selectedItems;
        }
        return null;
    }

    public void clearSelection() {
        // Only selected items are visited, since those are the only ones that need changing.
        List<ImageItem> selectedItems = getSelectedItems();
        if (selectedItems != null && !selectedItems.isEmpty()) {
            for (ImageItem imageItem : selectedItems) {
                imageItem.selected = false;
            }
        }
    }

    public void selectAll() {
        if (this.items != null && !this.items.isEmpty()) {
            for (ImageItem imageItem : this.items) {
                // Locked items keep whatever selection they had.
                if (!imageItem.locked) {
                    imageItem.selected = true;
                }
            }
        }
    }
}
