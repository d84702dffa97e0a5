/*
 * Stand-in for MediaTek's OMA DRM dialogs (com.mediatek.drm): plain alert dialogs that tell the
 * user why protected content cannot be opened. Each is shown and returned. Getting new rights
 * fails on this device, which holds none.
 */
package com.mediatek.drm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import java.io.File;

public class OmaDrmUiUtils {

    private static final String TAG = "OmaDrmUiUtils";

    private OmaDrmUiUtils() {
    }

    public static Dialog showSecureTimerInvalidDialog(Context context,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnDismissListener dismissListener) {
        return show(new AlertDialog.Builder(context)
                .setTitle("Protected content")
                .setMessage("The secure clock is not set, so time-limited rights cannot be used.")
                .setPositiveButton(android.R.string.ok, listener)
                .setOnDismissListener(dismissListener));
    }

    public static Dialog showConsumeDialog(Context context,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnDismissListener dismissListener) {
        return show(new AlertDialog.Builder(context)
                .setTitle("Protected content")
                .setMessage("Opening this file uses up one of its rights. Continue?")
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnDismissListener(dismissListener));
    }

    public static Dialog showRefreshLicenseDialog(final OmaDrmClient client, Context context,
            final String path) {
        return show(new AlertDialog.Builder(context)
                .setTitle("Protected content")
                .setMessage("There are no valid rights for " + new File(path).getName()
                        + ". Get new rights?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No rights issuer can be reached from this device.
                        Log.w(TAG, "cannot acquire rights for " + path);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null));
    }

    static Dialog show(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }
}
