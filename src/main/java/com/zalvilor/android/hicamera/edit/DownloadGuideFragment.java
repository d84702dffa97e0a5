/*
 * Screen shown inside the image editor that points the user to another app in the Play Store. The
 * download button opens the store listing with a referrer string and logs an analytics event; the
 * host EditImageActivity builds both for resource id 32. The back button removes the screen by
 * popping the back stack. The host must be an EditImageActivity, because bindHost casts to it and
 * onClick uses that reference.
 */
package com.zalvilor.android.hicamera.edit;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalvilor.android.ui.base.BaseFragment;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.analytics.Analytics;
import com.ralsalia.gallery3d.util.PlayStoreUtil;

public class DownloadGuideFragment extends BaseFragment {

    public static final String TAG = DownloadGuideFragment.class.getSimpleName();
    private EditImageActivity activity;

    public static DownloadGuideFragment newInstance() {
        return new DownloadGuideFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateView(inflater, R.layout.fragment_download_guide);
    }


    @Override
    protected void bindViews() {
        super.bindViews();
        ((Button) rootView.findViewById(R.id.download)).setOnClickListener(this);
        rootView.findViewById(R.id.back).setOnClickListener(this);
    }

    @Override
    protected void bindHost() {
        super.bindHost();
        activity = (EditImageActivity)hostActivity;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.download:
                // With 32 the host picks the sticker-ad referrer, e.g. the moment-edit-sticker-ad
                // string for source "source_moments"; an empty or unknown source yields an empty
                // referrer.
                PlayStoreUtil.openPlayStoreListing(hostActivity, "com.selfiecamera.sweet.selfie.camera", activity.getReferrerParam(32));
                Bundle bundle = new Bundle(3);
                bundle.putString("event_name", "Diversion_PV");
                bundle.putString("source", activity.getSourceCode(32));
                bundle.putString("isOpenApp", "1");
                Analytics.getInstance().logEvent(bundle);
                break;
            case R.id.back:
                FragmentManager fragmentManager = ((FragmentActivity)hostActivity).getSupportFragmentManager();
                // Pops only while a fragment with this tag is on the manager, so a click after it
                // has been removed does nothing.
                if (fragmentManager != null) {
                    Fragment fragment = fragmentManager.findFragmentByTag(TAG);
                    if (fragment != null) {
                        fragmentManager.popBackStack();
                    }
                }
                break;
        }
    }
}
