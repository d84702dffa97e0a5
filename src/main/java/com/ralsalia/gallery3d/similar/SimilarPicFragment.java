/*
 * Starts a similar-photo scan when the view is created, spinning a magnifier animation and showing
 * found/total progress until the scanner's onEnd delivers groups. Non-empty groups fill a grid
 * through SimilarGroupAdapter, where rows of view type 0 span the full width. Empty results show
 * the no-content layout instead. updateDeleteButton recounts adapter.getAllPhotos into
 * selectedGroups and enables the delete button only when that count is positive; a confirmed
 * delete removes each file and its adapter entry. Tapping a photo stacks SimilarBrowseFragment,
 * which reads this fragment's groups and reports checkbox changes back through removePhoto.
 */
package com.ralsalia.gallery3d.similar;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bramerel.cleaner.scan.ScanResult;
import com.bramerel.cleaner.scan.Scanner;
import com.bramerel.cleaner.util.ImageGroup;
import com.bramerel.cleaner.util.ImageItem;
import com.bramerel.cleaner.util.ImageUtils;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.analytics.Analytics;
import com.ralsalia.gallery3d.app.GalleryAppImpl;
import com.ralsalia.gallery3d.app.adapter.SimilarGroupAdapter;
import com.ralsalia.gallery3d.app.fragment.GalleryFragment;
import com.ralsalia.gallery3d.image.ImageUtil;
import com.ralsalia.gallery3d.util.ComponentInitializer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Scans for similar photos, shows them as a grid of groups, and deletes the photos chosen.
 * SimilarPicActivity and SimilarBrowseFragment find this instance by TAG.
 */
public class SimilarPicFragment extends GalleryFragment implements View.OnClickListener {


    /**
     * Holds the full class name, unlike the simple name used by SimilarBrowseFragment.TAG. The
     * activity adds this fragment under it and the browse fragment looks it up by it.
     */
    public static String TAG = SimilarPicFragment.class.getName();

    /**
     * Stays true until a scan reports progress. It only chooses which scan-time event name is
     * logged.
     */
    private boolean firstScan = false;
    private RecyclerView recyclerView;
    private SimilarGroupAdapter adapter;
    private Button deleteButton;
    private ValueAnimator rotateAnimator;
    private TextView statusText;
    /**
     * Holds image items: the list that adapter.getAllPhotos returned at the last
     * updateDeleteButton call. Its size is shown on the button and logged on delete.
     */
    private List<ImageItem> selectedGroups;
    private boolean scanDone = false;           // 扫描是否结束
    private boolean hasResults = false;         // 是否发现相似照片
    private boolean deleteDone = false;         // 是否删除完成
    private View phoneImage, magnifierImage, magnifierLayout, searchLayout;

    /**
     * Built in startScan, then cancelled and cleared in onDestroy.
     */
    Scanner scanner;
    /**
     * Taken from onProgress and used as the denominator in the status text.
     */
    int totalCount;
    final int animDuration = 2000;      //动画限制时常，一直旋转

    /**
     * Reset on every onProgress call, so the logged scan time runs from the latest progress report
     * to onEnd.
     */
    private long scanStartTime;
    private long resumeTime;


    public SimilarPicFragment() {
    }

    public static SimilarPicFragment newInstance() {
        Bundle bundle = new Bundle();
        SimilarPicFragment fragment = new SimilarPicFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View localView = inflater.inflate(R.layout.fragment_similar_pic, container, false);
        Toolbar toolbar = (Toolbar) localView.findViewById(R.id.toolbar);

        Activity activity = getActivity();
        if (activity != null) {
            activity.setActionBar(toolbar);
            ActionBar actionBar = activity.getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.back);
            actionBar.setTitle(R.string.clean_similar_pics);
        }

        // rootLayout is the no-content view, shown when the scan finds nothing or every group has
        // been deleted.
        rootLayout = (RelativeLayout) localView.findViewById(R.id.no_content_moments);
        recyclerView = (RecyclerView) localView.findViewById(R.id.recycler_view);
        deleteButton = (Button) localView.findViewById(R.id.btn_delete);
        phoneImage = localView.findViewById(R.id.img_phone);
        magnifierImage = localView.findViewById(R.id.img_magnifier);
        magnifierLayout = localView.findViewById(R.id.layout_magnifier);
        searchLayout = localView.findViewById(R.id.rel_search_layout);
        statusText = (TextView) localView.findViewById(R.id.tv_similar_text);
        return localView;
    }


    private void startRotation() {
        // Cancelling the previous animator first keeps only one running, since onProgress may call
        // this repeatedly.
        stopRotation();
        final LinearInterpolator interpolator = new LinearInterpolator();
        rotateAnimator = ObjectAnimator.ofFloat(magnifierLayout, "rotation", 0f, -360f);//这个键值见ObjectAnimator.rotation的opertety
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setDuration(animDuration).setStartDelay(0);
        rotateAnimator.setInterpolator(interpolator);
        rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated angle runs from 0 to -360, so value runs from 0 to 360 and the
                // magnifier image turns opposite to its layout.
                Float value = -(Float)animation.getAnimatedValue();
                magnifierImage.setRotation(value);
                // Phone alpha falls linearly from 1 at 0 degrees to 0.65 at 180, then climbs back
                // to 1 at 360. At 90 it is 1 - 0.5*0.35 = 0.825.
                phoneImage.setAlpha( value < 180f ? 1f - value/180f*0.35f : (value - 180f)/180f*0.35f + 0.65f);
            }
        });
        rotateAnimator.start();
    }

    public void stopRotation() {
        if(rotateAnimator != null) {
            rotateAnimator.cancel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing key counts as a first scan.
        firstScan = getPrefs().getBoolean("first_scan_flag", true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new Scanner is started each time the view is created.
        startScan();
    }

    @Override
    public void onStart() {
        super.onStart();
        resumeTime = System.currentTimeMillis();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Page time is the milliseconds from the last onStart to this onStop, logged as a string.
        Analytics.getInstance().logEvent("similar_page_time", "pageTime", System.currentTimeMillis() - resumeTime + "");

    }

    private void startScan() {
        scanner = new Scanner.Builder()
                .setContext(GalleryAppImpl.getInstance().getApplicationContext())
                .setListener(new Scanner.Listener() {

                    @Override
                    public void onProgress(int i) {
                        scanStartTime = System.currentTimeMillis();
                        // The first-scan flag is cleared only on progress, so a scan that never
                        // reports progress leaves it true.
                        getPrefs().edit().putBoolean("first_scan_flag", false).apply();
                        startRotation();
                        totalCount = i;
                    }

                    @Override
                    public void onResult(ScanResult scanResult) {
                        // Once the fragment is detached, getResources and the views cannot be
                        // used, so the progress text is skipped.
                        if (getActivity() == null || !isAdded()) {
                            return;
                        }
                        int max = scanResult.index;
                        // Example: index 12 with totalCount 40 puts "12/40" into the status
                        // string.
                        String text = String.format(getResources().getString(R.string.search_similar_pictures_text), max + "/" + totalCount);
                        statusText.setText(text);
                    }

                    @Override
                    public void onEnd(List<ImageGroup> groups) {
                        String timeAction = firstScan ? "similar_first_scan_time" : "similar_scan_time";
                        Analytics.getInstance().logEvent(timeAction, "consumedTime", formatDuration(System.currentTimeMillis() - scanStartTime));
                        // Timing and scanDone are recorded before the attachment check, so they
                        // happen even when the groups are then dropped.
                        scanDone = true;
                        if (getActivity() == null || !isAdded()) {
                            return;
                        }
                        if (groups != null && !groups.isEmpty()) {
                            hasResults = true;
                            setupGrid(groups);
                            showResultState();
                            // Must run before the count is logged, because it is what fills
                            // selectedGroups; logging first would read a null list.
                            updateDeleteButton();
                            Analytics.getInstance().logEvent("similar_result_photos_count", "result", selectedGroups.size() + "");
                        } else {
                            Analytics.getInstance().logEvent("similar_result_photos_count", "result", "0");
                            showEmptyState();
                        }
                        addLayoutListener();
                        stopRotation();
                    }
                })
                .build();
        scanner.startScan();
    }

    private void showEmptyState() {
        rootLayout.setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
    }

    private void showResultState() {
        recyclerView.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
    }


    private void setupGrid(List<ImageGroup> groups) {
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), ComponentInitializer.spanCount, GridLayoutManager.VERTICAL, false);

        // Example: with a spanCount of 4, a row of view type 0 fills all 4 columns while every
        // other cell takes 1.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Reads the adapter field at layout time; the field is assigned below, before the
                // grid first lays out.
                if (adapter.groups != null && adapter.getItemViewType(position) == 0) {
                    return ComponentInitializer.spanCount;
                } else {
                    return 1;
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SimilarGroupAdapter(this);
        adapter.setGroups(groups);
        recyclerView.setAdapter(adapter);
        adapter.setItemClickListener(new SimilarGroupAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // When the position has no photo, getPhoto returns null and the click is ignored.
                ImageItem photoItem = adapter.getPhoto(position);
                if (photoItem != null) {
                    SimilarBrowseFragment browseFragment = SimilarBrowseFragment.newInstance(photoItem.path);
                    browseFragment.setHasOptionsMenu(true);
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction localFragmentTransaction = fm.beginTransaction();
                    // The browse page is added over this fragment in the same container rather
                    // than replacing it, so the grid and its adapter stay alive underneath.
                    localFragmentTransaction.add(R.id.album_page_container, browseFragment, SimilarBrowseFragment.TAG);
                    // Putting it on the back stack lets back, or the browse page's home button,
                    // pop it off.
                    localFragmentTransaction.addToBackStack(null);
                    // Allows the commit even after the activity has saved its state, at the cost
                    // of losing the transaction on restore.
                    localFragmentTransaction.commitAllowingStateLoss();
                    Analytics.getInstance().logEvent("similar_room_photos");
                }
            }

            @Override
            public void onSelectedClick(View view, int position) {
                // Toggles, then recounts so the button text and its click listener follow the
                // change.
                adapter.toggleSelected(position);
                updateDeleteButton();
            }
        });
    }


    @Override
    public void refreshAdapter() {}

    public void loadThumbnail(final String sourcePath, final ImageView imageView) {
        // thumbnail(0.1f) first shows a load at a tenth of the target size while the full image
        // loads, and both use the full disk cache.
        Glide.with(getContext())
                .load(new File(sourcePath))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .thumbnail(0.1f)
                .into(imageView);
    }


    /**
     * Registers a layout listener that removes itself on the first layout pass. It uses the Jelly
     * Bean removal method where available and the older name before that.
     */
    private void addLayoutListener() {
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    public void onGlobalLayout() {
                        if (ImageUtil.isJellyBeanOrLater()) {
                            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
    }


    public void updateDeleteButton() {
        try {
            // Any exception, such as the one a null adapter causes here, is caught below and
            // leaves the button as it was.
            selectedGroups = adapter.getAllPhotos();
            int num = selectedGroups.size();
            // With no photos the listener is removed, so tapping the button does nothing; with at
            // least one, taps reach onClick here.
            if(num <= 0) {
                deleteButton.setBackgroundColor(getResources().getColor(R.color.similar_delete_button_bg_color));
                deleteButton.setOnClickListener(null);
            }else {
                deleteButton.setBackgroundColor(getResources().getColor(R.color.similar_delete_button_select_color));
                deleteButton.setOnClickListener(this);
            }
            // The count is passed as text, so with 3 photos the delete label is formatted with
            // "3".
            String text = String.format(getResources().getString(R.string.similar_delete_pic_button), num+"");
            deleteButton.setText(text);
        } catch (Exception unused) {
        }
    }


    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.message_delete_photos);
        builder.setTitle(R.string.delete);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int v) {
                // Recounting after the delete makes the button show the new count.
                deleteSelected();
                updateDeleteButton();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int v) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_delete:
                confirmDelete();
                break;
            default:
                break;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                FragmentManager fm = getFragmentManager();
                if (fm != null) {
                    // While the browse page is shown, home returns false so this fragment does not
                    // finish the activity, and the browse fragment's handler pops it instead.
                    Fragment browseFragment = fm.findFragmentByTag(SimilarBrowseFragment.TAG);
                    if (browseFragment == null) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.finish();
                            return isHandled;
                        }
                    }
                    return isHandled;
                }
                break;
            // Select and clear change the adapter, then the button is recounted even when the
            // adapter is null.
            case R.id.action_select_all:
                if (adapter != null) {
                    adapter.selectAll();
                }
                updateDeleteButton();
                isHandled = true;
                break;
            case R.id.action_unselect_all:
                if (adapter != null) {
                	adapter.clearSelection();
                }
                updateDeleteButton();
                isHandled = true;
                break;
        }
        // Every path that reaches here returns true, including ids that no case matches.
        return true;
    }

    private void deleteSelected() {
        // The logged count is the size from the last recount, not the list deleted below.
        if(selectedGroups != null) {
            Analytics.getInstance().logEvent("similar_delete_photos_count", "result", selectedGroups.size() + "");
            deleteDone = true;
        }
        if(adapter == null) {
            return;
        }
        List<ImageItem> items = adapter.getAllPhotos();
        for(ImageItem item : items) {
            ImageUtils.deleteImage(getContext(), item.path);
            adapter.removePhoto(item);
        }

        // When no groups remain, the no-content view shows and the delete button is hidden.
        if(adapter.getGroups().isEmpty()) {
            rootLayout.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);
        }
        // The toast shows whenever the adapter exists, even if the deleted list was empty.
        Toast.makeText(galleryActivity, R.string.similar_delete_success, Toast.LENGTH_SHORT).show();

    }

    public List<ImageGroup> getSelectedGroups() {
        // Null until a scan has produced results, since the adapter is only created then.
        return (adapter != null) ? adapter.getGroups() : null;
    }

    public List<ImageItem> getSelectedPhotos() {
        // Flattens the groups in their order. Groups of 3 and 2 photos give 5 items, and the first
        // photo of the second group sits at index 3.
        List<ImageItem> imageItemList = new ArrayList<>();
        List<ImageGroup> groups = getSelectedGroups();
        if (groups == null) {
            // Null rather than an empty list signals that there is no adapter, and
            // SimilarBrowseFragment then shows no pages.
            imageItemList = null;
        }else {
            for(ImageGroup group : groups) {
                imageItemList.addAll(group.getItems());
            }
        }
        return imageItemList;
    }

    public void removePhoto(ImageItem item) {
        if(adapter != null) {
            // Called from a browse page's checkbox after the item's flag has changed; the adapter
            // redraws that photo and the button is recounted.
            adapter.refreshPhoto(item);
        }
        updateDeleteButton();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(scanner != null) {
            scanner.cancel();
            scanner.clear();
        }
        stopRotation();

        // The scan outcome is success only if onEnd ran. The delete outcome is logged only when
        // results were found, with success meaning a confirmed delete ran.
        String result1 = scanDone ? "success" : "interrupted";
        Analytics.getInstance().logEvent("similar_scan_result", "result", result1);

        if(hasResults) {
            String result2 = deleteDone ? "success" : "interrupted";
            Analytics.getInstance().logEvent("similar_delete_result", "result", result2);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops the items already in the menu before the similar menu is inflated.
        menu.clear();
        inflater.inflate(R.menu.similar, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }


    private SharedPreferences getPrefs() {
        // An app-private preferences file that holds first_scan_flag.
        return galleryActivity.getSharedPreferences("SimilarPic", Context.MODE_PRIVATE);
    }

    private String formatDuration(long duration) {
        // Upper bounds are exclusive: 4999 ms falls in the first bucket, while 5000 and 7500 both
        // give "5s-10s".
        if(duration < 5000) {
            return "5s以内";
        }else if(duration < 10000) {
            return "5s-10s";
        }else if(duration < 20000) {
            return "10s-20s";
        }else if(duration < 60000) {
            return "20s-60s";
        }else if(duration < 120000) {
            return "60s-120s";
        }else {
            return "大于120s";
        }
    }
}
