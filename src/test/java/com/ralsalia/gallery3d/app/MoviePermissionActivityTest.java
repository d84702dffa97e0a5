/*
 * Checks MoviePermissionActivity as the target of video ACTION_VIEW intents. open() asserts that
 * the manifest resolves the intent to it, builds it, checks that it is finishing, and returns the
 * class name of the activity it started. agreedApp grants storage and sets privacy as agreed
 * before any launch. One generated clip must open in SlowMoActivity and another in MovieActivity,
 * and the last broadcast sent must be the finishGalleryActivity action. A DRM file with no rights
 * must show a dialog, start nothing, and finish once the dialog is dismissed.
 */
package com.ralsalia.gallery3d.app;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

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

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MoviePermissionActivityTest {

    private static String open(Uri uri) {
        // The viewer's implicit intent reaches this activity through the manifest.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4");
        // resolveActivity goes through the package manager, so this fails if the manifest's intent
        // filter no longer matches a video/mp4 view.
        assertEquals(MoviePermissionActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(view, 0).activityInfo.name);
        ActivityController<MoviePermissionActivity> controller = Robolectric.buildActivity(
                MoviePermissionActivity.class, view).setup();
        // The activity must already be finishing after setup, having handed the video on.
        assertTrue(controller.get().isFinishing());
        // Returns null when nothing was started, which makes the getComponent call below throw.
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        controller.destroy();
        return started.getComponent().getClassName();
    }

    private static Application agreedApp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Privacy is agreed before launching; the tests do not cover the not-agreed path.
        DataReportPrefs.setPrivacyAgreed(true);
        return app;
    }

    @Test
    public void slowMotionVideosOpenInTheSlowMotionPlayerAndOthersInTheMoviePlayer() throws Exception {
        Application app = agreedApp();
        File sd = Environment.getExternalStorageDirectory();
        File slow = TestVideos.write(new File(sd, "DCIM/Camera/slow.mp4"), 120, 2);
        File clip = TestVideos.write(new File(sd, "DCIM/Camera/clip.mp4"), 30, 2);
        MediaProvider media = MediaStandIn.install(sd);

        // Each video is scanned into the media provider first, and its content Uri is what open()
        // views.
        assertEquals(SlowMoActivity.class.getName(), open(media.scanFile(slow, null)));
        assertEquals(MovieActivity.class.getName(), open(media.scanFile(clip, null)));
        // Only the last recorded broadcast is checked, so the finish action must be sent after any
        // other broadcast from these launches.
        assertEquals("com.ralsalia.gallery3d.finishGalleryActivity",
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
    }

    @Test
    public void aDrmVideoWithoutRightsShowsItsDialogAndOpensNothing() throws Exception {
        agreedApp();
        // An OMA DRM v1 content file: version, type and URI lengths, type, URI, headers.
        File file = new File(Environment.getExternalStorageDirectory(), "Download/clip.dcf");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 9, 16});
            out.write("video/mp4cid:clip@exampleRights-Issuer: http://localhost/ri\r\n".getBytes("US-ASCII"));
            out.write(new byte[512]);
        }
        // The file Uri is opened directly rather than through a media store Uri.
        MoviePermissionActivity activity = Robolectric.buildActivity(MoviePermissionActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "video/mp4")).setup().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // While the dialog shows, no activity has been started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowDialog.getLatestDialog().dismiss();
        // Finishing is asserted only after the dismissal has been processed on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
