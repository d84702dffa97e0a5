/*
 * Runs the photo editing screen. It loads one image from the camera cache, a file path or a URI,
 * and shows it fitted into the preview area. Each editing tool opens as a fragment layered over
 * this one; applyEditResult then takes the bitmap the host EditImageActivity holds and pushes it
 * onto a short undo/redo history. initViews must run before initData, because initData sizes the
 * views that initViews looks up, and initData must run before loadImage, which uses the activity
 * it stores. Saving writes a JPEG and logs one analytics event for each edit that leads to the
 * bitmap being kept.
 */
package com.zalvilor.android.hicamera.edit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvilor.android.app.HiApplication;
import com.zalvilor.android.cameralib.BitmapUtils;
import com.zalvilor.android.cameralib.util.CameraUtils;
import com.zalvilor.android.cameralib.util.CommonDialog;
import com.zalvilor.android.cameralib.util.PreferenceHelper;
import com.zalvilor.android.cameralib.view.ToolbarView;
import com.zalvilor.android.hicamera.edit.mode.BlurFragment;
import com.zalvilor.android.hicamera.edit.mode.CandyFilterFragment;
import com.zalvilor.android.hicamera.edit.mode.CropFragment;
import com.zalvilor.android.hicamera.edit.mode.DoodleFragment;
import com.zalvilor.android.hicamera.edit.mode.PerspectiveFragment;
import com.zalvilor.android.hicamera.edit.mode.RangeEditFragment;
import com.zalvilor.android.hicamera.edit.mode.RotatePicFragment;
import com.zalvilor.android.hicamera.edit.mode.TextFragment;
import com.zalvilor.android.hicamera.edit.mode.square.SquareFragment;
import com.zalvilor.android.hicamera.view.zoomview.PhotoView;
import com.zalvilor.android.ui.base.BaseFragment;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.analytics.Analytics;
import com.ralsalia.gallery3d.util.ComponentInitializer;
import com.ralsalia.gallery3d.util.PlayStoreUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Every tool entry and top-bar view registers this fragment as its click listener, so all taps
 * arrive in onClick.
 */
public class EditFragment extends BaseFragment {
    /** 底部栏工具图标布局 */
    private LinearLayout funLayout, squareLayout, textLayout, stickerLayout, filterLayout, rangeLayout, rotateLayout, cropLayout, scrawlLayout, focusLayout, perspectiveLayout;
    /** 底部栏工具图标 */
    private ImageView funIcon, squareIcon, textIcon, stickerIcon, filterIcon, rangeIcon, rotateIcon, cropIcon, scrawlIcon, focusIcon, perspectiveIcon;
    /**
     * Badge on the fun entry; onResume shows or hides it from the "edit_show_fun_red" preference,
     * and tapping the entry clears that preference.
     */
    private ImageView funRedDot;
    /** 底部栏工具标签 */
    private TextView backText, funText, squareText, textLabel, stickerText, filterText, rangeText, rotateText, cropText, scrawlText, focusText, perspectiveText;
    /** 后退,保存和分享图标,上一步图标,下一步图标 */
    private ImageView backIcon, saveShareIcon, lastStepIcon, nextStepIcon;

    /** 预览区域 */
    private LinearLayout previewLayout;
    /**
     * Frame around the preview image; it is passed to CameraUtils.calculateFitSize together with
     * previewLayout's measured size.
     */
    private FrameLayout previewContainer;
    /**
     * Shows currentBitmap whenever it changes, on load, undo, redo or a new edit result.
     */
    private PhotoView previewView;
    /** 当前的工具 */
    private ToolbarView mToolbar;

    /**
     * Size of the bitmap last passed to showCurrentBitmap; the posted fit calculation reads these
     * fields when it runs, so it uses the latest values.
     */
    private int imageWidth, imageHeight;
    /** 进入本Fragment的方式, 是从相机还是uri */
    private String sourceType = "";
    /** 照片路径 */
    private String filePath = "";
    /**
     * Bitmap on screen; after a push it is the same instance stored in bitmapHistory at
     * historyIndex.
     */
    private Bitmap currentBitmap;
    /**
     * Read only when sourceType is "uri" and filePath is empty.
     */
    private String uriString;

    /**
     * Tool fragment that onKeyDown forwards keys to; null when no tool is open.
     */
    private BaseFragment currentMode;
    /** 每次编辑对应的统计事件 */
    private List<String> savedPaths;
    /** 图片编辑的记录 */
    private List<Bitmap> bitmapHistory;
    private List<String> tempPaths;
    /** 历史记录中编辑的当前位置 */
    private int historyIndex = 0;
    /**
     * History is trimmed once it holds historyLimit + 2 = 4 bitmaps, so it never grows past 4
     * entries.
     */
    final private int historyLimit = 2;

    /**
     * Same object as hostActivity, typed for the editor calls; set to null by exitEditor, which is
     * why the back paths check it.
     */
    private EditImageActivity activity;
    /**
     * Set by undo and redo and never cleared here, so from then on every pushHistory first drops
     * the entries that could still be redone.
     */
    private boolean edited = false;
    /**
     * When empty, back leaves through exitEditor; otherwise back just finishes the host activity.
     */
    private String returnTarget = "";
    /**
     * Finish tag of the last tool opened; pushHistory appends it to savedPaths, and it is not
     * cleared, so a later push reuses it.
     */
    private String lastEditTag = "";

    /**
     * Set on every save attempt, even one that fails.
     */
    String savedFileName = "";
    private boolean hidden = false;//是否被隐藏
    /**
     * Set by exitEditor and reset in onResume; while true, clicks and another exitEditor call are
     * ignored.
     */
    private boolean exiting = false;//是不是在退出的过程中

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateView(inflater, R.layout.fragment_edit);
    }

    /**
     * 初始化控件
     */
    @Override
    protected void initViews() {
        super.initViews();
        // Top-bar views are looked up first so that their listeners and disabled state are set
        // before any bottom-bar setup.
        initTopBar();

        //底部栏/////////////////////////////////////////////////////////
        funIcon = (ImageView) rootView.findViewById(R.id.iv_fun);
        funLayout = (LinearLayout) rootView.findViewById(R.id.ll_fun);
        funLayout.setOnClickListener(this);
        funText = (TextView) rootView.findViewById(R.id.tv_fun);

        squareIcon = (ImageView) rootView.findViewById(R.id.iv_square);
        squareLayout = (LinearLayout) rootView.findViewById(R.id.ll_square);
        squareLayout.setOnClickListener(this);
        squareText = (TextView) rootView.findViewById(R.id.tv_square);

        textIcon = (ImageView) rootView.findViewById(R.id.iv_text);
        textLayout = (LinearLayout) rootView.findViewById(R.id.ll_text);
        textLayout.setOnClickListener(this);
        textLabel = (TextView) rootView.findViewById(R.id.tv_text);

        stickerIcon = (ImageView) rootView.findViewById(R.id.iv_sticker);
        stickerLayout = (LinearLayout) rootView.findViewById(R.id.ll_sticker);
        stickerLayout.setOnClickListener(this);
        stickerText = (TextView) rootView.findViewById(R.id.tv_sticker);

        filterIcon = (ImageView) rootView.findViewById(R.id.iv_filter);
        filterLayout = (LinearLayout) rootView.findViewById(R.id.ll_filter);
        filterLayout.setOnClickListener(this);
        filterText = (TextView) rootView.findViewById(R.id.tv_filter);

        rangeIcon = (ImageView) rootView.findViewById(R.id.iv_range);
        rangeLayout = (LinearLayout) rootView.findViewById(R.id.ll_range);
        rangeLayout.setOnClickListener(this);
        rangeText = (TextView) rootView.findViewById(R.id.tv_range);

        rotateIcon = (ImageView) rootView.findViewById(R.id.iv_rotate);
        rotateLayout = (LinearLayout) rootView.findViewById(R.id.ll_rotate);
        rotateLayout.setOnClickListener(this);
        rotateText = (TextView) rootView.findViewById(R.id.tv_rotate);

        cropIcon = (ImageView) rootView.findViewById(R.id.iv_crop);
        cropLayout = (LinearLayout) rootView.findViewById(R.id.ll_crop);
        cropLayout.setOnClickListener(this);
        cropText = (TextView) rootView.findViewById(R.id.tv_crop);

        scrawlIcon = (ImageView) rootView.findViewById(R.id.iv_scrawl);
        scrawlLayout = (LinearLayout) rootView.findViewById(R.id.ll_scrawl);
        scrawlLayout.setOnClickListener(this);
        scrawlText = (TextView) rootView.findViewById(R.id.tv_scrawl);

        focusIcon = (ImageView) rootView.findViewById(R.id.iv_focus);
        focusLayout = (LinearLayout) rootView.findViewById(R.id.ll_focus);
        focusLayout.setOnClickListener(this);
        focusText = (TextView) rootView.findViewById(R.id.tv_focus);

        perspectiveIcon = (ImageView) rootView.findViewById(R.id.iv_perspective);
        perspectiveLayout = (LinearLayout) rootView.findViewById(R.id.ll_perspective);
        perspectiveLayout.setOnClickListener(this);
        perspectiveText = (TextView) rootView.findViewById(R.id.tv_perspective);

        previewLayout = (LinearLayout) rootView.findViewById(R.id.ll_preView);
        previewContainer = (FrameLayout) rootView.findViewById(R.id.rl_preView);
        // Same view that showCurrentBitmap fills.
        previewView = (PhotoView) rootView.findViewById(R.id.iv_preview);

        funRedDot = (ImageView) rootView.findViewById(R.id.red_fun);
    }

    /**
     * 初始化后退、保存分享、上一步和下一步按钮
     */
    private void initTopBar() {
        backIcon = (ImageView) rootView.findViewById(R.id.iv_back);
        saveShareIcon = (ImageView) rootView.findViewById(R.id.iv_save_share);
        lastStepIcon = (ImageView) rootView.findViewById(R.id.iv_laststep);
        nextStepIcon = (ImageView) rootView.findViewById(R.id.iv_nextstep);
        backText = (TextView) rootView.findViewById(R.id.tv_back);
        // Undo, redo and save stay disabled until pushHistory has at least two states to step
        // between.
        lastStepIcon.setEnabled(false);
        nextStepIcon.setEnabled(false);
        saveShareIcon.setEnabled(false);
        backIcon.setOnClickListener(this);
        saveShareIcon.setOnClickListener(this);
        lastStepIcon.setOnClickListener(this);
        nextStepIcon.setOnClickListener(this);
        backText.setOnClickListener(this);
    }

    /**
     * 后退操作
     */
    public void handleBack() {
        // Unsaved changes ask for confirmation first; otherwise back follows the return target as
        // the back button does.
        if (activity != null && activity.isChanged()) {
            showExitDialog();
        } else if (TextUtils.isEmpty(returnTarget)) {
            exitEditor();
        } else {
            // Finishes the host directly, so exitEditor and activity.exit() are not called on this
            // path.
            hostActivity.finish();
        }
    }

    /**
     * 初始化数据
     */
    @Override
    protected void initData() {
        super.initData();
        bitmapHistory = new ArrayList<>();
        savedPaths = new ArrayList<>();
        tempPaths = new ArrayList<>();
        // The host must be an EditImageActivity, or this cast throws ClassCastException.
        activity = (EditImageActivity) hostActivity;
        filePath = activity.getPhotoPath();
        returnTarget = activity.getPath();
        sourceType = activity.getSource();
        uriString = activity.getUri();

        WindowManager wm = hostActivity.getWindowManager();
        // Full display width in pixels; each bottom-bar entry gets width / 5.5, e.g. 1080 / 5.5 =
        // 196.36, truncated to 196 px, so about five and a half entries fit across.
        int width = wm.getDefaultDisplay().getWidth();

        //底部栏各操作的布局适配
        android.widget.LinearLayout.LayoutParams layoutParams =
                new android.widget.LinearLayout.LayoutParams((int) (width / 5.5), android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);


        // One LayoutParams instance is set on all twenty-two icons and labels, so they all share
        // the same width.
        funIcon.setLayoutParams(layoutParams);
        funText.setLayoutParams(layoutParams);
        squareIcon.setLayoutParams(layoutParams);
        squareText.setLayoutParams(layoutParams);
        textIcon.setLayoutParams(layoutParams);
        textLabel.setLayoutParams(layoutParams);
        stickerIcon.setLayoutParams(layoutParams);
        stickerText.setLayoutParams(layoutParams);
        filterIcon.setLayoutParams(layoutParams);
        filterText.setLayoutParams(layoutParams);
        rangeIcon.setLayoutParams(layoutParams);
        rangeText.setLayoutParams(layoutParams);
        rotateIcon.setLayoutParams(layoutParams);
        rotateText.setLayoutParams(layoutParams);
        cropIcon.setLayoutParams(layoutParams);
        cropText.setLayoutParams(layoutParams);
        scrawlIcon.setLayoutParams(layoutParams);
        scrawlText.setLayoutParams(layoutParams);
        focusIcon.setLayoutParams(layoutParams);
        focusText.setLayoutParams(layoutParams);
        perspectiveIcon.setLayoutParams(layoutParams);
        perspectiveText.setLayoutParams(layoutParams);
    }

    /**
     * 加载编辑的图片
     */
    public void loadImage(){

        //如果没有图片, 初始化底部栏
        if(activity.getBitmap() == null) {
            initBottomBar();

            // Order decides the source: the camera cache wins over a file path, and a file path
            // wins over a URI. With none of these, currentBitmap is left as it was.
            if ("camera".equals(sourceType)) {
                currentBitmap = CameraUtils.cachedBitmap;
            } else if (!TextUtils.isEmpty(filePath)) {      // from local
                loadFromPath();
            } else if ("uri".equals(sourceType)) { //from uri
                if (!TextUtils.isEmpty(uriString)) {
                    Uri uri = Uri.parse(uriString);
                    // HiApplication.sharedPath is passed through to the loader along with the
                    // parsed URI.
                    currentBitmap = BitmapUtils.loadBitmapFromUri(activity, uri, HiApplication.sharedPath);
                } else {
                    // A "uri" source with no URI string falls back to the camera cache.
                    currentBitmap = CameraUtils.cachedBitmap;
                }
            }

            // A null or recycled result is not shown, but hideLoading still runs.
            if (currentBitmap != null && !currentBitmap.isRecycled()) {
                // Handing the bitmap to the activity makes later loadImage calls skip loading,
                // because getBitmap() is then non-null.
                activity.setBitmap(currentBitmap);
                showCurrentBitmap();
            }
            hideLoading();
        }
    }

    /**
     * Before the first image every tool entry starts enabled and unselected.
     */
    private void initBottomBar() {
        View[] tools = {funLayout, squareLayout, textLayout, stickerLayout, filterLayout, rangeLayout,
                rotateLayout, cropLayout, scrawlLayout, focusLayout, perspectiveLayout};
        for (View tool : tools) {
            tool.setEnabled(true);
            tool.setSelected(false);
        }
    }

    /**
     * 从图片路径加载图片
     */
    private void loadFromPath() {
        // Decodes the file and rotates it by the EXIF rotation read from the same file, so the
        // preview matches the stored orientation.
        currentBitmap = BitmapUtils.scaleAndRotate(CameraUtils.decodeSafely(hostActivity, filePath), 0,
                CameraUtils.readExifRotation(filePath));
    }

    private void saveImage() {
        // The changed flag is cleared only once the file is written; a failed save leaves it set.
        String baseName = CameraUtils.getTimeStamp();
        String extension = ".jpg";
        // The name is CameraUtils.getTimeStamp() followed by ".jpg", so a new file is written on
        // each save rather than the source being overwritten.
        savedFileName = baseName + extension;

        // With a source path, the file goes to the source's folder: "/sdcard/DCIM/a.jpg" gives
        // "/sdcard/DCIM/". Without one, the app storage path is used.
        String sharePath = TextUtils.isEmpty(filePath) ? CameraUtils.getStoragePath(hostActivity) : filePath.substring(0, filePath.lastIndexOf(File.separator)) + File.separator;
        File newFile = BitmapUtils.saveBitmapToFile(hostActivity, sharePath, savedFileName, currentBitmap);

        // saveBitmapToFile returning null is treated as failure.
        if (newFile != null) {
            activity.setChanged(false);
            Toast.makeText(hostActivity, R.string.pic_save_success, Toast.LENGTH_SHORT).show();
            // Runs only after a successful save, so analytics events are logged once per saved
            // file.
            cleanupTempFiles();
        } else {
            activity.setChanged(true);
            Toast.makeText(this.hostActivity, R.string.pic_save_fail, Toast.LENGTH_SHORT).show();
        }
    }

    private void cleanupTempFiles() {
        // Logs the tag of each edit on the path to the saved bitmap and skips the redo-able tail.
        // offset is the number of steps that could still be redone, bitmapHistory.size() - 1 -
        // historyIndex, clamped at 0. Example: four bitmaps with historyIndex 1 give offset 2, so
        // with five tags only the first three are logged. The tag list is not trimmed when the
        // bitmap history drops its oldest entry, so counting is done from the end.
        int total = savedPaths.size();
        int offset = 0;
        int idx = bitmapHistory.size() - 1 - historyIndex;
        if (idx > offset) {
            offset = idx;
        }
        int end = total - offset;

        for (int i = 0; i < end; i++) {
            String path = savedPaths.get(i);
            Analytics.getInstance().logEvent(path);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sizes the preview frame to the bitmap's aspect and then shows the bitmap; nothing happens
     * when currentBitmap is null.
     */
    public void showCurrentBitmap() {
        if (currentBitmap != null) {
            if (currentBitmap != null) {
                imageWidth = currentBitmap.getWidth();
                imageHeight = currentBitmap.getHeight();
            }
            // Posting to the view defers the fit calculation until after layout, when
            // getMeasuredWidth/Height hold real values rather than 0.
            previewLayout.post(new Runnable() {
                @Override
                public void run() {
                    hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CameraUtils.calculateFitSize(previewLayout.getMeasuredWidth(), previewLayout.getMeasuredHeight(), previewLayout, previewContainer, imageWidth, imageHeight);
                        }
                    });
                }
            });

            // A bitmap recycled by pushHistory's trimming is not handed to the view.
            if (currentBitmap != null && !currentBitmap.isRecycled()) {
                previewView.setImageBitmap(currentBitmap);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // While exiting or marked hidden, every tap is dropped, including back and save.
        if (exiting) {
            return;
        }
        if (hidden) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_back:
            case R.id.tv_back:
                //后退, 退出编辑页面
                if (activity != null && activity.isChanged()) {
                    showExitDialog();
                } else {
                    if (TextUtils.isEmpty(returnTarget)) {
                        exitEditor();
                    } else {
                        hostActivity.finish();
                    }
                }
                break;
            case R.id.iv_laststep:
                //修改上一步
                undo();
                break;
            case R.id.iv_nextstep:
                //下一步
                redo();
                break;
            case R.id.iv_save_share:
                if (exiting || hidden) {
                    break;
                }
                exiting = false;//不进入退出模式
                saveImage();
                // Result 100 is set and the activity finishes only when saving succeeded.
                if (!activity.isChanged()) {
                    hostActivity.setResult(100);
                    hostActivity.finish();
                }
                break;
            /////////////////底部栏的各自编辑操作//////////////////////////
            case R.id.ll_crop: //裁剪
                // Every tool case follows one pattern: create a fresh tool fragment, open it with
                // its finish tag, which becomes lastEditTag and later an analytics tag, and log a
                // page-view event.
                currentMode = new CropFragment();
                switchMode(currentMode, "edit_crop_finish");
                Analytics.getInstance().logEvent("EditCrop_PV");
                break;
            case R.id.ll_filter://滤镜
                currentMode = new CandyFilterFragment();
                switchMode(currentMode, "edit_filter_finish");
                Analytics.getInstance().logEvent("EditFilter_PV");
                break;
            case R.id.ll_focus: //焦点
                currentMode = new BlurFragment();
                switchMode(currentMode, "edit_blur_finish");
                Analytics.getInstance().logEvent("EditBlur_PV");
                break;
            case R.id.ll_fun:
                // Clearing the preference keeps the badge hidden on later onResume calls too.
                PreferenceHelper.putBoolean(hostActivity, "edit_show_fun_red", false);
                funRedDot.setVisibility(View.GONE);
                // With the companion app installed, it is opened directly; otherwise a download
                // guide is shown inside this activity.
                if (ComponentInitializer.isFunAppInstalled(hostActivity)) {//安装了有趣相机
                    String path = filePath;
                    Intent editIntent = null;//传路径到有趣相机
                    // The edit intent is built only when there is a file path; with an empty path,
                    // null is passed to startAppOrPackage.
                    if (!TextUtils.isEmpty(path)) {
                        Uri uri = Uri.parse("hawk://edit_photo");
                        editIntent = new Intent(Intent.ACTION_VIEW, uri);
                        editIntent.putExtra("path", path);
                        editIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                    PlayStoreUtil.startAppOrPackage(hostActivity, editIntent, "com.selfiecamera.sweet.selfie.camera");

                    Bundle bundle = new Bundle(3);
                    bundle.putString("event_name", "Diversion_PV");
                    // Source code 32 and isOpenApp "2" go into the Diversion_PV event for this
                    // entry.
                    bundle.putString("source", activity.getSourceCode(32));
                    bundle.putString("isOpenApp", "2");
                    Analytics.getInstance().logEvent(bundle);

                } else {//没有安装有趣相机
                    // Assumes the host is a FragmentActivity to reach the support FragmentManager.
                    FragmentActivity fragmentActivity = (FragmentActivity) hostActivity;
                    FragmentTransaction fragmentTransaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
                    Fragment fragment = DownloadGuideFragment.newInstance();
                    fragmentTransaction.add(R.id.container, fragment, DownloadGuideFragment.TAG);
                    fragmentTransaction.addToBackStack(null);
                    // The guide is added to the back stack, so back removes it;
                    // commitAllowingStateLoss lets the commit go through even after state has been
                    // saved.
                    fragmentTransaction.commitAllowingStateLoss();

                }
                // Logged in both branches, whether the app was opened or the guide shown.
                Analytics.getInstance().logEvent("EditSticker_PV");//贴纸
                break;
            case R.id.ll_perspective://透视
                currentMode = new PerspectiveFragment();
                switchMode(currentMode, "edit_tilt_finish");
                Analytics.getInstance().logEvent("EditTilt_PV");
                break;
            case R.id.ll_range://色阶
                currentMode = new RangeEditFragment();
                switchMode(currentMode, "edit_adjust_finish");
                Analytics.getInstance().logEvent("EditAdjust_PV");
                break;
            case R.id.ll_rotate://旋转
                currentMode = new RotatePicFragment();
                switchMode(currentMode, "edit_rotate_finish");
                Analytics.getInstance().logEvent("EditRotate_PV");
                break;
            case R.id.ll_scrawl://涂鸦
                currentMode = new DoodleFragment();
                switchMode(currentMode, "edit_brush_finish");
                Analytics.getInstance().logEvent("EditBrush_PV");
                break;
            case R.id.ll_square: //边框
                currentMode = new SquareFragment();
                switchMode(currentMode, "edit_square_finish");
                Analytics.getInstance().logEvent("EditSquare_PV");
                break;
            case R.id.ll_sticker: //贴纸
                currentMode = new com.zalvilor.android.hicamera.edit.mode.sticker.StickerEditFragment();
                switchMode(currentMode, "edit_stamp_finish");
                Analytics.getInstance().logEvent("EditStamp_PV");
                break;
            case R.id.ll_text: //文字
                currentMode = new TextFragment();
                switchMode(currentMode, "edit_text_finish");
                Analytics.getInstance().logEvent("EditText_PV");
                break;
        }
    }

    /**
     * Swaps to the idle redo icon and blocks taps; enableNextStep reverses both.
     */
    private void disableNextStep() {
        nextStepIcon.setImageResource(R.drawable.edit_nextstep);
        nextStepIcon.setEnabled(false);
    }

    /**
     * 下一步, 恢复被撤销的操作
     */
    private void redo() {
        // Moves one step forward if possible. Example: three states at index 1 move to index 2;
        // the second check then sees the last position and turns redo off again, leaving undo on.
        edited = true;
        if (historyIndex < bitmapHistory.size() - 1) {
            historyIndex++;
            currentBitmap = bitmapHistory.get(historyIndex);
            // Only the displayed bitmap is replaced; pushHistory is not called, so the history is
            // left unchanged.
            activity.setBitmapOnly(currentBitmap);
            showCurrentBitmap();
            enableNextStep();
            enableLastStep();
        }
        if (historyIndex == bitmapHistory.size() - 1) {
            disableNextStep();
            enableLastStep();
        }
    }

    /**
     * 上一步, 撤销当前操作
     */
    private void undo() {
        // Moves one step back and re-enables redo. Reaching index 0 disables undo, and at index 0
        // a tap changes nothing else but still sets edited.
        edited = true;
        if (historyIndex > 0) {
            historyIndex--;
            currentBitmap = bitmapHistory.get(historyIndex);
            activity.setBitmapOnly(currentBitmap);
            showCurrentBitmap();
            enableNextStep();
        }
        if (historyIndex == 0) {
            disableLastStep();
        }
    }

    private void enableNextStep() {
        nextStepIcon.setImageResource(R.drawable.edit_nextstep_pressed);
        nextStepIcon.setEnabled(true);
    }

    private void enableLastStep() {
        lastStepIcon.setImageResource(R.drawable.edit_laststep_pressed);
        lastStepIcon.setEnabled(true);
    }

    private void disableLastStep() {
        lastStepIcon.setImageResource(R.drawable.edit_laststep);
        lastStepIcon.setEnabled(false);
    }

    /**
     * 弹出退出编辑弹框
     */
    private void showExitDialog() {
        // The second argument is false for this dialog; its title and content use the settings
        // text color.
        final CommonDialog dialog = new CommonDialog(hostActivity, false);
        dialog.setTitleAndColor(getResources().getString(R.string.warn_to_save_title), getResources().getColor(
                R.color.setting_text_color));
        dialog.setContentAndColor(getResources().getString(R.string.warn_to_save_content), getResources().getColor(
                R.color.setting_text_color));
        dialog.setIconVisibility(View.GONE);

        // Cancel only closes the dialog; the edits and the changed flag stay as they were.
        View.OnClickListener laterClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        };
        dialog.setLaterButton(getResources().getString(R.string.cancel), laterClickListener);

        View.OnClickListener homemeClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Exits without saving, so the unsaved edits are dropped.
                exitEditor();
                dialog.dismiss();
            }
        };
        dialog.setConfirmButton(getResources().getString(R.string.exit), homemeClickListener);
        // Any exception from show() is swallowed, so the back tap then has no effect.
        try {
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Opens a tool fragment over the editor and records nextSavedPath as the tag for the edit it
     * will produce.
     */
    public void switchMode(BaseFragment fragment, String nextSavedPath) {
        // The tag is stored before the tool exists, so pushHistory can attach it to whatever
        // bitmap comes back next.
        lastEditTag = nextSavedPath;
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // The mode is added over the editor, not swapped in, so the editor's views and history
        // stay alive underneath. The editor is hidden meanwhile, so keys go to the mode; the
        // back stack entry lets back close the mode and show the editor again.
        transaction.add(R.id.content, fragment, fragment.getClass().getName());
        transaction.hide(this);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Takes the activity's current bitmap as a new history state and shows it; with the activity
     * already gone after exit, nothing happens.
     */
    public void applyEditResult() {
        if (activity != null) {
            currentBitmap = activity.getBitmap();
            pushHistory();
            showCurrentBitmap();
        }
    }

    /**
     * Appends currentBitmap as the newest state and keeps historyIndex on it. Example from empty:
     * A gives size 1 and index 0; B gives size 2 and index 1, enabling undo and save; C and D
     * reach index 3; E drops A, giving [B, C, D, E] with index 3.
     */
    private void pushHistory() {
        if (edited) {
            // After an undo, a new edit replaces the redo branch. From [B, C, D, E] at index 1, E
            // and D are removed with their last two tags and recycled, leaving [B, C].
            while (historyIndex < bitmapHistory.size() - 1) {
                Bitmap bmp = bitmapHistory.remove(bitmapHistory.size() - 1);
                if (savedPaths.size() > 0) {
                    savedPaths.remove(savedPaths.size() - 1);
                }
                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle();
                }
            }
            // After the loop, historyIndex is the last position, or 0 with an empty list, so this
            // test always passes and redo is turned off.
            if (historyIndex == 0 || bitmapHistory.size() == 1 || historyIndex == bitmapHistory.size() - 1) {
                disableNextStep();
            }
        }
        // At the cap of four, the oldest bitmap is dropped and historyIndex stays 3, which now
        // points at the added one.
        if (bitmapHistory.size() >= historyLimit + 2) {
            bitmapHistory.remove(0);
            bitmapHistory.add(currentBitmap);
        } else {
            bitmapHistory.add(currentBitmap);
            // The first state ever pushed stays at index 0; each later push moves the index onto
            // the new last entry.
            if (bitmapHistory.size() > 1) {
                historyIndex += 1;
            }
        }
        // Tags are added only while lastEditTag is set, so the tag list can hold fewer entries
        // than the bitmap history.
        if (!TextUtils.isEmpty(lastEditTag)) {
            savedPaths.add(lastEditTag);
        }
        // Undo and save become usable only once there is an earlier state to return to.
        if (historyIndex > 0) {
            enableLastStep();
            saveShareIcon.setEnabled(true);
            saveShareIcon.setImageResource(R.drawable.layout_edit_sticker_save);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back to the editor, for example after the companion app or the download guide,
        // makes taps work again.
        exiting = false;//处于退出过程中 改为false
        // Defaults to true, so the badge shows until the fun entry is first tapped.
        boolean isShow = PreferenceHelper.getBoolean(hostActivity, "edit_show_fun_red", true);
        if (isShow) {
            funRedDot.setVisibility(View.VISIBLE);
        } else {
            funRedDot.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Leaves the editor through the activity; a second call, or a call while hidden, returns
     * early.
     */
    public void exitEditor() {
        if (exiting || hidden) {
            return;
        }
        exiting = true;//进入退出状态
        currentMode = null;
        activity.exit();
        // Clearing the reference makes handleBack and the back button skip the unsaved-changes
        // check afterwards.
        activity = null;
    }

    /**
     * Only clears the hidden flag; being hidden by switchMode does not set it here.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            this.hidden = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While a tool is open, it alone decides how keys are handled, and its return value is
        // passed straight back.
        if (currentMode != null) {
            return currentMode.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    // 清空current_mode
    public void clearCurrentMode() {
        // Without this, keys would keep going to a tool that has already closed.
        currentMode = null;
    }
}
