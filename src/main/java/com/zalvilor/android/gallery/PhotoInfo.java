package com.zalvilor.android.gallery;

import java.io.Serializable;

/**
 * Serializable so entries can be passed whole between screens; transient flags below are not
 * written and read back false.
 */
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
        // Equality uses only the path, ignoring case; dates, flags and name are not compared.
        result = this.path.equalsIgnoreCase(info.path);
        return result;
    }
}
