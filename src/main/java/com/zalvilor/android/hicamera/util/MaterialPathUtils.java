package com.zalvilor.android.hicamera.util;

import android.text.TextUtils;

/**
 * Where a downloaded material lives under the files folder.
 */
public class MaterialPathUtils {

    /**
     * The folder is named after the cover image's file name without its extension, e.g.
     * "http://host/covers/pack12.png?v=3" gives "pack12". An empty url gives "".
     */
    public static String getFolderName(String coverImgUrl) {
        if (TextUtils.isEmpty(coverImgUrl)) {
            return "";
        }
        String name = coverImgUrl;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
