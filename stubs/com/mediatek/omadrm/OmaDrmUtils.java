/*
 * Stand-in for MediaTek's OMA DRM helper (com.mediatek.omadrm): the dialog that asks before a
 * count-limited right is used up. The listener hears both buttons.
 */
package com.mediatek.omadrm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.drm.DrmManagerClient;
import android.net.Uri;

public class OmaDrmUtils {

    private OmaDrmUtils() {
    }

    public static Dialog showConsumerDialog(Context context, DrmManagerClient client, Uri uri,
            DialogInterface.OnClickListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Protected content")
                .setMessage("Opening this file uses up one of its rights. Continue?")
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create();
        dialog.show();
        return dialog;
    }
}
