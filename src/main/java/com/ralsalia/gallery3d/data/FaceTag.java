/*
 * Holds one face tag with a name, an id and the face's bounds in the image. Equality and hashing
 * use the id while ordering uses the name, so tree-keyed collections merge tags by name and
 * hash-keyed ones merge them by id.
 */
package com.ralsalia.gallery3d.data;

import android.graphics.Rect;

public class FaceTag implements Comparable {
    private String name;
    private String id;
    private Rect bounds;

    @Override
    public int compareTo(Object another) {
        return this.compareName((FaceTag) another);
    }

    public Rect getBounds() { return this.bounds; }

    public String getName() { return this.name; }

    @Override
    public boolean equals(Object obj) {
        boolean b = false;
        if(obj instanceof FaceTag) {
            FaceTag f = (FaceTag)obj;
            b = this.id.equals(f.id);
        }
        return b;
    }

    @Override
    public int hashCode() {
        return this.id == null ? 0 : this.id.hashCode();
    }

    public int compareName(FaceTag faceTag) {
        return this.name.compareTo(faceTag.name);
    }
}
