/*
 * Routes a video-viewing intent to a player activity once the permission step has run.
 * launchGallery reads the intent's data URI and may run DRM checks on its file path. It then
 * retargets the same intent to SlowMoActivity or the fallback activity, grants read access to the
 * URI, starts it and finishes. A failed DRM check stops the launch and leaves a dialog or toast in
 * charge of finishing. pendingIntent and pendingUri are stored before the check so
 * handleDrmContent's dialog callbacks can use them.
 */
package com.ralsalia.gallery3d.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.drm.AlbumPolicy;
import com.ralsalia.gallery3d.filtershow.tools.UriPathUtil;
import com.ralsalia.gallery3d.picturegrouping.PictureGroupManager;
import com.ralsalia.gallery3d.util.ComponentInitializer;
import com.ralsalia.gallery3d.util.FeatureUtil;
import com.ralsalia.gallery3d.util.PermissionUtil;

import java.io.File;

public class MoviePermissionActivity extends PermissionActivity {

    /**
     * Set before checkDrmRight runs, so the positive-button callback in handleDrmContent can
     * retarget and start this same intent after the user confirms.
     */
    private Intent pendingIntent;
    /**
     * Handed to showDrmDialog in handleDrmContent.
     */
    private Uri pendingUri;

    @Override
    protected void launchGallery() {
        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            // DRM checks run only when DRM is enabled and the policy's drmType is 10; otherwise
            // the intent goes straight to routing below.
            if (AlbumPolicy.drmEnabled
                    && AlbumPolicy.getInstance().drmType == 10) {
                String path = UriPathUtil.getPathFromUri(getApplicationContext(), uri);
                // Map the legacy sdcard download path onto the emulated storage path.
                if (Environment.isExternalStorageEmulated() && path != null
                        && path.contains("/storage/sdcard0/Download/")) {
                    path = path.replace("/storage/sdcard0/Download/", "/storage/emulated/0/Download/");
                }
                if (path != null
                        && AlbumPolicy.getInstance().isSupportedPath(path)) {
                    try {
                        pendingIntent = intent;
                        pendingUri = uri;
                        // False means a dialog or toast now owns the outcome, so returning here
                        // skips both the launch and the finish at the end. An exception from the
                        // check is printed, and the launch then continues as if the check had
                        // passed.
                        if (!checkDrmRight(this, path)){
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The feature flag turns the slow-motion route off, so such videos then go to the
            // fallback activity.
            if (isSlowMotionVideo(getApplicationContext(), uri)  && !FeatureUtil.isFeatureEnabled(this, "feature_Gallery2_slowmo_play_fake")) {
                intent.setClassName(getApplicationContext(), SlowMoActivity.class.getName());
            } else {
                intent.setClassName(getApplicationContext(), PermissionUtil.FALLBACK_ACTIVITY);
            }

            // Lets the started activity read the data URI that this activity received.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
        // Also reached when there is no intent, so this activity finishes whenever it does not
        // return early above.
        finish();
    }

    /**
     * Resolves the URI and passes its last path segment as the id, together with the file path, to
     * PictureGroupManager. Only a query result of 6 counts as slow motion. A null context or a URI
     * that does not resolve gives false.
     */
    private boolean isSlowMotionVideo(Context context, Uri uri) {
        boolean isSlowMo = false;
        if (context != null) {
            Uri resolvedUri = ComponentInitializer.resolveUri(context, uri);
            if (resolvedUri != null) {
                String id = resolvedUri.getLastPathSegment();
                String path = ComponentInitializer.getFilePath(context, uri);
                isSlowMo = PictureGroupManager.getInstance().queryGroup(id, path, 3, -1L, true, false ,null) == 6;
            }
        }
        return isSlowMo;
    }

    /**
     * Returns true to let the launch go on. If drmType is 10 and the right is not RIGHT_VALID, the
     * decision goes to handleDrmContent. Otherwise, a path without a right is blocked. For
     * RIGHT_INVALID a dialog offers acquireRight and finishes on dismissal. Any other type shows a
     * toast and finishes at once.
     */
    private boolean checkDrmRight(Context context, final String path) {
        boolean rnt = true;

        if (path != null) {
            final int type = AlbumPolicy.getInstance().getDrmType(path);
            if (AlbumPolicy.getInstance().drmType == 10
                    && type != AlbumPolicy.RIGHT_VALID) {
                rnt = handleDrmContent(path);
            } else if (!AlbumPolicy.getInstance().hasRight(path)) {
                if (type == AlbumPolicy.RIGHT_INVALID) {
                    String name = (new File(path)).getName();
                    // Puts the file's name, not its full path, into the message string.
                    String info = String.format(
                            context.getString(R.string.drm_unlock_invalid_content),
                            name);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AlbumPolicy.getInstance().acquireRight(context, path);
                        }
                    };

                    new AlertDialog.Builder(context).setTitle(R.string.app_name)
                            .setMessage(info)
                            .setPositiveButton(android.R.string.yes, listener)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    finish();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();
                    // False while the dialog is still open, so launchGallery returns and the
                    // dismiss listener finishes the activity.
                    rnt = false;
                } else {
                    Toast.makeText(context, R.string.drm_no_valid_right,
                            Toast.LENGTH_SHORT).show();
                    finish();
                    rnt = false;
                }
            }
        }

        return rnt;
    }
    /**
     * Returns true only when the status is not RESULT_CONFIRM and AlbumPolicy.isDialogDisabled is
     * set. Every other branch returns false and either finishes directly or leaves finishing to a
     * dialog listener.
     */
    private boolean handleDrmContent(String path) {
        boolean rnt = false;
        int rightStatus = AlbumPolicy.getInstance().getRightStatus(path, AlbumPolicy.DEFAULT_TYPE) ;
        if (AlbumPolicy.RESULT_CONFIRM == rightStatus) {
            final Context context = this;
            AlbumPolicy.getInstance().showDrmDialog(this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (DialogInterface.BUTTON_POSITIVE == which) {
                                // A confirmed launch always goes to the fallback activity, never
                                // to the slow-motion route.
                                pendingIntent.setClassName(context,
                                        PermissionUtil.FALLBACK_ACTIVITY);
                                startActivity(pendingIntent);
                            }
                            // Both the click and the dismiss listeners can call finish, so the
                            // check keeps finish from running twice.
                            if (!isFinishing()) {
                              finish();
                            }
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    },
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (!isFinishing()) {
                              finish();
                            }
                        }
                    },
                    pendingUri
                    );
        } else if (AlbumPolicy.isDialogDisabled) {
            rnt = true;
        } else{
            if(AlbumPolicy.RESULT_INFO == rightStatus){
            	AlbumPolicy.getInstance().showInvalidDialog(this,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        },
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        }
                        );
            } else {
	            // A null dialog leaves nothing to wait for, so the activity finishes immediately.
	            Dialog d = AlbumPolicy.getInstance().createDialog(this, path);
	            if (d != null) {
	                d.setOnDismissListener(new DialogInterface.OnDismissListener() {
	
	                    @Override
	                    public void onDismiss(DialogInterface dialog) {
	                        finish();
	                    }
	                });
	            } else {
	                finish();
	            }
            }
        }
        return rnt;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sent on every destroy, whichever path ended the activity.
        sendBroadcast(new Intent("com.ralsalia.gallery3d.finishGalleryActivity"));
    }

}
