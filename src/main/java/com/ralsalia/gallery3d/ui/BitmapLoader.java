/*
 * Keeps at most one bitmap load in flight through a small state machine. startLoad moves from init
 * to loading and submits a job via the subclass's submitLoad, cancelLoad returns to init, and
 * recycle ends the loader for good. onFutureDone reconciles each finished job with the current
 * state: after recycle it hands bitmaps back to the shared pool, and otherwise it calls
 * onBitmapLoaded only for a real success or failure. All state changes are made under the object's
 * lock.
 */
package com.ralsalia.gallery3d.ui;

import android.graphics.Bitmap;

import com.android.photos.data.BitmapPool;
import com.ralsalia.gallery3d.util.Future;
import com.ralsalia.gallery3d.util.FutureListener;

public abstract class BitmapLoader implements FutureListener<Bitmap> {
    private static final int STATE_INIT = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_LOADED = 2;
    private static final int STATE_ERROR = 3;
    private static final int STATE_NOT_LOADING = 4;

    private int mState = STATE_INIT;

    private Bitmap mBitmap;
    private Future<Bitmap> mLoadTask;
    
    @Override
    public void onFutureDone(Future<Bitmap> future) {
        synchronized (this) {
            mLoadTask = null;
            mBitmap = future.get();
            if (mState == STATE_NOT_LOADING) {
                if (mBitmap != null) {
                    BitmapPool.getInstance().put(mBitmap);
                    mBitmap = null;
                }
                return;
            }
            // This is a job cancelled by cancelLoad that produced nothing. If startLoad ran again
            // before the job finished, it found mLoadTask still set and submitted nothing, so the
            // load is resubmitted here.
            if (future.isCancelled() && mBitmap == null) {
                if (mState == STATE_LOADING) {
                    mLoadTask = submitLoad(this);
                }
                return;
            }
            mState = mBitmap == null ? STATE_ERROR : STATE_LOADED;
        }
        // Runs after the lock is released, so the subclass callback executes without holding it.
        onBitmapLoaded(mBitmap);
    }

    public synchronized void startLoad() {
        if (mState == STATE_INIT) {
            mState = STATE_LOADING;
            if (mLoadTask == null) {
                mLoadTask = submitLoad(this);
            }
        }
    }
    public synchronized void cancelLoad() {
        if (mState == STATE_LOADING) {
            mState = STATE_INIT;
            if (mLoadTask != null) {
                mLoadTask.cancel();
            }
        }
    }
    public synchronized void recycle() {
        mState = STATE_NOT_LOADING;
        if (mBitmap != null) {
            BitmapPool.getInstance().put(mBitmap);
            mBitmap = null;
        }
        if (mLoadTask != null) {
            mLoadTask.cancel();
        }
    }
    public synchronized Bitmap getBitmap() {
        return mBitmap;
    }
    protected abstract Future<Bitmap> submitLoad(FutureListener<Bitmap> listener);
    protected abstract void onBitmapLoaded(Bitmap bitmap);
}
