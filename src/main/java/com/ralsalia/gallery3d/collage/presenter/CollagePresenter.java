/*
 * Operations a collage screen calls on its presenter: choose photos and layout type, build and
 * fill the puzzle, switch layouts, replace a photo, adjust borders and save.
 */
package com.ralsalia.gallery3d.collage.presenter;

import com.ralsalia.gallery3d.collage.puzzle.PuzzleLayout;

import java.util.List;

public interface CollagePresenter {
    void initPuzzle();
    List<PuzzleLayout> getPuzzleLayouts(int layoutType);
    void loadPhotos();
    void setOuterBorderWidth(int width);
    void setInnerBorderWidth(int width);
    void setPhotos(int layoutType, List<String> photoPaths);
    void savePuzzle();
    void replacePhoto(String newPhotoPath);
    void applyLayout(int layoutIndex);
}
