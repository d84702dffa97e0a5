package com.ralsalia.gallery3d.app;

import com.bumptech.glide.Glide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DecodeFormatModuleTest {

    @Test
    public void theManifestModuleGivesGlideAtLeastAFifthOfTheHeapForBitmaps() {
        // Glide finds the module through the manifest's meta-data; its pool has at least 20% of
        // the heap, which Glide's own sizing for this device stays below.
        long floor = (long) (Runtime.getRuntime().maxMemory() * 0.2f);
        assertTrue(Glide.get(RuntimeEnvironment.getApplication()).getBitmapPool().getMaxSize() >= floor - 1);
    }
}
