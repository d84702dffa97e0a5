/*
 * Detects the soft keyboard by comparing the visible window frame with the content view's height
 * on every global layout. It also shows or hides the keyboard through InputMethodManager. Nothing
 * in this class removes the layout listener that addKeyboardListener adds.
 */
package com.zalvilor.android.cameralib.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtils {
    public static void addKeyboardListener(final Activity activity, final KeyboardVisibilityListener listener) {
        final View rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Starts at -1 so the first layout pass always reports.
            int lastKeyboardHeight = -1;
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int visibleHeight = r.bottom - r.top;
                int screenHeight = rootView.getHeight();
                // Example: a content height of 2000 with 1500 visible gives 500 and a ratio of
                // 0.75, which is reported as visible.
                int keyboardHeight = screenHeight - visibleHeight;
                // the keyboard counts as shown once 20% or more of the root view is covered
                if(lastKeyboardHeight != keyboardHeight) {
                    listener.onVisibilityChanged(keyboardHeight, !((double)visibleHeight / screenHeight > 0.8));
                }
                lastKeyboardHeight = keyboardHeight;
            }
        });
    }

    public static void showKeyboard(EditText editText, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static void hideKeyboard(EditText editText, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Receives the covered height in pixels, which can be nonzero while visible is false.
     */
    public interface KeyboardVisibilityListener {
        void onVisibilityChanged(int keyboardHeight, boolean visible);
    }
}
