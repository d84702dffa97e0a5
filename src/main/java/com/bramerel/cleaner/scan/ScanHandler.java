/*
 * Receives scan messages on the looper it was built with and turns them into Scanner callbacks.
 * The scanner is held weakly, so once it is collected, queued messages are dropped. Every message
 * except progress and item updates ends the scan, and so does any unknown code.
 */
package com.bramerel.cleaner.scan;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.List;

public class ScanHandler extends Handler {

  /**
   * A weak reference means queued or delayed messages do not keep the Scanner reachable.
   */
  private WeakReference<Scanner> scanner;

  public ScanHandler(Looper looper, Scanner scanner) {
    super(looper);
    this.scanner = new WeakReference<>(scanner);
  }

  /**
   * Removing the pending timeout first keeps at most one queued; each call restarts the countdown.
   */
  void scheduleTimeout(int millis) {
    removeMessages(Action.NOTIFY_TIMEOUT);
    sendEmptyMessageDelayed(Action.NOTIFY_TIMEOUT, millis);
  }

  @Override
  public void handleMessage(Message msg) {
    super.handleMessage(msg);
    Scanner scanner = this.scanner.get();
    if (scanner != null) {
      switch (msg.what) {
        case Action.NOTIFY_TIMEOUT:
          removeMessages(Action.NOTIFY_TIMEOUT);
          // fall through: a timeout ends the scan
        case Action.NOTIFY_SCAN_FINISHED:
          scanner.notifyEnd(null);
          break;
        case Action.NOTIFY_GROUPS_SCANNED:
          // A groups message without a ScanResult still ends the scan, with null groups.
          if (msg.obj != null && msg.obj instanceof ScanResult) {
            ScanResult result = (ScanResult) msg.obj;
            scanner.notifyEnd(result.groups);
            break;
          }
          scanner.notifyEnd(null);
          break;
        case Action.NOTIFY_PROGRESS:
          if (msg.obj != null) {
            // obj must be a boxed Integer, as ScanThread.sendProgress sends, or the cast throws.
            scanner.notifyProgress((int) msg.obj);
          }
          break;
        case Action.NOTIFY_ITEM_SCANNED:
          if (msg.obj != null && msg.obj instanceof ScanResult) {
            scanner.notifyResult((ScanResult) msg.obj);
          }
          break;
        // Any unrecognised code also ends the scan.
        default:
          scanner.notifyEnd(null);
          break;
      }
    }
  }

  /**
   * Message codes shared with ScanThread; the values only need to be distinct.
   */
  static class Action {

    public static final int NOTIFY_SCAN_FINISHED = 102;
    public static final int NOTIFY_PROGRESS = 199;
    public static final int NOTIFY_ITEM_SCANNED = 103;
    public static final int NOTIFY_GROUPS_SCANNED = 200;
    public static final int NOTIFY_TIMEOUT = 105;
  }
}
