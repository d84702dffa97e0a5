/*
 * Detects DRM file kinds by reading the first bytes of a file and passes rights, metadata and
 * thumbnail queries on to a shared TctDrmManagerClient. Everything is gated by drmEnabled, which
 * the static initialiser sets once from a system property; while it is false each method returns a
 * neutral value (0, false, null, or true for isRightValid) without reading the file or calling the
 * client. The client is a static singleton set by the first DrmHelper constructed, so the static
 * methods that need it return defaults until an instance exists. getDrmType looks for a four-byte
 * marker in the header and otherwise falls back to detectSdType.
 */
package com.ralsalia.drm.wrapper;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.os.ParcelFileDescriptor;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.ralsalia.drm.TctDrmManagerClient;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DrmHelper {
    private static boolean drmEnabled = false;
    /**
     * Shared by all instances; assigned only while still null, so later constructors keep the
     * first client.
     */
    private static TctDrmManagerClient drmClient = null;
    
    public DrmHelper(Context context) {
        if(drmClient == null){
            drmClient = TctDrmManagerClient.getInstance(context);
        }
        
    }
   
     public static boolean isDrmEnabled(){              
     logDebug("TctDrmManager-API", "isDrmEnabled() == " + drmEnabled);
        return drmEnabled;
    }
    
     public boolean isDrm(String filePath) {
        boolean ret = false;
        if (!drmEnabled) return ret;

        // Types 1, 2 and 3 count as DRM; 0 means not DRM or not readable.
        int type = getDrmType(filePath);
        if ((type == 2) || (type == 1) || (type == 3)) {
            ret = true;
        }
        logDebug("TctDrmManager-API", "isDrm path="+ filePath+",return="+ret);
        return ret;
    }

    public  boolean isForwardLockType(String filePath) {
        if (!drmEnabled) return false;

        return getDrmType(filePath) == 1;
    }
    public  boolean isSdFile(String filePath) {
        if (!drmEnabled) return false;
        return getDrmType(filePath) == 3;
    }
    /**
     * Returns 1 or 2 from the header marker, 3 from detectSdType, else 0; the path check only
     * applies when DRM is enabled.
     */
    public static int getDrmType(String filePath) {
        if(!drmEnabled) return 0;
        //check if the filepath is empty or null
         if (filePath == null || TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException("your filePath DO NOT be empty or NULL");
        }
        int mDrmType = 0;
        // A single read of at most 500 bytes; if opening or reading fails the length becomes 0 and
        // the zero-filled buffer finds no marker, while detectSdType returns 0 because its length
        // bound fails.
        byte[] mBuffer = new byte[500];
        int mReadLength = 0;
        FileInputStream mInputStream = null;
        try{
            mInputStream = new FileInputStream(filePath);
            mReadLength = mInputStream.read(mBuffer);
        }catch (Exception e){
            mReadLength = 0;
        }finally{
            try {
                if(mInputStream != null)
                mInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        byte[] strDRM = new byte[10];
        for(int i = 0 ; i < strDRM.length ; i++){
            strDRM[i] = mBuffer[i];
        }
        
        // an "FWLK" marker in the header flags a forward-lock / combined-delivery file
        for(int i = 0 ; i <= strDRM.length - 4 ; i++){
            if( (strDRM[i] ^ 'F') == 0 && (strDRM[i+1] ^ 'W') == 0 &&
                ((strDRM[i+2] ^ 'L') == 0) && ((strDRM[i+3] ^ 'K') == 0)){
                int variable = mBuffer[5]&0xff;
                if(variable == 1){
                    mDrmType = 2;
                }else if(variable == 0){
                    mDrmType = 1;
                }              
            }
        }
        if(mDrmType != 0){
           logDebug("TctDrmManager-API", "This file "+ filePath+ " is DRM file (FL/CD) ,mDrmType="+mDrmType);
            return mDrmType;
        }else{
            mDrmType = detectSdType(mBuffer,0,mReadLength,filePath);
            
        }
       
        return mDrmType;
    }
    private static int detectSdType(byte[] mBuffer,int mPos,int length,String filePath) {
        if(!drmEnabled) return 0;
        int mDrmType = 0;
        // The whole 500-byte buffer is decoded with the default charset, so the header search
        // below also covers unread zero bytes.
        String mPassStr = new String(mBuffer);
      
        // Byte 1 is read as the content-type length and byte 2 as a second length; both must be
        // positive. Example: byte 1 = 10 gives offset 12, and bytes 13 to 15 are compared with
        // "cid" only when 15 is less than the read length.
        byte mFirstByte = mBuffer[mPos+1];
        int mSkipLen = mBuffer[mPos+2] &0xff;
        int mContentTypeLen = mFirstByte&0xff;
        
        int mOffset = 0;
        if(mSkipLen > 0 && mContentTypeLen > 0){
            mOffset = mContentTypeLen+2;
        }else{
            mOffset = 0;
        }
          
        // a separate-delivery file carries a "cid" content id after the content type
        if(mOffset !=0 && (mOffset+3) < length){
            byte[] mPassArr = new byte[3];
            mPassArr[0] = mBuffer[mOffset+1];
            mPassArr[1] = mBuffer[mOffset+2];
            mPassArr[2] = mBuffer[mOffset+3];
            String mPassStrHead = new String(mPassArr);
            if(mPassStrHead.equals("cid")){
                String mekStr = "Rights-Issuer";
                String methodStr = "Encryption-Method";
                int midx = mPassStr.indexOf(mekStr);
                int ridx = mPassStr.indexOf(methodStr);
                // Rights-Issuer found anywhere, or Encryption-Method found past index 0, marks the
                // file as type 3.
                if(midx != -1 || ridx > 0){
                    logDebug("TctDrmManager-API", "This file "+ filePath+ " is DRM SD file . mDrmType="+mDrmType);
                    mDrmType = 3;
                }
            }
        }
       
        return mDrmType;
    }
    public static Bitmap getDrmThumbnail(final String filepath,int kind) {   
        if (drmEnabled && (drmClient != null)) {
            return drmClient.getDrmThumbnail(filepath, kind);
        }
        return null;
    }
    /**
     * When disabled this reports rights as valid; when enabled without a client it reports them
     * invalid.
     */
    public  boolean isRightValid(final String filepath) {
        if (!drmEnabled) {
            //do nothing
            return true;
        }
        boolean isRightValid =false;
        if(drmClient != null){
            isRightValid = drmClient.isRightValid(filepath);
            logDebug("TctDrmManager-API", "filepath="+ filepath+ ",isRightValid="+isRightValid);
            return isRightValid;
        }else{
            return false;
        }
    }
    public static ContentValues getMetadata(final String filepath) {
        if (drmEnabled && (drmClient != null)) {
            return drmClient.getMetadata(filepath);
        }
        
        return null;
    }
    public static ContentValues getConstraints(final String filepath,int action) {
        if (drmEnabled && (drmClient != null)) {
            return drmClient.getConstraints(filepath, action);
        }
        
        return null;
    }
    public  void activateContent(Context context, final String filepath) {
        if (!drmEnabled) {
            return;
        }
        if(drmClient != null){
            drmClient.activateContent(context, filepath);
        }
     
    }
    /**
     * A missing file is only logged; the read-only open then fails and 0 is returned, and an
     * opened descriptor is closed after the client query.
     */
    public static int checkRightsStatus(final String filePath, int action) {
        if (!drmEnabled) {
            //do nothing
            return 0;
        }
        //check if the filepath is empty or null
         if (filePath == null || TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException("your filePath DO NOT be empty or NULL");
        }
        int mRightStatus = 0;
        FileDescriptor fd = null ;
            
        File mDrmFile = new File(filePath);
        if(!mDrmFile.exists()){
            logError("TctDrmManager-API","" + filePath + ",NOT found please check");
        }
        ParcelFileDescriptor pfd = null;
        try {
            pfd = ParcelFileDescriptor.open(mDrmFile, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (pfd != null) {
            fd = pfd.getFileDescriptor();
            if (fd != null && drmClient != null) {
                logDebug("TctDrmManager-API", "checkRightsStatus,path="+filePath+",fd ="+fd);
                mRightStatus = drmClient.checkRightsStatus(fd);
            }
            try {
                pfd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
            logDebug("TctDrmManager-API", "checkRightsStatus path="+ filePath+",mRightStatus="+mRightStatus);
        return mRightStatus;
    }
    public static Bitmap getDrmVideoThumbnail(Bitmap bitmap ,final String filepath,int kind){
        if (drmEnabled && (drmClient != null)) {
            return drmClient.getDrmVideoThumbnail(bitmap, filepath, kind);
        }
       
       return null;
    }
    public static Bitmap getDrmRealThumbnail(final String filepath,BitmapFactory.Options options,int kind){
        if (drmEnabled && (drmClient != null)) {
            return drmClient.getDrmRealThumbnail(filepath, options, kind);
        }
        
        return null;
    }
    /**
     * Disabled gives 0, enabled without a client gives 1.
     */
    public static int getDrmScheme(final String filepath){       
        if (!drmEnabled) {
            return 0;
        }
        if(drmClient != null){
            return drmClient.getDrmScheme(filepath);
        }else{
            return 1;
        
        }    
    }
    public  boolean hasCountConstraint(final String filepath){
        if (!drmEnabled) {
            return false;
        }
         //check if the filepath is empty or null
        if (filepath == null || TextUtils.isEmpty(filepath)) {
            throw new IllegalArgumentException("your filePath DO NOT be empty or NULL");
        }
        boolean hasCountConstraint = false;
        if(drmClient.hasCountConstraint(filepath)){
            hasCountConstraint = true;
        }
      
        return hasCountConstraint;   
    }
    public static Movie getMovie(final String filepath){
        Movie mMovie = null;
        if (!drmEnabled) {
            return mMovie;
        }
       
        // Decoded directly with Movie.decodeFile, without the DRM client.
        mMovie = Movie.decodeFile(filepath);
        logDebug("TctDrmManager-API", "getMovie path="+ filepath+",mMovie="+mMovie);

        return mMovie;
    }
    /**
     * Debug output is off, so logDebug prints nothing while logError always logs.
     */
    private static boolean debugEnabled = false;
    private static void logDebug(String TAG,String log){
        if(debugEnabled){
            Log.d(TAG, log);
        }
    }
    private static void logError(String TAG,String log){
           Log.e(TAG, log);
        
    }
    static {
        // Either "true" in any case or "1" enables DRM; being read at class load, later property
        // changes are not seen.
        if (SystemProperties.get("feature.tct.drm.enabled", "false").equalsIgnoreCase("true")
                || SystemProperties.get("feature.tct.drm.enabled", "0").equalsIgnoreCase("1")) {
            drmEnabled = true;
        }

    }
    private static Map<String, Integer> drmTypeCache = new HashMap<String, Integer>(1000);

}
