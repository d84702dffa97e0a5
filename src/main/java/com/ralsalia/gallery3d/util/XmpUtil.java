/*
 * Reading XMP from a stream yields null here, and checkValue reports false for any key.
 */
package com.ralsalia.gallery3d.util;

import com.adobe.internal.xmp.XMPMeta;

import java.io.InputStream;

public class XmpUtil {
    public static XMPMeta readXmp(InputStream in) {
        return null;
    }

    public static boolean checkValue(String key, Object value) {
        return false;
    }
}
