/*
 * Square-frame editing mode whose whole view is a SquareView built in code: initData gives it the
 * activity's bitmap and registers this fragment as its listener. onSave takes the view's square
 * render, hands it to the activity when it is not null, releases the view and closes; onDiscard
 * closes without touching the bitmap. The finished flag lets only the first save, discard or back
 * press act. closeFragment removes this fragment, pops the whole back stack and shows the
 * activity's edit fragment.
 */
package com.zalvilor.android.hicamera.edit.mode.square;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvilor.android.hicamera.edit.EditImageActivity;
import com.zalvilor.android.hicamera.view.snap.SquareView;
import com.zalvilor.android.ui.base.BaseActivity;
import com.zalvilor.android.ui.base.BaseFragment;

/**
 * Square frame mode: hosts a SquareView over the activity's bitmap. Save hands the square render
 * back to the activity; discard closes without changing it.
 */
public class SquareFragment extends BaseFragment implements SquareView.SquareViewListener {

    private SquareView squareView;
    private EditImageActivity editActivity;
    private boolean finished = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        squareView = new SquareView(inflater.getContext());
        // No layout is inflated; the SquareView itself becomes the fragment's rootView.
        rootView = squareView;
        return rootView;
    }

    @Override
    protected void initData() {
        super.initData();
        editActivity = (EditImageActivity) hostActivity;
        Bitmap bitmap = editActivity.getBitmap();
        // Without a usable bitmap the listener is never registered, so the view's save and discard
        // callbacks cannot reach this fragment.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        squareView.setSquareViewListener(this);
        squareView.setImage((BaseActivity) hostActivity, bitmap);
    }

    @Override
    public void onSave() {
        if (finished) {
            return;
        }
        finished = true;
        // Taken before release is called on the view; a null render leaves the activity's bitmap
        // unchanged.
        Bitmap result = squareView.getBitmap();
        if (result != null) {
            editActivity.setBitmap(result);
        }
        squareView.release();
        closeFragment();
    }

    @Override
    public void onSaveComplete() {
    }

    @Override
    public void onDiscard() {
        if (!finished) {
            finished = true;
            closeFragment();
        }
    }

    private void closeFragment() {
        try {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(this);
            // Pops all back-stack entries before the queued transaction shows the edit fragment;
            // any exception in this sequence is swallowed.
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            transaction.show(editActivity.getEditFragment());
            // Cleared here, so a second closeFragment would fail; the finished flag keeps it to
            // one call.
            editActivity = null;
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back frees the square's renders; the back stack then closes this mode.
        if (keyCode == KeyEvent.KEYCODE_BACK && !finished) {
            finished = true;
            squareView.release();
        }
        return super.onKeyDown(keyCode, event);
    }
}
