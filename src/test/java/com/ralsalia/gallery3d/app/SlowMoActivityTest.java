package com.ralsalia.gallery3d.app;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Environment;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.view.TrimBar;
import com.ralsalia.standin.media.MediaStandIn;
import com.ralsalia.standin.video.TestVideos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SlowMoActivityTest {

    @Test
    public void playsTheSlowMotionVideoPausesAndOpensTheEditor() throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        File video = TestVideos.write(new File(sd, "DCIM/Camera/slow.mp4"), 120, 3);
        Uri uri = MediaStandIn.install(sd).scanFile(video, null);

        final SlowMoActivity activity = Robolectric.buildActivity(SlowMoActivity.class,
                new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        final TrimBar trimBar = (TrimBar) activity.findViewById(R.id.trimbar);
        int duration = trimBar.getDuration();
        assertTrue(duration >= 3000 && duration < 3100);
        assertEquals(duration / 10, trimBar.getSlowMoStart());
        assertEquals(duration * 9 / 10, trimBar.getSlowMoEnd());

        // The compositor hands the video view its surface; the first frame is shown and play starts.
        TextureView surface = (TextureView) activity.findViewById(R.id.surface_view);
        SurfaceTexture texture = new SurfaceTexture(0);
        surface.setSurfaceTexture(texture);
        activity.onSurfaceTextureAvailable(texture, 320, 240);
        final ImageButton play = (ImageButton) activity.findViewById(R.id.btn_play_pause);
        TestVideos.idleUntil("playback", () -> play.getVisibility() == View.VISIBLE && trimBar.getProgress() > 5);
        assertTrue(play.isSelected());

        play.performClick();
        assertTrue(!play.isSelected());

        activity.findViewById(R.id.video_edit).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoEditActivity.class.getName(), editor.getComponent().getClassName());
        assertTrue(editor.getBooleanExtra("is-slo-mo", false));
        assertTrue(activity.isFinishing());
    }
}
