/*
 * Asks the system media scanner to index one file. The constructor connects using the application
 * context, the connected callback scans the stored path, and the completion callback disconnects.
 * Each instance therefore handles a single scan.
 */
package com.zalvilor.android.cameralib;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class FileScanner implements MediaScannerConnection.MediaScannerConnectionClient {
    private MediaScannerConnection scanner;
    private String filePath;

    public FileScanner(Context context, String path) {
        this.filePath = path;
        scanner = new MediaScannerConnection(context.getApplicationContext(), this);
        scanner.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        scanner.scanFile(filePath, null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        scanner.disconnect();
    }
}
