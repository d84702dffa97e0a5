package com.ralsalia.gallery3d.fastscroll;

/**
 * What a page tells its fast scroller: whether dragging the thumb scrolls the list, the label the
 * bubble shows for a position, and (through its SelectionHelper) the geometry of its grid. Pages
 * override the members they need.
 */
public abstract class SelectionSource {
    private SelectionHelper selectionHelper;
    private boolean active = true;

    public void setSelectionHelper(SelectionHelper selectionHelper) {
        this.selectionHelper = selectionHelper;
    }

    SelectionHelper getSelectionHelper() {
        return active ? selectionHelper : null;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Whether dragging the thumb scrolls the list.
     */
    public boolean isEnabled() {
        return false;
    }

    /**
     * The bubble text for the adapter position at the top of the list.
     */
    public String getSectionLabel(int position) {
        return null;
    }

    public boolean isLabelVisible() {
        return false;
    }

    /**
     * The grid geometry the scroll model works on, in pixels of content.
     */
    public interface SelectionHelper {
        int getContentHeight();

        int getScrollOffset();

        /**
         * Scrolls so the content at offset is at the top; returns the adapter position there.
         */
        int scrollToOffset(int offset);
    }
}
