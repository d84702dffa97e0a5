package com.ralsalia.gallery3d.app;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.ralsalia.gallery3d.util.DataReportPrefs;
import com.ralsalia.standin.media.MediaProvider;
import com.ralsalia.standin.media.MediaStandIn;
import com.ralsalia.standin.video.TestVideos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MoviePermissionActivityTest {

    private static String open(Uri uri) {
        ActivityController<MoviePermissionActivity> controller = Robolectric.buildActivity(
                MoviePermissionActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4"))
                .setup();
        assertTrue(controller.get().isFinishing());
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        controller.destroy();
        return started.getComponent().getClassName();
    }

    @Test
    public void slowMotionVideosOpenInTheSlowMotionPlayerAndOthersInTheMoviePlayer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DataReportPrefs.setPrivacyAgreed(true);
        File sd = Environment.getExternalStorageDirectory();
        File slow = TestVideos.write(new File(sd, "DCIM/Camera/slow.mp4"), 120, 2);
        File clip = TestVideos.write(new File(sd, "DCIM/Camera/clip.mp4"), 30, 2);
        MediaProvider media = MediaStandIn.install(sd);

        assertEquals(SlowMoActivity.class.getName(), open(media.scanFile(slow, null)));
        assertEquals(MovieActivity.class.getName(), open(media.scanFile(clip, null)));
        assertEquals("com.ralsalia.gallery3d.finishGalleryActivity",
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
    }
}
