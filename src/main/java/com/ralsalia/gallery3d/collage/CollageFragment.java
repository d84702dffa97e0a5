/*
 * Hosts the collage editor screen. It reads the piece count and photo paths from the activity's
 * intent, builds a presenter over the PuzzleView, and feeds the presenter's layouts for that count
 * into a template list. Taps on the template list, the two tab buttons and the two border seek
 * bars are all routed here. Layout and border changes go on to the presenter, and the tab taps
 * toggle which panel is shown. A replacement photo path arriving through the intent or an activity
 * result is passed to the presenter, and leaving the screen returns the current photo list to the
 * caller.
 */
package com.ralsalia.gallery3d.collage;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.fragment.GalleryFragment;
import com.ralsalia.gallery3d.collage.adapter.PuzzleTemplateAdapter;
import com.ralsalia.gallery3d.collage.presenter.CollagePresenter;
import com.ralsalia.gallery3d.collage.presenter.CollagePresenterImpl;
import com.ralsalia.gallery3d.collage.puzzle.PuzzleView;
import com.ralsalia.gallery3d.util.ComponentInitializer;

import java.util.List;

public class CollageFragment extends GalleryFragment
        implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Created in onViewCreated. Every later handler calls it, so they all rely on the view having
     * been created first.
     */
    private CollagePresenter controller;
    private PuzzleView puzzleView;
    private PuzzleListView puzzleList;
    private PuzzleTemplateAdapter templateAdapter;
    private LinearLayout selectTemplatesButton;
    private LinearLayout selectBordersButton;
    private LinearLayout seekBarLayout;
    private SeekBar outBorderSeekBar;
    private SeekBar inBorderSeekBar;
    private TextView templateLabel;
    private TextView borderLabel;
    private ImageView templateImage;
    private ImageView borderImage;
    private Menu menu = null;
    /**
     * Number of photos in the collage, from the piece_size extra, or 0 when it is absent. It also
     * picks the adapter's thumbnail set.
     */
    private int pieceSize = 0;
    private List<String> photoPaths;
    /**
     * Gap between template thumbnails in dp, converted to pixels by dpToPx in onViewCreated.
     */
    private int dividerDp = 6;
    private String piecePath = null;
    private boolean backTag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the extras are read here, because the views and the presenter do not exist yet.
        Intent intent = galleryActivity.getIntent();
        pieceSize = intent.getIntExtra("piece_size", 0);
        photoPaths = intent.getStringArrayListExtra("photo_path");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_collage_process, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        galleryActivity.setToolbar(toolbar, false);
        puzzleView = view.findViewById(R.id.puzzle_view);
        puzzleList = view.findViewById(R.id.puzzle_list);
        selectTemplatesButton = view.findViewById(R.id.select_templates);
        selectBordersButton = view.findViewById(R.id.select_borders);
        seekBarLayout = view.findViewById(R.id.seekBar_layout);
        outBorderSeekBar = view.findViewById(R.id.change_outborder);
        inBorderSeekBar = view.findViewById(R.id.change_inborder);
        templateLabel = view.findViewById(R.id.template);
        borderLabel = view.findViewById(R.id.border);
        templateImage = view.findViewById(R.id.template_image);
        borderImage = view.findViewById(R.id.border_image);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        templateAdapter = new PuzzleTemplateAdapter(getActivity());
        // The template type is set before the layouts, so getView indexes the right thumbnail
        // array as soon as data arrives.
        templateAdapter.setTemplateType(pieceSize);
        // The presenter is given the photos, builds the puzzle, then loads the images, in that
        // order, before layouts are requested for the same piece count.
        controller = new CollagePresenterImpl(galleryActivity, this, puzzleView);
        controller.setPhotos(pieceSize, photoPaths);
        controller.initPuzzle();
        controller.loadPhotos();
        templateAdapter.setPuzzleLayouts(controller.getPuzzleLayouts(pieceSize));
        puzzleList.setAdapter(templateAdapter);
        // For example, 6 dp at density 2.0 gives 12 px.
        puzzleList.setDividerWidth(dpToPx(dividerDp));
        puzzleList.setOnItemClickListener(this);
        selectTemplatesButton.setOnClickListener(this);
        selectBordersButton.setOnClickListener(this);
        outBorderSeekBar.setOnSeekBarChangeListener(this);
        inBorderSeekBar.setOnSeekBarChangeListener(this);

    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only when the result carries a piece_path extra; the request and result codes are
        // not checked.
        if (data != null) {
            if (data.getStringExtra("piece_path") != null) {
                loadPiece(data.getStringExtra("piece_path"));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // If the path to load photo is not null , than load it
        Intent intent = galleryActivity.getIntent();
        // The activity intent is read on every resume. Each handled extra is removed, so a later
        // resume does not replace the photo again.
        if (intent != null) {
            if (intent.hasExtra("piece_path")) {
                piecePath = intent.getStringExtra("piece_path");
                loadPiece(piecePath);
                // Redraws the template thumbnails after the photo swap.
                templateAdapter.notifyDataSetChanged();
                intent.removeExtra("piece_path");
            } else if (intent.hasExtra("back_tag")) {
                backTag = intent.getBooleanExtra("back_tag", false);
                intent.removeExtra("back_tag");
            }
        }
    }

    private void loadPiece(String piecePath) {
        controller.replacePhoto(piecePath);
    }

    @Override
    public void onUpdate() {
        if (templateAdapter != null) templateAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items from an earlier inflate from being duplicated. The menu is
        // kept so onConfigurationChanged can close it.
        menu.clear();
        inflater.inflate(R.menu.collage, menu);
        this.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays false for items other than home and save, so those fall through to other handlers.
        boolean processed = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                galleryActivity.onBackPressed();
                processed = true;
                break;
            case R.id.action_save:
                // The saving notice is sent to the activity's handler before savePuzzle runs, with
                // code 1016 and the saving text as its object.
                Message message = Message.obtain();
                message.what = 1016;
                message.obj = galleryActivity.getString(R.string.saving_image);
                galleryActivity.handler.sendMessage(message);
                controller.savePuzzle();
                processed = true;
                break;
        }
        return processed;
    }

    @Override
    public boolean handleBack() {
        // Hands back the photo list under path_list with RESULT_OK and finishes the activity.
        // Returning true marks the back press as consumed.
        Intent intent = new Intent().putStringArrayListExtra("path_list", puzzleView.getPhotoList());
        galleryActivity.setResult(Activity.RESULT_OK, intent);
        galleryActivity.finish();
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // menu is null until onCreateOptionsMenu has run.
        if (menu != null) {
            menu.close();
        }
    }

    @Override
    protected void updateOptionsMenu() {
        ActionBar actionBar = galleryActivity.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            actionBar.setTitle(R.string.collage);
        }
    }

    @Override
    public void onClick(View v) {
        // The two buttons act as tabs. Templates shows the list and hides the seek bars, and
        // borders does the opposite. Each swaps the label colors, the alpha (1.0 for the active
        // tab, 0.7 for the inactive one) and the focused icon.
        switch (v.getId()) {
            case R.id.select_templates:
                puzzleList.setVisibility(View.VISIBLE);
                seekBarLayout.setVisibility(View.GONE);
                templateLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.collage_select_color));
                borderLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                borderLabel.setAlpha((float) 0.7);
                templateLabel.setAlpha((float) 1.0);
                templateImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_collage_templates_24px_foucs));
                borderImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_collage_borders_24px));
                break;
            case R.id.select_borders:
                puzzleList.setVisibility(View.GONE);
                seekBarLayout.setVisibility(View.VISIBLE);
                templateLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                borderLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.collage_select_color));
                templateLabel.setAlpha((float) 0.7);
                borderLabel.setAlpha((float) 1.0);
                templateImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_collage_templates_24px));
                borderImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_collage_borders_24px_foucs));
                break;
        }
    }

    @Override

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Both bars use the same mapping: progress divided by 100, times dipToPx(20), truncated,
        // plus minBorderWidth truncated. For example, progress 0 gives just the minimum, and
        // progress 50 adds half of 20 dp in pixels. fromUser is not checked, so programmatic
        // changes also resize borders.
        switch (seekBar.getId()) {
            case R.id.change_inborder:
                float inBorderWidth = progress / (float) 100;
                controller.setInnerBorderWidth((int) (inBorderWidth * ComponentInitializer.dipToPx(20.0F)) + (int) PuzzleView.minBorderWidth);
                break;
            case R.id.change_outborder:
                float outBorderWidth = progress / (float) 100;
                controller.setOuterBorderWidth((int) (outBorderWidth * ComponentInitializer.dipToPx(20.0F)) + (int) PuzzleView.minBorderWidth);
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked position serves as the layout index for both the presenter and the adapter
        // highlight.
        controller.applyLayout(position);
        puzzleList.setSelection(position);
        templateAdapter.setSelectedIndex(position);
    }

    private int dpToPx(int dp) {
        // Uses the system display density rather than the fragment's resources, and truncates
        // toward zero.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

}
