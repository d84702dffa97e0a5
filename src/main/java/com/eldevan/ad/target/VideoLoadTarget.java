package com.eldevan.ad.target;

import android.media.MediaPlayer;

import com.waynell.videolist.widget.TextureVideoView;

/**
 * Readies a guide's video for its VideoLoadView: hands the video's address to the view and tells
 * it when the player is prepared, when the picture starts and when playback fails.
 */
public class VideoLoadTarget {

    private final VideoLoadView videoLoadView;

    public VideoLoadTarget(VideoLoadView videoLoadView) {
        this.videoLoadView = videoLoadView;
    }

    public void onResourceReady(String videoUrl) {
        videoLoadView.getVideoView().setMediaPlayerCallback(new TextureVideoView.MediaPlayerCallback() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoLoadView.videoPrepared(mp);
            }

            @Override
            public void onCompletion(MediaPlayer mp) {
            }

            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
            }

            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            }

            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    videoLoadView.videoBeginning();
                }
                return false;
            }

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                videoLoadView.videoStopped();
                return true;
            }
        });
        videoLoadView.videoResourceReady(videoUrl);
    }
}
