/*
 * Drives the photo editor from end to end under Robolectric with native graphics. Each test saves
 * a small PNG or a variant of it to the cache's "photos" folder and opens EditImageActivity on it
 * with a "source_album" extra. It then taps a tool to open a mode, works the mode's controls and
 * confirms, and checks the bitmap the activity now holds. The helpers share the activity field and
 * pace every step by draining the main looper, either for a fixed 600 ms or by polling a condition
 * while renders finish away from it. Colours are compared within a small tolerance, so scaling and
 * JPEG rounding do not fail the checks.
 */
package com.zalvilor.android.hicamera.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.zalvilor.android.cameralib.FilterHelper;
import com.zalvilor.android.cameralib.FilterType;
import com.zalvilor.android.cameralib.util.PreferenceHelper;

import com.ralsalia.gallery3d.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The photo editor's jobs, each through EditImageActivity and its modes on a small photo whose
 * quadrants are red (top left), green (top right), blue (bottom left) and grey (bottom right).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditImageActivityTest {

    /**
     * 64 x 48 is 4:3, and the quadrant borders fall at x = 32 and y = 24.
     */
    private static final int W = 64;
    private static final int H = 48;
    /**
     * The bottom-right quadrant's colour. The exposure checks also use it to see that a neutral
     * setting leaves the picture alone.
     */
    private static final int GREY = 0xFF808080;

    private Application app;
    private File photo;
    /**
     * Set by open and read by every helper that touches the editor, so open must run before any of
     * them.
     */
    private EditImageActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // For example, pixel 40,10 has y < 24 and x >= 32, so it is green.
                b.setPixel(x, y, y < H / 2 ? (x < W / 2 ? Color.RED : Color.GREEN) : (x < W / 2 ? Color.BLUE : GREY));
            }
        }
        photo = save(b, "photo.png");
    }

    private File save(Bitmap b, String name) throws Exception {
        File dir = new File(app.getCacheDir(), "photos");
        // The mkdirs result is ignored because the folder may already exist. Saved .jpg copies are
        // later looked for in this same folder.
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, and the quality argument has no effect for it.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private EditImageActivity open(File file) {
        Intent intent = new Intent(app, EditImageActivity.class)
                .putExtra("source", "source_album").putExtra("photoPath", file.getAbsolutePath());
        // setup takes the activity through create, start, resume and visible. The idle afterwards
        // lets the photo finish loading.
        activity = Robolectric.buildActivity(EditImageActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private void idle() {
        // Advances the main looper's clock by 600 ms and runs every task that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private void waitUntil(Callable<Boolean> condition) throws Exception {
        // It polls up to 300 times at 20 ms, about six seconds. The final check fails with "timed
        // out" if the condition never held.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.call());
    }

    /** Taps a tool of the editor and returns the mode's view. */
    private View mode(int toolId) {
        activity.findViewById(toolId).performClick();
        idle();
        // The content view is looked up after idling, so the mode's layout is already attached.
        return activity.findViewById(R.id.content);
    }

    private void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** Applies a mode's result: taps its confirm button and waits for the new bitmap. */
    private Bitmap confirm(View mode, int id) throws Exception {
        // The wait compares object identity, so a mode that returned the same Bitmap instance
        // would time out.
        final Bitmap before = activity.getBitmap();
        click(mode, id);
        waitUntil(() -> activity.getBitmap() != before);
        return activity.getBitmap();
    }

    private void pressBack() {
        // Both halves of the key press are sent, as a real press would send them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static void drag(View view, float x1, float y1, float x2, float y2) {
        // Every event shares the down time t and is 10 ms after the last. A midpoint move sits
        // between the start and end points.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x2, y2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /** The pixel at a fraction of the bitmap's width and height. */
    private static int px(Bitmap b, float fx, float fy) {
        // The fraction maps onto the last index. For a width of 64, 0.1 gives round(6.3) = 6 and
        // 0.9 gives round(56.7) = 57.
        return b.getPixel(Math.round(fx * (b.getWidth() - 1)), Math.round(fy * (b.getHeight() - 1)));
    }

    private static void assertColor(int expected, int actual) {
        // Alpha is ignored, and each of red, green and blue must differ by less than 12.
        assertTrue(String.format("expected %08x, got %08x", expected, actual),
                Math.abs(Color.red(expected) - Color.red(actual)) < 12
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
    }

    @Test
    public void opensEditsUndoesRedoesSavesAndAsksBeforeLeaving() throws Exception {
        open(photo);
        assertColor(Color.RED, px(activity.getBitmap(), 0.1f, 0.1f));
        // The rotate tool's button stands in for the editor's tool bar. Whether it is shown tells
        // if the editor, rather than a mode, is on screen.
        View editor = activity.findViewById(R.id.ll_rotate);

        // Back inside a mode closes the mode, not the editor.
        mode(R.id.ll_rotate);
        pressBack();
        assertFalse(activity.isFinishing());
        assertTrue(editor.isShown());

        View rotate = mode(R.id.ll_rotate);
        click(rotate, R.id.iv_rotate_right);
        Bitmap once = confirm(rotate, R.id.iv_certen);
        rotate = mode(R.id.ll_rotate);
        click(rotate, R.id.iv_rotate_right);
        // Each quarter turn is confirmed on its own, so the history holds two edits. Two quarter
        // turns are half a turn, which moves the grey bottom-right quadrant to the top left.
        Bitmap twice = confirm(rotate, R.id.iv_certen);
        assertColor(GREY, px(twice, 0.1f, 0.1f));

        activity.findViewById(R.id.iv_laststep).performClick();
        // Bitmap does not override equals, so these checks need the very objects the undo and redo
        // steps produced.
        assertEquals(once, activity.getBitmap());
        activity.findViewById(R.id.iv_nextstep).performClick();
        assertEquals(twice, activity.getBitmap());
        // Redo is disabled once the newest state is showing.
        assertFalse(activity.findViewById(R.id.iv_nextstep).isEnabled());

        // Back with unsaved changes asks first, in the title colour the editor gives.
        pressBack();
        assertFalse(activity.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getResources().getColor(R.color.setting_text_color),
                ((TextView) dialog.findViewById(R.id.tv_title)).getCurrentTextColor());
        // The dialog is left through its "later" button, and the test then saves from the editor
        // itself.
        dialog.findViewById(R.id.tv_later).performClick();

        activity.findViewById(R.id.iv_save_share).performClick();
        idle();
        // A successful save sets result code 100 and finishes the activity.
        assertEquals(100, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        File[] saved = photo.getParentFile().listFiles((d, n) -> n.endsWith(".jpg"));
        assertEquals(1, saved.length);
        // Half a turn keeps the width at 64, and the saved file is the only .jpg in the folder.
        assertEquals(W, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
    }

    @Test
    public void aPhotoTurnedByItsExifOpensAndSavesUpright() throws Exception {
        // The camera stored the pixels landscape and marked them to be turned a quarter clockwise.
        File turned = new File(photo.getParentFile(), "turned.jpg");
        try (FileOutputStream out = new FileOutputStream(turned)) {
            // The JPEG holds the same landscape 64 x 48 pixels. Only the EXIF tag then marks them
            // to be turned.
            BitmapFactory.decodeFile(photo.getPath()).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(turned.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        open(turned);
        // Once opened, the picture is turned upright, so its width is H = 48. Red, top left in the
        // file, moves to the top right after a quarter turn clockwise.
        assertEquals(H, activity.getBitmap().getWidth());
        assertColor(Color.RED, px(activity.getBitmap(), 0.9f, 0.1f));

        View rotate = mode(R.id.ll_rotate);
        click(rotate, R.id.tv_filp_horizontal);
        // The mirror gives the editor a change to save.
        confirm(rotate, R.id.iv_certen);
        activity.findViewById(R.id.iv_save_share).performClick();
        idle();
        // The source file also ends in .jpg and is left out of the count.
        File[] saved = photo.getParentFile().listFiles((d, n) -> n.endsWith(".jpg") && !n.equals("turned.jpg"));
        assertEquals(1, saved.length);
        Bitmap b = BitmapFactory.decodeFile(saved[0].getPath());
        // BitmapFactory ignores EXIF orientation, so a width of 48 means the saved pixels
        // themselves are upright.
        assertEquals(H, b.getWidth());
        assertEquals(W, b.getHeight());
    }

    @Test
    public void historyKeepsTheNewestFourStatesAndANewEditDropsRedo() {
        open(photo);
        Bitmap[] edits = new Bitmap[5];
        for (int i = 0; i < edits.length; i++) {
            edits[i] = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            // The five edits follow the opened photo. With four states kept, the history holds
            // edits 1 to 4, and edits[0] has dropped out.
            activity.setBitmap(edits[i]);
        }
        View undo = activity.findViewById(R.id.iv_laststep);
        View redo = activity.findViewById(R.id.iv_nextstep);
        for (int i = 3; i >= 1; i--) {
            undo.performClick();
            assertEquals(edits[i], activity.getBitmap());
        }
        // Three undos reach edits[1], the oldest state kept, and undo is then disabled. A further
        // click leaves the picture where it is.
        assertFalse(undo.isEnabled());
        undo.performClick();
        assertEquals(edits[1], activity.getBitmap());
        redo.performClick();
        assertEquals(edits[2], activity.getBitmap());
        // A new edit after an undo drops everything that redo could have reached.
        activity.setBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertFalse(redo.isEnabled());
    }

    @Test
    public void cropsFreeAndToEachFixedRatio() throws Exception {
        open(photo);
        int[] buttons = {R.id.tv_crop11, R.id.tv_crop43, R.id.tv_crop34, R.id.tv_crop23, R.id.tv_crop916};
        // The ratios are width over height, in the same order as the buttons. The tolerance allows
        // for rounding to whole pixels.
        float[] ratios = {1f, 4 / 3f, 3 / 4f, 2 / 3f, 9 / 16f};
        for (int i = 0; i < buttons.length; i++) {
            View crop = mode(R.id.ll_crop);
            click(crop, buttons[i]);
            Bitmap b = confirm(crop, R.id.iv_certen);
            assertEquals(ratios[i], (float) b.getWidth() / b.getHeight(), 0.05f);
            // Each fixed crop is undone, so the next one starts again from the full photo.
            activity.findViewById(R.id.iv_laststep).performClick();
        }
        // The free window starts at four fifths of the photo, centred.
        Bitmap b = confirm(mode(R.id.ll_crop), R.id.iv_certen);
        // 0.8 x 64 = 51.2 and 0.8 x 48 = 38.4, each within 1.5 pixels.
        assertEquals(W * 0.8f, b.getWidth(), 1.5f);
        assertEquals(H * 0.8f, b.getHeight(), 1.5f);
        // A centred window starts a tenth in from each edge, which is still inside the red
        // quadrant.
        assertColor(Color.RED, px(b, 0f, 0f));
    }

    @Test
    public void filterPickShowsTheAppliedStrengthAndLongPressKeepsFavourites() throws Exception {
        open(photo);
        View filter = mode(R.id.ll_filter);
        assertTrue(filter.findViewById(R.id.iv_gotoFirst).hasOnClickListeners());
        assertTrue(filter.findViewById(R.id.iv_gotoLast).hasOnClickListeners());
        final RecyclerView list = (RecyclerView) filter.findViewById(R.id.rcy_filter_selector);
        // Picking the filter in row 1 shows the strength bar at its full 100.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        SeekBar strength = (SeekBar) filter.findViewById(R.id.seekbar_filter_intensity);
        assertEquals(View.VISIBLE, strength.getVisibility());
        assertEquals(100, strength.getProgress());
        // The next gesture waits until the list is enabled again.
        waitUntil(list::isEnabled);

        list.findViewHolderForAdapterPosition(2).itemView.performLongClick();
        idle();
        // Long-pressing row 2 stores favourites as [NUM2, NUM0], and the adapter grows by two rows
        // beyond the full filter list.
        assertEquals(Arrays.asList(FilterType.NUM2, FilterType.NUM0), PreferenceHelper.getFilterList(app, "filter_favorite"));
        assertEquals(FilterHelper.getAllFilters().size() + 2, list.getAdapter().getItemCount());
        // With the favourite row picked, a second favourite goes in front and the pick moves along.
        row(list, 0).performClick();
        waitUntil(list::isEnabled);
        row(list, 3).performLongClick();
        // The new favourite goes in front of the older ones.
        assertEquals(Arrays.asList(FilterType.NUM1, FilterType.NUM2, FilterType.NUM0),
                PreferenceHelper.getFilterList(app, "filter_favorite"));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.filter_thumb_selected).getVisibility());
        // The selection mark moves from row 0 to row 1 along with the row that was picked.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.filter_thumb_selected).getVisibility());
        row(list, 0).performLongClick();
        row(list, 0).performLongClick();
        // After two long presses on row 0, the stored favourites read back as null rather than as
        // an empty list.
        assertEquals(null, PreferenceHelper.getFilterList(app, "filter_favorite"));

        Bitmap before = activity.getBitmap();
        // The filter mode confirms through save_sticker. The size is unchanged, and the change can
        // be undone.
        Bitmap b = confirm(filter, R.id.save_sticker);
        assertEquals(before.getWidth(), b.getWidth());
        assertTrue(activity.findViewById(R.id.iv_laststep).isEnabled());
    }

    @Test
    public void adjustLeavesTheNeutralExposureAloneAndDesaturates() throws Exception {
        open(photo);
        View range = mode(R.id.ll_range);
        final ImageView preview = (ImageView) range.findViewById(R.id.iv_preview);
        final Bitmap original = activity.getBitmap();
        View exposure = range.findViewById(R.id.exposure_seekBar);
        // A drag that starts and ends at the bar's middle sets the neutral exposure, so grey at
        // 0.9,0.9 stays grey.
        drag(exposure, exposure.getWidth() / 2f, 10, exposure.getWidth() / 2f, 10);
        waitUntil(() -> shown(preview) != original);
        assertColor(GREY, px(shown(preview), 0.9f, 0.9f));

        final Bitmap exposed = shown(preview);
        click(range, R.id.rl_range_saturation);
        View saturation = range.findViewById(R.id.saturation_seekBar);
        // The saturation drag runs from the middle to the far left, the lowest setting.
        drag(saturation, saturation.getWidth() / 2f, 10, 0, 10);
        waitUntil(() -> shown(preview) != exposed);
        Bitmap b = confirm(range, R.id.save_sticker);
        int red = px(b, 0.1f, 0.1f);
        // Pure red at 255,0,0 loses its colour, so red and green end up within 3 of each other and
        // red falls below 80.
        assertTrue(Color.red(red) < 80 && Math.abs(Color.red(red) - Color.green(red)) < 3);
    }

    /** The loading indicator the activity shows while a mode renders. */
    private View loading() {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // This holds only while the activity adds its loading view as the last child of the
        // content frame.
        return content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void anAdjustmentMadeWhileTheLastOneRendersIsRenderedToo() throws Exception {
        open(photo);
        View range = mode(R.id.ll_range);
        final ImageView preview = (ImageView) range.findViewById(R.id.iv_preview);
        View exposure = range.findViewById(R.id.exposure_seekBar);
        drag(exposure, exposure.getWidth() / 2f, 10, exposure.getWidth(), 10);
        // The second drag starts while the first render may still be running. Once loading is
        // gone, the preview must show the last, neutral setting, so grey stays grey.
        drag(exposure, exposure.getWidth(), 10, exposure.getWidth() / 2f, 10);
        final View loading = loading();
        waitUntil(() -> loading.getVisibility() == View.GONE);
        assertColor(GREY, px(shown(preview), 0.9f, 0.9f));
    }

    @Test
    public void savingAdjustmentsWhileAnotherRenderRunsKeepsTheSavedPicture() throws Exception {
        open(photo);
        View range = mode(R.id.ll_range);
        final ImageView preview = (ImageView) range.findViewById(R.id.iv_preview);
        final Bitmap original = activity.getBitmap();
        View exposure = range.findViewById(R.id.exposure_seekBar);
        drag(exposure, exposure.getWidth() / 2f, 10, exposure.getWidth(), 10);
        waitUntil(() -> shown(preview) != original);
        Bitmap adjusted = shown(preview);
        drag(exposure, exposure.getWidth(), 10, exposure.getWidth() / 2f, 10);
        // Saving happens while the render started by the second drag is still running.
        range.findViewById(R.id.save_sticker).performClick();
        // The saved picture is the adjusted preview, and it is kept at once.
        assertEquals(adjusted, activity.getBitmap());
        final View loading = loading();
        waitUntil(() -> loading.getVisibility() == View.GONE);
        // Once the other render finishes, the kept bitmap must not have been recycled.
        assertFalse(activity.getBitmap().isRecycled());
    }

    @Test
    public void aSaveThatFailsKeepsTheEditorAndItsChanges() throws Exception {
        open(photo);
        View rotate = mode(R.id.ll_rotate);
        click(rotate, R.id.iv_rotate_right);
        confirm(rotate, R.id.iv_certen);
        // The photo's folder is gone and a file took its name, so the copy cannot be written.
        File dir = photo.getParentFile();
        for (File f : dir.listFiles()) {
            f.delete();
        }
        // The folder is emptied and deleted, and a plain file takes its name, so nothing can be
        // written under it.
        assertTrue(dir.delete() && dir.createNewFile());
        activity.findViewById(R.id.iv_save_share).performClick();
        idle();
        // The failed save leaves the activity open, and the following back press still asks first
        // because the change is unsaved.
        assertFalse(activity.isFinishing());
        pressBack();
        assertFalse(activity.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the row
        // is scrolled into view and the looper idled first.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Bitmap shown(ImageView view) {
        // The cast assumes the preview's drawable is a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void rotatesRightAndMirrors() throws Exception {
        open(photo);
        View rotate = mode(R.id.ll_rotate);
        click(rotate, R.id.iv_rotate_right);
        click(rotate, R.id.tv_filp_horizontal);
        // A clockwise quarter turn puts blue top left, red top right, grey bottom left and green
        // bottom right. The horizontal mirror then swaps left and right, which gives the four
        // checks below. The width becomes H.
        Bitmap b = confirm(rotate, R.id.iv_certen);
        assertEquals(H, b.getWidth());
        assertColor(Color.RED, px(b, 0.1f, 0.1f));
        assertColor(Color.BLUE, px(b, 0.9f, 0.1f));
        assertColor(Color.GREEN, px(b, 0.1f, 0.9f));
        assertColor(GREY, px(b, 0.9f, 0.9f));
    }

    /** The point at a fraction of the photo shown fitted and centred in the view. */
    private static float[] at(View view, float fx, float fy) {
        // In a 640 x 400 view the scale is min(10, 8.33) = 8.33, so the photo is drawn 533 x 400
        // with 53.3 to its left, and fx = 0.5 lands at x = 320.
        float scale = Math.min(view.getWidth() / (float) W, view.getHeight() / (float) H);
        return new float[]{(view.getWidth() - W * scale) / 2 + fx * W * scale, (view.getHeight() - H * scale) / 2 + fy * H * scale};
    }

    private static void stroke(View view, float fx1, float fx2, float fy) {
        float[] a = at(view, fx1, fy);
        float[] b = at(view, fx2, fy);
        drag(view, a[0], a[1], b[0], b[1]);
    }

    @Test
    public void doodlesInAPickedColourAndSizeErasesAndClears() throws Exception {
        open(photo);
        View doodle = mode(R.id.ll_scrawl);
        ((RecyclerView) doodle.findViewById(R.id.rcy_color)).findViewHolderForAdapterPosition(2).itemView.performClick();
        // The colour in row 2 and size 5 are picked before drawing.
        click(doodle, R.id.iv_size5);
        View canvas = doodle.findViewById(R.id.iv_doodle);
        stroke(canvas, 0.1f, 0.9f, 0.25f);
        // The first stroke, a quarter of the way down, is cleared, so the red there must survive.
        click(doodle, R.id.iv_clear);
        stroke(canvas, 0.1f, 0.9f, 0.75f);
        click(doodle, R.id.eraser);
        // The eraser covers the right part of the second stroke, so the check expects the stroke
        // black at 0.3 and the photo's grey again at 0.8.
        stroke(canvas, 0.6f, 0.95f, 0.75f);
        Bitmap b = confirm(doodle, R.id.iv_certen);
        assertColor(Color.RED, px(b, 0.3f, 0.25f));
        assertColor(Color.BLACK, px(b, 0.3f, 0.75f));
        assertColor(GREY, px(b, 0.8f, 0.75f));
    }

    @Test
    public void focusBlurKeepsTheCentreSharp() throws Exception {
        Bitmap board = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // A one-pixel checkerboard: black where x + y is even.
                board.setPixel(x, y, (x + y) % 2 == 0 ? Color.BLACK : Color.WHITE);
            }
        }
        open(save(board, "board.png"));
        View focus = mode(R.id.ll_focus);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        final View loading = content.getChildAt(content.getChildCount() - 1);
        waitUntil(() -> loading.getVisibility() == View.GONE);
        Bitmap b = confirm(focus, R.id.save_sticker);
        int corner = px(b, 0f, 0f);
        // Blurring the corner mixes black and white into a middle tone between 60 and 200. The
        // centre pixel must match the original exactly.
        assertTrue(Color.red(corner) > 60 && Color.red(corner) < 200);
        assertEquals(board.getPixel(W / 2, H / 2), b.getPixel(W / 2, H / 2));
    }

    @Test
    public void perspectiveTiltsOnX() throws Exception {
        open(photo);
        View perspective = mode(R.id.ll_perspective);
        View wheel = perspective.findViewById(R.id.seek_bar_x);
        // The X wheel is dragged from its centre to three quarters of its width.
        drag(wheel, wheel.getWidth() / 2f, 10, wheel.getWidth() * 0.75f, 10);
        Bitmap b = confirm(perspective, R.id.save_sticker);
        assertEquals(W, b.getWidth());
        // The width stays 64. The top-left corner becomes black, and a point a quarter of the way
        // in is still red.
        assertColor(Color.BLACK, b.getPixel(0, 0));
        assertColor(Color.RED, px(b, 0.25f, 0.25f));
    }

    /** Where the view shows the colour: left, top, right, bottom, or null. */
    private static Rect find(View view, int color) {
        // Draws the view into a bitmap of its own size and matches colours exactly, with no
        // tolerance.
        int w = view.getWidth();
        Bitmap shot = Bitmap.createBitmap(w, view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        int[] pixels = new int[w * shot.getHeight()];
        shot.getPixels(pixels, 0, w, 0, 0, w, shot.getHeight());
        Rect r = null;
        for (int y = 0; y < shot.getHeight(); y++) {
            for (int x = 0; x < w; x++) {
                if (pixels[y * w + x] == color) {
                    if (r == null) {
                        r = new Rect(x, y, x, y);
                    }
                    // Because the rectangle grows point by point, right and bottom are the last
                    // matching pixel itself rather than one past it.
                    r.union(x, y);
                }
            }
        }
        // Returns null when no pixel matches.
        return r;
    }

    @Test
    public void stickersFromBuiltInAndDownloadedPacksArePlacedMovedAndDeleted() throws Exception {
        File pack = new File(app.getFilesDir(), "DwonAlice/pack1");
        pack.mkdirs();
        Bitmap sticker = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        sticker.eraseColor(Color.MAGENTA);
        for (String name : new String[]{"alice1.png", "s1.png"}) {
            try (FileOutputStream out = new FileOutputStream(new File(pack, name))) {
                sticker.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        PreferenceHelper.putString(app, "downloaded_materials",
                "[{\"id\":1,\"fragmentNum\":1,\"materialName\":\"p\",\"coverImgUrl\":\"http://host/pack1.png\"}]");
        open(photo);
        View stickers = mode(R.id.ll_sticker);
        assertEquals(6, ((TabLayout) stickers.findViewById(R.id.tab_sticker_material)).getTabCount());
        ViewPager pages = (ViewPager) stickers.findViewById(R.id.vp_sticker_material);
        RecyclerView first = (RecyclerView) ((Fragment) pages.getAdapter().instantiateItem(pages, 0)).getView()
                .findViewById(R.id.recycler_sticker_material);
        first.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        View snap = stickers.findViewById(R.id.rl_snapBitmap);
        Rect placed = find(snap, Color.MAGENTA);
        // Dragging from the sticker's centre by 6,4 must move its box by exactly 6,4.
        drag(snap, placed.centerX(), placed.centerY(), placed.centerX() + 6, placed.centerY() + 4);
        Rect moved = find(snap, Color.MAGENTA);
        assertEquals(placed.left + 6, moved.left);
        assertEquals(placed.top + 4, moved.top);
        // A tap at the sticker's top-right corner removes it, leaving no magenta.
        drag(snap, moved.right, moved.top, moved.right, moved.top);
        assertEquals(null, find(snap, Color.MAGENTA));

        RecyclerView emoji = (RecyclerView) ((Fragment) pages.getAdapter().instantiateItem(pages, 1)).getView()
                .findViewById(R.id.recycler_sticker_material);
        // The first item of the second page places a sticker that shows the colour 0xFFFFCA28.
        emoji.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        Rect emojiAt = find(snap, 0xFFFFCA28);
        assertNotNull(emojiAt);
        Bitmap b = confirm(stickers, R.id.save_sticker);
        float scale = (float) W / snap.getWidth();
        int y = emojiAt.top + emojiAt.height() / 5;
        // View coordinates scale to bitmap pixels by 64 / view width. The point a fifth of the way
        // down the box must keep the sticker's colour in the saved bitmap.
        assertColor(0xFFFFCA28, b.getPixel(Math.round(emojiAt.centerX() * scale), Math.round(y * scale)));
    }

    @Test
    public void squareFrameOnAPlainColour() throws Exception {
        open(photo);
        View square = mode(R.id.ll_square);
        click(square, R.id.layout_color);
        ((RecyclerView) square.findViewById(R.id.rcy_color)).findViewHolderForAdapterPosition(3).itemView.performClick();
        idle();
        Bitmap b = confirm(square, R.id.save);
        // The frame is square at 64 x 64, so the 48-pixel photo sits 8 pixels down. Row 0.02 x 63
        // = 1 lies in the frame, and row 0.3 x 63 = 19 is photo row 11, which is red.
        assertEquals(W, b.getHeight());
        assertColor(0xFFFF9800, px(b, 0.5f, 0.02f));
        assertColor(Color.RED, px(b, 0.1f, 0.3f));
    }

    @Test
    public void textIsDrawnOverThePhoto() throws Exception {
        // The photo is scaled up four times, without filtering, to 256 x 192 before opening.
        open(save(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(photo.getPath()), W * 4, H * 4, false), "big.png"));
        View text = mode(R.id.ll_text);
        ((EditText) text.findViewById(R.id.et_text)).setText("HI");
        Bitmap b = confirm(text, R.id.iv_certen);
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        int white = 0;
        for (int p : pixels) {
            white += p == Color.WHITE ? 1 : 0;
        }
        // Over 20 exactly white pixels count as drawn text, and the photo's red corner stays as it
        // was.
        assertTrue(white > 20);
        assertColor(Color.RED, px(b, 0.1f, 0.1f));
    }

    @Test
    public void partnerCameraOpensWhenInstalledElseTheGuideLinksTheStore() throws Exception {
        open(photo);
        String partner = "com.selfiecamera.sweet.selfie.camera";
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        // Only a browser that handles https views is installed, so the guide fragment opens in
        // place of the partner app.
        pm.addActivityIfNotPresent(browser);
        pm.addIntentFilterForActivity(browser, filter(Intent.ACTION_VIEW, "https"));
        activity.findViewById(R.id.ll_fun).performClick();
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(DownloadGuideFragment.TAG));
        activity.findViewById(R.id.download).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=" + partner
                + "&referrer=utm_source%3Dalum-photo-edit-sticker-ad", shadowOf(activity).getNextStartedActivity().getDataString());
        pressBack();
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag(DownloadGuideFragment.TAG));

        ComponentName camera = new ComponentName(partner, partner + ".Main");
        pm.addActivityIfNotPresent(camera);
        pm.addIntentFilterForActivity(camera, filter(Intent.ACTION_MAIN, null));
        // Once installed with a launcher entry and a "hawk" view filter, the partner app is opened
        // directly with the photo's path.
        pm.addIntentFilterForActivity(camera, filter(Intent.ACTION_VIEW, "hawk"));
        activity.findViewById(R.id.ll_fun).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("hawk://edit_photo", started.getDataString());
        assertEquals(photo.getAbsolutePath(), started.getStringExtra("path"));
    }

    private static IntentFilter filter(String action, String scheme) {
        IntentFilter filter = new IntentFilter(action);
        // DEFAULT is the category an implicit startActivity intent needs to match. With no scheme,
        // the filter becomes a MAIN/LAUNCHER entry, so the package counts as launchable.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        } else {
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        return filter;
    }
}
