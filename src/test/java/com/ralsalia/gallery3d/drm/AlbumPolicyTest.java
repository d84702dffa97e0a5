/*
 * Checks the DRM policy singleton against two files in a JUnit temporary folder: one laid out as
 * an OMA DRM v1 content file and one holding only zero bytes. The DRM file must be reported as
 * supported but without a right, and a right request must leave it without one. The plain file
 * must be unsupported and count as having its right. The folder rule deletes both files after each
 * test.
 */
package com.ralsalia.gallery3d.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AlbumPolicyTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** An OMA DRM v1 content file: version, type and URI lengths, type, "cid:" URI, headers. */
    private File writeDrmFile() throws IOException {
        String type = "video/mp4";
        String uri = "cid:clip@example";
        File file = folder.newFile("clip.dcf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The header starts with version 1, then the type and URI lengths, 9 for "video/mp4"
            // and 16 for "cid:clip@example"; each length is written as a single byte, so it must
            // stay below 256.
            out.write(new byte[] {1, (byte) type.length(), (byte) uri.length()});
            out.write((type + uri).getBytes(StandardCharsets.US_ASCII));
            // Each header line ends in CRLF and comes straight after the URI, with no length
            // prefix.
            out.write("Encryption-Method: AES128CBC\r\nRights-Issuer: http://localhost/ri\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
            // 512 zero bytes follow the headers as the content body.
            out.write(new byte[512]);
        }
        return file;
    }

    @Test
    public void drmFileGetsNoRights() throws IOException {
        AlbumPolicy policy = AlbumPolicy.getInstance();
        String path = writeDrmFile().getPath();
        // drmType is a static field, so this check reads the class-wide scheme, not anything about
        // this path.
        assertEquals(AlbumPolicy.TYPE_OMA, AlbumPolicy.drmType);
        assertTrue(policy.isSupportedPath(path));
        assertFalse(policy.hasRight(path));
        assertNotEquals(AlbumPolicy.RIGHT_VALID, policy.getDrmType(path));
        assertEquals(AlbumPolicy.RESULT_REFRESH,
                policy.getRightStatus(path, AlbumPolicy.DEFAULT_TYPE));

        // Asking for rights does not bring any.
        policy.acquireRight(RuntimeEnvironment.getApplication(), path);
        assertFalse(policy.hasRight(path));
    }

    @Test
    public void plainFileIsNotProtected() throws IOException {
        File file = folder.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[512]);
        }
        // The file begins with a zero byte, not the version byte 1 that the DRM file starts with.
        assertFalse(AlbumPolicy.getInstance().isSupportedPath(file.getPath()));
        assertTrue(AlbumPolicy.getInstance().hasRight(file.getPath()));
    }
}
