package com.ralsalia.gallery3d.util;

import com.adobe.xmp.c_2;

import java.io.InputStream;

public class XmpUtil {
    /**
     * Always returns null, so callers must handle a null result.
     */
    public static c_2 readXmp(InputStream in) {
        return null;
    }

    /**
     * Always returns false.
     */
    public static boolean checkValue(String key, Object value) {
        return false;
    }
}
