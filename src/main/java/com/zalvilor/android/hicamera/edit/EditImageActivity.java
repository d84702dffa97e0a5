/*
 * Hosts the photo editor: it reads the source, uri and path extras from its Intent, adds or
 * reattaches one EditFragment tagged "Edit", and asks it to load the image once storage write
 * permission is granted. The current bitmap lives here. setBitmap and onActivityResult update it
 * and then call the fragment's applyEditResult, while the changed flag records whether the image
 * differs from the one first loaded. It also maps the launch source to Play Store referrer strings
 * and analytics codes used by DownloadGuideFragment, and routes key presses to the editor unless
 * that guide screen is shown.
 */
package com.zalvilor.android.hicamera.edit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.zalvilor.android.cameralib.ViewFader;
import com.zalvilor.android.ui.base.BaseActivity;
import com.zalvilor.android.ui.base.BaseFragment;
import com.ralsalia.gallery3d.R;

public class EditImageActivity extends BaseActivity {

    private Bitmap bitmap = null;
    private String photoPath = "";
    private String source = "";

    private String uri;

    private EditFragment editFragment = null;
    private String path = "";

    /**
     * Public and static, and read in onActivityResult when request 302 reports a change; it is
     * cleared in onDestroy so the image is not held after this activity ends.
     */
    public static Bitmap sharedBitmap = null;


    /**
     * The callback handles no message type and returns false; the handler is kept so onDestroy can
     * clear anything posted to it.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                default:break;
            }
            return false;
        }
    });

    private boolean bitmapChanged = false;
    private boolean bitmapFirstSet = false;
    private String intentFlag;

    private boolean changed = false;

    public boolean isChanged()
    {
        return changed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
        } catch (Throwable localThrowable) {
            // failures of the base onCreate are ignored
        }
        getWindow().setFormat(-3);
    }

    @Override
    protected void setupContentView() {
        super.setupContentView();
        tag = "EditImageActivity";
        setContentView(R.layout.activity_preview_pic);
    }

    @Override
    protected void setupViews() {
        super.setupViews();
    }


    @Override
    protected void setupData() {
        super.setupData();
        source = getIntent().getStringExtra("source");
        uri = getIntent().getStringExtra("uri");
        path = getIntent().getStringExtra("path");
        // Extras are read only when intentFlag is empty; a non-empty "path" then overrides
        // "photoPath", so with both set photoPath ends up equal to path.
        if (TextUtils.isEmpty(intentFlag)) {
            photoPath = getIntent().getStringExtra("photoPath");
            if (!TextUtils.isEmpty(path)) {
                photoPath = path;
            }
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
            // After recreation the manager may already hold the "Edit" fragment; reusing it avoids
            // adding a second editor on top of the first.
            Fragment fragment = fragmentManager.findFragmentByTag("Edit");
            if (fragment != null) {
                editFragment = (EditFragment) fragment;
            }
        }
        if (editFragment == null) {
            addEditFragment();
        }
    }


    private void addEditFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        editFragment = new EditFragment();
        transaction.add(R.id.container, editFragment, "Edit");
        // commitAllowingStateLoss does not throw if state was already saved, but the add can then
        // be lost when that state is restored.
        transaction.commitAllowingStateLoss();
        if (TextUtils.isEmpty(intentFlag)) {
            String intentValue = getIntent().getStringExtra("intent_gp_show_edit");
            if (!TextUtils.isEmpty(intentValue) && Integer.valueOf(intentValue) == 1) {
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The image loads on each resume where requestPermissionsIfNeeded returns false for
        // request 0; otherwise loadImage runs only if onPermissionsGranted is later called with 0.
        if (!requestPermissionsIfNeeded(0, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})) {
            onPermissionsGranted(0);
        }
    }

    @Override
    protected void onPermissionsGranted(int requestCode) {
        super.onPermissionsGranted(requestCode);
        switch (requestCode) {
            case 0: {
                if (editFragment != null) {
                    editFragment.loadImage();
                }
            }
            break;
        }
    }

    public void setChanged(boolean changed)
    {
        this.changed = changed;
    }

    public void setBitmap(Bitmap value) {
        // First call (bitmap null) sets bitmapChanged and bitmapFirstSet but leaves changed alone;
        // a later call with a different bitmap sets changed and clears bitmapChanged; an equal
        // bitmap changes no flag. editFragment must be non-null here, which setupData arranges,
        // because the fragment is told to refresh.
        if (this.bitmap != null && !this.bitmap.equals(value))
        {
            changed = true;
        }
        if (this.bitmap == null) {
            this.bitmapChanged = true;
            this.bitmapFirstSet = true;
        } else if (!this.bitmap.equals(value)) {
            this.bitmapChanged = false;
        }
        this.bitmap = value;
        editFragment.applyEditResult();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getPhotoPath()
    {
        return photoPath;
    }

    public String getPath()
    {
        return path;
    }

    /**
     * Replaces the bitmap without touching the change flags or refreshing the editor.
     */
    public void setBitmapOnly(Bitmap value) {
        this.bitmap = value;
    }

    public String getSource()
    {
        return source;
    }

    public String getUri()
    {
        return uri;
    }
    public BaseFragment getEditFragment() {
        return editFragment;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the download guide is on screen, keys skip the editor and go to the base handling.
        if (getSupportFragmentManager().findFragmentByTag(DownloadGuideFragment.TAG) != null)
            return super.onKeyDown(keyCode, event);
        if (editFragment == null)
            return super.onKeyDown(keyCode, event);
        // A hidden editor may consume the key; a visible one runs handleBack on Back, which exits
        // or asks first, and the key ends there.
        if (editFragment.isHidden()) {
            if (editFragment.onKeyDown(keyCode, event))
                return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            editFragment.handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void exit() {
        if (exitFlag)
            finish();
        else
            finish();
    }

    @Override
    protected void onDestroy() {
        ViewFader.cancelAnimations();
        // Drops pending messages and runnables so none run after the activity is gone.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (sharedBitmap != null) {
            sharedBitmap = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 302:
                // Only a result carrying ischanged=true is applied: changed becomes true, a set
                // sharedBitmap replaces the current bitmap, and the editor refreshes; a null
                // sharedBitmap keeps the old bitmap.
                if (data != null && data.getBooleanExtra("ischanged", false)) {
                    changed = data.getBooleanExtra("ischanged", false);
                    if (sharedBitmap != null)
                        this.bitmap = sharedBitmap;
                    editFragment.applyEditResult();
                }
                break;
        }
    }

    public String getReferrerParam(int resId) {
        // resId 32 selects the sticker-ad referrer and any other value selects the filter-more
        // one, e.g. "source_album" with 32 gives the alum-photo-edit-sticker-ad referrer; an empty
        // or unrecognised source gives an empty string.
        if (TextUtils.isEmpty(source))
            return "";
        else {
            switch (source) {
                case "source_create_recent":
                    if (32 == resId)
                        return "&referrer=utm_source%3Dgallery-newcreate-edit2-sticker-ad";
                    else
                        return "&referrer=utm_source%3Dgallery-newcreate-edit2-fliter-more";
                case "source_create_edit":
                    if (32 == resId)
                        return "&referrer=utm_source%3Dgallery-newcreate-edit-sticker-ad";
                    else
                        return "&referrer=utm_source%3Dgallery-newcreate-edit-fliter-more";
                case "source_moments":
                    if (32 == resId)
                        return "&referrer=utm_source%3Dmoment-edit-sticker-ad";
                    else
                        return "&referrer=utm_source%3Dmoment-edit-fliter-more";
                case "source_album":
                    if (32 == resId)
                        return "&referrer=utm_source%3Dalum-photo-edit-sticker-ad";
                    else
                        return "&referrer=utm_source%3Dalum-photo-edit-fliter-more";
                default:
                    return "";
            }
        }
    }

    public String getSourceCode(int resId) {
        // Here 16 is the special value: "source_album" gives "10" for 16 and "9" for anything
        // else, so DownloadGuideFragment's call with 32 logs "9"; an empty or unknown source gives
        // an empty string.
        if (TextUtils.isEmpty(source))
            return "";
        else {
            switch (source) {
                case "source_create_recent":
                    if (16 == resId)
                        return "6";
                    else
                        return "5";
                case "source_create_edit":
                    if (16 == resId)
                        return "4";
                    else
                        return "3";
                case "source_moments":
                    if (16 == resId)
                        return "8";
                    else
                        return "7";
                case "source_album":
                    if (16 == resId)
                        return "10";
                    else
                        return "9";
                default:
                    return "";
            }
        }
    }
}
