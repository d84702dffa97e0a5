package com.ralsalia.drm;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.drm.DrmInfo;
import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.net.Uri;
import android.os.SystemProperties;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.mediatek.dcfdecoder.DcfDecoder;
import com.mediatek.drm.DeviceDrmManagerClient;
import com.mediatek.omadrm.OmaDrmUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class DrmManager {
    private static final String TAG = "MtkDrmManager";

    private static DrmManager     instance             = null;
    /**
     * Static, so every instance method uses the client last created by initDrmClient; only some
     * methods check it for null and return a fallback value.
     */
    private static DrmManagerClient client             = null;
    /**
     * Cached ro.drm.enable value; null until loadDrmEnabled first reads the property, and never
     * read again after that.
     */
    private static Boolean drmEnabled = null;

    private Context context     = null;
    private long lastRefreshTime = -1;
    private long lastCheckTime   = -1;

    private DrmManager(Context context) {
        initDrmClient(context);
    }

    /**
     * The context argument is used only on the first call; later calls return the existing
     * instance, which keeps its original context.
     */
    public static DrmManager getInstance(Context context) {
        if ( instance == null )
            instance = new DrmManager(context);
        return instance;
    }

    /**
     * Replaces the shared static client and the context that uriToPath uses for media store
     * queries, so calling it again rebinds both.
     */
    public void initDrmClient(Context context) {
        client  = new DeviceDrmManagerClient(context);
        this.context = context;
    }

    /**
     * Returns false if reading the property throws any Exception or a NoSuchMethodError, which
     * needs its own catch because an Error is not an Exception.
     */
    public static boolean isDrmEnabled() {
        try {
        	return loadDrmEnabled();
        } catch (Exception e) {
        	Log.e(TAG, "DRM fatal , no method 'isDrmEnabled' ");
        	e.fillInStackTrace();
        } catch (NoSuchMethodError e) {
        	Log.e(TAG, "DRM fatal NoSuchMethodError, no method 'isDrmEnabled' ");
        	e.fillInStackTrace();
        }

        return false;
    }
    
    private static boolean loadDrmEnabled(){
    	if (drmEnabled == null) {
    		// Default "true" means a missing property counts as enabled; parseBoolean yields false
    		// for anything other than a case-insensitive "true".
    		drmEnabled = Boolean.parseBoolean(SystemProperties.get("ro.drm.enable", "true"));
    	}
    	return drmEnabled;
    }

    /**
     * The first decode only fills outWidth and outHeight, which pick inSampleSize; the second
     * decode with the same options produces the subsampled pixels.
     */
    private static Bitmap decodeBitmap(byte[] buffer, int targetSize) {
    	if (buffer == null) {
        	Log.i(TAG, "DRM <decode> buffer == null, error args, return null");
    		return null;
    	}
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
        // Example: a 4000x3000 image with targetSize 500 gives max(8, 6) = 8, so the sample size
        // is 8 and the result is about 500x375; with targetSize 300, max(13, 10) = 13 is above 8
        // and becomes 8. A targetSize of 0 throws ArithmeticException.
        options.inSampleSize = BitmapUtils.computeInSampleSize(options.outWidth, options.outHeight,
        		targetSize);
        options.inJustDecodeBounds = false;
        BitmapUtils.setMutable(options);
        
        return BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
    }
    
    /**
     * Crops to the decoded bitmap's shorter side, not to targetSize, so scale is 1 and a 500x375
     * decode becomes 375x375; the uncropped bitmap is recycled, except when it is already square
     * and comes back unchanged.
     */
    public static Bitmap getSquareThumbnail(byte[] buffer, int targetSize) {
        Bitmap bitmap = decodeBitmap(buffer, targetSize);
        if (bitmap == null) return null;
        bitmap = BitmapUtils.resizeAndCropCenter(bitmap, Math.min(bitmap.getWidth(), bitmap.getHeight()), true);
        return bitmap;
    }
    
    public Bitmap getThumbnail(byte[] buffer, int targetSize) {
        if (buffer == null) return null;
        
        return getSquareThumbnail(buffer, targetSize);
    }

	/**
	 * The context argument is not read. Image types are checked for DISPLAY and all others for
	 * PLAY, and only RIGHTS_VALID gives true; client is used without a null check.
	 */
	public boolean hasRights(Context context, String path)
	{
		String mimeType = getOriginalMimeType(path);
        int action = actionForMimeType(mimeType); 
        int rightStatus = client.checkRightsStatus(path, action);
        
        return (rightStatus == DrmStore.RightsStatus.RIGHTS_VALID);
	}

    /**
     * Rights are checked before decryption, and rightsAction is handed to getThumbnail as its
     * sampling target size. This method passes false as the decoder's second flag and
     * getThumbnailConsume passes true; apart from the log text, that is the only difference
     * between them.
     */
    public Bitmap getDrmThumbnail(String drmObjectPath, int rightsAction) {
    	if (!hasRights(context, drmObjectPath)){
    		Log.e(TAG, "DRM <getDrmThumbnail> no rights to show, return");
    		return null;
    	}
    	
    	byte[] buffer;
		if (drmObjectPath == null || !drmObjectPath.toLowerCase().endsWith(".dcf")
                && !drmObjectPath.toLowerCase().endsWith(".mudp")) {
            buffer = new DcfDecoder().forceDecryptFile(drmObjectPath, false);
        } else {
            buffer = new DcfDecoder().forceDecryptFile(drmObjectPath, false);
        }
        
        if (buffer == null) {
        	Log.e(TAG, "DRM <getDrmThumbnail> buffer == null, return");
        	return null;
        }

        Log.w(TAG, "DRM getDrmThumbnail ");
        return getThumbnail(buffer, rightsAction);
    }

    public Bitmap getThumbnailConsume(String drmObjectPath, int rightsAction) {
    	if (!hasRights(context, drmObjectPath)){
    		Log.e(TAG, "DRM <getThumbnailConsume> no rights to show, return");
    		return null;
    	}
    	
    	byte[] buffer;
		if (drmObjectPath == null || !drmObjectPath.toLowerCase().endsWith(".dcf")
                && !drmObjectPath.toLowerCase().endsWith(".mudp")) {
            buffer = new DcfDecoder().forceDecryptFile(drmObjectPath, true);
        } else {
            buffer = new DcfDecoder().forceDecryptFile(drmObjectPath, true);
        }

        if (buffer == null) {
        	Log.e(TAG, "DRM <getThumbnailConsume> buffer == null, return");
        	return null;
        }

        Log.e(TAG, "DRM getThumbnailConsume ");
        return getThumbnail(buffer, rightsAction);
    }
    
    /**
     * Unlike the thumbnail methods this runs no rights check; the whole decrypted buffer is
     * decoded as a Movie, and null comes back when decryption yields nothing.
     */
    public Movie getMovie(String filePath) {
    	byte[] buffer;
        if (filePath == null || !filePath.toLowerCase().endsWith(".dcf") 
                && !filePath.toLowerCase().endsWith(".mudp")) {
            buffer = new DcfDecoder().forceDecryptFile(filePath, false);
        } else {
            buffer = new DcfDecoder().forceDecryptFile(filePath, false);
        }
        
        if (buffer == null) {
        	Log.i(TAG, "DRM getMovie buffer == null, return null");
        	return null;
        }

        Log.w(TAG, "DRM getMovie ");
        return Movie.decodeByteArray(buffer, 0, buffer.length);
    }
       
    /**
     * An issuer URL beginning with "http", which also matches https, is opened with a VIEW intent
     * so the user can get new rights; a missing or other issuer shows the warning text as a long
     * toast instead. Exceptions, such as no activity for the intent or an unset client, are only
     * logged.
     */
    public void activateContent(Context context, String filePath, String warning) {
		try
		{
			Log.w(TAG, "DRM activateContent ");
			ContentValues  rightsIssuer = client.getMetadata(filePath);

			String issuerUrl = null;
			if (rightsIssuer != null && rightsIssuer.containsKey("drm_rights_issuer")) {
				issuerUrl = rightsIssuer.getAsString("drm_rights_issuer");
			}

			if (issuerUrl != null && issuerUrl.startsWith("http")) {
				Log.d(TAG, "DRM activateContents: start to refresh license");

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(issuerUrl));
				context.startActivity(intent);
			} else {
				Toast.makeText(context, warning, Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Log.e(TAG, "isRightValid exception:" + e);
		}
    }    

    /**
     * This method will return mimetype string according to file path
     *
     * @param filePath  file path
     *
     * @return mimetype for the file path, or an empty string if none is known
     */
    public String getOriginalMimeType(String filePath)
    {
        // Using the empty string instead of null lets actionForMimeType call startsWith on the
        // result; it is also the value returned when no client is set.
        String mimeType = "";

        if (client != null)
        {
            mimeType = client.getOriginalMimeType(filePath);
            Log.w(TAG, "DRM  getOriginalMimeType mimeType = " +mimeType);
            if (mimeType == null)
            {
            	 Log.w(TAG, "DRM #getOriginalMimeType(),mDrmManagerClient.getOriginalMimeType(path) return null.path:"+filePath);
				 mimeType = "";
            }
        }

        return mimeType;
    }

	/**
	 * Only image/ types map to DISPLAY; audio/, video/ and every other string, including "", map
	 * to PLAY, and a null type throws NullPointerException.
	 */
	public static int actionForMimeType(String type) {
		if(type.startsWith("image/")){
			return DrmStore.Action.DISPLAY;
		}else if(type.startsWith("audio/")){
			return DrmStore.Action.PLAY;
		}else if(type.startsWith("video/")){
			return DrmStore.Action.PLAY;
		}
		else{
			return DrmStore.Action.PLAY;
		}
    }

	/**
	 * Check the rights status of the media item.
	 *
	 * @param filePath Path of the protected content
	 * @param action Action to perform. Refer {@link DrmStore.Action}
	 * @return RIGHTS_VALID if the rights are valid
	 *         RIGHTS_INVALID if the rights are invalid
	 *         RIGHTS_EXPIRED if the rights have expired
	 *         RIGHTS_NOT_ACQUIRED if the rights have not acquired
	 *         -1 if there is no DRM client
     */
    public int checkRightsStatus(String filePath, int action)
    {
        // -1 matches none of the RightsStatus constants, so callers can tell that no client
        // existed.
        int status = -1;
        if (client != null)
        {
            status = client.checkRightsStatus(filePath, action);
        }
        return status;
    }

    /**
     * A missing file gives false, and an existing file that is not DRM content gives true because
     * it needs no rights. Otherwise the result is true only for RIGHTS_VALID on the action derived
     * from the file's mime type.
     */
    public boolean isRightValid(String uriString) {
	if (client == null || TextUtils.isEmpty(uriString))
	    return false;

	if (uriString.startsWith("content://")) {
		uriString =
			uriToPath(Uri.parse(uriString));
	} else if (uriString.startsWith("file://")) {
		uriString = uriString
			.substring("file://".length());
	}
	File file = new File(uriString);
	if (file == null || !file.exists()) {
		Log.d("MtkDrmManager",
			String.format("DRM LZH file %s not exist", uriString));
		return false;
	}
	// isDrmContentFile returns false while DRM is disabled, so in that case every existing file
	// counts as valid here.
	if (!isDrmContentFile(uriString)) {
		Log.d("MtkDrmManager",
			String.format("DRM LZH not a drm content file %s",
				uriString));
		return true;
	}
		
		int status = DrmStore.RightsStatus.RIGHTS_VALID;
		String mimeType = getOriginalMimeType(uriString);
		int action = actionForMimeType(mimeType);
		status = checkRightsStatus(uriString, action);

		boolean rightValid = (status == DrmStore.RightsStatus.RIGHTS_VALID);
		Log.w(TAG, "DRM  isRightValid rightValid = " + rightValid);
		return rightValid;
    }

    public boolean isConsumable(String path) {
        return getRightsCategory(path) == 3;
    }

    public boolean  isUnlimitedRights(String path) {
        return  getRightsCategory(path) ==  1;
    }

    /**
     * Maps drm_method 1 to 1, 2 to 2 and 4 to 3; any other method, including the 0 used when
     * metadata has none, gives -1, as does an unset client. isConsumable tests for 3 and
     * isUnlimitedRights for 1.
     */
    public int getRightsCategory(String path) {
        if (client != null) {
            int  drmMethod = getDrmMethod(path);
            if (drmMethod == 1) {
                return 1;
            } else if (drmMethod == 2) {
                return 2;
            } else if (drmMethod == 4) {
                return 3;
            }
        }
        return -1;
    }

    /**
     * Passes straight through to the client, so the client must already be set.
     */
    public ContentValues getMetadata (String path) {
        ContentValues value;
        value =  client.getMetadata(path);
        return value;
    }

    public ContentValues getConstraints (String path, int action) {
        ContentValues value;
        value =  client.getConstraints(path, action);
        return value;
    }

    /**
     * This method will return Drm method according to file path
     *
     * @param path  file path
     *
     * @return method for drm file, 0 if the metadata has none
     */
    public int getDrmMethod(String path) {
        // A null or empty path throws instead of giving 0, and the exception passes up through
        // getRightsCategory, isConsumable and isUnlimitedRights.
        if (path == null || path.equals("")) {
            throw new IllegalArgumentException("Given path should be non null");
        }

        int method = 0;
        ContentValues metadataValues = getMetadata(path);
        if (metadataValues != null && metadataValues.containsKey("drm_method")) {
            Integer i = metadataValues.getAsInteger("drm_method");
            // getAsInteger gives null when the stored value can't be read as an integer, which
            // leaves the method at 0.
            if (i != null) {
                method = i.intValue();
            } else {
                method = 0;
            }
        }
        return method;
    }

    /**
     * Uses the client passed in by the caller rather than the shared static one.
     */
    public static void showConsumerDialog(Context context, DrmManagerClient client,
                Uri uri,DialogInterface.OnClickListener onClickListener) {
        OmaDrmUtils.showConsumerDialog(context, client, uri, onClickListener);
    }

    /**
     * A null uri gives null. No scheme, an empty scheme or file gives the URI path; http gives the
     * whole URI string; content gives the DATA column of the first media store row; any other
     * scheme, https included, throws IllegalArgumentException.
     */
    private String uriToPath(Uri uri) {
        String path = null;
        if (uri != null) {
            String scheme = uri.getScheme();

            if ((scheme == null) || scheme.equals("") || scheme.equals("file")) {
                path = uri.getPath();

            } else if (scheme.equals("http")) {
                path = uri.toString();

            } else if (scheme.equals("content")) {
                String[] projection = new String[] { MediaStore.MediaColumns.DATA };
                Cursor cursor = null;

                try {
                    cursor = context.getContentResolver().query(uri, projection, null, null, null);
                    // A missing row and a malformed query both become IllegalArgumentException,
                    // and the finally block closes the cursor on every path.
                    if ((cursor == null) || (cursor.getCount() == 0) || !cursor.moveToFirst()) {
                        throw new IllegalArgumentException("Given Uri could not be found" + " in media store");
                    }

                    int pathIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                    path = cursor.getString(pathIndex);

                } catch (SQLiteException e) {
                    throw new IllegalArgumentException("Given Uri is not formatted in a way so that it " + "can be found in media store.");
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

	// Returns 3 if the header carries a "cid" content URI and a Rights-Issuer entry, else 0.
	private static int checkCidHeader(byte[] header, int offset, int len) {
		int cid_length = 0;
		int cid_offet = 0;
		byte[] cid = new byte[3];
		String cid_Str;
		String mHeaderStr = new String(header);

		// The 0x00ff mask reads each byte as unsigned, so -1 becomes 255; bytes 1 and 2 must both
		// be nonzero for the check to go on.
		cid_length = 0x00ff & (header[1 * 1]);
		cid_offet = 0x00ff & (header[2 * 1]);
		Log.i(TAG, "cid_length  " + cid_offet);
		if (cid_offet > 0 && cid_length > 0) {
			// Example: header[1] = 10 gives cid_length 12, so the three bytes compared with "cid"
			// are header[13], header[14] and header[15].
			cid_length = 1 + 1 + cid_length;
		} else {
			cid_length = 0;
		}

		// The last index read is cid_length + 3, so requiring it to be below len keeps every read
		// inside the bytes actually filled.
		if (cid_length != 0 && (cid_length + 3) < len) {
			cid[0] = header[1 * (1 + cid_length)];
			cid[1] = header[1 * (1 + cid_length + 1)];
			cid[2] = header[1 * (1 + cid_length + 2)];
			cid_Str = new String(cid);
			Log.i(TAG, "cid_Str: " + cid_Str);

			// "Rights-Issuer" may appear anywhere in the whole array, decoded in the platform
			// default charset.
			if ((cid_Str.equals("cid") && mHeaderStr
					.indexOf("Rights-Issuer") != -1)) {
				return 3;
			}
		}
		return 0;
	}

    public void releaseThreads() {
        Log.d(TAG, "release event threads.");
    }

    /**
     * Runs only when the garbage collector finalizes this object; super.finalize sits in finally
     * so it runs even if the body throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            Log.d(TAG, "finalize DrmManagerClient instance.");
            releaseThreads();
        } finally {
            super.finalize();
        }
    }
    
    /**
     * URIs are resolved as in isRightValid. If uriToPath yields null, the action stays DEFAULT
     * and consumeRights rejects the path with -2000.
     */
    public void consumeRightsForPath(String value) {
        Log.i(TAG, "DrmManagerClietn.consumeRights method invoked.");

        // A null or empty value does nothing; consumeRights is not called at all.
        if (!TextUtils.isEmpty(value)) {
            if (value.startsWith("content://")) {
                value = uriToPath(Uri.parse(value));
            } else if (value.startsWith("file://")) {
                value = value.substring("file://".length());
            }
            String mimeType = TextUtils.isEmpty(value) ? "" : getOriginalMimeType(value);
            int action = DrmStore.Action.DEFAULT;
    
            if (!TextUtils.isEmpty(value)) {
                action = actionForMimeType(mimeType);
                Log.i(TAG, "filepath :" + value + "action :" + action);
            }
            // The status from consumeRights is discarded, so callers can't tell whether
            // consumption succeeded.
            consumeRights(value, action);
        }
    }
    
    /**
     * Returns 0 only when the client's DrmInfo data, read as ASCII, is exactly "success"; an
     * invalid path or action, a null DrmInfo, null data or any other text all give -2000.
     */
    public int consumeRights(String path, int action) {

        int ret = -2000;
        Log.v(TAG, "consumeRights : " + path + " with action " + action);

        if (path == null || path.equals("")) {
            Log.e(TAG, "consumeRights : Given path is not valid");
            return ret;
        }

        if (!ActionValidator.isValidAction(action)) {
            Log.e(TAG, "consumeRights : Given action is not valid");
            return ret;
        }
        
        // The request carries the operation name in "action", the path in "data", the action
        // number as text in "data_1_extra" and, when the metadata has it, drm_content_uri in
        // "data_2".
        DrmInfoRequest infoRequest = new DrmInfoRequest(2021, "application/vnd.oma.drm.content");

        infoRequest.put("action", "markAsConsumeInAppClient");
        infoRequest.put("data", path);
        infoRequest.put("data_1_extra",
                Integer.toString(action));

        // client is dereferenced here without a null check, so it must have been set by
        // getInstance.
        ContentValues metadata = client.getMetadata(path);
        String strValue = (metadata != null) ? metadata.getAsString(
                "drm_content_uri") : null;
        if (strValue != null) {
            infoRequest.put("data_2", strValue);
        }

        DrmInfo drmInfo = client.acquireDrmInfo(infoRequest);
        byte[] executeResult = (drmInfo != null) ? drmInfo.getData() : null;
        String strExecuteResult = "";

        if (executeResult != null) {
            try {
                // US-ASCII is a standard charset, so this catch does not run in practice; if it
                // did, the result would stay empty and give -2000.
                strExecuteResult = new String(executeResult, "US-ASCII");

            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Unsupported encoding type of the returned DrmInfo data");
            }
        }
        Log.v(TAG, "consumeRights : >" + strExecuteResult);
        ret = (strExecuteResult.equals(("success"))) ? 0 : -2000;

        return ret;
    }
    
	/**
	 * Returns false when DRM is disabled, the path is empty, or it is a streaming URL (http,
	 * https, rtsp, or ending in .sdp). Otherwise up to 1000 bytes are read and checked by
	 * isDrmFileHeader, and an unreadable file gives false.
	 */
	public static boolean isDrmContentFile(String path) {

		boolean isDrm = false;
		if (!loadDrmEnabled())
			return false;
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		if (path.startsWith("http://") || path.startsWith("https://")
				|| path.startsWith("rtsp://") || path.endsWith(".sdp")) {
			Log.w(TAG, "streaming url " + path
					+ " can not be handled by drm");
			return isDrm;
		}
		if (path.startsWith("content://")) {
			path = instance.uriToPath(Uri.parse(path));
		} else if (path.startsWith("file://")) {
			path = path.substring("file://".length());
		}

		FileInputStream inputStream = null;

		if (path != null) {
			try {
				inputStream = new FileInputStream(path);
                byte[] header = new byte[1000];
                // An empty file gives len -1 and leaves the buffer all zeros; header[1] is then 0,
                // so checkCidHeader returns 0 and the result is false.
                int len = inputStream.read(header);
                isDrm = DrmManager.isDrmFileHeader(header, 0, len);
			} catch (IOException ex) {
				Log.e(TAG, "fail to create input stream for file: " + path);
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		}

		Log.i(TAG, "file " + path + ", drm status = " + isDrm);

		return isDrm;
	}

	/**
	 * Searches for either of two marker strings in the first 100 bytes of the array, so header
	 * must hold at least 100 bytes, as the 1000-byte buffer from isDrmContentFile does. Otherwise
	 * it defers to checkCidHeader, with len bounding the bytes that check reads.
	 */
	public static boolean isDrmFileHeader(byte[] header, int offset, int len)
			throws NullPointerException, ArrayIndexOutOfBoundsException {
        String tmp = new String(header, 0, 100);
        if ((tmp != null) && (tmp.contains("MTK_FL_cid") ||
                tmp.contains("MTK_CD_cid"))) {
             return true;
        }
        int result = 0;
        result = checkCidHeader(header, offset, len);
        if (result != 0) {
            return true;
        }
        return false;
    }
	
	// Checks whether the constraints of the file report a remaining repeat count.
	public boolean hasRepeatCountLeft(String path) {
		boolean hasLeft = false;
		final String KEY = "remaining_repeat_count";
		ContentValues cv = getConstraintsFromPath(path);
		if (cv != null && cv.containsKey(KEY)
				&& cv.getAsInteger(KEY) > 0) {
			hasLeft = true;
		}

		return hasLeft;
	}

	/**
	 * The mime type comes from the client first. If that throws IllegalArgumentException or gives
	 * null, it is looked up by the text after the last dot, which is the whole path when there is
	 * no dot; with no mime type at all the action stays DEFAULT.
	 */
	public ContentValues getConstraintsFromPath(String path) {
		String mimeType = null;
		try {
			mimeType = client.getOriginalMimeType(path);
		} catch (IllegalArgumentException e) {
			Log.i(TAG, "fail to get mimetype");
		}

		if (mimeType == null) {
			String fileExt = path.substring(path.lastIndexOf(".") + 1);
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					fileExt);
		}

		int action = DrmStore.Action.DEFAULT;
		if (mimeType != null) {
			action = actionForMimeType(mimeType);
		}

		return client.getConstraints(path, action);
	}
	
	/**
	 * Refuses with a toast and returns false unless the DISPLAY status is 0, which is
	 * RIGHTS_VALID, and also refuses while a repeat count remains. Otherwise it stores the path in
	 * system settings, consumes rights and returns true even when the settings write failed.
	 */
	public boolean setAsWallpaper(Context context, String path) {

		Log.i(TAG, "enter drmSetWallpaper ");
		if (client.checkRightsStatus(path, DrmStore.Action.DISPLAY) != 0) {
			Toast.makeText(context, String.format("", path), Toast.LENGTH_LONG).show();
			return false;
		}
		else if (hasRepeatCountLeft(path)) {
			Toast.makeText(context, String.format("", path), Toast.LENGTH_LONG).show();
			return false;
		}
		else {
			if(Settings.System.putString(context.getContentResolver() , "drm_cropimage_filepath" ,  path)){
				// The second setting is written only after the first write succeeds.
				Settings.System.putString(context.getContentResolver() , "drm_wallpaper_filepath_rights_over" ,  path);
				Log.i(TAG, "drmSetAsWallpaper  successful" + path);
			}else{
				Log.i(TAG, "drmSetAsWallpaper faile" + path);
			}
			consumeRightsForPath(path);
		}
		return true;

	}
	
	/**
	 * isValidAction accepts the listed DrmStore actions plus the raw values 8 and 9; any other
	 * value makes consumeRights return -2000 before the client is contacted.
	 */
	public static class ActionValidator {

		static boolean isValidAction(int action) {
			switch (action) {
			case DrmStore.Action.PLAY:
			case DrmStore.Action.TRANSFER:
			case DrmStore.Action.OUTPUT:
			case DrmStore.Action.PREVIEW:
			case DrmStore.Action.EXECUTE:
			case DrmStore.Action.DISPLAY:
			case DrmStore.Action.DEFAULT:
			case 8:
			case DrmStore.Action.RINGTONE:
			case 9:
				return true;
			default:
				return false;
			}
		}

	}

}
