/*
 * Stand-in for ExoPlayer 2.5's SimpleExoPlayerView (not served): a view that shows a player's
 * video on a TextureView, with a PlaybackControlView over it that a touch shows or hides.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Video fills the view on a plain TextureView, with no aspect-ratio frame, shutter, artwork or
 * subtitles, and the attributes go only to FrameLayout rather than being read as the library's XML
 * options. Controls appear only through showController or a touch, whereas the library view also
 * shows them itself when playback pauses or ends.
 */
public class SimpleExoPlayerView extends FrameLayout {

    private final TextureView surfaceView;
    private final PlaybackControlView controller;
    private SimpleExoPlayer player;
    private boolean useController = true;
    private boolean controllerHideOnTouch = true;

    public SimpleExoPlayerView(Context context) {
        this(context, null);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        surfaceView = new TextureView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        controller = new PlaybackControlView(context);
        addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The player draws on this view and the controls drive it; null detaches the current one.
     */
    public void setPlayer(SimpleExoPlayer player) {
        if (this.player == player) {
            return;
        }
        if (this.player != null) {
            this.player.setVideoTextureView(null);
        }
        this.player = player;
        controller.setPlayer(player);
        if (player != null) {
            player.setVideoTextureView(surfaceView);
        } else {
            controller.hide();
        }
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
        if (!useController) {
            controller.hide();
        }
    }

    public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
        controller.setShowTimeoutMs(controllerShowTimeoutMs);
    }

    public void setControllerHideOnTouch(boolean controllerHideOnTouch) {
        this.controllerHideOnTouch = controllerHideOnTouch;
    }

    public void setControllerVisibilityListener(PlaybackControlView.VisibilityListener listener) {
        controller.setVisibilityListener(listener);
    }

    public void showController() {
        if (useController && player != null) {
            controller.show();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!useController || player == null || ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        if (!controller.isVisible()) {
            showController();
        } else if (controllerHideOnTouch) {
            controller.hide();
        }
        return true;
    }
}
