/*
 * Entry point for a similar-image scan. startScan fills in default thresholds, a BlockHash hasher
 * and a SimilarLoader when none were given, then starts one ScanThread. That thread reports
 * through a ScanHandler on the main looper. The handler calls back into notifyProgress,
 * notifyResult and notifyEnd, which forward to the Listener. Ending a scan cancels the thread and
 * clears the listener and images.
 */
package com.bramerel.cleaner.scan;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.bramerel.cleaner.config.DefaultThresholds;
import com.bramerel.cleaner.config.Thresholds;
import com.bramerel.cleaner.hash.BlockHash;
import com.bramerel.cleaner.hash.HashComparator;
import com.bramerel.cleaner.loader.BaseLoader;
import com.bramerel.cleaner.loader.SimilarLoader;
import com.bramerel.cleaner.util.ImageGroup;
import com.bramerel.cleaner.util.ImageItem;

import java.util.List;

public class Scanner {

  public static String TAG = Scanner.class.getSimpleName();

  private List<ImageItem> images;
  private Listener listener;
  private Thresholds thresholds;
  private HashComparator hasher;
  private BaseLoader storage;
  private Context context;
  private ScanThread thread;

  public Scanner(List<ImageItem> images,
      Listener listener,
      Thresholds thresholds,
      HashComparator hasher,
      BaseLoader storage,
      Context context) {
    this.images = images;
    this.listener = listener;
    this.thresholds = thresholds;
    this.hasher = hasher;
    this.storage = storage;
    this.context = context;
  }

  public HashComparator getHasher() {
    return hasher;
  }

  /**
   * Called by ScanHandler on the main looper, so listener callbacks run there.
   */
  protected void notifyProgress(int progress) {
    if (listener != null) listener.onProgress(progress);
  }

  protected void notifyResult(ScanResult result) {
    if (listener != null) listener.onResult(result);
  }

  /**
   * The listener hears the end first, and then cancel clears it, so later end messages reach no
   * one.
   */
  protected void notifyEnd(List<ImageGroup> groups) {
    if (listener != null) {
      listener.onEnd(groups);
      Log.e(TAG, "onScanEnd");
    }
    cancel();
  }

  public BaseLoader getStorage() {
    return storage;
  }

  public Thresholds getThresholds() {
    return thresholds;
  }

  public Context getContext() {
    return context;
  }

  public void startScan() {
    // The handler is bound to the main looper, so every callback runs on the UI thread.
    ScanHandler handler = new ScanHandler(Looper.getMainLooper(), this);
    if (thresholds == null) {
      thresholds = new DefaultThresholds();
    }

    if (hasher == null) {
      hasher = new BlockHash();
      // The mode takes getMinGroupSize, which is 1 by default and so enables blur scoring in
      // BlockHash.
      hasher.setMode(thresholds.getMinGroupSize());
    }

    if (storage == null) {
      storage = new SimilarLoader();
      storage.setContext(context);
      storage.setHasher(hasher);
    }

    // A second call starts nothing while a thread exists; after cancel or clear the field is null
    // again, so a new scan can start.
    if (thread == null) {
      thread = new ScanThread(this, handler);
      thread.start();
      if (listener != null && images != null) {
        // Reports the initial item count as progress; a scan that relies on the loader sends
        // nothing here because images is null.
        listener.onProgress(images.size());
      }
    }
  }

  public List<ImageItem> getImages() {
    return images;
  }

  /**
   * Sets the thread's flag before clear drops the reference, so the running thread still sees the
   * cancel.
   */
  public void cancel() {
    if (thread != null) {
      thread.cancel();
    }
    this.clear();
  }

  /**
   * Only the thread, listener and images are reset; thresholds, hasher and loader are kept for a
   * later startScan.
   */
  public void clear() {
    if (thread != null) {
      thread.release();
    }
    thread = null;
    listener = null;
    images = null;
  }

  public interface Listener {
    void onEnd(List<ImageGroup> groups);

    void onResult(ScanResult result);

    void onProgress(int max);
  }

  /**
   * Only the context and listener can be set; the other fields stay null, so startScan supplies
   * default thresholds, hasher and loader, and the loader provides the images.
   */
  public static class Builder {
    private List<ImageItem> images;
    private Listener listener;
    private Thresholds thresholds;
    private HashComparator hasher;
    private BaseLoader storage;
    private Context context;

    public Builder setContext(Context context) {
      this.context = context;
      return this;
    }

    public Builder setListener(Listener listener) {
      this.listener = listener;
      return this;
    }

    public Scanner build() {
      return new Scanner(
          images,
          listener,
          thresholds,
          hasher,
          storage,
          context
      );
    }


  }
}
