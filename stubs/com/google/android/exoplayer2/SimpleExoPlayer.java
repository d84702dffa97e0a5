/*
 * Stand-in for ExoPlayer 2.5's SimpleExoPlayer (not served; a video renderer): a player over
 * android.media.MediaPlayer. It loads the source's media as ExoPlayer does (an http(s) source is
 * fetched into the cache folder first), plays it with MediaPlayer on the view's surface and tells
 * its listeners the ExoPlayer states (idle, buffering, ready, ended) and errors on the thread that
 * built it.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import com.google.android.exoplayer2.source.MediaSource;
import com.ralsalia.standin.media.RemoteMedia;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Playback runs through MediaPlayer, not the library's own renderers and playback thread. Unlike
 * the library, which calls onTimelineChanged once a source is prepared, this player never reports
 * timeline, track, repeat-mode or playback-parameter changes. It reports loading only as true when
 * prepare starts and false when MediaPlayer is prepared.
 */
public class SimpleExoPlayer implements ExoPlayer, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, TextureView.SurfaceTextureListener {

    private final Context context;
    private final Handler handler;
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long pendingPositionMs;
    private Format videoFormat;
    private Surface surface;
    /** Counts prepare and release calls, so a load that finishes late is dropped. */
    private int generation;

    SimpleExoPlayer(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void prepare(final MediaSource mediaSource) {
        releasePlayer();
        pendingPositionMs = 0;
        final int current = ++generation;
        setState(STATE_BUFFERING);
        for (EventListener listener : listeners) {
            listener.onLoadingChanged(true);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri uri = load(mediaSource.getUri());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (current == generation) {
                                open(uri);
                            }
                        }
                    });
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (current == generation) {
                                fail(ExoPlaybackException.createForSource(e));
                            }
                        }
                    });
                }
            }
        }, "ExoPlayer:Loader").start();
    }

    /**
     * Remote media is fetched once into the cache folder; local media is read where it is.
     */
    private Uri load(Uri uri) throws IOException {
        if (uri == null) {
            throw new IOException("No media");
        }
        String scheme = uri.getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            return uri;
        }
        return Uri.fromFile(RemoteMedia.fetch(context, "exoplayer", uri.toString()));
    }

    private void open(Uri uri) {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if ("file".equals(uri.getScheme())) {
                mediaPlayer.setDataSource(uri.getPath());
            } else {
                mediaPlayer.setDataSource(context, uri);
            }
            if (surface != null) {
                mediaPlayer.setSurface(surface);
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(ExoPlaybackException.createForSource(e instanceof IOException ? (IOException) e : new IOException(e)));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        videoFormat = new Format(mp.getVideoWidth(), mp.getVideoHeight());
        if (pendingPositionMs > 0) {
            mp.seekTo((int) pendingPositionMs);
        }
        for (EventListener listener : listeners) {
            listener.onLoadingChanged(false);
        }
        if (playWhenReady) {
            mp.start();
        }
        setState(STATE_READY);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setState(STATE_ENDED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(ExoPlaybackException.createForRenderer(new IOException("MediaPlayer error " + what + ", " + extra)));
        return true;
    }

    /**
     * Listeners hear the error while the state is still the one it happened in; then the player
     * goes idle.
     */
    private void fail(ExoPlaybackException error) {
        for (EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
        releasePlayer();
        setState(STATE_IDLE);
    }

    private void setState(int state) {
        playbackState = state;
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (prepared && playbackState == STATE_READY) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else {
                mediaPlayer.pause();
            }
        }
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    /**
     * C.TIME_UNSET seeks to the start. The stand-in plays one window, so windowIndex is not used.
     */
    @Override
    public void seekTo(int windowIndex, long positionMs) {
        pendingPositionMs = positionMs == C.TIME_UNSET ? 0 : positionMs;
        if (prepared) {
            mediaPlayer.seekTo((int) pendingPositionMs);
            if (playbackState == STATE_ENDED) {
                if (playWhenReady) {
                    mediaPlayer.start();
                }
                setState(STATE_READY);
            }
        }
        for (EventListener listener : listeners) {
            listener.onPositionDiscontinuity();
        }
    }

    @Override
    public int getCurrentWindowIndex() {
        // This is fixed at 0 whatever is playing, while the library returns the index of the
        // current window in its timeline.
        return 0;
    }

    @Override
    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : pendingPositionMs;
    }

    /**
     * The window is known, and seekable, once the media is prepared.
     */
    @Override
    public boolean isCurrentWindowSeekable() {
        return prepared;
    }

    public Format getVideoFormat() {
        return videoFormat;
    }

    /**
     * Video is drawn on the view's surface from when it exists.
     */
    public void setVideoTextureView(TextureView textureView) {
        if (textureView == null) {
            setSurface(null);
            return;
        }
        textureView.setSurfaceTextureListener(this);
        setSurface(textureView.isAvailable() ? new Surface(textureView.getSurfaceTexture()) : null);
    }

    private void setSurface(Surface surface) {
        this.surface = surface;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        setSurface(new Surface(surfaceTexture));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        setSurface(null);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @Override
    public void release() {
        generation++;
        releasePlayer();
        playbackState = STATE_IDLE;
        listeners.clear();
    }

    private void releasePlayer() {
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
