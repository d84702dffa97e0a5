/*
 * Keeps a text dump of each uncaught exception in a directory chosen at init, then passes the
 * exception on to the default handler that was in place before. The first call to init installs
 * one shared instance as the process default handler. Every call to init then refreshes the dump
 * directory and the version name that later dumps use. On a crash, uncaughtException writes the
 * dump first and then chains to the earlier handler.
 */
package com.ralsalia.gallery3d.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps a dump of each uncaught exception on the device, then hands the exception to the handler
 * that was installed before, which ends the process as usual.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";

    private static CrashHandler instance;

    /**
     * Null when no default handler existed at install time; uncaughtException then returns right
     * after the dump.
     */
    private Thread.UncaughtExceptionHandler previous;
    private String versionName = "";
    private String dumpDir;

    private CrashHandler() {
    }

    /**
     * Installs the handler once; later calls only change where dumps go. An empty dir (external
     * storage not mounted) keeps no dumps.
     */
    public static synchronized void init(Context context, String dir) {
        if (instance == null) {
            instance = new CrashHandler();
            // Read before the replacement below, so the chain reaches the earlier handler and not
            // this instance, which would call itself without end.
            instance.previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(instance);
        }
        instance.dumpDir = dir;
        try {
            instance.versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // A failed lookup leaves the version line of later dumps empty.
            instance.versionName = "";
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            writeDump(thread, ex);
        } catch (IOException e) {
            Log.e(TAG, "cannot write crash dump", e);
        }
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }

    private void writeDump(Thread thread, Throwable ex) throws IOException {
        if (TextUtils.isEmpty(dumpDir)) {
            return;
        }
        File dir = new File(dumpDir);
        // A directory that neither exists nor can be created means no dump is kept.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        long now = System.currentTimeMillis();
        // The name has one-second resolution, so two crashes in the same second share one file
        // name; FileWriter truncates, and only the later dump remains.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(now));
        File file = new File(dir, "crash_" + time + ".log");
        // try-with-resources closes the file even if printing the stack trace fails.
        try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
            out.println("time: " + time);
            out.println("version: " + versionName);
            out.println("device: " + Build.MANUFACTURER + " " + Build.MODEL
                    + ", Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
            out.println("thread: " + thread.getName());
            ex.printStackTrace(out);
        }
    }
}
