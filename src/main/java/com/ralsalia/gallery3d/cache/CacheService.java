package com.ralsalia.gallery3d.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralsalia.gallery3d.filedb.FileDatabaseHelper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Remembers the DRM type of each media file (table file of FileDatabaseHelper, keyed by the
 * media id), so the lists need not read file headers again. Listeners hear of every change.
 */
public class CacheService {
    public static final int DB_VERSION = 2;
    private static final String DB_NAME = "file.db";

    private final FileDatabaseHelper helper;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    public interface Listener {
        void onChange();
    }

    public CacheService(Context context) {
        helper = new FileDatabaseHelper(context, DB_NAME, null, DB_VERSION);
    }

    public void addListener(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    /** The DRM type stored for a media id, or -1 when none is stored. */
    public int getDrmType(String id) {
        Cursor cursor = helper.getReadableDatabase().query("file", new String[]{"drm_type"},
                "_id=?", new String[]{id}, null, null, null);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getInt(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /** Stores the media type and DRM type of a media id; listeners hear when the type changed. */
    public void putFile(String id, int mediaType, int drmType) {
        if (getDrmType(id) == drmType) {
            return;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("media_type", mediaType);
        values.put("drm_type", drmType);
        if (db.update("file", values, "_id=?", new String[]{id}) == 0) {
            db.insert("file", null, values);
        }
        for (Listener listener : listeners) {
            listener.onChange();
        }
    }
}
