package com.dranoto.slowmo;

import android.graphics.SurfaceTexture;
import android.media.MediaExtractor;
import android.os.Environment;
import android.view.TextureView;

import com.dranoto.slowmo.worker.LooperThread;
import com.ralsalia.standin.video.TestVideos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SlowMoEngineTest {

    /**
     * The re-encode needs OpenGL ES, which is not here: its set-up fails at the GL effect. The
     * failure must reach the caller, and the exporter must take the next export.
     */
    @Test
    public void aFailedExportSetUpIsReportedAndTheNextExportRuns() throws Exception {
        File video = TestVideos.write(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/slow.mp4"), 120, 3);
        SlowMoEngine engine = new SlowMoEngine();
        engine.init(RuntimeEnvironment.getApplication());
        engine.setSourcePath(video.getPath());
        final List<Integer> events = new CopyOnWriteArrayList<>();
        String out = new File(video.getParent(), "export.mp4").getPath();
        for (int i = 1; i <= 2; i++) {
            engine.save(out, (state, progress) -> events.add(state));
            final int exports = i;
            TestVideos.idleUntil("export " + i, () -> events.size() == exports);
        }
        assertEquals(List.of(SlowMoEngine.PROGRESS_FAILURED, SlowMoEngine.PROGRESS_FAILURED), events);
    }

    /**
     * A seek asked for before the view has its surface (a trim drag right after the editor opens)
     * cannot render; once the surface is there, the next seek must show its frame.
     */
    @Test
    public void aSeekBeforeTheSurfaceExistsDoesNotBlockLaterSeeks() throws Exception {
        File video = TestVideos.write(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/slow.mp4"), 120, 3);
        SlowMoEngine engine = new SlowMoEngine();
        engine.init(RuntimeEnvironment.getApplication());
        engine.setSourcePath(video.getPath());
        TextureView view = new TextureView(RuntimeEnvironment.getApplication());

        engine.seekPreview(view, () -> { }, null, 1000000);
        final CountDownLatch seekRan = new CountDownLatch(1);
        LooperThread.post("engine.thread", seekRan::countDown);
        assertTrue(seekRan.await(10, TimeUnit.SECONDS));

        view.setSurfaceTexture(new SurfaceTexture(0));
        final AtomicBoolean shown = new AtomicBoolean();
        engine.seekPreview(view, () -> shown.set(true), null, 1000000);
        TestVideos.idleUntil("the seek on the ready surface", shown::get);
    }

    /**
     * A video that can no longer be opened for indexing (deleted while the editor reads it)
     * gives no sync times; a seek must still land on a sync, the start, instead of failing.
     */
    @Test
    public void aSeekInAVideoThatCanNoLongerBeIndexedLandsOnItsStart() throws Exception {
        File video = TestVideos.write(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/gone.mp4"), 30, 3);
        SeekableVideoReader reader = new SeekableVideoReader();
        reader.setDataSource(video.getPath());
        assertTrue(video.delete());
        reader.selectTrack(0);

        reader.seekTo(1500000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        assertEquals(0, reader.getSampleTime());
    }
}
