/*
 * Serializable record of one gallery photo or video: its path, time, name, date parts and view
 * flags. Items are identified by path alone, compared without regard to case, in both equals and
 * hashCode.
 */
package com.zalvilor.android.gallery;

import java.io.Serializable;

public class PhotoInfo implements Serializable {

    private static final long serialVersionUID = 1;

    public String path;
    public long time;
    public String name;
    public boolean selected;
    public int mYear;
    public int mMonth;
    public int mDay;
    public boolean isVideo;
    public boolean hasPreview;
    /**
     * Marked transient, so serialization skips these three and they read back as false.
     */
    public transient boolean hasLoadAD;
    public transient boolean hasShow;
    public transient  boolean isAD;


    public PhotoInfo() {
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (null == o) {
            return result;
        } else if (!(o instanceof PhotoInfo)) {
            return result;
        }
        PhotoInfo info = (PhotoInfo) o;
        result = this.path.equalsIgnoreCase(info.path);
        return result;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: derived from the path only, ignoring case.
        int h = 0;
        if (path != null) {
            for (int i = 0; i < path.length(); i++) {
                // Each char is folded to one case first, so "Ab" and "aB" both hash to 97*31+98 =
                // 3105.
                h = 31 * h + Character.toLowerCase(Character.toUpperCase(path.charAt(i)));
            }
        }
        return h;
    }
}
