package com.ralsalia.gallery3d.tubeyeah.video;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.ralsalia.gallery3d.tubeyeah.video.util.MediaContextWrapper;

/**
 * Base of the video screens. Their players take the audio service from the application context,
 * so a finished screen is not held by it.
 */
public class VideoBaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MediaContextWrapper.wrap(newBase));
    }
}
