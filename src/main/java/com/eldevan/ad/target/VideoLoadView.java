/*
 * Lets a view supply its TextureVideoView and receive video resource, preparation, start and stop
 * events.
 */
package com.eldevan.ad.target;

import android.media.MediaPlayer;

import com.waynell.videolist.widget.TextureVideoView;

public interface VideoLoadView {

    void videoPrepared(MediaPlayer player);

    TextureVideoView getVideoView();

    void videoResourceReady(String resource);

    void videoBeginning();

    void videoStopped();
}
