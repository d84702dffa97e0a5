/*
 * Creates two empty JPEG files, a.jpg before MediaStandIn.install is called on DCIM and b.jpg
 * after. It then checks that ImageUtils.deleteImage succeeds for both, removes both files, leaves
 * the media query empty and returns false for a path already deleted.
 */
package com.bramerel.cleaner.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import com.ralsalia.standin.media.MediaStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {
    @Test
    public void deleteImageRemovesRowAndFileOrTheBareFile() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        File listed = new File(dir, "a.jpg");
        new FileOutputStream(listed).close();
        // Installing between the two files is what splits the cases: only a.jpg exists when it
        // runs.
        MediaStandIn.install(dir);
        File bare = new File(dir, "b.jpg");
        new FileOutputStream(bare).close();
        Context context = RuntimeEnvironment.getApplication();

        assertTrue(ImageUtils.deleteImage(context, listed.getPath()));
        assertTrue(ImageUtils.deleteImage(context, bare.getPath()));
        assertFalse(listed.exists() || bare.exists());
        Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
        // The second delete of a.jpg must report false once the file is gone.
        assertFalse(ImageUtils.deleteImage(context, listed.getPath()));
    }
}
