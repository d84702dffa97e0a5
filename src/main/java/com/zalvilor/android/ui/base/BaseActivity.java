package com.zalvilor.android.ui.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.zalvilor.android.permission.PermissionHelper;

/**
 * Activity template: onCreate runs setupContentView, findViews, setupViews and setupData in that
 * order. It also asks for runtime permissions and shows a loading indicator over the content.
 */
public abstract class BaseActivity extends FragmentActivity {

    protected String tag = getClass().getSimpleName();
    protected boolean exitFlag = false;

    private ProgressBar loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupContentView();
        findViews();
        setupViews();
        setupData();
    }

    protected void setupContentView() {
    }

    protected void findViews() {
    }

    protected void setupViews() {
    }

    protected void setupData() {
    }

    /**
     * Returns true while a request for the missing permissions is pending, false when all are
     * granted already.
     */
    protected boolean requestPermissionsIfNeeded(int requestCode, String[] permissions) {
        return !PermissionHelper.checkAndRequestPermissions(this, requestCode, permissions);
    }

    /**
     * Called once every permission of a request is granted.
     */
    protected void onPermissionsGranted(int requestCode) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && !PermissionHelper.hasDeniedPermission(this, permissions, grantResults)) {
            onPermissionsGranted(requestCode);
        }
    }

    public void showLoading() {
        if (loadingView == null) {
            ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
            loadingView = new ProgressBar(this);
            content.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        loadingView.bringToFront();
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }
}
