/*
 * Runs the sticker step of the image editor. It shows the activity's bitmap under a SnapBitmapView
 * overlay and builds one pager page and tab for each downloaded sticker pack, followed by five
 * built-in asset pages. Page fragments report picks through onMaterialChosen, which decodes the
 * image and passes it to addStickerFromBitmap to place it on the overlay. Saving draws the whole
 * preview layout into a new bitmap at source size and hands it to the activity. Both save and
 * cancel end in closeEditor, which tears the fragment down and sets the flag that makes later
 * clicks no-ops.
 */
package com.zalvilor.android.hicamera.edit.mode.sticker;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalvilor.android.app.HiApplication;
import com.zalvilor.android.cameralib.BitmapUtils;
import com.zalvilor.android.cameralib.MaterialItemData;
import com.zalvilor.android.cameralib.util.CameraUtils;
import com.zalvilor.android.cameralib.util.DisplayUtils;
import com.zalvilor.android.cameralib.util.PreferenceHelper;
import com.zalvilor.android.hicamera.edit.EditImageActivity;
import com.zalvilor.android.hicamera.edit.mode.sticker.adapter.StickerPagerAdapter;
import com.zalvilor.android.hicamera.util.DownLoadMaterialArrayList;
import com.zalvilor.android.hicamera.util.MaterialPathUtils;
import com.zalvilor.android.hicamera.view.snap.SnapBitmapView;
import com.zalvilor.android.hicamera.view.snap.StickerCallback;
import com.zalvilor.android.hicamera.view.snap.StickerItem;
import com.zalvilor.android.ui.base.BaseFragment;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.GalleryAppImpl;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves four roles: click listener for its buttons and tab views, page listener for the pager,
 * pick listener for every page fragment, and callback for the overlay.
 */
public class StickerEditFragment extends BaseFragment implements ViewPager.OnPageChangeListener, StickerMaterialFragment.OnItemSelectedListener, StickerCallback {
    private ImageView unsaveButton, saveButton;
    private ImageView previewImage;

    private Bitmap bitmap = null;

    private FrameLayout previewLayout = null;

    private LinearLayout previewContainer = null;
    /**
     * Pixel size of the source bitmap, used as the size of the saved image and as the aspect ratio
     * for fitting the preview.
     */
    private int bitmapWidth = 0;
    private int bitmapHeight = 0;

    private EditImageActivity editActivity = null;

    private View stickerLayout = null;

    private SnapBitmapView snapView;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Pager pages in tab order; closeEditor sets this to null, so nothing may use it after
     * teardown.
     */
    private ArrayList<StickerMaterialFragment> fragments = new ArrayList<>();
    private StickerPagerAdapter pagerAdapter;

    /**
     * Cover image paths of the downloaded packs, one per downloaded page and in the same order, so
     * a tab index below its size means a downloaded page.
     */
    private ArrayList<String> pathList;
    private ArrayList<String> extraPathList;
    private DownLoadMaterialArrayList<MaterialItemData> materials;
    private String token;
    private String androidId;

    /**
     * Set by closeEditor; onClick then ignores every tap so a torn-down fragment does not act.
     */
    private boolean finished = false;
    private boolean pending = false;
    private RelativeLayout bottomPanel;
    /**
     * True while the bottom panel is slid in; it flips only together with the show and hide
     * animations in onClick.
     */
    boolean panelOpen = true;

    private boolean saving = false;

    private String stickerType = "";

    private String lastPath = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return this.inflateView(inflater, R.layout.fragment_stricker);
    }

    @Override
    protected void initViews() {
        super.initViews();
        previewImage = (ImageView) rootView.findViewById(R.id.iv_preview);
        previewLayout = (FrameLayout) rootView.findViewById(R.id.rl_preView);
        previewContainer = (LinearLayout) rootView.findViewById(R.id.ll_preView);
        snapView = (SnapBitmapView) rootView.findViewById(R.id.rl_snapBitmap);
        stickerLayout = rootView.findViewById(R.id.ll_sticker);

        View templateLayout = rootView.findViewById(R.id.ll_sticker_template);
        templateLayout.setBackgroundColor(Color.BLACK);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_sticker_material);
        viewPager = (ViewPager) rootView.findViewById(R.id.vp_sticker_material);
        unsaveButton = (ImageView) rootView.findViewById(R.id.unsave_sticker);
        saveButton = (ImageView) rootView.findViewById(R.id.save_sticker);

        unsaveButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        previewContainer.setOnClickListener(this);

        bottomPanel = (RelativeLayout)rootView.findViewById(R.id.rl_bottom);
    }

    @Override
    protected void initData() {
        super.initData();
        editActivity = (EditImageActivity) activity;
        bitmap = editActivity.getBitmap();
        // With no bitmap or a recycled one, the overlay, pager and tabs are never built.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }


        snapView.init();
        snapView.setStickerCallBack(this);

        previewImage.setImageBitmap(bitmap);

        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();

        // The fit runs from a posted runnable because the container has no measured size until
        // layout has run; it passes that size and the bitmap size to CameraUtils.applyFitLayout.
        previewContainer.post(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CameraUtils.applyFitLayout(previewContainer.getMeasuredWidth(), previewContainer.getMeasuredHeight(),
                                previewContainer, previewLayout, bitmapWidth, bitmapHeight);
                    }
                });
            }
        });


        // The lists must exist before loadMaterials appends to them.
        pathList = new ArrayList<>();
        extraPathList = new ArrayList<>();
        materials = new DownLoadMaterialArrayList<MaterialItemData>();

        loadMaterials();

        token = PreferenceHelper.getString(GalleryAppImpl.getInstance().getContext(), "tokenv8.0.0.031", "");
        androidId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Falls back to a fixed id when the system returns none.
        if (TextUtils.isEmpty(androidId)) {
            androidId = "014603000001235";
        }
    }

    /**
     * Appends to fragments, pathList and materials without clearing them, so any rebuild must
     * clear first. Only saved materials with fragment number 1 get a page, each a kind 0 page
     * whose path is the pack folder, with that folder's alice1.png as its tab cover. Built-in
     * pages follow in kind order 1, 4, 5, 2, 3, which is the order of the five tab icons.
     */
    private void loadMaterials() {
        materials.addAll(PreferenceHelper.getMaterialItems(GalleryAppImpl.getInstance().getContext(), "downloaded_materials"));

        for (int i = 0; i < materials.size(); i++) {
            MaterialItemData item = materials.get(i);
            int fragmentNum = item.getFragmentNum();
            if (1 == fragmentNum) {
                String stickerPath = getActivity().getFilesDir().getAbsolutePath() + "/DwonAlice/" + MaterialPathUtils.getFolderName(item.getCoverImgUrl()) + "/";
                String alicePath = stickerPath + "alice1.png";
                pathList.add(alicePath);

                StickerMaterialFragment stickerMaterialFragment = StickerMaterialFragment.newInstance(stickerPath, 0);
                stickerMaterialFragment.setListener(this);
                fragments.add(stickerMaterialFragment);
            }
        }


        StickerMaterialFragment stickerFragment1 = StickerMaterialFragment.newInstance(null, 1);
        stickerFragment1.setListener(this);
        fragments.add(stickerFragment1);

        StickerMaterialFragment stickerFragment4 = StickerMaterialFragment.newInstance(null, 4);
        stickerFragment4.setListener(this);
        fragments.add(stickerFragment4);

        StickerMaterialFragment stickerFragment5 = StickerMaterialFragment.newInstance(null, 5);
        stickerFragment5.setListener(this);
        fragments.add(stickerFragment5);


        StickerMaterialFragment stickerFragment2 = StickerMaterialFragment.newInstance(null, 2);
        stickerFragment2.setListener(this);
        fragments.add(stickerFragment2);

        StickerMaterialFragment stickerFragment3 = StickerMaterialFragment.newInstance(null, 3);
        stickerFragment3.setListener(this);
        fragments.add(stickerFragment3);


        pagerAdapter = new StickerPagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // Keeps one neighbouring page on each side alive while paging.
        viewPager.setOffscreenPageLimit(1);

        int stickerLength = fragments.size();
        ArrayList<Integer> tabIcons = new ArrayList<>();
        int[] icons = {R.drawable.edit_sticker_tab_one, R.drawable.edit_sticker_tab_two,
                R.drawable.edit_sticker_tab_three, R.drawable.edit_sticker_tab_four, R.drawable.edit_sticker_tab_five};

        // Downloaded pages come first and show their pack's cover from pathList; the five
        // built-in pages after them take the five entries of icons.
        for (int i = 0; i < stickerLength; i++) {

            TabLayout.Tab item = tabLayout.newTab();
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.item_stricker_material_icon, null);
            // The tag carries the tab index; onClick's default branch reads it back to switch
            // pages.
            v.setTag(i);
            v.setOnClickListener(this);
            ImageView tabView = (ImageView) v.findViewById(R.id.iv_material_icon);
            // Example: with two downloaded packs, stickerLength is 7; tabs 0 and 1 decode their
            // cover files, and tabs 2 to 6 use icons[0] to icons[4].
            if (i < pathList.size()) {
                tabView.setImageBitmap(BitmapFactory.decodeFile(pathList.get(i)));
            } else {
                tabView.setImageResource(icons[i - pathList.size()]);
            }
            item.setCustomView(v);
            // Only the first tab's icon starts focusable; the listener below then moves that flag
            // to whichever tab is selected.
            if (i == 0) {
                tabView.setFocusable(true);
            }
            tabLayout.addTab(item);
        }

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                View v = tab.getCustomView();
                ImageView tabView = (ImageView) v.findViewById(R.id.iv_material_icon);
                tabView.setFocusable(true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View v = tab.getCustomView();
                ImageView tabView = (ImageView) v.findViewById(R.id.iv_material_icon);
                tabView.setFocusable(false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Pager scrolling then drives the tab indicator through onPageScrolled.
        viewPager.addOnPageChangeListener(this);
    }

    /**
     * Slides the panel down over 300 ms, by the pager's height rather than the panel's own height.
     */
    public void hidePanel(View panel){
        ObjectAnimator mAnimatorHide = ObjectAnimator.ofFloat(panel,"translationY", 0, viewPager.getHeight());
        mAnimatorHide.setDuration(300);
        mAnimatorHide.start();
    }

    /**
     * Slides the panel up from its own height to its resting place over 300 ms.
     */
    public void showPanel(View panel) {
        ObjectAnimator mAnimatorShow = ObjectAnimator.ofFloat(panel,"translationY", panel.getHeight(), 0);
        mAnimatorShow.setDuration(300);
        mAnimatorShow.start();
    }

    @Override
    public void onClick(View v) {

        if (finished) {
            return;
        }

        switch (v.getId()) {
            case R.id.iv_add_snap:
                break;
            case R.id.unsave_sticker:
                closeEditor();
                break;
            case R.id.save_sticker:
                saveSticker();
                break;
            case R.id.ll_preView:
                if (panelOpen) {
                    hidePanel(bottomPanel);
                    panelOpen = false;
                } else {
                    showPanel(bottomPanel);
                    panelOpen = true;
                }
                break;
            default:
                int index = (int) v.getTag();
                viewPager.setCurrentItem(index);
                tabLayout.setScrollPosition(index, 0, false);

                // Choosing a tab also brings back a hidden panel.
                if (!panelOpen) {
                    showPanel(bottomPanel);
                    panelOpen = true;
                }
                break;
        }
    }

    /**
     * Releases every page's adapter, drops the page list and clears the overlay selection. It then
     * removes this fragment, pops the whole back stack and shows the activity's main edit
     * fragment. It must run at most once, because fragments is null afterwards and the loop would
     * fail on a second call.
     */
    private void closeEditor() {
        finished = true;
        for (int i = 0; i < fragments.size(); i++) {
            StickerMaterialFragment frag = fragments.get(i);
            frag.release();
        }

        if (fragments != null) {
            fragments.clear();
            fragments = null;
        }

        clearSnapView();

        try {
            FragmentManager mFragmentManager = getFragmentManager();
            FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
            mFragmentTransaction.remove(this);
            mFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            mFragmentTransaction.show(editActivity.getEditFragment());
            editActivity = null;
            // commitAllowingStateLoss lets the commit go through even after the activity has saved
            // its state; any exception in the switch is swallowed.
            mFragmentTransaction.commitAllowingStateLoss();
            System.gc();
        } catch (Exception ignore) {
        }
    }

    /**
     * In saveSticker this runs before the preview is drawn, so the overlay is redrawn with no
     * current selection.
     */
    private void clearSnapView() {
        snapView.clearSelection();
        snapView.invalidate();
    }

    private void saveSticker() {
        // saving is reset only when drawing fails, so a fragment instance saves at most once.
        if (!saving) {
            saving = true;
            if (bitmap == null) {
                // With no bitmap, both sides take the value from CameraUtils.getMaxImageSize, so
                // the output is square.
                bitmapWidth = bitmapHeight = CameraUtils.getMaxImageSize(activity, HiApplication.sharedPath);
            }

            clearSnapView();

            Bitmap dest = null;
            try {
                dest = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

                // Maps preview pixels to source pixels. Example: a 3000-pixel-wide bitmap shown in
                // a 1000-pixel-wide layout gives scale 3.0, so the layout and its child views are
                // drawn three times larger to fill dest. The same scale serves the height, which
                // relies on the preview keeping the bitmap's aspect ratio.
                float scale = (float) bitmapWidth / previewLayout.getMeasuredWidth();
                Matrix m = new Matrix();
                m.setScale(scale, scale);
                Canvas canvas = new Canvas(dest);
                canvas.setMatrix(m);
                previewLayout.draw(canvas);
                // Detaches the old bitmap from the view before the activity gets the new one.
                previewImage.setImageDrawable(null);
                editActivity.setBitmap(dest);
                bitmap = null;
            } catch (Throwable e) {
                System.gc();
                saving = false;
                return;
            }

            // Reached only when drawing succeeded.
            closeEditor();
        }
    }

    StickerItem currentSticker;

    @Override
    public void onStickerSelected(StickerItem sticker) {
    }

    @Override
    public void onStickerDelete() {
        currentSticker = snapView.getCurRemoveSticker();
        if (currentSticker != null) {
            snapView.removeCurrentSticker();
            currentSticker = null;
        }
        System.gc();
    }



    @Override
    public void onStickerTouchUp() {
        snapView.setTouchResult(false);
    }

    @Override
    public void onStickerMove() {

    }


    /**
     * Scales the image to fit an 80 dp square and wraps it in a StickerItem sized by the screen
     * width. It places the sticker's top-left corner at a random point from 1 to the overlay's
     * size on each axis, with identity rotation and scale.
     */
    private void addStickerFromBitmap(Bitmap stickerBitmap) {

        int mSize = DisplayUtils.dpToPx(80);
        int width = mSize;
        int height = mSize;
        stickerBitmap = BitmapUtils.scaleToFit(stickerBitmap, width, height, true);

        int size = CameraUtils.getScreenSize(activity).x;
        StickerItem item = new StickerItem(size);
        item.setBitmap(stickerBitmap);
        Matrix moveMatrix = new Matrix();
        Matrix rotateMatrix = new Matrix();
        Matrix scaleMatrix = new Matrix();


        int snapWidth = snapView.getWidth();
        int snapHeight = snapView.getHeight();

        int randomX = (int) (Math.random() * snapWidth) + 1;
        int randomY = (int) (Math.random() * snapHeight) + 1;

        // Pulls the sticker back by its own size where it would overrun the edge. Example: overlay
        // 1080 wide, sticker 240 wide, random x 1000 gives 1240 > 1080, so x becomes 760.
        if (randomX + stickerBitmap.getWidth() > snapWidth) {
            randomX -= stickerBitmap.getWidth();
        }
        if (randomY + stickerBitmap.getHeight() > snapHeight) {
            randomY -= stickerBitmap.getHeight();
        }

        moveMatrix.postTranslate(randomX, randomY);
        snapView.addSticker(item, rotateMatrix, moveMatrix, scaleMatrix);

        // Makes the overlay visible if it is hidden, so the new sticker shows.
        if (snapView.getVisibility() != View.VISIBLE) {
            snapView.setVisibility(View.VISIBLE);
        }
        snapView.invalidate();
        snapView.notifyStickerAdded();
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // For request 1 with RESULT_OK, rebuilds the pages and tabs from the saved material list.
        // Pages, tabs, covers and materials are cleared first because loadMaterials only appends.
        if (request == 1) {
            Activity activity = getActivity();
            if (result == Activity.RESULT_OK) {
                if (pathList == null) {
                    pathList = new ArrayList<>();
                }

                if (materials == null) {
                    materials = new DownLoadMaterialArrayList<MaterialItemData>();
                }

                pathList.clear();
                materials.clear();
                tabLayout.removeAllTabs();
                fragments.clear();
                loadMaterials();
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
        // Keeps the tab indicator in step with the pager's scroll offset.
        tabLayout.setScrollPosition(position, offset, true);
    }

    @Override
    public void onPageSelected(int position) {
        HashMap<String, String> onResumeMap = new HashMap<String, String>();
        onResumeMap.put("st_stamp_tab_id", String.valueOf(position));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    @Override
    public void onMaterialChosen(String path, int kind, int position) {
        System.gc();
        lastPath = path;
        switch (kind) {
            case 0:
                FileInputStream fin = null;
                try {
                    fin = new FileInputStream(path);
                    Bitmap sticker = BitmapFactory.decodeStream(fin);
                    // A file that does not decode shows the same load-failure toast as a missing
                    // file and adds no sticker.
                    if (sticker == null) {
                        Toast.makeText(getContext(), getResources().getString(R.string.material_load_fail), Toast.LENGTH_SHORT).show();
                    } else {
                        addStickerFromBitmap(sticker);
                    }
                } catch (FileNotFoundException ex) {
                    Toast.makeText(getContext(), getResources().getString(R.string.material_load_fail), Toast.LENGTH_SHORT).show();
                } finally {
                    // Closes the stream on every path; close errors are ignored.
                    if (fin != null) {
                        try {
                            fin.close();
                        } catch (IOException e) {
                        }
                    }
                }
                break;
            case 1:
                stickerType = "emoji";
                addStickerFromBitmap(CameraUtils.loadAssetBitmap(activity, "emoji/", path));
                break;
            case 2:
                stickerType = "msg";
                addStickerFromBitmap(CameraUtils.loadAssetBitmap(activity, "msg/", path));
                break;
            case 3:
                stickerType = "face";
                addStickerFromBitmap(CameraUtils.loadAssetBitmap(activity, "face/", path));
                break;
            case 4:
                stickerType = "summer";
                addStickerFromBitmap(CameraUtils.loadAssetBitmap(activity, "summer/", path));
                break;
            case 5:
                stickerType = "ice";
                addStickerFromBitmap(CameraUtils.loadAssetBitmap(activity, "ice/", path));
                break;
            default:
                break;
        }
    }

}
