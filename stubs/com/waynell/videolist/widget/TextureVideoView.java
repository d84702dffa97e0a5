/*
 * Plays one video path on a TextureView through android.media.MediaPlayer. start() opens a player
 * only when none exists, and preparation runs asynchronously. Playback begins in onPrepared only
 * if start() was the latest request and that player is still the current one. The surface is
 * attached whenever both the player and the surface exist, whichever comes first. stop() and any
 * error free the player but keep the path, while release() also clears the path.
 */
package com.waynell.videolist.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.ralsalia.standin.media.RemoteMedia;

import java.io.File;
import java.io.IOException;

/**
 * Stands in for the TextureVideoView of the VideoListPlayer library (not served): a TextureView
 * that plays one video path through android.media.MediaPlayer (an http(s) path is first fetched
 * into the cache folder). The player is opened when playback is asked for, and draws on the view's
 * surface once that surface exists.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener {

    public interface MediaPlayerCallback {
        void onPrepared(MediaPlayer mp);

        void onCompletion(MediaPlayer mp);

        void onBufferingUpdate(MediaPlayer mp, int percent);

        void onVideoSizeChanged(MediaPlayer mp, int width, int height);

        boolean onInfo(MediaPlayer mp, int what, int extra);

        boolean onError(MediaPlayer mp, int what, int extra);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayerCallback callback;
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private String path;
    private boolean looping;
    private boolean muted;
    private boolean prepared;
    private boolean wantsToPlay;

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setMediaPlayerCallback(MediaPlayerCallback callback) {
        this.callback = callback;
    }

    /**
     * A new path drops the player of the old one.
     */
    public void setVideoPath(String path) {
        if (path != null && !path.equals(this.path)) {
            stop();
            this.path = path;
        }
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(looping);
        }
    }

    public void start() {
        wantsToPlay = true;
        if (mediaPlayer == null) {
            openVideo();
        } else if (prepared) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        wantsToPlay = false;
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * Plays on from where playback paused; opens the video when no player is there yet.
     */
    public void resume() {
        start();
    }

    /**
     * Ends playback and frees the player; the path stays, so start() plays it again.
     */
    public void stop() {
        wantsToPlay = false;
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Ends playback, frees the player and forgets the path.
     */
    public void release() {
        stop();
        path = null;
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    /**
     * Plays without sound.
     */
    public void mute() {
        muted = true;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(0f, 0f);
        }
    }

    private void openVideo() {
        if (path == null) {
            return;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnErrorListener(this);
        // An http(s) path is downloaded whole into the cache folder on a separate thread before
        // the player is prepared, so nothing plays until the download ends. This differs from
        // android.media.MediaPlayer on a device, which streams such a path while it plays.
        if (path.startsWith("http://") || path.startsWith("https://")) {
            fetch(mediaPlayer, path);
        } else {
            prepare(mediaPlayer, path);
        }
    }

    private void prepare(MediaPlayer player, String source) {
        try {
            player.setDataSource(source);
            player.setLooping(looping);
            if (muted) {
                player.setVolume(0f, 0f);
            }
            if (surface != null) {
                player.setSurface(surface);
            }
            player.prepareAsync();
        } catch (Exception e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Remote media is fetched once into the cache folder and played from there; a player stopped
     * meanwhile is not prepared.
     */
    private void fetch(final MediaPlayer player, final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File loaded;
                try {
                    loaded = RemoteMedia.fetch(getContext(), "videolist", url);
                } catch (IOException e) {
                    loaded = null;
                }
                final File file = loaded;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (player != mediaPlayer) {
                            return;
                        }
                        if (file != null) {
                            prepare(player, file.getPath());
                        } else {
                            onError(player, MediaPlayer.MEDIA_ERROR_IO, 0);
                        }
                    }
                });
            }
        }, "TextureVideoView:Loader").start();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (callback != null) {
            callback.onPrepared(mp);
        }
        if (wantsToPlay && mp == mediaPlayer) {
            mp.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (callback != null) {
            callback.onCompletion(mp);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (callback != null) {
            callback.onBufferingUpdate(mp, percent);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (callback != null) {
            callback.onVideoSizeChanged(mp, width, height);
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return callback != null && callback.onInfo(mp, what, extra);
    }

    /**
     * A failed player is freed; the path stays for another start().
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (callback != null) {
            callback.onError(mp, what, extra);
        }
        stop();
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
        }
        surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
