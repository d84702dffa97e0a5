/*
 * Stand-in for the device's DRM framework client: android.drm.DrmManagerClient as the MediaTek
 * framework extends it (with processExtraDrmInfoSync, which android-all lacks), over a DRM engine
 * that holds no rights. It reads what a protected file's own header says (content type, delivery
 * method, rights issuer), answers every rights query with "not acquired", has no constraints and no
 * secure clock, so nothing protected is ever shown, played or consumed.
 */
package com.mediatek.drm;

import android.content.ContentValues;
import android.content.Context;
import android.drm.DrmInfo;
import android.drm.DrmInfoStatus;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class DeviceDrmManagerClient extends DrmManagerClient {

    private static final int HEADER_SIZE = 1000;

    public DeviceDrmManagerClient(Context context) {
        super(context);
    }

    /** A client that is dropped without release() is released when it is collected. */
    @Override
    protected void finalize() throws Throwable {
        close();
    }

    /** No rights object is ever installed on this device. */
    @Override
    public int checkRightsStatus(String path, int action) {
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("Given path is not valid");
        }
        return DrmStore.RightsStatus.RIGHTS_NOT_ACQUIRED;
    }

    /** Without rights there are no constraints (count, interval or expiry) to report. */
    @Override
    public ContentValues getConstraints(String path, int action) {
        return null;
    }

    @Override
    public ContentValues getMetadata(String path) {
        return readMetadata(path);
    }

    /**
     * The content type a protected file declares in its header; for other files the type of its
     * extension, or "" when that is unknown.
     */
    @Override
    public String getOriginalMimeType(String path) {
        ContentValues metadata = readMetadata(path);
        if (metadata != null && metadata.containsKey("drm_mime_type")) {
            return metadata.getAsString("drm_mime_type");
        }
        String ext = MimeTypeMap.getFileExtensionFromUrl(path);
        String type = TextUtils.isEmpty(ext) ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        return type == null ? "" : type;
    }

    /** The device has no trusted secure clock, so the query gets no answer. */
    public DrmInfoStatus processExtraDrmInfoSync(DrmInfo drmInfo) {
        return null;
    }

    /**
     * The metadata a protected file carries in its header: "drm_method" (1 forward lock, 2 combined
     * delivery, 4 separate delivery), "drm_mime_type" and, when present, "drm_rights_issuer".
     * Null when the file is missing or carries no DRM header.
     */
    public static ContentValues readMetadata(String path) {
        byte[] header = readHeader(path);
        if (header == null) {
            return null;
        }
        String text = new String(header, StandardCharsets.ISO_8859_1);
        ContentValues values = new ContentValues();
        // An OMA DRM v1 content file starts with version 1, the content type and content URI
        // lengths, then the content type and a "cid:" content URI.
        int typeLength = header[1] & 0xff;
        int uriLength = header[2] & 0xff;
        boolean dcf = header[0] == 1 && typeLength > 0 && uriLength > 0
                && 3 + typeLength + 3 <= header.length
                && text.startsWith("cid", 3 + typeLength);
        if (dcf) {
            values.put("drm_mime_type", text.substring(3, 3 + typeLength));
        }
        String issuer = headerField(text, "Rights-Issuer:");
        if (text.contains("MTK_FL_cid") || text.startsWith("FWLK")) {
            values.put("drm_method", 1);
        } else if (text.contains("MTK_CD_cid")) {
            values.put("drm_method", 2);
        } else if (dcf && issuer != null) {
            values.put("drm_method", 4);
        } else if (dcf) {
            values.put("drm_method", 1);
        } else {
            return null;
        }
        if (issuer != null) {
            values.put("drm_rights_issuer", issuer);
        }
        return values;
    }

    private static String headerField(String text, String name) {
        int start = text.indexOf(name);
        if (start < 0) {
            return null;
        }
        start += name.length();
        int end = start;
        while (end < text.length() && text.charAt(end) != '\r' && text.charAt(end) != '\n'
                && text.charAt(end) != 0) {
            end++;
        }
        String value = text.substring(start, end).trim();
        return value.isEmpty() ? null : value;
    }

    private static byte[] readHeader(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(path)) {
            byte[] buffer = new byte[HEADER_SIZE];
            int length = in.read(buffer);
            if (length < 4) {
                return null;
            }
            byte[] header = new byte[length];
            System.arraycopy(buffer, 0, header, 0, length);
            return header;
        } catch (IOException e) {
            return null;
        }
    }
}
