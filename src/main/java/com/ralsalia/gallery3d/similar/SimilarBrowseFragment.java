/*
 * Shows the photos of the grid fragment tagged SimilarPicFragment.TAG in a swipeable pager,
 * opening on the page whose path was passed to newInstance. Both the start index and the pager
 * items come from SimilarPicFragment.getSelectedPhotos, which flattens every group in order.
 * Checkbox changes on a page go back through removePhoto to that fragment, which refreshes its
 * grid and delete button. The home button pops the back stack to reveal the grid again.
 */
package com.ralsalia.gallery3d.similar;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toolbar;

import com.bramerel.cleaner.util.ImageItem;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.fragment.BaseFragment;

import java.util.List;

/**
 * 显示相似图片
 */
public class SimilarBrowseFragment extends BaseFragment {

    public static final String TAG = SimilarBrowseFragment.class.getSimpleName();

    private ViewPager viewPager;
    private SimilarPagerAdapter adapter;

    private String path;
    private int position;

    public static SimilarBrowseFragment newInstance(String path) {
        SimilarBrowseFragment fragment = new SimilarBrowseFragment();
        Bundle b = new Bundle();
        // The path travels in the arguments under the key "path", which onCreate reads back.
        b.putString("path", path);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            path = b.getString("path");
            // The position is resolved in onCreate, so the fragment tagged SimilarPicFragment.TAG must already hold
            // its groups. An empty or unmatched path leaves position 0.
            position = findPosition(path);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.similar_browse, container, false);
        Toolbar toolbar = (Toolbar)view.findViewById(R.id.toolbar);
        // Zero alpha makes the toolbar fully transparent over the photo.
        toolbar.setBackgroundColor(Color.parseColor("#00FFFFFF"));
        Activity activity = getActivity();
        if (activity != null) {
            activity.setActionBar(toolbar);
            ActionBar actionBar = activity.getActionBar();
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.back);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager = (ViewPager)view.findViewById(R.id.view_pager);
        // The adapter gets this fragment so that a page's checkbox can call removePhoto.
        adapter = new SimilarPagerAdapter(context, SimilarBrowseFragment.this);
        viewPager.setAdapter(adapter);
        // getPhotos returns null when the grid fragment is missing or has no adapter yet, and the
        // pager then reports zero pages.
        adapter.setItems(getPhotos());
        adapter.notifyDataSetChanged();
        // Set after the items, because the pager clamps the index to the current page count.
        viewPager.setCurrentItem(position);
    }

    public List<ImageItem> getPhotos() {
        List<ImageItem> photos = null;
        // The lookup runs on every call, so each call builds a new flattened list from the grid's
        // current groups.
        Fragment fragment = getFragmentManagerSafe().findFragmentByTag(SimilarPicFragment.TAG);
        if (fragment != null && fragment instanceof SimilarPicFragment) {
            photos = ((SimilarPicFragment)fragment).getSelectedPhotos();
        }
        return photos;
    }

    public int findPosition(String path) {
        int itemPosition = 0;
        List<ImageItem> items = getPhotos();
        // Example: with photos at paths a, b and c and path "c", the loop stops at index 2. Path
        // "d", an empty path or no photos all give 0.
        if(!TextUtils.isEmpty(path) && items != null && !items.isEmpty()) {
            for (int i = 0; i < items.size(); i++) {
                if (path.equals(items.get(i).path)) {
                    itemPosition = i;
                    break;
                }
            }
        }
        return itemPosition;
    }

    /**
     * Forwards to SimilarPicFragment.removePhoto, which refreshes the item in the grid and
     * recounts the delete button. Nothing happens if that fragment is gone.
     */
    public void removePhoto(ImageItem item) {
        Fragment fragment = getFragmentManagerSafe().findFragmentByTag(SimilarPicFragment.TAG);
        if (fragment != null && fragment instanceof SimilarPicFragment) {
            ((SimilarPicFragment)fragment).removePhoto(item);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                isHandled = true;
                // Popping undoes the add made when a grid photo was clicked, bringing the grid
                // back.
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    fragmentManager.popBackStack();
                }
                break;
        }
        return isHandled;
    }

    /**
     * Clears the items already in the menu, such as the grid's select actions, and adds none of
     * its own.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }
}
