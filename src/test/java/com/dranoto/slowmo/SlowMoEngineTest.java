package com.dranoto.slowmo;

import android.os.Environment;

import com.ralsalia.standin.video.TestVideos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;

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
}
