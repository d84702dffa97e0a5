package com.ralsalia.standin.video;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Finds the file behind what the app hands to a media class (a path, a content or file Uri, a
 * file descriptor) and opens it as an Mp4File. Content that is not a file of the media stand-in
 * is copied to a temporary file first.
 */
final class MediaFiles {
    private MediaFiles() {
    }

    static Mp4File open(Context unused, String path) throws IOException {
        if (path != null && path.startsWith("file://")) {
            path = Uri.parse(path).getPath();
        }
        return Mp4File.open(new File(path));
    }

    static File file(Context context, Uri uri) throws IOException {
        if (uri == null) {
            throw new IOException("no uri");
        }
        if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return new File(cursor.getString(0));
            }
        } catch (RuntimeException e) {
            // not a media store row: read the content below
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) {
                throw new IOException("cannot open " + uri);
            }
            return copy(in, Long.MAX_VALUE);
        }
    }

    static Mp4File open(Context context, Uri uri) throws IOException {
        return Mp4File.open(file(context, uri));
    }

    static Mp4File open(FileDescriptor fd, long offset, long length) throws IOException {
        FileInputStream in = new FileInputStream(fd);
        in.getChannel().position(offset);
        return Mp4File.open(copy(in, length));
    }

    private static File copy(InputStream in, long length) throws IOException {
        File temp = File.createTempFile("media", ".mp4");
        temp.deleteOnExit();
        try (OutputStream out = new FileOutputStream(temp)) {
            byte[] buffer = new byte[64 * 1024];
            long left = length;
            int n;
            while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                out.write(buffer, 0, n);
                left -= n;
            }
        }
        return temp;
    }

    static void close(Mp4File mp4) {
        try {
            mp4.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }
}
