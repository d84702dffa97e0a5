/*
 * Lists collapsed albums in a ListView and shows a placeholder when there are none. The
 * placeholder's visibility is decided once, when the view is created, from the count that
 * CollapseAlbumManager holds. The adapter records whether the user changed anything, and
 * hasManagedItems exposes that to callers.
 */
package com.ralsalia.gallery3d.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.AbstractGalleryFragment;
import com.ralsalia.gallery3d.app.adapter.CollapseManageAdapter;
import com.ralsalia.gallery3d.collapse.CollapseAlbumManager;

public class CollapseManageFragment extends AbstractGalleryFragment {
    private ListView listView;
    private CollapseManageAdapter manageAdapter;
    private RelativeLayout emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.collapse_manage_page_layout, container, false);
        emptyView = (RelativeLayout) view.findViewById(R.id.no_content_album_list);
        listView = (ListView) view.findViewById(R.id.collapse_recycler_view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // An empty collapsed list shows the placeholder; otherwise it is made invisible, which
        // still keeps its layout space.
        if (CollapseAlbumManager.getInstance().getCollapsedAlbums().size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
        }
        manageAdapter = new CollapseManageAdapter(getContext());
        listView.setAdapter(manageAdapter);
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Returns false until onViewCreated has built the adapter; after that it follows the adapter's
     * change flag.
     */
    public boolean hasManagedItems() {
        return manageAdapter != null && manageAdapter.isChanged();
    }

    @Override
    public boolean handleBack() {
        return false;
    }
}
