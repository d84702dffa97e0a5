package com.ralsalia.gallery3d.tubeyeah.video.toro.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.ralsalia.gallery3d.tubeyeah.video.toro.PlayerCacheManager;
import com.ralsalia.gallery3d.tubeyeah.video.toro.Playable;
import com.ralsalia.gallery3d.tubeyeah.video.toro.ViewUtils;
import com.ralsalia.gallery3d.tubeyeah.video.toro.media.PlaybackInfo;
import com.ralsalia.gallery3d.tubeyeah.video.toro.player.PlaybackHandle;
import com.ralsalia.gallery3d.tubeyeah.video.toro.player.VideoPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * A RecyclerView of Playable items. Each Playable is initialized when it is attached and released
 * when it is detached. When the list settles, the most visible Playable that wants to play is
 * played and the one playing before is paused. Playback infos are kept under the keys of the
 * PlayerCacheManager.
 */
public class Container extends RecyclerView {

    private PlayerCacheManager cacheManager;
    private boolean autoPlay = true;
    private Playable currentPlayer;
    private final Map<Object, PlaybackInfo> playbackInfos = new HashMap<>();
    private boolean dispatchPending;

    private final Runnable dispatchAction = new Runnable() {
        @Override
        public void run() {
            dispatchPlayback();
        }
    };

    public Container(Context context) {
        super(context);
    }

    public Container(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public Container(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCacheManager(PlayerCacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    /**
     * Whether a Playable that has played to its end hands playback on to the next one.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playable getCurrentPlayer() {
        return currentPlayer;
    }

    /**
     * Pauses the current Playable; it stays the current one.
     */
    public void pausePlayback() {
        if (currentPlayer != null) {
            currentPlayer.pause();
        }
    }

    /**
     * Makes this Playable the current one, pausing the one before, and plays it.
     */
    public void playItem(Playable playable) {
        if (currentPlayer != null && currentPlayer != playable) {
            currentPlayer.pause();
        }
        currentPlayer = playable;
        if (playable.getPlaybackHandle() == null) {
            playable.initialize(this, getSavedPlaybackInfo(playable.getPlayOrder()));
        }
        playable.play();
    }

    /**
     * A tap on an item; a Playable without player gets a new one.
     */
    public void onPlayableClicked(Playable playable, VideoPlayer player) {
        if (player == null) {
            playable.initialize(this, getSavedPlaybackInfo(playable.getPlayOrder()));
        }
        playItem(playable);
    }

    /**
     * A Playable that plays, or asks to, becomes the current one.
     */
    public void requestPlayback(Playable playable) {
        if (currentPlayer != null && currentPlayer != playable) {
            currentPlayer.pause();
        }
        currentPlayer = playable;
        if (!playable.isPlaying()) {
            playable.play();
        }
    }

    /**
     * The Playable goes back to its start: its playback info is dropped and its player released.
     */
    public void restorePlayer(ViewHolder holder) {
        Playable playable = (Playable) holder;
        savePlaybackInfo(playable.getPlayOrder(), new PlaybackInfo());
        playable.release();
        if (playable == currentPlayer) {
            currentPlayer = null;
        }
    }

    public void onPlaybackCompleted(Playable playable) {
        restorePlayer((ViewHolder) playable);
        if (autoPlay) {
            int next = ((ViewHolder) playable).getAdapterPosition() + 1;
            ViewHolder holder = findViewHolderForAdapterPosition(next);
            if (holder instanceof Playable) {
                smoothScrollToPosition(next);
                playItem((Playable) holder);
            }
        }
    }

    public void savePlaybackInfo(int order, PlaybackInfo playbackInfo) {
        Object key = cacheManager == null ? null : cacheManager.get(order);
        if (key != null && playbackInfo != null) {
            playbackInfos.put(key, playbackInfo);
        }
    }

    /**
     * An empty PlaybackInfo when none is kept for this order.
     */
    public PlaybackInfo getSavedPlaybackInfo(int order) {
        Object key = cacheManager == null ? null : cacheManager.get(order);
        PlaybackInfo playbackInfo = key == null ? null : playbackInfos.get(key);
        return playbackInfo == null ? new PlaybackInfo() : playbackInfo;
    }

    /**
     * Keeps the info, and moves an attached player of this order to it.
     */
    public void updatePlaybackInfo(int order, PlaybackInfo playbackInfo) {
        savePlaybackInfo(order, playbackInfo);
        for (int i = 0; i < getChildCount(); i++) {
            ViewHolder holder = getChildViewHolder(getChildAt(i));
            if (holder instanceof Playable && ((Playable) holder).getPlayOrder() == order) {
                PlaybackHandle handle = ((Playable) holder).getPlaybackHandle();
                if (handle != null) {
                    handle.setPlaybackInfo(playbackInfo);
                }
            }
        }
    }

    /**
     * The position that the cache manager gives for this order, or NO_POSITION.
     */
    public int findPosition(int order) {
        Integer position = cacheManager == null ? null : cacheManager.getPosition(cacheManager.get(order));
        return position == null ? NO_POSITION : position;
    }

    /**
     * Releases a current player that is out of view and pauses one that no longer wants to play;
     * then plays the most visible Playable that wants to play, if it is another one.
     */
    private void dispatchPlayback() {
        if (currentPlayer != null) {
            if (currentPlayer.isOutOfView()) {
                savePlaybackInfo(currentPlayer.getPlayOrder(), currentPlayer.getCurrentPlaybackInfo());
                currentPlayer.release();
                currentPlayer = null;
            } else if (!currentPlayer.wantsToPlay()) {
                currentPlayer.pause();
            }
        }
        Playable best = null;
        float bestRatio = 0;
        for (int i = 0; i < getChildCount(); i++) {
            ViewHolder holder = getChildViewHolder(getChildAt(i));
            if (holder instanceof Playable && ((Playable) holder).wantsToPlay()) {
                float ratio = ViewUtils.getVisibleRatio((Playable) holder, this);
                if (ratio > bestRatio) {
                    best = (Playable) holder;
                    bestRatio = ratio;
                }
            }
        }
        if (best != null && best != currentPlayer) {
            playItem(best);
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) {
            dispatchPlayback();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Items attached by this layout are chosen from once it is done.
        if (dispatchPending && getScrollState() == SCROLL_STATE_IDLE) {
            dispatchPending = false;
            post(dispatchAction);
        }
    }

    @Override
    public void onChildAttachedToWindow(View child) {
        super.onChildAttachedToWindow(child);
        ViewHolder holder = getChildViewHolder(child);
        if (holder instanceof Playable) {
            Playable playable = (Playable) holder;
            playable.onContainerUpdated(this);
            if (playable.getPlaybackHandle() == null) {
                playable.initialize(this, getSavedPlaybackInfo(playable.getPlayOrder()));
            }
            dispatchPending = true;
        }
    }

    @Override
    public void onChildDetachedFromWindow(View child) {
        super.onChildDetachedFromWindow(child);
        ViewHolder holder = getChildViewHolder(child);
        if (holder instanceof Playable) {
            Playable playable = (Playable) holder;
            if (playable.getPlaybackHandle() != null) {
                savePlaybackInfo(playable.getPlayOrder(), playable.getCurrentPlaybackInfo());
            }
            playable.release();
            if (playable == currentPlayer) {
                currentPlayer = null;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(dispatchAction);
        for (int i = 0; i < getChildCount(); i++) {
            ViewHolder holder = getChildViewHolder(getChildAt(i));
            if (holder instanceof Playable) {
                Playable playable = (Playable) holder;
                if (playable.getPlaybackHandle() != null) {
                    savePlaybackInfo(playable.getPlayOrder(), playable.getCurrentPlaybackInfo());
                }
                playable.release();
            }
        }
        currentPlayer = null;
        super.onDetachedFromWindow();
    }
}
