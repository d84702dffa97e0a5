/*
 * Loads the chosen photo paths into downscaled bitmaps with Glide and places them in a PuzzleView
 * following the current PuzzleLayout, then serves border changes, layout switches, single-photo
 * replacement and saving. setPhotos stores the layout type and path list that initPuzzle,
 * loadPhotos and applyLayout read, so it has to be called first. initPuzzle has to set the layout
 * before loadPhotos reads its area count. Each Glide load completes asynchronously into
 * bitmapCache, and onPhotosLoaded adds pieces only when the last expected load arrives. The
 * photoPaths list is shared with the caller and edited in place by replacePhoto.
 */
package com.ralsalia.gallery3d.collage.presenter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.AbstractGalleryActivity;
import com.ralsalia.gallery3d.app.BaseView;
import com.ralsalia.gallery3d.app.GalleryAppImpl;
import com.ralsalia.gallery3d.collage.CollageFragment;
import com.ralsalia.gallery3d.collage.layout.CrossLayout;
import com.ralsalia.gallery3d.collage.CollageFileUtils;
import com.ralsalia.gallery3d.collage.puzzle.PuzzleLayout;
import com.ralsalia.gallery3d.collage.puzzle.PuzzleLayoutBuilder;
import com.ralsalia.gallery3d.collage.puzzle.PuzzleLayoutFactory;
import com.ralsalia.gallery3d.collage.puzzle.PuzzleView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CollagePresenterImpl implements CollagePresenter {
    /**
     * Family number handed to PuzzleLayoutBuilder; applyLayout also compares it with the new
     * layout's area count to choose how pieces are filled.
     */
    private int layoutType = 0;
    private AbstractGalleryActivity activity;
    private BaseView fragment;
    private PuzzleView puzzleView;
    private List<String> photoPaths;
    private List<Bitmap> bitmaps = new ArrayList<>();
    private PuzzleLayout layout;
    /**
     * Every Glide request decodes to at most this size, 720 by 720, through override.
     */
    private int targetWidth = 720;
    private int targetHeight = 720;
    /**
     * Keyed by path, so duplicate paths share a single entry; onPhotosLoaded compares its size
     * with the expected count.
     */
    private HashMap<String, Bitmap> bitmapCache = new HashMap<>();
    /**
     * Set while a save is running so repeated calls do nothing; only the failure paths clear it.
     */
    private boolean saving = false;

    public CollagePresenterImpl(AbstractGalleryActivity activity,CollageFragment fragment, PuzzleView view) {
        this.activity = activity;
        this.puzzleView = view;
        this.fragment = fragment;
        // The fragment is told about the presenter as soon as the fields are set.
        this.fragment.onPresenterCreated();
    }
    @Override
    public List<PuzzleLayout> getPuzzleLayouts(int layoutType) {
        // Copies the factory result into a fresh list, so an unknown type yields an empty list.
        List<PuzzleLayout> layoutList = new ArrayList<>();
        layoutList.addAll(PuzzleLayoutFactory.createLayouts(layoutType));
        return layoutList;
    }

    /**
     * Runs after each single load and returns without effect until the cache holds numOfPhotos
     * entries. It then appends the bitmaps in photoPaths order rather than in arrival order.
     */
    private void onPhotosLoaded(int numOfPhotos) {
        if (bitmapCache.size() == numOfPhotos) {
            for (int i = 0; i < numOfPhotos; i++) {
                bitmaps.add(bitmapCache.get(photoPaths.get(i)));
            }
            // Fewer photos than areas: photos repeat in a cycle, e.g. 2 photos and 5 areas give
            // photo indices 0, 1, 0, 1, 0.
            if (photoPaths.size() < layout.getAreaCount()) {
                for (int i = 0; i < layout.getAreaCount(); i++) {
                    puzzleView.addPiece(bitmaps.get(i%numOfPhotos), photoPaths.get(i%numOfPhotos));
                }
            } else {
                // Enough photos for every area, so all loaded bitmaps go in at once along with the
                // path list.
                puzzleView.addPieces(bitmaps, photoPaths);
            }
            // The fragment is notified before the view redraws.
            fragment.onPhotosReady();
            puzzleView.refresh();
        }
    }

    @Override
    public void loadPhotos() {
        // Emptied first so the completion count in onPhotosLoaded starts from zero on every call.
        bitmapCache.clear();
        int numOfPhotoToLoad = 0;
        // Loads no more photos than the layout has areas; e.g. 6 paths with 4 areas start 4 loads.
        if (photoPaths.size() > layout.getAreaCount()) {
            numOfPhotoToLoad = layout.getAreaCount();
        } else {
            numOfPhotoToLoad = photoPaths.size();
        }
        // Final copy so the anonymous callbacks can read the count.
        final int numOfPhotos = numOfPhotoToLoad;
        for (int i = 0; i < numOfPhotos; i++) {
            final String path = photoPaths.get(i);
            Glide.
                    with(activity.getApplicationContext())
                    .load(photoPaths.get(i))
                    .asBitmap()
                    .override(targetWidth, targetHeight)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .error(R.drawable.empty_photo)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            // Stored under its path, then the completion check runs.
                            bitmapCache.put(path, resource);
                            onPhotosLoaded(numOfPhotos);
                        }
                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            // A failed load still adds an entry, using the bitmap of the error
                            // drawable, so the count can reach numOfPhotos.
                            bitmapCache.put(path, ((BitmapDrawable)errorDrawable).getBitmap());
                            onPhotosLoaded(numOfPhotos);
                        }
                    });
        }
    }
    @Override
    public void setOuterBorderWidth(int width){
        if (puzzleView != null) {
            puzzleView.setOutBorderWidth(width);
        }
    }
    @Override
    public void setInnerBorderWidth(int width) {
        if (puzzleView != null) {
            puzzleView.setInBorderWidth(width);
        }
    }

    @Override
    public void setPhotos(int layoutType, List<String> photoPaths) {
        // Only stores the values; nothing is loaded or laid out here, and the list is kept by
        // reference.
        this.layoutType = layoutType;
        this.photoPaths = photoPaths;
    }

    @Override
    public void savePuzzle() {
        // Ignores the call while an earlier save is still pending.
        if (!saving) {
            saving = true;
            File saveFile = CollageFileUtils.createImageFile(activity, "Mycreations");

            try {
                // The callback decides the outcome; on success the flag stays set because the
                // activities are being finished.
                puzzleView.save(saveFile, new PuzzleView.SaveCallback() {
                    @Override
                    public void onSaveSuccess() {
                        // When the application is GalleryAppImpl, its current activity is finished
                        // too unless it is already finishing, and then this activity is finished.
                        if (activity.getApplication() instanceof  GalleryAppImpl) {
                            Activity topActivity = ((GalleryAppImpl)activity.getApplication()).getCurrentActivity();
                            //if the app's current activity has not been finished, finish it as well.
                            if (topActivity != null && !topActivity.isFinishing()) {
                                topActivity.finish();
                            }
                        }
                        activity.finish();
                    }

                    @Override
                    public void onSaveFailed() {
                        Toast.makeText(activity, activity.getString(R.string.save_error), Toast.LENGTH_SHORT).show();
                        saving = false;
                    }
                });
            }  catch (Throwable t) {
                Glide.get(activity).clearMemory();
                Toast.makeText(activity, activity.getString(R.string.save_error), Toast.LENGTH_SHORT).show();
                saving = false;
            }
        }
    }

    @Override
    public void replacePhoto(final String newPath) {
        // getReplacePath gives the path of the piece being swapped, and only its first match in
        // photoPaths is rewritten. When it is null the list is left alone but the piece is still
        // replaced below.
        String oldPhotoPath = puzzleView.getReplacePath();
        if (oldPhotoPath != null) {
            for (int i = 0; i < photoPaths.size(); i++) {
                if (photoPaths.get(i).equals(oldPhotoPath)) {
                    photoPaths.set(i, newPath);
                    break;
                }
            }
        }
        // Both callbacks hand a bitmap to replacePiece, the error drawable's bitmap on failure, so
        // a failed load also updates the piece.
        Glide.with(activity.getApplicationContext())
                .load(newPath)
                .asBitmap()
                .override(targetWidth, targetHeight)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.empty_photo)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        puzzleView.replacePiece(resource, newPath);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        puzzleView.replacePiece(((BitmapDrawable)errorDrawable).getBitmap(), newPath);
                    }
                });
    }

    @Override
    public void applyLayout(int layoutId) {

        bitmaps = puzzleView.getAllBitmapInPuzzleLayout();
        if (bitmaps == null || bitmaps.size() <= 0) {
            return;
        }
        layout = PuzzleLayoutBuilder.createLayout(layoutType, layoutId);
        puzzleView.setPuzzleLayout(layout);
        int count = layout.getAreaCount();
        // When the new layout has more areas than the layoutType number, pieces are added one per
        // area by the rules below; otherwise the else branch fills it.
        if (count > layoutType) {
                for (int i = 0; i < count; i++) {



                    // Cross layouts pick, per style, which of the first two photos each area
                    // receives.
                    if ( layout instanceof CrossLayout) {
                        // styles 2 to 4 place the first two photos in fixed pieces
                        switch (layout.getStyleIndex()) {
                            case 2:
                                // Pairing test: when bitmaps 0 and 1 are the same object and so
                                // are 2 and 3, the second distinct photo sits at index 2 instead
                                // of 1.
                                if (bitmaps.size() >= 4 && bitmaps.get(0) == bitmaps.get(1) &&
                                bitmaps.get(2) == bitmaps.get(3)){
                                    // First and last area take photo 0 and the rest photo 1; e.g.
                                    // 5 areas give 0, 1, 1, 1, 0.
                                    if ((i==0)||(i==count-1)){
                                       puzzleView.addPiece(bitmaps.get(0), photoPaths.get(0));
                                    }
                                    else {
                                        puzzleView.addPiece(bitmaps.get(2), photoPaths.get(1));
                                    }
                                }
                                else {

                                    if ((i==0)||(i==count-1)){
                                        puzzleView.addPiece(bitmaps.get(0), photoPaths.get(0));
                                    }
                                    else {
                                        puzzleView.addPiece(bitmaps.get(1), photoPaths.get(1));
                                    }
                                }
                                break;
                            case 3:
                                if (bitmaps.size() >= 4 && bitmaps.get(0) == bitmaps.get(1) &&
                                        bitmaps.get(2) == bitmaps.get(3)){
                                    // Only area 0 takes photo 0; every other area takes photo 1.
                                    if (i==0){
                                        puzzleView.addPiece(bitmaps.get(0), photoPaths.get(0));
                                    }
                                    else {
                                        puzzleView.addPiece(bitmaps.get(2), photoPaths.get(1));
                                    }
                                }
                                else {

                                    if (i==0){
                                        puzzleView.addPiece(bitmaps.get(0), photoPaths.get(0));
                                    }
                                    else {
                                        puzzleView.addPiece(bitmaps.get(1), photoPaths.get(1));
                                    }
                                }

                                break;
                            case 4:
                                // Areas 0 and 1 take photo 0 and the rest photo 1, with the
                                // pairing test choosing bitmap index 2 or 1.
                                if (i<=1){
                                    puzzleView.addPiece(bitmaps.get(0), photoPaths.get(0));
                                }
                                else {
                                    puzzleView.addPiece(bitmaps.get(bitmaps.size() >= 4 && bitmaps.get(0) == bitmaps.get(1) &&
                                            bitmaps.get(2) == bitmaps.get(3) ? 2 : 1), photoPaths.get(1));
                                }
                                break;
                            default:
                                if (bitmaps.size() >= 4 && bitmaps.get(0) == bitmaps.get(1) &&
                                        bitmaps.get(2) == bitmaps.get(3)){
                                    // Paths cycle by i modulo the path count and the bitmap is 0
                                    // or 2; e.g. 2 paths and 5 areas give paths 0, 1, 0, 1, 0 and
                                    // bitmaps 0, 2, 0, 2, 0.
                                    puzzleView.addPiece(bitmaps.get(i%photoPaths.size()==0?0:2), photoPaths.get(i%photoPaths.size()));
                                }
                                else {
                                    puzzleView.addPiece(bitmaps.get(i%photoPaths.size()), photoPaths.get(i%photoPaths.size()));
                                }
                                break;

                        }

                    }
                    else {
                        // Non-cross layouts use the same cycling as the cross default case.
                        if (bitmaps.size() >= 4 && bitmaps.get(0) == bitmaps.get(1) &&
                                bitmaps.get(2) == bitmaps.get(3)){
                            puzzleView.addPiece(bitmaps.get(i%photoPaths.size()==0?0:2), photoPaths.get(i%photoPaths.size()));
                        }

                        else {
                            puzzleView.addPiece(bitmaps.get(i%photoPaths.size()), photoPaths.get(i%photoPaths.size()));
                        }
                    }
                }
            }
            else {



                // Area count at or below layoutType: paired bitmaps still cycle as above;
                // otherwise the view's own bitmaps and the paths are added at once.
                if (bitmaps.size() >= 4 && bitmaps.get(0) == bitmaps.get(1) &&
                        bitmaps.get(2) == bitmaps.get(3)){
                    for (int i = 0; i < count; i++) {
                        puzzleView.addPiece(bitmaps.get(i%photoPaths.size()==0?0:2), photoPaths.get(i%photoPaths.size()));
                    }
                }
                else {
                    puzzleView.addPieces(bitmaps, photoPaths);
                }
            }

        // requestLayout makes the view measure again, which matters because SquarePuzzleView sizes
        // itself from the new layout's aspect ratio type.
        puzzleView.refresh();
        puzzleView.requestLayout();
    }

    @Override
    public void initPuzzle() {
        // Starts with style 0 of the stored family, so setPhotos must run first; the rest enables
        // line moving and borders and sets an extra size of 100 and the border colors.
        layout = PuzzleLayoutBuilder.createLayout(layoutType, 0);
        puzzleView.setPuzzleLayout(layout);
        puzzleView.setMoveLineEnable(true);
        puzzleView.setNeedDrawBorder(true);
        puzzleView.setNeedDrawOuterBorder(true);
        puzzleView.setExtraSize(100);
        puzzleView.setBorderColor(Color.WHITE);
        puzzleView.setSelectedBorderColor(ContextCompat.getColor(activity, R.color.collage_select_color));
    }
}
