/*
 * Opens the SQLite database that maps each media _id to its media type and DRM type. onCreate
 * builds the current schema. onUpgrade adds the drm_type column to databases older than
 * CacheService.DB_VERSION.
 */
package com.ralsalia.gallery3d.filedb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralsalia.gallery3d.cache.CacheService;

public class FileDatabaseHelper extends SQLiteOpenHelper {
    public FileDatabaseHelper(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps fid values from being reused after rows are deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS file(fid INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "_id TEXT,media_type INTEGER,drm_type INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // For example, with oldVersion 1 and DB_VERSION 2, the column is added.
        if (oldVersion < CacheService.DB_VERSION) {
            addDrmTypeColumn(db);
        }
    }

    private void addDrmTypeColumn(SQLiteDatabase db) {
        // Existing rows get drm_type -1 from the default.
        db.execSQL("alter table file add column drm_type INTEGER default -1");
    }
}
