package com.ralsalia.gallery3d.drm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.drm.DrmStore;
import android.net.Uri;
import android.widget.Toast;

import com.ralsalia.drm.DrmManager;
import com.ralsalia.drm.wrapper.DrmHelper;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.GalleryAppImpl;
import com.ralsalia.gallery3d.data.MediaItem;

import java.io.File;

/**
 * The gallery's DRM policy over the device's DRM: which files are protected, whether their rights
 * are valid, and the dialogs that explain why protected content does not open. The device's DRM
 * is fixed for the process: type 10 is the OMA DRM of DrmManager (property ro.drm.enable, on
 * unless set false), type 20 the DRM of DrmHelper (property feature.tct.drm.enabled), 0 none.
 * The mode, state, MODE, FACE_MODE and drmScheme names all read that type; several other members
 * are one value or call under two names, as the screens name them.
 */
public class AlbumPolicy {
    public static final int TYPE_NONE = 0;
    public static final int TYPE_OMA = 10;
    public static final int TYPE_TCT = 20;

    /** The rights action of a check that names none. */
    public static final int DEFAULT_TYPE = DrmStore.Action.DEFAULT;
    public static final int sDefaultKind = DEFAULT_TYPE;
    /** Rights states of a file (getDrmType): usable now, or missing and to be acquired. */
    public static final int RIGHT_VALID = DrmStore.RightsStatus.RIGHTS_VALID;
    public static final int RIGHT_INVALID = DrmStore.RightsStatus.RIGHTS_INVALID;
    public static final int targetKind = RIGHT_VALID;
    /** getRightStatus: valid but count-limited rights, the use is to be confirmed. */
    public static final int RESULT_CONFIRM = 1;
    public static final int lockedKind = RESULT_CONFIRM;
    /** getRightStatus: time-limited rights that have run out. */
    public static final int RESULT_INFO = 2;
    public static final int hiddenKind = RESULT_INFO;
    /** getRightStatus: the rights have to be acquired again. */
    public static final int RESULT_REFRESH = 0;

    /** The media store column that marks a protected file. */
    public static final String EXTRA_COLUMN = "is_drm";
    public static final String FACE_COLUMN = EXTRA_COLUMN;

    public static final int drmType = readDrmType();
    public static final int mode = drmType;
    public static final int state = drmType;
    public static final int MODE = drmType;
    public static final int FACE_MODE = drmType;
    public static final int drmScheme = drmType;
    public static final boolean drmEnabled = drmType != TYPE_NONE;
    public static final boolean enabled = drmEnabled;

    /** The policy always explains a refusal; protected content never opens unasked. */
    public static final boolean isDialogDisabled = false;
    public static final boolean accessGranted = isDialogDisabled;
    /** Album covers are loaded as thumbnails, not as full images. */
    public static final boolean IMAGE_COVER_ENABLED = false;

    private static AlbumPolicy instance;
    private static Context boundContext;
    private static DrmHelper drmHelper;

    private AlbumPolicy() {
    }

    public static synchronized AlbumPolicy getInstance() {
        if (instance == null) {
            instance = new AlbumPolicy();
        }
        init();
        return instance;
    }

    private static int readDrmType() {
        if (DrmHelper.isDrmEnabled()) {
            return TYPE_TCT;
        }
        return DrmManager.isDrmEnabled() ? TYPE_OMA : TYPE_NONE;
    }

    /**
     * Binds the device's DRM client to the running application (once per application).
     */
    public static synchronized void init() {
        Context context = GalleryAppImpl.getInstance().getContext();
        if (context == boundContext || drmType == TYPE_NONE) {
            return;
        }
        boolean rebind = boundContext != null;
        boundContext = context;
        if (drmType == TYPE_OMA) {
            DrmManager drm = DrmManager.getInstance(context);
            if (rebind) {
                drm.initDrmClient(context);
            }
            com.media.drm.util.DrmManager.getInstance(context);
        } else {
            drmHelper = new DrmHelper(context);
        }
    }

    public static void refresh() {
        init();
    }

    public static void updateDrmScheme() {
        init();
    }

    private static DrmManager manager() {
        return DrmManager.getInstance(boundContext);
    }

    /** Whether the file is DRM-protected content. */
    public boolean isSupportedPath(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        switch (drmType) {
            case TYPE_OMA:
                return DrmManager.isDrmContentFile(path);
            case TYPE_TCT:
                return drmHelper.isDrm(path);
            default:
                return false;
        }
    }

    /**
     * The state of the file's rights (DrmStore.RightsStatus); RIGHT_VALID for files that are not
     * protected.
     */
    public int getDrmType(String path) {
        if (!isSupportedPath(path)) {
            return RIGHT_VALID;
        }
        if (drmType == TYPE_TCT) {
            return DrmHelper.checkRightsStatus(path, DEFAULT_TYPE);
        }
        DrmManager drm = manager();
        return drm.checkRightsStatus(path,
                DrmManager.actionForMimeType(drm.getOriginalMimeType(path)));
    }

    public int getKind(String path) {
        return getDrmType(path);
    }

    /** Whether the file may be shown or played now; true for files that are not protected. */
    public boolean hasRight(String path) {
        switch (drmType) {
            case TYPE_OMA:
                return manager().isRightValid(path);
            case TYPE_TCT:
                return drmHelper.isRightValid(path);
            default:
                return true;
        }
    }

    public boolean isAllowed(String path) {
        return hasRight(path);
    }

    /**
     * Which explanation a protected file with unusable rights gets: RESULT_CONFIRM, RESULT_INFO or
     * RESULT_REFRESH.
     */
    public int getRightStatus(String path, int action) {
        int status;
        boolean counted;
        if (drmType == TYPE_TCT) {
            status = DrmHelper.checkRightsStatus(path, action);
            counted = drmHelper.hasCountConstraint(path);
        } else {
            status = manager().checkRightsStatus(path, action);
            counted = manager().hasRepeatCountLeft(path);
        }
        if (status == DrmStore.RightsStatus.RIGHTS_VALID && counted) {
            return RESULT_CONFIRM;
        }
        return status == DrmStore.RightsStatus.RIGHTS_EXPIRED ? RESULT_INFO : RESULT_REFRESH;
    }

    public int getPolicyKind(String path, int action) {
        return getRightStatus(path, action);
    }

    /** Asks the rights issuer for new rights; the result arrives later, if at all. */
    public void acquireRight(Context context, String path) {
        if (drmType == TYPE_TCT) {
            drmHelper.activateContent(context, path);
        } else if (drmType == TYPE_OMA) {
            manager().activateContent(context, path,
                    context.getString(R.string.drm_no_valid_right));
        }
    }

    /** Asks before one use of count-limited rights is spent on the content at uri. */
    public Dialog showDrmDialog(Context context, DialogInterface.OnClickListener listener,
            DialogInterface.OnDismissListener dismissListener, Uri uri) {
        return com.media.drm.util.DrmManager.createConsumeDialog(context, listener,
                dismissListener);
    }

    public Dialog showConfirmDialog(Context context, DialogInterface.OnClickListener listener,
            DialogInterface.OnDismissListener dismissListener, String title) {
        Dialog dialog = com.media.drm.util.DrmManager.createConsumeDialog(context, listener,
                dismissListener);
        if (dialog != null && title != null) {
            dialog.setTitle(title);
        }
        return dialog;
    }

    /** Tells that time-limited rights cannot be used. */
    public Dialog showInvalidDialog(Context context, DialogInterface.OnClickListener listener,
            DialogInterface.OnDismissListener dismissListener) {
        return com.media.drm.util.DrmManager.createSecureTimerDialog(context, listener,
                dismissListener);
    }

    public Dialog showInfoDialog(Context context, DialogInterface.OnClickListener listener,
            DialogInterface.OnDismissListener dismissListener) {
        return showInvalidDialog(context, listener, dismissListener);
    }

    /** Offers to get new rights for the file; null when the device has no OMA DRM client. */
    public Dialog createDialog(Context context, String path) {
        com.media.drm.util.DrmManager.getInstance(context);
        return com.media.drm.util.DrmManager.createRefreshLicenseDialog(context, path);
    }

    public Dialog showAccessDialog(Context context, String path) {
        return createDialog(context, path);
    }

    /**
     * The refusal for a protected file whose rights are not valid: rights of state RIGHT_INVALID
     * may be acquired again (the user is asked), others only get a notice. Always false.
     */
    public static boolean checkAccess(final Context context, int kind, MediaItem item) {
        final String path = item.getFilePath();
        if (kind == RIGHT_INVALID) {
            String info = String.format(context.getString(R.string.drm_unlock_invalid_content),
                    new File(path).getName());
            new AlertDialog.Builder(context).setTitle(R.string.app_name)
                    .setMessage(info)
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getInstance().acquireRight(context, path);
                                }
                            })
                    .setNegativeButton(android.R.string.no, null).show();
        } else {
            Toast.makeText(context, R.string.drm_no_valid_right, Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Whether the item may be opened: anything not protected, or protected content with valid
     * rights. A refusal is shown as a notice.
     */
    public static boolean canOpen(Context context, MediaItem item) {
        if (!drmEnabled || item == null) {
            return true;
        }
        String path = item.getFilePath();
        AlbumPolicy policy = getInstance();
        if (!policy.isSupportedPath(path) || policy.hasRight(path)) {
            return true;
        }
        Toast.makeText(context, R.string.drm_no_valid_right, Toast.LENGTH_SHORT).show();
        return false;
    }

    /** Protected content is never edited, since an edit would save it unprotected. */
    public static boolean canEdit(Context context, MediaItem item) {
        return !drmEnabled || item == null || !getInstance().isSupportedPath(item.getFilePath());
    }
}
