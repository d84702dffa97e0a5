/*
 * Text-overlay editing mode over the edit activity: initViews wires the close and confirm buttons
 * and mirrors each edit of the input into an overlay TextView, and initData shows the activity's
 * bitmap, sizes the overlay once the preview is laid out and opens the keyboard. Confirm renders
 * non-blank text into a copy of the bitmap with drawText and hands the copy to the activity. Close
 * and confirm both end in closeFragment, which hides the keyboard, removes this fragment, pops the
 * back stack and shows the activity's edit fragment; the finished flag makes later clicks do
 * nothing.
 */
package com.zalvilor.android.hicamera.edit.mode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvilor.android.cameralib.util.KeyboardUtils;
import com.zalvilor.android.hicamera.edit.EditImageActivity;
import com.zalvilor.android.ui.base.BaseFragment;
import com.ralsalia.gallery3d.R;

/**
 * Text overlay: the typed text shows centred over the photo, white with a dark shadow, its height a
 * twelfth of the photo's width. Confirm draws it into the activity's bitmap.
 */
public class TextFragment extends BaseFragment {

    private ImageView previewImage;
    private TextView overlayText;
    private EditText textInput;
    private EditImageActivity editActivity;
    private Bitmap sourceBitmap;
    /**
     * Set by the first close, confirm or back press; after that clicks are ignored, so the bitmap
     * is not replaced twice and closeFragment does not run twice.
     */
    private boolean finished = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateView(inflater, R.layout.fragment_text);
    }

    @Override
    protected void initViews() {
        super.initViews();
        previewImage = (ImageView) rootView.findViewById(R.id.iv_preview);
        overlayText = (TextView) rootView.findViewById(R.id.tv_text_overlay);
        textInput = (EditText) rootView.findViewById(R.id.et_text);
        rootView.findViewById(R.id.iv_close).setOnClickListener(this);
        rootView.findViewById(R.id.iv_certen).setOnClickListener(this);
        textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Preview only; the bitmap itself changes only on confirm, from the input's text.
                overlayText.setText(s);
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();
        editActivity = (EditImageActivity) hostActivity;
        sourceBitmap = editActivity.getBitmap();
        // With no usable bitmap the preview stays empty and the keyboard is not opened; confirm
        // then just closes.
        if (sourceBitmap == null || sourceBitmap.isRecycled()) {
            return;
        }
        previewImage.setImageBitmap(sourceBitmap);
        // Posted so it runs after layout, once the preview's width and height are known.
        previewImage.post(new Runnable() {
            @Override
            public void run() {
                // The preview fits the photo in the view, so the text is sized to the shown width.
                float shownWidth = Math.min(previewImage.getWidth(),
                        previewImage.getHeight() * (float) sourceBitmap.getWidth() / sourceBitmap.getHeight());
                // Example: a 1080x720 view showing a 4000x3000 photo gives 720*4000/3000 = 960,
                // which is below 1080, so the shown width is 960 and the text is 80 px, the same
                // width/12 ratio drawText uses on the full bitmap.
                overlayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(1f, shownWidth / 12f));
            }
        });
        textInput.requestFocus();
        KeyboardUtils.showKeyboard(textInput, hostActivity);
    }

    @Override
    public void onClick(View v) {
        if (finished) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_close:
                finished = true;
                closeFragment();
                break;
            case R.id.iv_certen:
                finished = true;
                String text = textInput.getText().toString();
                // Blank or whitespace-only text leaves the bitmap unchanged; otherwise the text is
                // drawn untrimmed.
                if (!TextUtils.isEmpty(text.trim()) && sourceBitmap != null && !sourceBitmap.isRecycled()) {
                    try {
                        editActivity.setBitmap(drawText(sourceBitmap, text));
                    } catch (OutOfMemoryError e) {
                        System.gc();
                    }
                }
                closeFragment();
                break;
        }
    }

    /**
     * A copy of the source with the text's lines drawn centred on it.
     */
    static Bitmap drawText(Bitmap source, String text) {
        // Draws on a mutable ARGB_8888 copy, leaving the source bitmap untouched.
        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Math.max(1f, source.getWidth() / 12f));
        // Shadow radius is a tenth of the text size with no offset, so it shows as a dark halo
        // around each glyph.
        paint.setShadowLayer(paint.getTextSize() / 10f, 0, 0, 0xCC000000);
        // split drops trailing empty strings, so trailing newlines add no blank lines to the
        // centring.
        String[] lines = text.split("\n");
        float lineHeight = paint.getFontSpacing();
        // Centres the block: the first baseline starts half of (lines - 1) line spacings above the
        // middle, and subtracting (ascent + descent) / 2 centres the glyphs rather than the
        // baseline. Example: height 1000, two lines, spacing 100, ascent -80, descent 20 gives y =
        // 500 - 50 + 30 = 480, then 580.
        float y = result.getHeight() / 2f - lineHeight * (lines.length - 1) / 2f
                - (paint.ascent() + paint.descent()) / 2f;
        for (String line : lines) {
            canvas.drawText(line, result.getWidth() / 2f, y, paint);
            y += lineHeight;
        }
        return result;
    }

    private void closeFragment() {
        try {
            KeyboardUtils.hideKeyboard(textInput, hostActivity);
            // Drops the preview's reference to the bitmap before the fragment is removed.
            previewImage.setImageDrawable(null);
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(this);
            // Pops every back-stack entry, not only this mode's, before the queued transaction
            // shows the edit fragment.
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            transaction.show(editActivity.getEditFragment());
            // Cleared here, so closeFragment must run at most once per fragment, which the
            // finished flag ensures.
            editActivity = null;
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back only hides the keyboard and marks the mode finished; the key then goes on to the
        // base class's onKeyDown, whose result is returned.
        if (keyCode == KeyEvent.KEYCODE_BACK && !finished) {
            finished = true;
            KeyboardUtils.hideKeyboard(textInput, hostActivity);
        }
        return super.onKeyDown(keyCode, event);
    }
}
