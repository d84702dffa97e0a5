/*
 * Wraps a DRM client to tell whether media files are DRM-protected and hold valid rights, to
 * decrypt them into thumbnails or animated movies, to consume rights, and to keep a DRM wallpaper
 * or ringtone in step with its license. One shared instance holds the context, the DRM clients and
 * a background HandlerThread. scheduleWallpaperCheck and scheduleRingtoneCheck post delayed
 * messages that DrmEventHandler turns into watchWallpaperStatus and watchRingtoneStatus calls.
 * Each watcher either clears the setting when the file or its rights are gone, or computes the
 * time left on a time-limited license and broadcasts it, or schedules itself again. The watchers
 * share the context, path and the constraintTime and secureTime fields, so their results depend on
 * the order of calls.
 */
package com.media.drm.util;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.drm.DrmInfo;
import android.drm.DrmInfoRequest;
import android.drm.DrmInfoStatus;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.mediatek.dcfdecoder.DcfDecoder;
import com.mediatek.drm.DeviceDrmManagerClient;
import com.mediatek.drm.OmaDrmClient;
import com.mediatek.drm.OmaDrmUiUtils;
import com.mediatek.media.VendorRingtoneManager;
import com.ralsalia.drm.BitmapUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class DrmManager {
    /**
     * Background thread whose Looper runs DrmEventHandler. initEventThread creates it and release
     * quits it and sets it to null.
     */
    HandlerThread eventThread;

    /**
     * Every schedule and watch method overwrites this field. A delayed message reads it when it
     * fires, so it gets the most recent context, not the one current when the message was posted.
     */
    private Context context;
    /**
     * Last path given to watchWallpaperStatus. It is kept after the call returns.
     */
    private String filePath;
    /**
     * Last URI given to watchRingtoneStatus. watchStatus reads this field rather than a parameter,
     * so the field must be set before watchStatus runs.
     */
    private String ringtoneUri;
    /**
     * Null before initEventThread and after release. While it is null, both schedule methods
     * return without posting anything.
     */
    private DrmEventHandler eventHandler;
    OmaDrmClient omaClient;

    private static final String TAG = "MtkDrmManager";
    /**
     * DRM_SUCCESS and DRM_FAILURE are the only two values sendConsumeRequest returns.
     */
    private static final int DRM_SUCCESS = 0;
    private static final int DRM_FAILURE = -2000;
    /**
     * Cached result of the system property. Null means readDrmProperty has not read it yet.
     */
    private static Boolean drmEnabled = null;
    /**
     * Shared instance created by getInstance. isDrmContent and createRefreshLicenseDialog reach
     * the client through it, so getInstance must have run before they are used.
     */
    private static DrmManager instance = null;
    private DeviceDrmManagerClient drmClient = null;
    /**
     * Message codes for DrmEventHandler. Each schedule call first removes any pending message with
     * the same code, so at most one check of each kind is waiting at a time.
     */
    private static final int START_WALLPAPERCHECK_PROCESS_ONEPIECE = 1004;
    private static final int START_RINGTOIECHECK_PROCESS_ONEPIECE = 1003;
    /**
     * The three checker broadcasts carry a long extra named "delta", in milliseconds.
     */
    private static final String ACTION_SET_WALLPAPER_CHECKER =
            "jrdcom.intent.action.SET_WALLPAPER_CHECKER";
    private static final String ACTION_SET_RINGTONE_CHECKER =
            "jrdcom.intent.action.SET_RINGTONE_CHECKER";
    private static final String ACTION_SET_VIDEO_RINGTONE_CHECKER =
            "jrdcom.intent.action.SET_VIDEO_RINGTONE_CHECKER";

    /**
     * constraintTime and secureTime are in seconds, with -1 meaning unknown. Both watchers write
     * them, and the values persist between calls. If the secure-time reply carries null data,
     * secureTime keeps whatever value an earlier check left.
     */
    private long constraintTime = -1;
    private long secureTime = -1;

    /**
     * Private so that callers go through getInstance.
     */
    private DrmManager(Context context) {
        init(context);
    }

    /**
     * Creates the instance on the first call. Later calls return that same instance and ignore
     * their context argument.
     */
    public static DrmManager getInstance(Context context) {
        if (instance == null) {
            instance = new DrmManager(context);
        }
        return instance;
    }

    /**
     * Builds the client wrapper, takes its device-level client and stores the context, then starts
     * the event thread. A second call replaces the clients and context. initEventThread keeps an
     * existing handler.
     */
    public void init(Context context) {
        this.omaClient = new OmaDrmClient(context);
        this.drmClient = omaClient.getDrmClient();
        this.context = context;
        initEventThread();

    }

    /**
     * Any Exception or NoSuchMethodError raised while reading the property leaves the result
     * false.
     */
    public static boolean isDrmEnabled() {
        boolean enabled = false;
        try {
            enabled = readDrmProperty();
        } catch (Exception e) {
            Log.e(TAG, "DRM fatal , no method 'isDrmEnabled' ");
            e.fillInStackTrace();
        } catch (NoSuchMethodError e) {
            Log.e(TAG, "DRM fatal NoSuchMethodError, no method 'isDrmEnabled' ");
            e.fillInStackTrace();
        }
        return enabled;
    }

    /**
     * An unset property defaults to "true". Boolean.parseBoolean returns true only for "true" in
     * any case, so any other value disables DRM. The result is cached for the rest of the process.
     */
    private static boolean readDrmProperty() {
        if (drmEnabled == null) {
            drmEnabled =
                    Boolean.parseBoolean(SystemProperties.get("ro.drm.enable", "true"));
        }
        return drmEnabled;
    }

    /**
     * Two-pass decode. With inJustDecodeBounds set, the first pass fills only outWidth and
     * outHeight and returns no bitmap. The second pass decodes at the sample size that BitmapUtils
     * derives from those bounds and desiredSize. A null buffer returns null. Data BitmapFactory
     * cannot decode also gives null.
     */
    private static Bitmap decodeSampled(byte[] buf, int desiredSize) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = null;

        if (buf == null) {
            Log.i(TAG, "DRM <decode> buffer == null, error args, return null");
            return bitmap;
        }

        options = new BitmapFactory.Options();
        // first decode to get the size
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(buf, 0, buf.length, options);
        // compute sample size
        options.inSampleSize =
                BitmapUtils.computeInSampleSize(options.outWidth, options.outHeight,
                        desiredSize);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // Both passes share the same Options object, so inJustDecodeBounds must be false again
        // before this decode, or the second pass would also return no bitmap.
        BitmapUtils.setMutable(options);
        bitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length, options);
        return bitmap;
    }

    /**
     * Crops the sampled bitmap to a square whose side is its shorter edge. For a 400x300 result,
     * size is 300 and resizeAndCropCenter receives 300. A failed decode returns null.
     */
    public static Bitmap createThumbnail(byte[] buf, int desiredSize) {
        Bitmap bitmap = null;
        bitmap = decodeSampled(buf, desiredSize);
        if (bitmap == null) {
            return bitmap;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return BitmapUtils.resizeAndCropCenter(bitmap, size, true);
    }

    /**
     * Returns null for a null buffer before any decoding is attempted.
     */
    public Bitmap createThumbnailFromBuffer(byte[] buf, int desiredSize) {
        if (buf == null) {
            return null;
        }
        return createThumbnail(buf, desiredSize);
    }

    /**
     * Picks the action from the original MIME type: image types are checked for DISPLAY,
     * everything else for PLAY. Only RIGHTS_VALID counts as true. The context parameter is not
     * read, and drmClient is used without a null check.
     */
    public boolean hasRights(Context context, String path) {
        int action = mimeToAction(getOriginalMimeType(path));
        int result = drmClient.checkRightsStatus(path, action);
        if (result == DrmStore.RightsStatus.RIGHTS_VALID) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks rights first, then decrypts without consuming them (false flag). The thumbnail comes
     * from the decrypted bytes, and any decrypt failure gives null.
     */
    public Bitmap getDrmThumbnail(String path, int desiredSize) {
        Bitmap bitmap = null;

        if (!hasRights(this.context, path)) {
            Log.e(TAG, "DRM <getDrmThumbnail> no rights to show, return");
            return bitmap;
        }
        if (path != null && !path.toLowerCase().endsWith(".dcf") && !path.toLowerCase().endsWith(
                ".mudp")) {
            // not a .dcf/.mudp file, decrypted anyway
        }
        DcfDecoder mDrm = new DcfDecoder();
        byte[] buffer = mDrm.forceDecryptFile(path, false);
        if (buffer == null) {
            Log.e(TAG, "DRM <getDrmThumbnail> buffer == null, return");
            return bitmap;
        }
        Log.w(TAG, "DRM getDrmThumbnail ");
        return createThumbnailFromBuffer(buffer, desiredSize);

    }

    /**
     * Accepts only paths ending in .dcf or .mudp, ignoring case. Any other path, or null, returns
     * null without touching the decoder. The flag is passed straight to forceDecryptFile.
     */
    public static byte[] decryptDcfFile(String path, boolean is_consume_right) {
        if (path == null || !(path.toLowerCase().endsWith(".dcf") || path.toLowerCase().endsWith(
                ".mudp"))) {
            return null;
        }
        DcfDecoder mDrm = new DcfDecoder();
        byte[] buffer = mDrm.forceDecryptFile(path, is_consume_right);
        return buffer;
    }

    /**
     * Same steps as getDrmThumbnail, except that true is passed to forceDecryptFile.
     */
    public Bitmap getThumbnailConsume(String path, int desiredSize) {
        Bitmap bitmap = null;
        if (!hasRights(this.context, path)) {
            Log.e(TAG, "DRM <getThumbnailConsume> no rights to show, return");
            return bitmap;
        }
        if (path != null && !path.toLowerCase().endsWith(".dcf") && !path.toLowerCase().endsWith(
                ".mudp")) {
            // not a .dcf/.mudp file, decrypted anyway
        }
        DcfDecoder mDrm = new DcfDecoder();
        byte[] buffer = mDrm.forceDecryptFile(path, true);
        if (buffer == null) {
            Log.e(TAG, "DRM <getThumbnailConsume> buffer == null, return");
            return bitmap;
        }
        Log.e(TAG, "DRM getThumbnailConsume ");
        return createThumbnailFromBuffer(buffer, desiredSize);
    }

    /**
     * Does no rights check of its own and decrypts without consuming. The bytes are handed to
     * Movie.decodeByteArray, which returns null when it cannot parse them.
     */
    public Movie getMovie(String path) {
        Movie movie = null;

        if (path != null && !path.toLowerCase().endsWith(".dcf") && !path.toLowerCase().endsWith(
                ".mudp")) {
            // not a .dcf/.mudp file, decrypted anyway
        }
        DcfDecoder mDrm = new DcfDecoder();
        byte[] buffer = mDrm.forceDecryptFile(path, false);
        if (buffer == null) {
            Log.i(TAG, "DRM getMovie buffer == null, return null");
            return movie;
        }
        Log.w(TAG, "DRM getMovie ");
        return Movie.decodeByteArray(buffer, 0, buffer.length);
    }

    /**
     * Reads the rights issuer from the file's metadata. A value starting with "http", which also
     * matches "https", is opened with ACTION_VIEW so the license can be renewed. Otherwise
     * toastString is shown. Any exception, such as no activity being able to handle the URI, is
     * logged and swallowed.
     */
    public void activateContent(Context context, String path, String toastString) {
        try {
            Log.w(TAG, "DRM activateContent ");
            ContentValues values = this.drmClient.getMetadata(path);
            String strRightsIssuer = null;
            if (values != null && values.containsKey("drm_rights_issuer")) {
                strRightsIssuer =
                        values.getAsString("drm_rights_issuer");
            }
            if (strRightsIssuer != null && strRightsIssuer.startsWith("http")) {
                Log.d(TAG, "DRM activateContents: start to refresh license");
                final Intent drmIntent =
                        new Intent(Intent.ACTION_VIEW, Uri.parse(strRightsIssuer));
                context.startActivity(drmIntent);
            } else {
                Toast.makeText(context, toastString, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.e(TAG, "isRightValid exception:" + e);
        }
    }

    /**
     * Returns "" rather than null, both when the client yields nothing and when drmClient is null.
     * That way mimeToAction can call startsWith on the result without a null check.
     */
    public String getOriginalMimeType(String path) {
        String mimeType = "";
        if (drmClient != null) {
            mimeType = drmClient.getOriginalMimeType(path);
            Log.w(TAG, "DRM  getOriginalMimeType mimeType = " + mimeType);
            if (mimeType == null) {
                Log.w(TAG,
                        "DRM #getOriginalMimeType(),mDrmManagerClient.getOriginalMimeType(path) return null."
                                + "path:" + path);
                mimeType = "";
            }
        }
        return mimeType;
    }

    /**
     * Only a type starting with "image/" maps to DISPLAY. Audio, video, "" and every other type
     * map to PLAY. A null argument throws NullPointerException.
     */
    public static int mimeToAction(String mimeType) {
        int action = DrmStore.Action.PLAY;
        if (mimeType.startsWith("image/")) {
            action = DrmStore.Action.DISPLAY;
        } else if (mimeType.startsWith("audio/")) {
            action = DrmStore.Action.PLAY;
        } else if (mimeType.startsWith("video/")) {
            action = DrmStore.Action.PLAY;
        }
        return action;
    }

    /**
     * Returns -1 when there is no client, otherwise the client's rights status for the given
     * action.
     */
    public int checkRights(String filePath, int action) {
        if (drmClient != null) {
            return drmClient.checkRightsStatus(filePath, action);
        }
        return -1;
    }

    public boolean isRightValid(String filePath) {
        boolean returnValue = false;
        if (this.drmClient == null) {
            return returnValue;
        }
        if (TextUtils.isEmpty(filePath)) {
            return returnValue;
        }
        if (filePath.startsWith("content://")) {
            filePath = getPathFromUri(Uri.parse(filePath));
        } else if (filePath.startsWith("file://")) {
            int len = "file://".length();
            filePath = filePath.substring(len + 1);
        }
        File file = new File(filePath);
        if (file != null && file.exists()) {
            boolean isDrm = DrmManager.isDrmContent(filePath);
            if (!isDrm) {
                Log.d(TAG, String.format("DRM LZH not a drm content file %s", filePath));
                returnValue = true;
                return returnValue;
            } else {
                // For DRM content, rights are checked for the action matching the original MIME
                // type, and only RIGHTS_VALID gives true.
                String type = getOriginalMimeType(filePath);
                int action = mimeToAction(type);
                final boolean rightValid =
                        checkRights(filePath, action) == DrmStore.RightsStatus.RIGHTS_VALID;
                Log.w(TAG, "DRM  isRightValid rightValid = " + rightValid);
                returnValue = rightValid;
            }
        } else {
            Log.d(TAG, String.format("DRM LZH file %s not exist", filePath));
        }

        return returnValue;
    }

    /**
     * True when the file's drm_method metadata is 4, which getRightsAction maps to 3.
     */
    public boolean isAlarmAction(String filePath) {
        return getRightsAction(filePath) == 3;
    }

    /**
     * Maps the metadata method 1 to 1, 2 to 2 and 4 to 3. Any other method, including 0 and 3,
     * gives -1, as does a null client. A null or empty path throws from getDrmMethod.
     */
    public int getRightsAction(String filePath) {
        int action = -1;
        if (drmClient != null) {
            int result = getDrmMethod(filePath);
            if (result == 1) {
                action = 1;
            } else if (result == 2) {
                action = 2;
            } else if (result == 4) {
                action = 3;
            }
        }
        return action;
    }

    /**
     * Direct pass-through with no null check on drmClient.
     */
    public ContentValues getMetadata(String path) {
        return drmClient.getMetadata(path);
    }

    public ContentValues getConstraints(String path, int action) {
        return drmClient.getConstraints(path, action);
    }

    /**
     * Returns 0 when the metadata is null, lacks drm_method, or holds a value that is not an
     * integer. A null or empty path throws IllegalArgumentException before the client is queried.
     */
    public int getDrmMethod(String filePath) {

        if (filePath == null || filePath.equals("")) {
            throw new IllegalArgumentException("Given path should be non null");
        }

        int result = 0;
        ContentValues values = getMetadata(filePath);

        if (values != null) {
            if (values.containsKey("drm_method")) {
                Integer resultInt =
                        values.getAsInteger("drm_method");
                if (resultInt != null) {
                    result = resultInt.intValue();
                }
            }
        }
        return result;
    }

    /**
     * Thin static wrapper that returns the dialog built by the UI utility.
     */
    public static Dialog createSecureTimerDialog(Context context,
            DialogInterface.OnClickListener positiveOnClickListener,
            DialogInterface.OnDismissListener onDismissListener) {
        return OmaDrmUiUtils.showSecureTimerInvalidDialog(context, positiveOnClickListener,
                onDismissListener);
    }

    public static Dialog createConsumeDialog(Context context,
            DialogInterface.OnClickListener positiveOnClickListener,
            DialogInterface.OnDismissListener onDismissListener) {
        return OmaDrmUiUtils.showConsumeDialog(context, positiveOnClickListener,
                onDismissListener);
    }

    /**
     * Returns null until getInstance has created a client. Otherwise it uses the shared instance's
     * client wrapper, not anything derived from the context argument.
     */
    public static Dialog createRefreshLicenseDialog(Context context, String path) {
        if (instance == null || instance.drmClient == null) {
            return null;
        }
        return OmaDrmUiUtils.showRefreshLicenseDialog(instance.omaClient, context, path);
    }

    /**
     * A null URI gives null. An empty, missing or "file" scheme gives the URI path, and "http"
     * gives the whole string. For "content", the DATA column is queried, and no row or a SQLite
     * error becomes IllegalArgumentException. The cursor is closed in finally either way. Any
     * other scheme, including https, throws.
     */
    private String getPathFromUri(Uri uri) {

        ContentResolver resolver = null;
        String[] colunm = null;
        Cursor cursor = null;
        String path = null;
        String scheme = null;

        if (uri != null) {
            scheme = uri.getScheme();
            if (scheme == null || scheme.equals("") || scheme.equals("file")) {
                path = uri.getPath();
            } else if (scheme.equals("http")) {
                path = uri.toString();
            } else if (scheme.equals("content")) {
                resolver = context.getContentResolver();
                colunm = new String[] {
                        MediaStore.MediaColumns.DATA
                };
                try {
                    cursor = resolver.query(uri, colunm, null, null, null);
                    if (cursor != null && cursor.getCount() != 0 && cursor.moveToFirst()) {
                        int index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                        path = cursor.getString(index);
                    } else {
                        throw new IllegalArgumentException(
                                "Given Uri could not be found in media store");
                    }
                } catch (SQLiteException e) {
                    throw new IllegalArgumentException(
                            "Given Uri is not formatted in a way so that it can be found in media store.");
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                throw new IllegalArgumentException("Given Uri scheme is not supported");
            }
        }
        return path;
    }

    /**
     * Converts seconds to milliseconds and formats with the default locale pattern. For example,
     * when secureTime is -1 it logs a date one second before the epoch.
     */
    private String formatDate(Long timeOffset) {
        String dateString;
        Date date = new Date(timeOffset * 1000L);
        SimpleDateFormat dateFormat = new SimpleDateFormat();
        dateString = dateFormat.format(date);
        return dateString;
    }

    /**
     * Reads a small header. buf[1] holds a total length and buf[2] a content-id length, both taken
     * unsigned. When both are nonzero, the three bytes after total+2 must spell "cid" and the
     * buffer must contain "Rights-Issuer". For example, buf[1]=16 and buf[2]=5 give r_length 18,
     * and bytes 19 to 21 are read only if 21 < len. Returns 3 on a match, otherwise 0.
     */
    private static int checkRightsIssuer(byte[] buf, int off, int len) {
        String cid_Str;
        int cid_length, r_length = 0, total_length;
        // Decodes the whole buffer with the platform default charset, so the "Rights-Issuer"
        // search covers every byte read, not just the header.
        String bufStr = new String(buf);
        total_length = buf[1];
        cid_length = (int) buf[2] & 0xff;
        r_length = total_length & 0xff;
        Log.i(TAG, "cid_length  " + cid_length);
        if (cid_length > 0 && r_length > 0) {
            r_length += 2;
        } else {
            r_length = 0;
        }
        if (r_length != 0) {
            if ((r_length + 3) < len) {
                byte bytes[] = new byte[3];
                bytes[0] = buf[r_length + 1];
                bytes[1] = buf[r_length + 2];
                bytes[2] = buf[r_length + 3];
                cid_Str = new String(bytes);
                Log.i(TAG, "cid_Str: " + cid_Str);
                if (cid_Str.equals("cid") && bufStr.indexOf("Rights-Issuer") != -1) {
                    return 3;
                }
            }
        }
        return 0;
    }

    /**
     * Creates the thread only while eventHandler is null, so calling init again reuses the running
     * thread. getLooper is called after start and waits until the thread's Looper exists.
     */
    private void initEventThread() {
        if (eventHandler == null) {
            Log.v(TAG, "create event handler thread.");
            eventThread = new HandlerThread("DrmManagerClient.EventHandler");
            eventThread.start();
            eventHandler = new DrmEventHandler(eventThread.getLooper());
        }
    }

    /**
     * Quitting the thread drops any pending delayed checks. Afterwards both schedule methods do
     * nothing until init runs again. The shared instance itself stays in place.
     */
    public void release() {
        Log.d(TAG, "release event threads.");
        if (eventHandler != null) {
            Log.v(TAG, "quit event handler thread.");
            eventThread.quit();
            eventThread = null;
        }
        eventHandler = null;
    }

    /**
     * Releases the thread if this object is ever collected. The static instance field keeps the
     * shared object reachable.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            Log.d(TAG, "finalize DrmManagerClient instance.");
            release();
        } finally {
            super.finalize();
        }
    }

    /**
     * Replaces any pending wallpaper check with one that fires 5000 ms later, carrying the path as
     * the message object. Several calls within five seconds collapse into a single check for the
     * latest path.
     */
    public void scheduleWallpaperCheck(Context context, String path) {
        this.context = context;
        if (eventHandler != null) {
            eventHandler.removeMessages(START_WALLPAPERCHECK_PROCESS_ONEPIECE);

            Message m =
                    eventHandler.obtainMessage(START_WALLPAPERCHECK_PROCESS_ONEPIECE,
                            path);
            eventHandler.sendMessageDelayed(m, 5000);
        }
    }

    /**
     * Takes one of three branches. If the file is missing or has no valid DISPLAY rights, the DRM
     * wallpaper is cleared. If it is DRM content with a time constraint, the time left is computed
     * and broadcast, or a check is rescheduled. If it has an interval constraint, rights are
     * consumed and the check may be rescheduled.
     */
    public void watchWallpaperStatus(Context context, String filePath) {
        this.context = context;
        this.filePath = filePath;
        Log.i(TAG, "mFilePath " + this.filePath);
        if (this.filePath != null) {
            if (this.filePath != null && this.filePath.length() > 0
                    && (!new File(this.filePath).exists() || (drmClient.checkRightsStatus(
                            this.filePath, DrmStore.Action.DISPLAY) != DrmStore.RightsStatus.RIGHTS_VALID))) {
                try {
                    Log.d(TAG, "clear drm wallpaper");
                    // Read before deleteDrmWallpaper, which clears this key. The toast decision
                    // below therefore sees the value as it was before the clear.
                    String wallpaper_rightsover_path =
                            Settings.System
                                    .getString(
                                            this.context
                                                    .getContentResolver(),
                                            "drm_wallpaper_filepath_rights_over");
                    Log.i(TAG,
                            "watchingDrmWallpaperStatus wallpaper_rightsover_path = "
                                    + wallpaper_rightsover_path);
                    String toastMessage = "";
                    // A toast is shown only when the wallpaper was actually cleared and the
                    // rights-over key was non-empty. The resource string differs depending on
                    // whether the file still exists, and each is formatted with the path.
                    if (deleteDrmWallpaper(this.context, this.filePath)) {
                        if (!(new File(this.filePath).exists())) {
                            // Send Toast.
                            if (!(wallpaper_rightsover_path == null) &&
                                    !(wallpaper_rightsover_path.length() == 0)) {
                                toastMessage =
                                        String
                                                .format(
                                                        this.context
                                                                .getString(50724909),
                                                        this.filePath);
                                Toast.makeText(this.context, toastMessage,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else if (!(wallpaper_rightsover_path == null) &&
                                !(wallpaper_rightsover_path.length() == 0)) {
                            // Send Toast.
                            toastMessage =
                                    String
                                            .format(
                                                    this.context
                                                            .getString(50724910),
                                                    this.filePath);
                            Toast.makeText(this.context, toastMessage,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                } catch (Exception e) {
                    Log.e(TAG, "clear DRM wallpaper fail. ", e);
                }

            } else if (this.filePath != null && this.filePath.length() > 0
                    && isDrmContent(this.filePath)) {
                // Reached only for existing DRM content whose DISPLAY rights were valid at the
                // first test.
                if (hasTimeConstraint(this.filePath)) {
                    if (drmClient == null) {
                        getInstance(this.context);
                    }
                    ContentValues values =
                            drmClient.getConstraints(this.filePath,
                                    DrmStore.Action.DISPLAY);
                    if (values != null) {
                        // license_expiry_time is in seconds, as the later multiplication by 1000
                        // shows. An absent key makes Long.valueOf throw here. That exception is
                        // not caught in this branch.
                        long licenseExpiryTime =
                                Long.valueOf((String) (values
                                        .getAsString("license_expiry_time")))
                                        .longValue();

                        if (licenseExpiryTime > 0) {

                            // getLicenseExpiry chooses its action from the MIME type, so
                            // constraintTime can come from a different constraint set than the
                            // DISPLAY values just read.
                            constraintTime = getLicenseExpiry(this.filePath);

                            // SECURE_TIMER
                            byte[] info = {
                                    0
                            };
                            DrmInfo drmInfo =
                                    new DrmInfo(2009,
                                            info, "application/vnd.oma.drm.content");
                            // Only a reply with statusCode 1 continues. Its data is expected as
                            // decimal ASCII seconds. A non-numeric reply, or any other exception,
                            // sets secureTime to -1.
                            DrmInfoStatus status = drmClient.processExtraDrmInfoSync(drmInfo);
                            if (status != null
                                    && status.statusCode == 1) {
                                try {
                                    byte[] data = status.data.getData();
                                    if (data != null) {
                                        secureTime =
                                                Long.valueOf(
                                                        new String(data, "US-ASCII"))
                                                        .longValue();
                                    }
                                } catch (NumberFormatException nfe) {
                                    Log.i(TAG,
                                            "The drm secure time is invalid-need-synchronization!");
                                    secureTime = -1;
                                } catch (Exception secureE) {
                                    // catch other Exception
                                    Log.i(TAG, "Got an other Exception.");
                                    secureTime = -1;
                                }

                                if (secureTime == -1) {
                                    Log.d(TAG, "can not get trust drm time");
                                }
                                Log.d(TAG, "drmConstraintsTime := " + constraintTime +
                                        " date: " + formatDate(constraintTime));
                                Log.d(TAG, "drmTrustSecureTime := " + secureTime +
                                        " date: " + formatDate(secureTime));

                                // Once secureTime is known, offset and delta cancel to
                                // constraintTime minus local time. Example: constraint 1000,
                                // secure 900, local 950 gives offset -50 and delta 1000-900-50 =
                                // 50 s, or 50000 ms. With secureTime -1, offset is 0 and delta
                                // becomes (constraintTime + 1) * 1000.
                                long localCurrentTime = (long) (System.currentTimeMillis() / 1000.);
                                long offset = 0L;
                                if (secureTime != -1) {
                                    offset = secureTime - localCurrentTime;
                                }
                                long delta = constraintTime - secureTime + offset;
                                delta *= 1000;

                                Log.d(TAG, "drmConstraintsTime - drmTrustSecureTime + offset = delta: " + delta);

                                long currentTime = System.currentTimeMillis();
                                Log.d(TAG, "currentTime =" + currentTime);
                                // Milliseconds until expiry by the local clock, using the DISPLAY
                                // constraint value rather than constraintTime.
                                long currentInteval = licenseExpiryTime * 1000 - currentTime;
                                Log.d(TAG, "currentInteval =" + currentInteval);

                                // Clamps to the shorter wait when both are positive. For example,
                                // delta 90000 and currentInteval 60000 give 60000.
                                if (delta > currentInteval && delta > 0
                                        && currentInteval > 0) {
                                    delta = currentInteval;
                                }

                                // An already-negative delta polls again after five seconds.
                                // Otherwise the wait in milliseconds is broadcast for a receiver
                                // to act on.
                                if (delta < 0) {
                                    scheduleWallpaperCheck(this.context, this.filePath);
                                } else {
                                    Intent checkIntent = new Intent(ACTION_SET_WALLPAPER_CHECKER);
                                    Bundle bundle = new Bundle();
                                    bundle.putLong("delta", delta);
                                    checkIntent.putExtras(bundle);
                                    this.context.sendBroadcast(checkIntent);
                                }
                            }
                        }
                    }
                } else if (hasIntervalConstraint(this.filePath)) {
                    Log.d(TAG, "filepath=: " + this.filePath +
                            " has interval constraint, consume drm right!");
                    consumeRights(this.filePath);
                    if (hasTimeConstraint(this.filePath)) {
                        scheduleWallpaperCheck(this.context, this.filePath);
                    }
                }
            }
        }

    }

    public void consumeRights(String filePath) {
        Log.i(TAG, "DrmManagerClietn.consumeRights method invoked.");

        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        if (filePath.startsWith("content://")) {
            filePath = getPathFromUri(Uri.parse(filePath));
        } else if (filePath.startsWith("file://")) {
            int len = "file://".length();
            filePath = filePath.substring(len + 1);
        }
        String mimeType = TextUtils.isEmpty(filePath) ? "" : getOriginalMimeType(filePath);
        int action = 0;
        if (!TextUtils.isEmpty(filePath)) {
            action = mimeToAction(mimeType);
            Log.i(TAG, "filepath :" + filePath + "action :" + action);
        }
        sendConsumeRequest(filePath, action);
    }

    /**
     * Rejects an empty path, or an action outside 0 to 9, with DRM_FAILURE. The request carries
     * the path and the action as a string. Only reply data that decodes exactly to "success" gives
     * DRM_SUCCESS. A null reply or any other text gives DRM_FAILURE.
     */
    public int sendConsumeRequest(String path, int action) {
        int status = DRM_SUCCESS;
        Log.v(TAG, "consumeRights : " + path + " with action " + action);

        if (path == null || path.equals("")) {
            Log.e(TAG, "consumeRights : Given path is not valid");
            return DRM_FAILURE;
        }
        if (!RightsAction.isValidAction(action)) {
            Log.e(TAG, "consumeRights : Given action is not valid");
            return DRM_FAILURE;
        }

        DrmInfoRequest request =
                new DrmInfoRequest(2021,
                        "application/vnd.oma.drm.content");
        request.put("action", "consumeRights");
        request.put("data", path);
        request.put("data_extra_1", String.valueOf(action));
        DrmInfo drmInfo = drmClient.acquireDrmInfo(request);
        byte[] info = (drmInfo != null) ? drmInfo.getData() : null;
        String result = "";
        if (info != null) {
            try {
                // US-ASCII is a charset every Java platform must support, so this catch is not
                // expected to run.
                result = new String(info, "US-ASCII");

            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Unsupported encoding type of the returned DrmInfo data");
            }
        }
        Log.v(TAG, "consumeRights : >" + result);
        if ("success".equals(result))
            status = DRM_SUCCESS;
        else
            status = DRM_FAILURE;
        return status;

    }

    public static boolean isDrmContent(String path) {

        boolean ret = false;
        FileInputStream is = null;

        if (!readDrmProperty()) {
            return ret;
        }
        if (TextUtils.isEmpty(path)) {
            return ret;
        }
        if (path.startsWith("http://") || path.startsWith("https://") || path.startsWith("rtsp://") ||
                path.endsWith(".sdp")) {
            Log.w(TAG, "streaming url " + path + " can not be handled by drm");
            return ret;
        }

        if (path.startsWith("content://")) {
            path = instance.getPathFromUri(Uri.parse(path));
        } else if (path.startsWith("file://")) {
            int len = "file://".length();
            path = path.substring(len + 1);
        }

        if (path != null) {
            try {
                is = new FileInputStream(path);
            } catch (IOException e) {
                Log.e(TAG, "fail to create input stream for file: " + path);
            }
        }

        if (is != null) {
            try {
                byte[] buf = new byte[1000];
                // An empty file makes read return -1. buf stays all zero, so the header check
                // finds no match.
                int len = is.read(buf);
                if (isDrmFile(buf, 0, len)) {
                    ret = true;
                }

            } catch (IOException e) {
                Log.e(TAG, "fail to create input stream for file: " + path);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.i(TAG, "file " + path + ", drm status = " + ret);
        return ret;

    }

    /**
     * Decodes the first 100 bytes and looks for either marker. If neither is present, it falls
     * back to the rights-issuer header check. A buffer shorter than 100 bytes throws, as the
     * throws clause declares, and off is not read.
     */
    public static boolean isDrmFile(byte[] buf, int off, int len)
            throws NullPointerException, ArrayIndexOutOfBoundsException {
        String bufStr = new String(buf, 0, 100);
        if ((bufStr != null) &&
                ((bufStr.contains("MTK_FL_cid")) || (bufStr.contains("MTK_CD_cid")))) {
            return true;
        } else {
            return checkRightsIssuer(buf, off, len) != 0;
        }
    }

    /**
     * Returns 0 when no constraints are found. If constraints exist but lack license_expiry_time,
     * getAsString yields null and Long.valueOf throws NumberFormatException.
     */
    public long getLicenseExpiry(String path) {
        String timeConstraintStr = "0";
        ContentValues constraintValue = getConstraintsForPath(path);
        if (constraintValue != null) {
            timeConstraintStr =
                    (constraintValue.getAsString("license_expiry_time"));
            Log.i(TAG, "getTimeConstraint getTimeInSecondes:= " + timeConstraintStr);
        }
        Log.i(TAG, "  timeConstraintStr " + timeConstraintStr);
        return Long.valueOf(timeConstraintStr).longValue();
    }

    /**
     * True only when remaining_repeat_count is present and greater than zero.
     */
    public boolean hasRemainingRepeat(String path) {
        ContentValues constraintValue = getConstraintsForPath(path);
        if (constraintValue != null &&
                constraintValue.containsKey("remaining_repeat_count") &&
                constraintValue.getAsInteger(
                        "remaining_repeat_count") > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses the client's MIME type, which may be null, before falling back to the file extension.
     * For "song.mp3", the suffix "mp3" maps to an audio type and therefore to PLAY. A path without
     * a dot uses the whole path as the suffix. A type still null leaves the action at 0.
     */
    public ContentValues getConstraintsForPath(String path) {
        int checkMethod = 0;
        String mimeType = null;
        try {
            mimeType = drmClient.getOriginalMimeType(path);
        } catch (java.lang.IllegalArgumentException e) {
            Log.i(TAG, "fail to get mimetype");
        }
        if (mimeType == null) {
            String suffix = path.substring(path.lastIndexOf(".") + 1);
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
        }
        if (mimeType != null) {
            checkMethod = mimeToAction(mimeType);
        }
        ContentValues constraintValue =
                drmClient.getConstraints(path, checkMethod);
        return constraintValue;
    }

    /**
     * A positive start time is enough. Otherwise the answer is whether expiry is positive. With
     * neither key, or on any parse exception, the result is false. A start time of 0 falls through
     * to the expiry check.
     */
    public boolean hasTimeConstraint(String path) {
        try {
            ContentValues constraintValue = getConstraintsForPath(path);
            if (constraintValue != null &&
                    constraintValue.containsKey("license_start_time")) {
                long startTime =
                        Long.valueOf((String) constraintValue
                                .getAsString("license_start_time"));
                if (startTime > 0) {
                    return true;
                }
            }
            if (constraintValue != null &&
                    constraintValue.containsKey("license_expiry_time")) {
                long expiryTime =
                        Long.valueOf(
                                (String) constraintValue
                                        .getAsString("license_expiry_time"))
                                .longValue();
                if (expiryTime > 0) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "DRM hasTimeConstraint Exception = " + e);
        }
        return false;
    }

    /**
     * True for drm_method 2 or 4. When the method is not 2, the metadata is fetched a second time
     * for the 4 comparison.
     */
    public boolean hasIntervalConstraint(String path) {
        if (!TextUtils.isEmpty(path)) {
            return (2 == getDrmMethod(path) || 4 == getDrmMethod(path));
        }
        return false;
    }

    /**
     * Empties both path keys but leaves the rights-over key alone. deleteDrmWallpaper clears that
     * one separately.
     */
    public void clearDrmWallpaperSettings(Context context) {
        Settings.System
                .putString(context.getContentResolver(), "drm_wallpaper_filepath", "");
        Settings.System.putString(context.getContentResolver(),
                "drm_cropimage_filepath", "");
    }

    /**
     * Refuses with a toast when DISPLAY rights are not valid or repeat counts remain. Otherwise it
     * stores the path under the crop-image and rights-over keys, consumes rights and returns true.
     * True is returned even if the settings write failed, and the consume status is not checked.
     */
    public boolean drmSetWallpaper(Context context, String wallpaper_filepath) {

        boolean isSuccess = false;
        Log.i(TAG, "enter drmSetWallpaper ");

        if (drmClient.checkRightsStatus(wallpaper_filepath, DrmStore.Action.DISPLAY) !=
                DrmStore.RightsStatus.RIGHTS_VALID) {
            // Show the rights invalid Toast.
            String toastMessage =
                    String.format("", wallpaper_filepath);
            Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
        } else if (hasRemainingRepeat(wallpaper_filepath)) {
            String toastMessage =
                    String.format("", wallpaper_filepath);
            Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
        } else {
            // Save the drm wallpaper path.
            if (Settings.System.putString(context.getContentResolver(),
                    "drm_cropimage_filepath", wallpaper_filepath)) {

                Settings.System.putString((context.getContentResolver()),
                        "drm_wallpaper_filepath_rights_over",
                        wallpaper_filepath);

                Log.i(TAG, "drmSetAsWallpaper  successful" + wallpaper_filepath);
            } else {
                Log.i(TAG, "drmSetAsWallpaper faile" + wallpaper_filepath);
            }
            consumeRights(wallpaper_filepath);
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * Acts only when the stored wallpaper path equals the given path. It clears the wallpaper,
     * nulls the rights-over key through the stored context, and empties both path keys. Any
     * exception during that, such as a missing permission, is logged and gives false.
     */
    public boolean deleteDrmWallpaper(Context context, String path) {
        String wallpaper = Settings.System.getString(
                context.getContentResolver(), "drm_wallpaper_filepath");
        Log.i(TAG, "deletedrmwallpaper wallpaper:" + wallpaper);
        Log.i(TAG, "deletedrmwallpaper filepath:" + path);
        try {
            if (wallpaper != null && wallpaper.equals(path)) {
                WallpaperManager wallpaperManager =
                        (WallpaperManager) context.getSystemService(Context.WALLPAPER_SERVICE);
                wallpaperManager.clear();
                Settings.System.putString(
                        this.context.getContentResolver(),
                        "drm_wallpaper_filepath_rights_over",
                        null);
                clearDrmWallpaperSettings(context);
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Clear DRM wallpaper failed. " + e);
        }
        return false;
    }

    /**
     * Same collapsing as scheduleWallpaperCheck: one pending ringtone check, fired after 5000 ms,
     * with the URI as the message object.
     */
    public void scheduleRingtoneCheck(Context context, String uri) {
        this.context = context;
        if (eventHandler != null) {
            eventHandler.removeMessages(START_RINGTOIECHECK_PROCESS_ONEPIECE);
            Message m =
                    eventHandler.obtainMessage(START_RINGTOIECHECK_PROCESS_ONEPIECE,
                            uri);
            eventHandler.sendMessageDelayed(m, 5000);
        }
    }

    /**
     * Nothing happens unless external storage is mounted, read-only included. The URI is resolved
     * to a path and compared with the audio and video DRM ringtone settings. watchStatus runs for
     * each match. Resolution errors, such as an unsupported scheme, are caught and logged by the
     * outer catch.
     */
    private void watchRingtoneStatus(Context context, String uri) {
        Log.d(TAG, "enter watchingDrmRingtoneStatus uri= " + uri);
        this.context = context;
        this.ringtoneUri = uri;
        String status = Environment.getExternalStorageState();
        if (!status.equals(Environment.MEDIA_MOUNTED) &&
                !status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            Log.d(TAG,
                    "watchingDrmRingtoneStatus status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)");
        } else {
            try {
                ContentResolver resolver = context.getContentResolver();
                // The same ContentValues object goes to both watchStatus calls, so keys put during
                // the first call are still present in the second.
                ContentValues mRingtoneValues = new ContentValues(3);
                if (drmClient == null) {
                    Log.w(TAG, "mDrmManagerClient is null,new a mDrmManagerClient instance");
                    drmClient = new DeviceDrmManagerClient(this.context);
                }
                String ringtonePath = getPathFromUri(Uri.parse(ringtoneUri));
                Log.i(TAG, "ringtonePath:" + ringtonePath);
                String voice_to_ringtonepath =
                        Settings.System.getString(resolver, "drm_audio_set_as_ringtone");
                Log.w(TAG, "beforeAudioRingtoneFilePath:" + voice_to_ringtonepath);
                String videocall_to_ringtonepath =
                        Settings.System.getString(resolver, "drm_video_set_as_ringtone");
                if ((voice_to_ringtonepath != null && ringtonePath != null) &&
                        voice_to_ringtonepath.equals(ringtonePath)) {
                    Log.w(TAG, "Watching status of voice_call_ringtone, ringtonePath:" +
                            ringtonePath);
                    watchStatus(this.context, ringtonePath, "ringtone", resolver,
                            mRingtoneValues);
                }
                if ((videocall_to_ringtonepath != null && ringtonePath != null) &&
                        videocall_to_ringtonepath.equals(ringtonePath)) {
                    Log.w(TAG, "Watching status of video_call_ringtone, ringtonePath:" +
                            ringtonePath);
                    watchStatus(this.context, ringtonePath, "video_call", resolver,
                            mRingtoneValues);
                }

            } catch (Exception e) {

                Log.e(TAG, "clear drm ringtone fail. ", e);
            }
        }
    }

    /**
     * RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are all positive.
     * "video_call", empty, null and unknown labels give -1, which makes watchStatus skip its
     * fallback lookup.
     */
    public int getRingtoneType(String ringotonetype) {
        int type = -1;
        if (ringotonetype == null || ringotonetype.equals("")) {
        } else if (ringotonetype.equals("ringtone")) {
            type = RingtoneManager.TYPE_RINGTONE;
        } else if (ringotonetype.equals("notification_sound")) {
            type = RingtoneManager.TYPE_NOTIFICATION;
        } else if (ringotonetype.equals("alarm_alert")) {
            type = RingtoneManager.TYPE_ALARM;
        }
        return type;

    }

    /**
     * If the file is gone or PLAY rights are invalid, it resets the ringtone setting for the given
     * type to a default and tells the user. If rights are still valid, it measures the time to
     * license expiry and broadcasts it or reschedules. The type label selects both the settings
     * keys and the broadcast action.
     */
    public void watchStatus(Context context, String ringtonePath, String type,
            ContentResolver resolver, ContentValues mRingtoneValues) {
        // Local copy of the field that watchRingtoneStatus just set. The URI for updates and
        // rescheduling comes from here, not from a parameter.
        String ringtoneUri = this.ringtoneUri;
        Log.d(TAG, "watchStatus  mUri= " + ringtoneUri + " ringtonePath " + ringtonePath);
        Log.d(TAG, "watchingDrmRingtoneStatus audio_CALL:" +
                checkRights(ringtonePath, DrmStore.Action.PLAY));
        if (!(new File(ringtonePath).exists()) ||
                (checkRights(ringtonePath, DrmStore.Action.PLAY) != DrmStore.RightsStatus.RIGHTS_VALID)) {
            Log.w(TAG,
                    "Drm file deleted or without valid right, get the default ringtone uri for:"
                            + type);
            Uri defaultringtoneuir = null;
            try {
                defaultringtoneuir = getDefaultRingtoneUri(context, type);
            } catch (Exception e) {
                Log.d(TAG, "@watchStatus | getDefaultRingtoneUri error:" + e);
            }

            // Empties the DRM marker key for this type so the same path is not watched again.
            if (type.equals("ringtone")) {
                Settings.System.putString(resolver, "drm_audio_set_as_ringtone", "");
                Log.d(TAG, "watchingDrmRingtoneStatus audio_CALL:" + ringtonePath);
            }
            if (type.equals("video_call")) {
                Settings.System.putString(resolver, "drm_video_set_as_ringtone", "");
                Log.d(TAG, "watchingDrmRingtoneStatus VIDEO_CALL:" + ringtonePath);
            }

            Log.d(TAG, "watchingDrmRingtoneStatus  defaultringtoneuir= " + defaultringtoneuir);
            int itype = getRingtoneType(type);

            if (defaultringtoneuir == null && itype > 0) {
                defaultringtoneuir = VendorRingtoneManager.getDefaultRingtoneUri(context, itype);
                Log.d(TAG, "defaultringtoneuir = " + defaultringtoneuir +
                        ", not available, use default ringtone!");
            }

            // The settings key is the type string itself. For "ringtone" it is the same key as
            // Settings.System.RINGTONE. When no default is found, the key is set to "".
            if (defaultringtoneuir == null) {
                Settings.System.putString(resolver, type, "");
            } else {
                Settings.System.putString(resolver, type, defaultringtoneuir.toString());
                Log.d(TAG, "watchingDrmRingtoneStatus  = " + defaultringtoneuir.toString());
            }

            new ContentValues(1);
            if ("ringtone".equalsIgnoreCase(type) || "video_call".equalsIgnoreCase(type)) {
                mRingtoneValues.put(MediaStore.Audio.Media.IS_RINGTONE, "1");
                try {
                    // When no default URI was found, update receives null and the resulting
                    // exception is caught and logged.
                    resolver.update(defaultringtoneuir, mRingtoneValues, null, null);
                } catch (Exception e) {
                    Log.d(TAG, "@watchStatus | update defaultringtoneuir error:" + e);
                }
            }

            Uri mRingtoneUri2 = null;
            Log.e(TAG, "clear drm ringtone");
            try {
                mRingtoneUri2 = queryMediaUri(context, ringtonePath);
            } catch (Exception mE2) {
                Log.e(TAG, "get ringtone path fail,set the uri = null!");
            }

            // If both the file and its media entry are gone, a rescan of the path is requested.
            // Otherwise the media row is kept but its ringtone, alarm and notification flags are
            // set to 0. The update in that second case is not wrapped, so a failure reaches
            // watchRingtoneStatus's catch.
            if ((!(new File(ringtonePath).exists())) &&
                    !VendorRingtoneManager.isRingtoneExist(context, mRingtoneUri2)) {
                Log.w(TAG, "drm ringtone file is deleted.");
                refreshMediaStore(context, ringtonePath);
                // Send Toast.
                String toastMessage =
                        String.format(context.getString(50724911),
                                ringtonePath);
                try {
                    Toast.makeText(context, toastMessage, Toast.LENGTH_LONG)
                            .show();
                } catch (Exception mE) {
                    Log.e(TAG, "Toast error!" + mE);
                }
            } else {
                Log.e(TAG, "ringtonePath : " + ringtonePath + "is exsited and show toast");
                String toastMessage =
                        String.format(context.getString(50724912),
                                ringtonePath);
                try {
                    Toast.makeText(context, toastMessage, Toast.LENGTH_LONG)
                            .show();
                } catch (Exception mE3) {
                    Log.e(TAG, "Toast error!" + mE3);
                }
                Log.w(TAG, "set the drm IS_RINGTONE,IS_ALARM,IS_NOTIFICATION to 0");
                mRingtoneValues.put(MediaStore.Audio.Media.IS_RINGTONE, "0");
                mRingtoneValues.put(MediaStore.Audio.Media.IS_ALARM, "0");
                mRingtoneValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, "0");
                resolver.update(Uri.parse(ringtoneUri), mRingtoneValues, null,
                        null);
            }
        } else if (ringtonePath != null && ringtonePath.length() > 0) {
            if (drmClient == null) {
                getInstance(context);
            }
            // Uses the Uri overload of getConstraints with the stored URI, while getLicenseExpiry
            // below queries by path.
            ContentValues values =
                    drmClient.getConstraints(Uri.parse(ringtoneUri),
                            DrmStore.Action.PLAY);
            if (values != null) {
                long licenseExpiryTime =
                        Long.valueOf((String) (values
                                .getAsString("license_expiry_time")))
                                .longValue();
                // The interval branch hangs off this test, so it runs only when the PLAY expiry is
                // zero or negative.
                if (licenseExpiryTime > 0) {
                    constraintTime = getLicenseExpiry(ringtonePath);
                    // SECURE_TIMER
                    byte[] info = {
                            0
                    };
                    DrmInfo drmInfo =
                            new DrmInfo(2009,
                                    info, "application/vnd.oma.drm.content");
                    DrmInfoStatus status = drmClient.processExtraDrmInfoSync(drmInfo);
                    if (status != null
                            && status.statusCode == 1) {
                        try {
                            byte[] data = status.data.getData();
                            if (data != null) {
                                secureTime =
                                        Long.valueOf(new String(data, "US-ASCII"))
                                                .longValue();
                            }
                        } catch (NumberFormatException nfe) {
                            Log.i(TAG, "The drm secure time is invalid-need-synchronization!");
                            secureTime = -1;
                        } catch (Exception secureE) {
                            // catch other Exception
                            Log.i(TAG, "Got an other Exception.");
                            secureTime = -1;
                        }

                        if (secureTime == -1) {
                            Log.d(TAG, "can not get trust drm time");
                        }
                        Log.d(TAG, "drmConstraintsTime := " + constraintTime +
                                " date: " + formatDate(constraintTime));
                        Log.d(TAG, "drmTrustSecureTime := " + secureTime +
                                " date: " + formatDate(secureTime));

                        long localCurrentTime = (long) (System.currentTimeMillis() / 1000.);
                        long offset = 0L;
                        if (secureTime != -1) {
                            offset = secureTime - localCurrentTime;
                        }
                        // Same derivation as in watchWallpaperStatus, for example 50 s becoming
                        // 50000 ms. Here delta is not clamped to the local time until expiry.
                        long delta = constraintTime - secureTime + offset;
                        delta *= 1000;

                        Log.d(TAG, "watchStatus drmConstraintsTime - drmTrustSecureTime + offset = delta: " + delta);

                        if (delta < 0) {
                            Log.w(TAG, "delta < 0, recheck drm ringtone, mUri = " + ringtoneUri.toString());
                            scheduleRingtoneCheck(context, ringtoneUri);
                        } else {
                            // The broadcast action depends on the type label. "ringtone" and
                            // "video_call" each have their own checker action, and any other label
                            // sends nothing.
                            if (type.equals("ringtone")) {
                                Intent checkRingtoneIntent =
                                        new Intent(ACTION_SET_RINGTONE_CHECKER);
                                Log.d(TAG,
                                        "watchtrustingDrmRingtoneStatus ACTION_SET_RINGTONE_CHECKER:" +
                                                ringtonePath);
                                Bundle bundle = new Bundle();
                                bundle.putLong("delta", delta);
                                checkRingtoneIntent.putExtras(bundle);
                                context.sendBroadcast(checkRingtoneIntent);
                            }
                            if (type.equals("video_call")) {
                                Intent videoRingtoneIntent =
                                        new Intent(ACTION_SET_VIDEO_RINGTONE_CHECKER);
                                Log.d(TAG,
                                        "watchingDrmRingtoneStatus ACTION_SET_VIDEO_RINGTONE_CHECKER:" +
                                                ringtonePath);
                                Bundle bundle = new Bundle();
                                bundle.putLong("delta", delta);
                                videoRingtoneIntent.putExtras(bundle);
                                context.sendBroadcast(videoRingtoneIntent);
                            }
                        }
                    }
                } else if (hasIntervalConstraint(ringtonePath)) {
                    Log.d(TAG, "filepath=: " + ringtonePath +
                            " has interval constraint, consume drm right!");
                    consumeRights(ringtonePath);
                    if (hasTimeConstraint(ringtonePath)) {
                        scheduleRingtoneCheck(context, ringtoneUri);
                    }
                }
            }
        }
    }

    /**
     * The file URI is built from the raw path, and the media scanner is asked to rescan it so a
     * deleted file's entry can be refreshed.
     */
    public void refreshMediaStore(Context context, String filePath) {
        // Ask the media scanner to rescan the file.
        Log.w(TAG, "refreshMediaStore for filePath:" + filePath);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                .fromFile(new File(filePath))));
    }

    /**
     * Takes the profile name by stripping the prefix from the active audio-profile key, falling
     * back to "general" when the key is null or empty. For example, a key ending in "meeting"
     * reads the property ro_voice_ringtone_uri_meeting. Only ringtone, video_call and
     * notification_sound are handled, and any other type gives null.
     */
    public Uri getDefaultRingtoneUri(Context context, String type) {
        String mCurProfileKey =
                Settings.System.getString(context.getContentResolver(),
                        "mtk_audioprofile_active");
        String mCurProfile = "general";

        if ("".equals(mCurProfileKey) || mCurProfileKey == null) {
            mCurProfile = "general";
        } else {
            mCurProfile = mCurProfileKey.replace("mtk_audioprofile_", "");
        }

        Log.i(TAG, "@getDefaultRingtoneUri | activeProfileKey = "
                + mCurProfileKey + " | profileName = " + mCurProfile);

        Uri silentToneUri = null;
        if ("ringtone".equals(type) || "video_call".equals(type)) {
            silentToneUri = parsePath(context, SystemProperties.get("ro_voice_ringtone_uri_" + mCurProfile), "ringtones");
        }

        if ("notification_sound".equals(type)) {
            silentToneUri = parsePath(context, SystemProperties.get("ro_notification_uri_" + mCurProfile), "notifications");
        }
        return silentToneUri;
    }

    /**
     * An empty name or "silent" leaves the path as "silent". Any other name is joined under a
     * fixed audio folder with the given subfolder. The media-store lookup runs twice, and the
     * second result is the one returned.
     */
    private Uri parsePath(Context context, String name, String folder) {
        Log.i(TAG, "@parsePath | path = " + name + " | type = " + folder);
        String path = "silent";
        if (!"".equals(name) && !"silent".equalsIgnoreCase(name)) {
            path = "/custpack/JRD_custres/audio/"+folder+"/" + name;
        }
        Log.d(TAG, "fullPath = " + path);
        Uri uri = queryMediaUri(context, path);
        Log.d(TAG, "uri = " + uri);
        return queryMediaUri(context, path);
    }

    /**
     * Searches the internal audio store first, then the external one. The first matching row
     * becomes the store's content URI plus "/" plus its _ID. Cursors with no rows are closed
     * before moving on.
     */
    private Uri queryMediaUri(Context ct, String fullpath) {
        Cursor cr = queryInternalMedia(ct, fullpath);
        if (cr != null) {
            if (cr.getCount() > 0) {
                cr.moveToFirst();
                return Uri.parse(MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/" + cr.getString(cr.getColumnIndex(MediaStore.Audio.Media._ID)));
            }
            cr.close();
        }
        cr = queryExternalMedia(ct, fullpath);
        if (cr != null) {
            if (cr.getCount() > 0) {
                cr.moveToFirst();
                return Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + cr.getString(cr.getColumnIndex(MediaStore.Audio.Media._ID)));
            }
            cr.close();
        }
        return null;
    }

    /**
     * Matches on the exact DATA path via a bound parameter and orders by TITLE_KEY. The projection
     * also includes the content URI as a quoted constant column.
     */
    private Cursor queryInternalMedia(Context ct, String fullpath) {
        return ct.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, new String[] {
                MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
                "\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\"", MediaStore.Audio.Media.TITLE_KEY }, MediaStore.Audio.Media.DATA + "=?", new String[] {
                fullpath }, MediaStore.Audio.Media.TITLE_KEY);
    }

    /**
     * Returns null, instead of querying, when external storage is neither mounted nor mounted
     * read-only.
     */
    private Cursor queryExternalMedia(Context ct, String fullpath) {
        String status = Environment.getExternalStorageState();

        if (status.equals(Environment.MEDIA_MOUNTED) ||
                status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            return ct.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
                    MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.TITLE_KEY }, MediaStore.Audio.Media.DATA + "=?", new String[] {
                    fullpath }, MediaStore.Audio.Media.TITLE_KEY);
        } else {
            return null;
        }

    }


    /**
     * Runs on eventThread, so both watchers run off the caller's thread. That thread has a Looper,
     * which Toast.makeText requires.
     */
    private class DrmEventHandler extends Handler {
        public DrmEventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            HashMap<String, Object> attributes = new HashMap<String, Object>();
            switch (msg.what) {
                // msg.obj is cast to String. The watcher is passed the context stored when the
                // message fires.
                case START_RINGTOIECHECK_PROCESS_ONEPIECE:
                    String uri = (String) msg.obj;
                    watchRingtoneStatus(DrmManager.this.context, uri);
                    break;
                case START_WALLPAPERCHECK_PROCESS_ONEPIECE:
                    String path = (String) msg.obj;
                    watchWallpaperStatus(DrmManager.this.context, path);
                    break;
                default:
                    Log.e(TAG, "Unknown message type " + msg.what);
                    return;
            }
        }
    }

    /**
     * Accepts the integer actions 0 through 9. sendConsumeRequest rejects any other value before
     * building a request.
     */
    public static class RightsAction {
        static boolean isValidAction(int action) {
            boolean bValid = false;
            switch (action) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    bValid = true;
                    break;
            }
            return bValid;
        }
    }
}
