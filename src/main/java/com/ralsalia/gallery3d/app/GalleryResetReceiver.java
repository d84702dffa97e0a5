/*
 * Broadcast receiver that resets the gallery's stored settings. It clears the default shared
 * preferences and the Gallery and Settings.preference files, and sets album_sort_key to 0 both on
 * disk and in AlbumSortConfig.
 */
package com.ralsalia.gallery3d.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralsalia.gallery3d.util.AlbumSortConfig;

public class GalleryResetReceiver extends BroadcastReceiver {

    private final String configName = "GalleryConfig";

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        int mResultCode = getResultCode();
        // Each run adds one to the broadcast's result code, which an ordered broadcast passes on
        // to the next receiver.
        mResultCode++;
        setResultCode(mResultCode);

        //Gallery app cleanup...
        SharedPreferences mdefshares = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = mdefshares.edit();
        editor.clear();
        editor.apply();

        //Add one more sharepreference editor for album sort key
        SharedPreferences albumshares = context.getSharedPreferences("album_sort_key", context.MODE_PRIVATE);
        SharedPreferences.Editor editor1 = albumshares.edit();
        editor1.putInt("album_sort_key", 0);
        // commit() writes the sort key synchronously before the in-memory AlbumSortConfig is reset
        // to match it, whereas the other files are cleared with asynchronous apply().
        editor1.commit();
        AlbumSortConfig.getInstance().setSortType(0);

        context.getSharedPreferences("Gallery", context.MODE_PRIVATE)
                .edit().clear().apply();
        context.getSharedPreferences("Settings.preference", context.MODE_PRIVATE)
                .edit().clear().apply();
    }
}
