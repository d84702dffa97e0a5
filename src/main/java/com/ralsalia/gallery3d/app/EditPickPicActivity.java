/*
 * Shows a grid of photos from one folder and lets the user switch folders from a popup list. The
 * folder adapter supplies the current folder's name and items; the photo adapter is given those
 * items during setup and again each time onFolderChanged is called. Both adapters are started,
 * stopped and destroyed in step with the activity's lifecycle, and the grid's column count follows
 * the screen type.
 */
package com.ralsalia.gallery3d.app;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.adapter.FolderListAdapter;
import com.ralsalia.gallery3d.app.adapter.PickPhotoAdapter;
import com.ralsalia.gallery3d.app.view.FolderPopupWindow;
import com.ralsalia.gallery3d.util.ResUtil;
import com.ralsalia.gallery3d.util.ScreenUtils;

/**
 * An activity used to edit current pick photo list
 */
public class EditPickPicActivity extends AbstractGalleryActivity implements View.OnClickListener, FolderListAdapter.FolderChangeListener {
    private static final String TAG = EditPickPicActivity.class.getSimpleName();
    private FolderListAdapter folderAdapter;
    private PickPhotoAdapter picAdapter;
    private GridLayoutManager layoutManager;
    private TextView currentFolderName;
    private View folderLayout;
    private FolderPopupWindow folderPopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_pick_pic);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.back).setOnClickListener(this);
        currentFolderName = (TextView) findViewById(R.id.current_folder_name);
        folderLayout = findViewById(R.id.folder_layout);
        picAdapter = new PickPhotoAdapter(this);
        folderAdapter = new FolderListAdapter(this);
        folderPopup = new FolderPopupWindow(this, folderAdapter);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // The photo adapter is given this same layout manager, so a later span change reaches both
        // the grid and the adapter.
        layoutManager = new GridLayoutManager(this, getSpanCount());
        picAdapter.setLayoutManager(layoutManager);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(picAdapter);
        // The popup's row height is passed in pixels, converted from 50 dp.
        folderPopup.setItemHeight(ResUtil.dpToPx(50.0F));
        folderAdapter.setFolderChangeListener(this);
        currentFolderName.setText(folderAdapter.getCurrentFolderName());
        // The first folder's name and photos are filled in before the adapters are started in
        // onStart.
        picAdapter.setItems(folderAdapter.getCurrentFolderItems());
    }

    /**
     * Screen type 1 gets five columns and any other value keeps three.
     */
    private int getSpanCount() {
        int spanCount = 3;
        switch (ScreenUtils.getScreenType(this)) {
            case 1:
                spanCount = 5;
                break;
        }
        return spanCount;
    }

    @Override
    public void onStart() {
        super.onStart();
        folderAdapter.start();
        picAdapter.start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The span count is recomputed so that the column count matches the new screen type.
        layoutManager.setSpanCount(getSpanCount());

    }

    @Override
    public void onStop() {
        super.onStop();
        folderAdapter.stop();
        picAdapter.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        folderAdapter.destroy();
        picAdapter.destroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.folder_layout:
                // The folder area works as a toggle: a click closes an open popup or opens a
                // closed one.
                if (folderPopup.isShowing()) {
                    folderPopup.dismiss();
                } else {
                    // The row count and list contents are refreshed just before showing, so the
                    // popup reflects the folders as they are now.
                    folderPopup.setItemCount(folderAdapter.getItemCount());
                    folderAdapter.notifyDataSetChanged();
                    // With NO_GRAVITY and zero offsets, the popup is placed at the window's
                    // top-left corner; folderLayout only supplies the window.
                    folderPopup.showAtLocation(folderLayout, Gravity.NO_GRAVITY, 0, 0);
                }
                break;
        }
    }

    @Override
    public void onFolderChanged() {
        // The popup is closed first, then the title and grid are reloaded from the folder
        // adapter's newly chosen folder.
        folderPopup.dismiss();
        currentFolderName.setText(folderAdapter.getCurrentFolderName());
        picAdapter.setItems(folderAdapter.getCurrentFolderItems());
    }
}
