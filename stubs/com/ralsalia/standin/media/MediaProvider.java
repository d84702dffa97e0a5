/*
 * Stand-in for Android's media provider (MediaStore, authority "media"), which Robolectric lacks.
 * It answers the MediaStore URIs the app uses (Files, Images, Video, Audio and their thumbnails)
 * from one SQLite table filled by scanning a folder; every value is read from the files
 * themselves. Registered by the tests and the start runner (src/test/java: MediaStandIn.install).
 */
package com.ralsalia.standin.media;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.graphics.Point;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.TrackBox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MediaProvider extends ContentProvider {
    public static final String AUTHORITY = "media";

    /** Vendor columns the app reads besides the stock ones (plus AlbumPolicy's *_COLUMN names). */
    private static final String[] VENDOR_COLUMNS = {
            "gapp_media_type", "gapp_burst_id", "gapp_burst_index", "is_drm", "drm_method", "is_private",
            "is_ringtone", "is_alarm", "is_notification", "is_music"};
    private static final String[] POLICY_CLASSES = {
            "com.ralsalia.gallery3d.config.AlbumPolicy", "com.ralsalia.gallery3d.policy.AlbumPolicy",
            "com.ralsalia.gallery3d.drm.AlbumPolicy", "com.ralsalia.gallery3d.common.AlbumPolicy"};

    private static final Map<String, String> MIME = new HashMap<>();

    static {
        String[] pairs = {"jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
                "webp", "image/webp", "bmp", "image/x-ms-bmp", "heic", "image/heic", "dng", "image/x-adobe-dng",
                "mp4", "video/mp4", "m4v", "video/mp4", "3gp", "video/3gpp", "mkv", "video/x-matroska",
                "webm", "video/webm", "mov", "video/quicktime", "mp3", "audio/mpeg", "m4a", "audio/mp4",
                "aac", "audio/aac", "ogg", "audio/ogg", "wav", "audio/x-wav", "amr", "audio/amr"};
        for (int i = 0; i < pairs.length; i += 2) {
            MIME.put(pairs[i], pairs[i + 1]);
        }
    }

    private SQLiteDatabase db;
    private File root;

    @Override
    public boolean onCreate() {
        // The table lives in an in-memory database, so every row is lost when a new provider is
        // created; the platform media provider keeps its rows in database files on disk.
        db = SQLiteDatabase.create(null);
        StringBuilder sql = new StringBuilder("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " _data TEXT UNIQUE, _display_name TEXT, title TEXT, title_key TEXT, _size INTEGER,"
                + " mime_type TEXT, media_type INTEGER DEFAULT 0, bucket_id INTEGER, bucket_display_name TEXT,"
                + " date_added INTEGER, date_modified INTEGER, datetaken INTEGER, width INTEGER, height INTEGER,"
                + " orientation INTEGER DEFAULT 0, latitude DOUBLE, longitude DOUBLE, duration INTEGER,"
                + " volume_name TEXT DEFAULT 'external'");
        List<String> vendor = new ArrayList<>(Arrays.asList(VENDOR_COLUMNS));
        for (String name : policyColumns()) {
            if (!vendor.contains(name)) {
                vendor.add(name);
            }
        }
        for (String name : vendor) {
            sql.append(", ").append(name).append(" INTEGER DEFAULT 0");
        }
        db.execSQL(sql.append(")").toString());
        db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " image_id INTEGER, video_id INTEGER, kind INTEGER, width INTEGER, height INTEGER)");
        return true;
    }

    /** Column names the app's AlbumPolicy declares (static String fields named *_COLUMN). */
    private static List<String> policyColumns() {
        List<String> names = new ArrayList<>();
        for (String cls : POLICY_CLASSES) {
            try {
                for (Field f : Class.forName(cls).getFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class
                            && f.getName().endsWith("COLUMN")) {
                        String name = (String) f.get(null);
                        if (name != null && name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                            names.add(name);
                        }
                    }
                }
            } catch (Throwable absent) {
                // that policy class is not in the build
            }
        }
        return names;
    }

    /** Adds every file under dir (or the one file) to the table; dir is the storage root. */
    public synchronized void scan(File dir) {
        if (root == null) {
            root = dir.isDirectory() ? dir : dir.getParentFile();
        }
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children != null) {
                Arrays.sort(children);
                for (File child : children) {
                    if (!child.getName().startsWith(".")) {
                        scan(child);
                    }
                }
            }
        } else if (dir.isFile()) {
            scanFile(dir, null);
        }
    }

    /** Inserts or refreshes the row of one file and returns its content Uri. */
    public synchronized Uri scanFile(File file, ContentValues given) {
        ContentValues values = readFile(file);
        if (given != null) {
            values.putAll(given);
        }
        String path = values.getAsString("_data");
        long id = idOf(path);
        if (id < 0) {
            id = db.insertOrThrow("files", null, values);
        } else {
            db.update("files", values, "_id=?", new String[]{String.valueOf(id)});
        }
        Uri uri = itemUri(values.getAsInteger("media_type"), id);
        notifyChange(uri);
        return uri;
    }

    private long idOf(String path) {
        Cursor c = db.query("files", new String[]{"_id"}, "_data=?", new String[]{path}, null, null, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    private static ContentValues readFile(File file) {
        ContentValues v = new ContentValues();
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        String mime = MIME.get(ext);
        int type = mime == null ? 0 : mime.startsWith("image/") ? 1 : mime.startsWith("audio/") ? 2 : 3;
        String parent = file.getAbsoluteFile().getParent();
        long modified = file.lastModified() / 1000;
        v.put("_data", file.getAbsolutePath());
        v.put("_display_name", name);
        v.put("title", dot < 0 ? name : name.substring(0, dot));
        v.put("title_key", (dot < 0 ? name : name.substring(0, dot)).toLowerCase(Locale.ROOT));
        v.put("_size", file.length());
        v.put("mime_type", mime);
        v.put("media_type", type);
        v.put("bucket_id", parent == null ? 0 : parent.toLowerCase(Locale.ROOT).hashCode());
        v.put("bucket_display_name", file.getAbsoluteFile().getParentFile().getName());
        v.put("date_added", System.currentTimeMillis() / 1000);
        v.put("date_modified", modified);
        v.put("datetaken", modified * 1000);
        // Only images and videos are read beyond the file itself, so an audio row gets no duration
        // and its title is the file name, while the platform scanner reads both from the audio
        // file's tags.
        if (type == 1 && file.isFile()) {
            readImage(file, v);
        } else if (type == 3 && file.isFile()) {
            readVideo(file, v);
        }
        return v;
    }

    private static void readImage(File file, ContentValues v) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        decode(file.getPath(), o);
        if (o.outWidth > 0) {
            v.put("width", o.outWidth);
            v.put("height", o.outHeight);
        }
        try {
            ExifInterface exif = new ExifInterface(file);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    v.put("orientation", 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    v.put("orientation", 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    v.put("orientation", 270);
                    break;
                default:
                    break;
            }
            long taken = exif.getDateTimeOriginal();
            if (taken > 0) {
                v.put("datetaken", taken);
            }
            float[] latLong = new float[2];
            if (exif.getLatLong(latLong)) {
                v.put("latitude", latLong[0]);
                v.put("longitude", latLong[1]);
            }
        } catch (Throwable noExif) {
            // not every image carries EXIF
        }
    }

    private static Bitmap decode(String path, BitmapFactory.Options o) {
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, o);
        } catch (IOException e) {
            return null;
        }
    }

    /** Duration, size and rotation from the MP4 boxes (mvhd, tkhd of the first video track). */
    private static void readVideo(File file, ContentValues v) {
        // Only ISO media boxes are read, so a video in another container, such as mkv or webm from
        // the MIME table, keeps no duration, size or rotation here, while the platform scanner
        // takes these from MediaMetadataRetriever.
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            IsoFile iso = new IsoFile(in.getChannel());
            MovieBox moov = iso.getMovieBox();
            if (moov == null) {
                return;
            }
            long scale = moov.getMovieHeaderBox().getTimescale();
            if (scale > 0) {
                v.put("duration", moov.getMovieHeaderBox().getDuration() * 1000 / scale);
            }
            for (TrackBox track : moov.getBoxes(TrackBox.class)) {
                if ("vide".equals(track.getMediaBox().getHandlerBox().getHandlerType())) {
                    long[] m = track.getTrackHeaderBox().getMatrix();
                    int degrees = (int) Math.round(Math.toDegrees(Math.atan2((int) m[1], (int) m[0])));
                    v.put("width", (int) track.getTrackHeaderBox().getWidth());
                    v.put("height", (int) track.getTrackHeaderBox().getHeight());
                    v.put("orientation", (degrees + 360) % 360);
                    break;
                }
            }
        } catch (Throwable notMp4) {
            // not an MP4 file: only the file values are known
        }
    }

    /** Which rows a Uri names: the WHERE part and its arguments; table is files or thumbnails. */
    private static final class Target {
        String table = "files";
        final StringBuilder where = new StringBuilder();
        final List<String> args = new ArrayList<>();
        int mediaType = -1;
        boolean item;
        boolean thumbnail;

        void and(String clause, Object arg) {
            where.append(where.length() == 0 ? "" : " AND ").append(clause);
            args.add(String.valueOf(arg));
        }

        String where(String selection) {
            if (selection == null || selection.isEmpty()) {
                return where.length() == 0 ? null : where.toString();
            }
            return where.length() == 0 ? selection : where + " AND (" + selection + ")";
        }

        String[] args(String[] selectionArgs) {
            List<String> all = new ArrayList<>(args);
            if (selectionArgs != null) {
                all.addAll(Arrays.asList(selectionArgs));
            }
            return all.isEmpty() ? null : all.toArray(new String[0]);
        }
    }

    /**
     * content://media/VOLUME/file[/ID], /images|video|audio/media[/ID], /images|video/thumbnails[/ID];
     * query parameter bucketId filters the bucket.
     */
    private static Target match(Uri uri) {
        // Only file, object, and images, audio or video media and thumbnails paths are known; any
        // other path, such as the audio albums, artists or playlists the platform provider
        // answers, throws IllegalArgumentException.
        List<String> seg = uri.getPathSegments();
        if (seg.size() < 2) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Target t = new Target();
        String volume = seg.get(0).startsWith("external") ? "external" : seg.get(0);
        String kind = seg.get(1);
        int idIndex;
        if ("file".equals(kind) || "object".equals(kind)) {
            idIndex = 2;
        } else if (seg.size() >= 3 && ("media".equals(seg.get(2)) || "thumbnails".equals(seg.get(2)))) {
            t.mediaType = "images".equals(kind) ? 1 : "audio".equals(kind) ? 2 : "video".equals(kind) ? 3 : -1;
            if (t.mediaType < 0) {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
            t.thumbnail = "thumbnails".equals(seg.get(2));
            idIndex = 3;
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (t.thumbnail) {
            t.table = "thumbnails";
            t.and((t.mediaType == 3 ? "video_id" : "image_id") + " IN (SELECT _id FROM files WHERE volume_name=?)",
                    volume);
        } else {
            t.and("volume_name=?", volume);
            if (t.mediaType > 0) {
                t.and("media_type=?", t.mediaType);
            }
        }
        if (seg.size() > idIndex) {
            t.item = true;
            t.and("_id=?", Long.parseLong(seg.get(idIndex)));
        }
        String bucket = uri.getQueryParameter("bucketId");
        if (bucket != null && !t.thumbnail) {
            t.and("bucket_id=?", bucket);
        }
        return t;
    }

    private static Uri itemUri(Integer mediaType, long id) {
        String kind = mediaType == null ? "file" : mediaType == 1 ? "images/media"
                : mediaType == 2 ? "audio/media" : mediaType == 3 ? "video/media" : "file";
        return Uri.parse("content://" + AUTHORITY + "/external/" + kind + "/" + id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Target t = match(uri);
        Cursor c = db.query(t.table, projection, t.where(selection), t.args(selectionArgs), null, null, sortOrder,
                uri.getQueryParameter("limit"));
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        Target t = match(uri);
        if (!t.item || t.thumbnail) {
            return t.thumbnail ? "image/jpeg" : "vnd.android.cursor.dir/" + (t.mediaType == 1 ? "image"
                    : t.mediaType == 2 ? "audio" : t.mediaType == 3 ? "video" : "file");
        }
        String[] row = row(uri);
        return row == null ? null : row[1];
    }

    /** _data and mime_type of the item a Uri names, or null. */
    private String[] row(Uri uri) {
        Target t = match(uri);
        Cursor c = db.query("files", new String[]{"_data", "mime_type", "media_type"}, t.where(null), t.args(null),
                null, null, null);
        try {
            return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1), c.getString(2)} : null;
        } finally {
            c.close();
        }
    }

    /** Adds the row of the file named by _data (its other values read from the file if it exists). */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = match(uri);
        if (t.item || t.thumbnail) {
            throw new UnsupportedOperationException("Invalid URI " + uri);
        }
        String path = values.getAsString("_data");
        if (path == null) {
            String dir = t.mediaType == 3 ? "Movies" : t.mediaType == 2 ? "Music" : "Pictures";
            File base = root != null ? root : getContext().getExternalFilesDir(null);
            String name = values.getAsString("_display_name");
            path = new File(new File(base, dir), name != null ? name : String.valueOf(System.currentTimeMillis()))
                    .getPath();
        }
        ContentValues given = new ContentValues(values);
        given.put("_data", path);
        if (t.mediaType > 0) {
            given.put("media_type", t.mediaType);
        }
        return scanFile(new File(path), given);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = match(uri);
        int n = db.update(t.table, values, t.where(selection), t.args(selectionArgs));
        if (n > 0) {
            notifyChange(uri);
        }
        return n;
    }

    /** Deletes the rows, and with each media row its file (as the platform provider does). */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = match(uri);
        String where = t.where(selection);
        String[] args = t.args(selectionArgs);
        Cursor c = db.query(t.table, new String[]{"_data"}, where, args, null, null, null);
        List<String> paths = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                paths.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        int n = db.delete(t.table, where, args);
        for (String path : paths) {
            if (path != null) {
                new File(path).delete();
            }
        }
        if (n > 0) {
            notifyChange(uri);
        }
        return n;
    }

    /** MediaStore.scanFile (MediaScannerConnection): adds, refreshes or drops the row of one file. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Only scan_file is answered; any other method gets ContentProvider's default null, while
        // the platform provider answers further methods.
        if (!"scan_file".equals(method) || arg == null) {
            return super.call(method, arg, extras);
        }
        File file = new File(arg);
        Bundle out = new Bundle();
        if (file.isFile()) {
            out.putParcelable(Intent.EXTRA_STREAM, scanFile(file, null));
        } else {
            synchronized (this) {
                if (db.delete("files", "_data=?", new String[]{file.getAbsolutePath()}) > 0) {
                    notifyChange(Uri.parse("content://" + AUTHORITY + "/external/file"));
                }
            }
        }
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Target t = match(uri);
        String path;
        if (t.thumbnail) {
            String[] row = row(Uri.parse("content://" + AUTHORITY + "/external/file/" + uri.getLastPathSegment()));
            path = row == null ? null : thumbnail(Long.parseLong(uri.getLastPathSegment()), row, 512, 384).getPath();
        } else {
            String[] row = t.item ? row(uri) : null;
            path = row == null ? null : row[0];
        }
        if (path == null) {
            throw new FileNotFoundException("No item at " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /** With ContentResolver.EXTRA_SIZE (loadThumbnail, Thumbnails.getThumbnail) it opens a thumbnail. */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
            throws FileNotFoundException {
        Point size = opts == null ? null : (Point) opts.getParcelable(ContentResolver.EXTRA_SIZE);
        Target t = match(uri);
        if (size == null || !t.item || t.thumbnail) {
            return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
        }
        String[] row = row(uri);
        if (row == null) {
            throw new FileNotFoundException("No item at " + uri);
        }
        File thumb = thumbnail(ContentUris.parseId(uri), row, size.x, size.y);
        return new AssetFileDescriptor(ParcelFileDescriptor.open(thumb, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    /** A JPEG of the item scaled to fit w x h (upright), kept in the cache and listed in thumbnails. */
    private synchronized File thumbnail(long id, String[] row, int w, int h) throws FileNotFoundException {
        File out = new File(getContext().getCacheDir(), "media-thumbs/" + id + "_" + w + "x" + h + ".jpg");
        if (out.isFile() && out.lastModified() >= new File(row[0]).lastModified()) {
            return out;
        }
        Bitmap full;
        int degrees = 0;
        if ("3".equals(row[2])) {
            MediaMetadataRetriever r = new MediaMetadataRetriever();
            try {
                r.setDataSource(row[0]);
                full = r.getFrameAtTime();
            } catch (RuntimeException e) {
                full = null;
            } finally {
                try {
                    r.release();
                } catch (IOException ignored) {
                    // nothing held
                }
            }
        } else {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            decode(row[0], o);
            o.inJustDecodeBounds = false;
            o.inSampleSize = 1;
            while (o.outWidth / (o.inSampleSize * 2) >= w && o.outHeight / (o.inSampleSize * 2) >= h) {
                o.inSampleSize *= 2;
            }
            full = decode(row[0], o);
            Cursor c = db.query("files", new String[]{"orientation"}, "_id=?", new String[]{String.valueOf(id)},
                    null, null, null);
            try {
                degrees = c.moveToFirst() ? c.getInt(0) : 0;
            } finally {
                c.close();
            }
        }
        if (full == null) {
            throw new FileNotFoundException("Cannot decode " + row[0]);
        }
        float scale = Math.min(1f, Math.min((float) w / full.getWidth(), (float) h / full.getHeight()));
        Matrix m = new Matrix();
        m.postScale(scale, scale);
        m.postRotate(degrees);
        Bitmap thumb = Bitmap.createBitmap(full, 0, 0, full.getWidth(), full.getHeight(), m, true);
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            thumb.compress(Bitmap.CompressFormat.JPEG, 90, os);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        ContentValues v = new ContentValues();
        v.put("_data", out.getPath());
        v.put("3".equals(row[2]) ? "video_id" : "image_id", id);
        v.put("kind", w <= 96 ? 3 : w <= 512 ? 1 : 2);
        v.put("width", thumb.getWidth());
        v.put("height", thumb.getHeight());
        db.delete("thumbnails", "_data=?", new String[]{out.getPath()});
        db.insert("thumbnails", null, v);
        return out;
    }

    private void notifyChange(Uri uri) {
        if (getContext() != null) {
            ContentResolver resolver = getContext().getContentResolver();
            resolver.notifyChange(uri, null);
            resolver.notifyChange(Uri.parse("content://" + AUTHORITY + "/external/file"), null);
        }
    }
}
