/*
 * Plain holder that ties a text label to a start and end int pair.
 */
package com.ralsalia.gallery3d.app.model;

public class TaggedItem {

    public String label;

    public int start;
    public int end;

    public TaggedItem(String label, int start, int end) {
        this.label = label;
        this.start = start;
        this.end = end;
    }
}
