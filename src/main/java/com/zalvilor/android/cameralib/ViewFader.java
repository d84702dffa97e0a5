/*
 * Runs half-second alpha fades in two independent slots, primary and secondary. Each slot keeps
 * its current animator in a static field, so a new fade in a slot cancels the one still running
 * there. Fade-ins go from 0 to 0.8 alpha; fade-outs go from 0.6 to 0 and then set the view GONE.
 * Because the fields are static, every caller shares the same two slots, and cancelAnimations
 * clears both.
 */
package com.zalvilor.android.cameralib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.ImageView;

public class ViewFader {
    private static ObjectAnimator fadeInPrimaryAnimator;
    private static ObjectAnimator fadeInSecondaryAnimator;

    public static void fadeInPrimary(ImageView flashButton) {
        if (fadeInPrimaryAnimator != null && fadeInPrimaryAnimator.isRunning()) {
            // Listeners are removed before cancel because cancel delivers onAnimationEnd, which
            // for a pending fade-out would set that view GONE.
            fadeInPrimaryAnimator.removeAllListeners();
            fadeInPrimaryAnimator.cancel();
        }

        // Alpha starts at 0 whatever the view's current alpha. Visibility is not changed, so a
        // view left GONE by a fade-out stays hidden.
        fadeInPrimaryAnimator = ObjectAnimator.ofFloat(flashButton, "alpha", 0.0f, 0.8f);
        fadeInPrimaryAnimator.setDuration(500);
        fadeInPrimaryAnimator.start();
    }

    public static void fadeInSecondary(ImageView flashButton) {
        if (fadeInSecondaryAnimator != null && fadeInSecondaryAnimator.isRunning()) {
            fadeInSecondaryAnimator.removeAllListeners();
            fadeInSecondaryAnimator.cancel();
        }
        fadeInSecondaryAnimator = ObjectAnimator.ofFloat(flashButton, "alpha", 0.0f, 0.8f);
        fadeInSecondaryAnimator.setDuration(500);
        fadeInSecondaryAnimator.start();
    }

    public static void fadeOutPrimary(final ImageView view) {
        if (fadeInPrimaryAnimator != null && fadeInPrimaryAnimator.isRunning()) {
            // Here the old animator keeps its listeners, so canceling a fade-out that is still
            // running still fires its end callback and sets its view GONE.
            fadeInPrimaryAnimator.cancel();
        }
        // Starts at 0.6 rather than at the current alpha, so a view at 0.8 after a fade-in first
        // drops to 0.6.
        fadeInPrimaryAnimator = ObjectAnimator.ofFloat(view, "alpha", 0.6f, 0.0f);
        fadeInPrimaryAnimator.setDuration(500);
        fadeInPrimaryAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setVisibility(View.GONE);
            }
        });
        fadeInPrimaryAnimator.start();
    }

    public static void fadeOutSecondary(final ImageView view) {
        if (fadeInSecondaryAnimator != null && fadeInSecondaryAnimator.isRunning()) {
            // As with the primary slot, the old animator keeps its listeners, so canceling a
            // running fade-out still sets its view GONE.
            fadeInSecondaryAnimator.cancel();
        }
        fadeInSecondaryAnimator = ObjectAnimator.ofFloat(view, "alpha", 0.6f, 0.0f);
        fadeInSecondaryAnimator.setDuration(500);
        fadeInSecondaryAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setVisibility(View.GONE);
            }
        });
        fadeInSecondaryAnimator.start();
    }

    /**
     * Stops the fades still running, as starting a fade does, and drops the references.
     */
    public static void cancelAnimations() {
        if (fadeInPrimaryAnimator != null) {
            fadeInPrimaryAnimator.removeAllListeners();
            fadeInPrimaryAnimator.cancel();
        }
        if (fadeInSecondaryAnimator != null) {
            fadeInSecondaryAnimator.removeAllListeners();
            fadeInSecondaryAnimator.cancel();
        }
        fadeInPrimaryAnimator = null;
        fadeInSecondaryAnimator = null;
    }
}
