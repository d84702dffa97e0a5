/*
 * Base fragment that keeps the attached Context in a field and offers a fragment manager lookup
 * with an activity fallback.
 */
package com.ralsalia.gallery3d.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public abstract class BaseFragment extends Fragment {
    protected static final String TAG = BaseFragment.class.getSimpleName();

    /**
     * Set in onAttach and cleared in onDetach, so it is null while detached.
     */
    protected Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.context = null;
    }

    /**
     * Tries getFragmentManager first, then the activity's support manager if the fragment is
     * added; the result can still be null.
     */
    public FragmentManager getFragmentManagerSafe() {
        FragmentManager fmgr = getFragmentManager();
        if (fmgr == null && isAdded() && getActivity() != null) {
            fmgr = getActivity().getSupportFragmentManager();
        }
        return fmgr;
    }
}
