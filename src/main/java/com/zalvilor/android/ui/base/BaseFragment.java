package com.zalvilor.android.ui.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.zalvilor.android.cameralib.view.ToolbarView;
import com.ralsalia.gallery3d.R;

/**
 * Fragment template: once the view exists, bindHost, initViews, bindViews and initData run in that
 * order. hostActivity and activity both hold the host.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    protected View rootView;
    protected Activity hostActivity;
    protected Activity activity;

    /**
     * Inflates the layout as this fragment's root view and returns it.
     */
    protected View inflateView(LayoutInflater inflater, int layoutRes) {
        rootView = inflater.inflate(layoutRes, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (rootView != view) {
            rootView = view;
        }
        bindHost();
        initViews();
        bindViews();
        initData();
    }

    protected void bindHost() {
        hostActivity = getActivity();
        activity = hostActivity;
    }

    protected void initViews() {
    }

    protected void bindViews() {
    }

    protected void initData() {
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Key events the host passes on while this fragment is active; true consumes the key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public void showLoading() {
        if (hostActivity instanceof BaseActivity) {
            ((BaseActivity) hostActivity).showLoading();
        }
    }

    public void hideLoading() {
        if (hostActivity instanceof BaseActivity) {
            ((BaseActivity) hostActivity).hideLoading();
        }
    }

    /**
     * The cancel/confirm bar of the fragment's layout.
     */
    protected ToolbarView getToolbarView() {
        return (ToolbarView) rootView.findViewById(R.id.toolbar_view);
    }
}
