package com.ralsalia.gallery3d.collage.puzzle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws a collage: one piece (a photo and its path) per area of the puzzle layout, each photo
 * centre-cropped into its area, with an outer border around the collage and an inner border
 * between the areas in the border colour. A tap on a piece selects it and opens the photo picker
 * in single mode; the photo it returns ("piece_path") replaces that piece. save writes the collage
 * as a JPEG file.
 */
public class PuzzleView extends View {
    /**
     * The thinnest border, in pixels; the border seek bars add to it.
     */
    public static float minBorderWidth = 4f;
    /**
     * Request code of the picker that returns a replacement photo in "piece_path".
     */
    public static final int REQUEST_REPLACE_PIECE = 109;

    public interface SaveCallback {
        void onSaveSuccess();

        void onSaveFailed();
    }

    private static class Piece {
        final Bitmap bitmap;
        final String path;

        Piece(Bitmap bitmap, String path) {
            this.bitmap = bitmap;
            this.path = path;
        }
    }

    private final List<Piece> pieces = new ArrayList<>();
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PuzzleLayout puzzleLayout;
    private boolean moveLineEnable;
    private boolean needDrawBorder;
    private boolean needDrawOuterBorder;
    /**
     * How far, in pixels, a finger may move between down and up for the touch to count as a tap.
     */
    private int extraSize;
    private int borderColor = Color.WHITE;
    private float inBorderWidth = minBorderWidth;
    private float outBorderWidth = minBorderWidth;
    private int selectedIndex = -1;
    private String replacePath;
    private float downX;
    private float downY;

    public PuzzleView(Context context) {
        this(context, null);
    }

    public PuzzleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PuzzleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        selectedPaint.setStyle(Paint.Style.STROKE);
        selectedPaint.setColor(Color.YELLOW);
    }

    public PuzzleLayout getPuzzleLayout() {
        return puzzleLayout;
    }

    /**
     * A new layout starts with no pieces; the caller adds them again.
     */
    public void setPuzzleLayout(PuzzleLayout layout) {
        puzzleLayout = layout;
        pieces.clear();
        selectedIndex = -1;
        invalidate();
    }

    /**
     * Fills the next free area; ignored once every area has a piece.
     */
    public void addPiece(Bitmap bitmap, String path) {
        if (puzzleLayout != null && pieces.size() < puzzleLayout.getAreaCount()) {
            pieces.add(new Piece(bitmap, path));
            invalidate();
        }
    }

    /**
     * Adds the photos in order, pairing each bitmap with the path at the same index, until the
     * areas are full.
     */
    public void addPieces(List<Bitmap> bitmaps, List<String> paths) {
        for (int i = 0; i < bitmaps.size() && puzzleLayout != null
                && pieces.size() < puzzleLayout.getAreaCount(); i++) {
            addPiece(bitmaps.get(i), paths.get(i));
        }
    }

    public void refresh() {
        invalidate();
    }

    /**
     * Puts the photo into the selected piece (the one tapped last).
     */
    public void replacePiece(Bitmap bitmap, String path) {
        if (selectedIndex >= 0 && selectedIndex < pieces.size()) {
            pieces.set(selectedIndex, new Piece(bitmap, path));
            selectedIndex = -1;
            replacePath = null;
            invalidate();
        }
    }

    /**
     * The path of the piece being replaced, or null.
     */
    public String getReplacePath() {
        return replacePath;
    }

    /**
     * The bitmap of every piece, in area order (a photo used twice is listed twice).
     */
    public List<Bitmap> getAllBitmapInPuzzleLayout() {
        List<Bitmap> bitmaps = new ArrayList<>();
        for (Piece piece : pieces) {
            bitmaps.add(piece.bitmap);
        }
        return bitmaps;
    }

    /**
     * The paths of the photos in the collage, each once, in area order.
     */
    public ArrayList<String> getPhotoList() {
        ArrayList<String> paths = new ArrayList<>();
        for (Piece piece : pieces) {
            if (piece.path != null && !paths.contains(piece.path)) {
                paths.add(piece.path);
            }
        }
        return paths;
    }

    public void setMoveLineEnable(boolean enable) {
        moveLineEnable = enable;
    }

    public void setNeedDrawBorder(boolean need) {
        needDrawBorder = need;
        invalidate();
    }

    public void setNeedDrawOuterBorder(boolean need) {
        needDrawOuterBorder = need;
        invalidate();
    }

    public void setExtraSize(int size) {
        extraSize = size;
    }

    public void setBorderColor(int color) {
        borderColor = color;
        invalidate();
    }

    public void setSelectedBorderColor(int color) {
        selectedPaint.setColor(color);
        invalidate();
    }

    public void setOutBorderWidth(int width) {
        outBorderWidth = width;
        invalidate();
    }

    public void setInBorderWidth(int width) {
        inBorderWidth = width;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawPuzzle(canvas, getWidth(), getHeight(), true);
    }

    private void drawPuzzle(Canvas canvas, int width, int height, boolean showSelection) {
        if (needDrawBorder || needDrawOuterBorder) {
            canvas.drawColor(borderColor);
        }
        if (puzzleLayout == null) {
            return;
        }
        for (int i = 0; i < pieces.size(); i++) {
            RectF rect = getPieceRect(i, width, height);
            Bitmap bitmap = pieces.get(i).bitmap;
            if (bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0) {
                float scale = Math.max(rect.width() / bitmap.getWidth(),
                        rect.height() / bitmap.getHeight());
                Matrix matrix = new Matrix();
                matrix.setScale(scale, scale);
                matrix.postTranslate(rect.centerX() - bitmap.getWidth() * scale / 2f,
                        rect.centerY() - bitmap.getHeight() * scale / 2f);
                canvas.save();
                canvas.clipRect(rect);
                canvas.drawBitmap(bitmap, matrix, bitmapPaint);
                canvas.restore();
            }
            if (showSelection && i == selectedIndex) {
                selectedPaint.setStrokeWidth(Math.max(minBorderWidth, inBorderWidth));
                canvas.drawRect(rect, selectedPaint);
            }
        }
    }

    /**
     * The area in pixels: inside the outer border, less half the inner border on each side that
     * faces another area.
     */
    private RectF getPieceRect(int index, int width, int height) {
        RectF area = puzzleLayout.getArea(index);
        float outer = needDrawOuterBorder ? outBorderWidth : 0f;
        float inner = needDrawBorder ? inBorderWidth / 2f : 0f;
        float w = width - 2 * outer;
        float h = height - 2 * outer;
        RectF rect = new RectF(outer + area.left * w, outer + area.top * h,
                outer + area.right * w, outer + area.bottom * h);
        rect.left += area.left > 0f ? inner : 0f;
        rect.top += area.top > 0f ? inner : 0f;
        rect.right -= area.right < 1f ? inner : 0f;
        rect.bottom -= area.bottom < 1f ? inner : 0f;
        return rect;
    }

    private int findPiece(float x, float y) {
        for (int i = 0; i < pieces.size(); i++) {
            if (getPieceRect(i, getWidth(), getHeight()).contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getX() - downX) <= extraSize
                        && Math.abs(event.getY() - downY) <= extraSize) {
                    int index = findPiece(event.getX(), event.getY());
                    if (index != -1) {
                        performClick();
                        pickReplacement(index);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Opens the collage picker in single mode over the photos in use; it returns the chosen photo
     * in "piece_path".
     */
    private void pickReplacement(int index) {
        selectedIndex = index;
        replacePath = pieces.get(index).path;
        invalidate();
        if (getContext() instanceof Activity) {
            Intent intent = new Intent("com.ralsalia.gallery.GET_CONTENT");
            intent.putExtra("SELECTION_TAG", 4);
            intent.putExtra("activity_replace", true);
            intent.putExtra("select_path", true);
            intent.putStringArrayListExtra("path_list", getPhotoList());
            ((Activity) getContext()).startActivityForResult(intent, REQUEST_REPLACE_PIECE);
        }
    }

    /**
     * Draws the collage at the view's size without the selection mark and writes it to the file
     * as a JPEG off the main thread; the callback runs on the main thread. A saved file is handed
     * to the media scanner so the gallery lists it.
     */
    public void save(final File file, final SaveCallback callback) {
        int width = getWidth();
        int height = getHeight();
        if (file == null || width <= 0 || height <= 0) {
            callback.onSaveFailed();
            return;
        }
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawPuzzle(new Canvas(bitmap), width, height, false);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                OutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                    return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (IOException e) {
                    return false;
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                bitmap.recycle();
                if (saved) {
                    MediaScannerConnection.scanFile(getContext(), new String[]{file.getPath()},
                            new String[]{"image/jpeg"}, null);
                    callback.onSaveSuccess();
                } else {
                    callback.onSaveFailed();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
