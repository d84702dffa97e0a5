package com.zalvilor.android.cameralib;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewFaderTest {

    /**
     * The filter list's arrow starts fading out and the editor closes: the fade stops there, and
     * it no longer hides the arrow half a second later.
     */
    @Test
    public void aCancelledFadeOutNoLongerHidesTheView() {
        ImageView arrow = new ImageView(RuntimeEnvironment.getApplication());
        ViewFader.fadeOutPrimary(arrow);
        ViewFader.cancelAnimations();

        arrow.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertEquals(View.VISIBLE, arrow.getVisibility());
    }
}
