package com.ralsalia.gallery3d.picturegrouping;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * DB schema:

 TABLE addresses (
 latitudeHash INTEGER,
 longitudeHash INTEGER,
 addressSet TEXT,
 failCount INTEGER,
 failTimestamp INTEGER,
 UNIQUE (latitudeHash, longitudeHash) ON CONFLICT REPLACE
 )
*/

public class AddressCacheHelper extends SQLiteOpenHelper {
    public AddressCacheHelper(Context context) {
        // Raising this version runs onUpgrade, which drops the table, so every cached address is
        // lost on the next open.
        super(context, "AddressCache.db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Writing a row whose latitudeHash and longitudeHash pair already exists replaces the old
        // row, so each hashed location keeps one entry.
        db.execSQL("CREATE TABLE addresses"
                + " ("
                + "latitudeHash INTEGER, "
                + "longitudeHash INTEGER, "
                + "addressSet TEXT, "
                + "failCount INTEGER, "
                + "failTimestamp INTEGER, "
                + "UNIQUE ("
                + "latitudeHash, "
                + "longitudeHash) ON CONFLICT REPLACE )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS addresses");
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The cache is simply rebuilt, same as on upgrade
        onUpgrade(db, oldVersion, newVersion);
    }
}
