/*
 * Runs one scan off the main thread. When a loader is present it gathers the items, which are then
 * sorted by date. Adjacent pairs are hashed lazily and compared to build runs of similar images,
 * and the runs are posted to the ScanHandler as messages. The Scanner supplies images, thresholds,
 * loader and hasher at construction. cancel sets a volatile flag that is checked between steps,
 * and release drops the scanner and loader references. The mode, copied from the hasher, decides
 * whether groups pass through ImageUtils.keepExtreme before sending.
 */
package com.bramerel.cleaner.scan;

import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;

import com.bramerel.cleaner.config.Thresholds;
import com.bramerel.cleaner.hash.ColorHash;
import com.bramerel.cleaner.hash.HashComparator;
import com.bramerel.cleaner.hash.PerceptualHash;
import com.bramerel.cleaner.loader.BaseLoader;
import com.bramerel.cleaner.util.BitmapUtils;
import com.bramerel.cleaner.util.ImageGroup;
import com.bramerel.cleaner.util.ImageItem;
import com.bramerel.cleaner.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class ScanThread extends Thread {

  private String TAG = ScanThread.class.getSimpleName();

  /**
   * Volatile because cancel is called from another thread while run reads the flag.
   */
  private volatile boolean cancelled = false;

  private Scanner scanner;
  private ScanHandler handler;
  private List<ImageItem> images;
  private Thresholds thresholds;
  private List<ImageGroup> groups;
  private BaseLoader storage;

  private HashComparator colorHasher;
  private HashComparator perceptualHasher;

  /**
   * Copied from the hasher; 0 sends groups unfiltered, any other value filters them first.
   */
  private int mode = 1;
  private HashComparator hasher = null;

  /**
   * The scanner must already hold a hasher, since its mode is read here; Scanner.startScan
   * supplies one.
   */
  public ScanThread(Scanner scanner, ScanHandler handler) {
    colorHasher = new ColorHash();
    perceptualHasher = new PerceptualHash();

    this.scanner = scanner;
    this.handler = handler;

    this.images = this.scanner.getImages();
    this.thresholds = scanner.getThresholds();
    this.storage = scanner.getStorage();
    this.hasher = scanner.getHasher();
    this.mode = hasher.mode;
  }

  private void addGroup(ImageGroup group) {
    groups.add(group);
  }

  private void hashImage(ImageItem image) {
    if ((scanner != null) && (scanner.getContext() != null)) {
      // Hashing needs the context and the thumbnail. If either is missing, the item keeps an empty
      // key and DiffHash will not match it.
      Bitmap bitmap = BitmapUtils.getThumbnail(scanner.getContext(), image.mediaId);
      if ((bitmap != null) && (hasher != null)) {
        this.hasher.computeHash(bitmap, image);
      }
    }
  }

  private void reportImages(List<ImageItem> images) {

  }

  /**
   * Each early exit posts a finished message so the Scanner's listener still hears an end.
   */
  private void scanImages() {
    if ((images == null) || images.isEmpty()) {
      handler.sendEmptyMessage(ScanHandler.Action.NOTIFY_SCAN_FINISHED);
      return;
    }

    if (cancelled) {
      handler.sendEmptyMessage(ScanHandler.Action.NOTIFY_SCAN_FINISHED);
      return;
    }

    long start = System.currentTimeMillis();

    groupSimilar();

    if ((groups == null) || groups.isEmpty()) {
      handler.sendEmptyMessage(ScanHandler.Action.NOTIFY_SCAN_FINISHED);
      return;
    }

    if (mode == 0) {
      sendGroups();
    } else {
      filterGroups();

      // A cancelled scan that produced no groups reports a plain finish instead of an empty list.
      if (cancelled && groups.isEmpty()) {
        handler.sendEmptyMessage(ScanHandler.Action.NOTIFY_SCAN_FINISHED);
      } else {

        sendGroups();
      }
    }
  }

  /**
   * Relies on the date-sorted order: only neighbours are compared, with k always one behind i. For
   * A, B, C, D where A~B and B~C but C and D differ, the pairs add A, B and then C, and the break
   * at (C, D) stores the group [A, B, C]. A list of fewer than two items never enters the loop and
   * yields no groups.
   */
  private void groupSimilar() {
    groups = new ArrayList<>();

    List<ImageItem> current = new ArrayList<>();
    ImageGroup group = new ImageGroup();

    boolean similar = true, eligible = true;
    long start = 0;
    int size = images.size();
    for (int i = 1, k = 0; i < size; i++, k++) {
      ImageItem first = images.get(k);
      ImageItem second = images.get(i);
      if (cancelled) {
        // On cancel, the groups collected so far are posted before leaving the loop.
        sendGroups();
        break;
      }

      if (storage == null) {
        // Without a loader, each left-hand item is reported as it is reached; the last item is
        // never reported this way.
        sendItem(first, k);
      }
      // Both items need a non-empty path and a size field of at least getImageArea, which is 76800
      // with the default thresholds.
      eligible = !TextUtils.isEmpty(first.path) && !TextUtils.isEmpty(second.path) &&
          first.size >= thresholds.getImageArea() &&
          second.size >= thresholds.getImageArea();

      // Both images of the pair are checked, so a gif is never compared.
      if ((first.path != null && first.path.endsWith(".gif"))
          || (second.path != null && second.path.endsWith(".gif"))) {
        eligible = false;
      }

      similar = true;

      // Hashes only items without a key, so an item shared by two pairs is hashed once.
      if (TextUtils.isEmpty(first.key)) {
        start = System.currentTimeMillis();
        hashImage(first);
      }
      if (TextUtils.isEmpty(second.key)) {
        hashImage(second);
      }

      long difference = Math.abs(first.dateModified - second.dateModified);
      // Pairs that ImageUtils.isSmaller rejects against getMaxAgeSeconds, or ineligible pairs, end
      // the current run.
      boolean recent =
          ImageUtils.isSmaller(difference, this.thresholds.getMaxAgeSeconds()) && eligible;

      if (recent) {
        float relativeDifference =
            ImageUtils.relativeDifference(first, second);
        // For example, a time gap of 10 with a relative difference of 0.05 is strict; a gap of 20
        // is not.
        boolean strict = (difference < 20) && (relativeDifference < 0.1f);

        similar = hasher.isSimilar(strict, first, second);
        if (similar) {
          // The right item of one pair is the left item of the next, so indexOf stops it being
          // added twice.
          if (current.indexOf(first) < 0) {
            current.add(first);
          }
          if (current.indexOf(second) < 0) {
            current.add(second);
          }
        } else {
          // A run of a single item is discarded; only runs of two or more become groups.
          if (current.size() > 1) {
            group.setItems(current);
            addGroup(group);
          }
          current = new ArrayList<>();
          group = new ImageGroup();
        }
      } else {
        if (current.size() > 1) {
          group.setItems(current);
          addGroup(group);
        }
        current = new ArrayList<>();
        group = new ImageGroup();
      }
    }

    // Keep the run of similar images that reaches the end of the list
    if (!cancelled && current.size() > 1) {
      group.setItems(current);
      addGroup(group);
    }
  }

  private void filterGroups() {
    // Only groups of two or more are passed to ImageUtils.keepExtreme.
    for (ImageGroup group : groups) {
      if (group.getItems().size() > 1) {
        ImageUtils.keepExtreme(group, true);
      }
    }
  }

  private void sendGroups() {
    if (handler != null) {
      Message msg = handler.obtainMessage();
      // The live groups list is sent, not a copy, and the handler reads it on its own looper.
      msg.obj = new ScanResult(groups);
      msg.what = ScanHandler.Action.NOTIFY_GROUPS_SCANNED;
      handler.sendMessage(msg);
    }
  }

  public void sendFinish() {
    if (handler != null) {
      handler.sendEmptyMessage(ScanHandler.Action.NOTIFY_SCAN_FINISHED);
    }
  }

  public void sendProgress(int progress) {
    if (handler != null && !this.isCancelled()) {
      Message msg = handler.obtainMessage();
      // Autoboxed to Integer, which the handler casts back to int.
      msg.obj = progress;
      msg.what = ScanHandler.Action.NOTIFY_PROGRESS;
      handler.sendMessage(msg);
    }
  }

  public void sendItem(ImageItem image, int i) {
    if (handler != null && !this.isCancelled()) {
      Message msg = handler.obtainMessage();
      // The ScanResult records the caller's position k.
      msg.obj = new ScanResult(i++, image);
      msg.what = ScanHandler.Action.NOTIFY_ITEM_SCANNED;
      handler.sendMessage(msg);
    }
  }

  public void cancelTimeout() {
    handler.removeMessages(ScanHandler.Action.NOTIFY_TIMEOUT);
  }

  public void scheduleTimeout(int n) {
    if ((handler != null) & (this.thresholds != null)) {
      // Lists of more than 10 items get the per-item delay times the count; 50 items at 1000 gives
      // 50000. Smaller lists get 5000.
      if (n > 10) {
        handler.scheduleTimeout(this.thresholds.getDelayPerItem() * n);
      } else {
        handler.scheduleTimeout(5000);
      }
    }
  }

  public void cancel() {
    cancelled = true;
  }

  public boolean isCancelled() {
    return cancelled;
  }

  /**
   * After release, hashImage skips hashing because the scanner is null.
   */
  public void release() {
    this.scanner = null;
    this.storage = null;
  }

  @Override
  public void run() {
    super.run();

    try {
      long start = System.currentTimeMillis();
      BaseLoader loader = storage;
      if (loader != null) {
        // The loader receives this thread as its callback, presumably to report items or timeouts
        // while it queries.
        loader.setCallback(this);
        try {
          loader.queryItems();
        } catch (Exception e) {

        } finally {
          loader.shutdown();
          cancelTimeout();
          this.images = loader.getResults();
        }
        // The sort by date is what makes neighbour comparison in groupSimilar meaningful.
        ImageUtils.sortByDate(this.images);
      }
      reportImages(this.images);
      scanImages();
    } catch (Throwable e) {
      handler.sendEmptyMessage(ScanHandler.Action.NOTIFY_SCAN_FINISHED);
    }
  }
}
