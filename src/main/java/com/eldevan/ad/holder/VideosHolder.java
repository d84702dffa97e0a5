/*
 * List item that previews a promoted app's video inline and opens the detail screen when tapped.
 * It shows the first image as a cover and plays the video muted and looping while the list marks
 * the item active. Playback needs both a local path, delivered through videoResourceReady, and the
 * active state set by setActive; whichever arrives second starts the video. The cover and play
 * icon fade out once the player is prepared, and they return whenever playback stops or the holder
 * is rebound.
 */
package com.eldevan.ad.holder;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.eldevan.ad.FamilyAdLifecycleMonitorImpl;
import com.eldevan.ad.R;
import com.eldevan.ad.VideoDetailActivity;
import com.eldevan.ad.bean.GuidesBean;
import com.eldevan.ad.target.VideoLoadTarget;
import com.eldevan.ad.target.VideoLoadView;
import com.waynell.videolist.visibility.items.ListItem;
import com.waynell.videolist.widget.TextureVideoView;

public class VideosHolder extends BaseViewHolder<GuidesBean> implements ViewPropertyAnimatorListener, VideoLoadView,
        ListItem {

    private static final String TAG = "VideosHolder";

    /**
     * State set by the list: idle after binding, active while this item is the chosen one, and
     * deactivated after it loses that role.
     */
    private final static int STATE_IDLE = 0;
    private final static int STATE_ACTIVED = 1;
    private final static int STATE_DEACTIVED = 2;

    private final VideoLoadTarget videoTarget;
    public TextureVideoView videoView;
    private Context mContext;
    public RelativeLayout mRlVideo;
    public ImageView videoCover;
    public ImageView mPlay;
    public TextView mVideoName;


    /**
     * Path returned by the load target; it is null until then and cleared on every reset.
     */
    private String videoLocalPath;
    private int videoState = STATE_IDLE;


    public VideosHolder(View rootView, Context context) {
        super(rootView);
        videoView = (TextureVideoView) rootView.findViewById(R.id.video_play);
        mRlVideo = (RelativeLayout) rootView.findViewById(R.id.rl_video);
        videoCover = (ImageView) rootView.findViewById(R.id.iv_video);
        mPlay = (ImageView) rootView.findViewById(R.id.iv_play);
        mVideoName = (TextView) rootView.findViewById(R.id.tv_video);
        mContext = context;

        //Set surface view not visible
        videoView.setAlpha(0);

        videoTarget = new VideoLoadTarget(this);
    }

    /**
     * Returns the holder to a fresh state before new data is bound, releasing the old player so a
     * recycled view does not keep the previous item's video.
     */
    private void reset() {
        videoState = STATE_IDLE;

        videoView.release();
        videoLocalPath = null;

        videoStopped();
    }

    private void cancelAlphaAnimate(View view) {
        ViewCompat.animate(view).cancel();
    }

    private void startAlphaAnimate(View view) {
        // Fades the view out, and onAnimationEnd then sets it to GONE.
        ViewCompat.animate(view).setListener(this).alpha(0);
    }

    @Override
    public TextureVideoView getVideoView() {
        return videoView;
    }

    @Override
    public void videoBeginning() {
    }

    @Override
    public void videoStopped() {
        //Show cover to hide surface view
        cancelAlphaAnimate(videoCover);
        // Alpha and visibility are set after cancelling so the cover and icon end fully shown,
        // even if a fade was under way.
        videoView.setAlpha(0);
        videoCover.setAlpha(1);
        videoCover.setVisibility(View.VISIBLE);
        cancelAlphaAnimate(mPlay);
        mPlay.setAlpha(1);
        mPlay.setVisibility(View.VISIBLE);
    }

    @Override
    public void videoPrepared(MediaPlayer mediaPlayer) {
        FamilyAdLifecycleMonitorImpl.getInstance().onPlaySucceed(mContext);
        //Hide cover & Show surface view & Player image
        videoView.setAlpha(1);
        cancelAlphaAnimate(mPlay);
        startAlphaAnimate(mPlay);
        cancelAlphaAnimate(videoCover);
        startAlphaAnimate(videoCover);
        // Previews play without sound and repeat until the item is deactivated.
        videoView.mute();
        videoView.setLooping(true);
    }

    @Override
    public void videoResourceReady(String resPath) {
        videoLocalPath = resPath;

        if (videoLocalPath != null) {
            videoView.setVideoPath(videoLocalPath);

            // If the item is not active yet, only the path is set, and setActive starts playback
            // later.
            if (STATE_ACTIVED == videoState) {
                videoView.start();
            }
        }
    }

    @Override
    public void setActive(View newActiveView, int newActiveIndex) {
        videoState = STATE_ACTIVED;
        // If the path has not arrived yet, only the state is recorded, and videoResourceReady
        // starts playback when it does.
        if (videoLocalPath != null) {
            videoView.setVideoPath(videoLocalPath);
            videoView.start();
        }
    }

    @Override
    public void deactivate(View currentView, int position) {
        videoState = STATE_DEACTIVED;
        videoView.stop();
        videoStopped();
    }

    @Override
    public void onAnimationStart(View view) {

    }

    @Override
    public void onAnimationEnd(View view) {
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationCancel(View view) {

    }

    @Override
    public void onBind(int position, final GuidesBean guideBean) {
        // Requires a non-empty image list: the first image's URL is the cover here and becomes the
        // background on the detail screen.
        reset();

        Glide.with(itemView.getContext())
                .load(guideBean.getImages().get(0).getUrl())
                .into(videoCover);

        mVideoName.setText(guideBean.getName());
        // The container and the video surface both open the detail screen and report the click
        // with this item.
        mRlVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVideoActivity(guideBean);
                FamilyAdLifecycleMonitorImpl.getInstance().onItemClick(v, guideBean);
            }
        });
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVideoActivity(guideBean);
                FamilyAdLifecycleMonitorImpl.getInstance().onItemClick(v, guideBean);
            }
        });

        // The target reports back through the VideoLoadView methods this holder implements.
        videoTarget.onResourceReady(guideBean.videoUrl);
    }

    private void startVideoActivity(GuidesBean guideBean) {
        Intent intent = new Intent(itemView.getContext(), VideoDetailActivity.class);
        // NEW_TASK lets the activity start even when the item view's context is not an Activity.
        // The extra keys must match the ones VideoDetailActivity.initData reads.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("description", guideBean.description);
        intent.putExtra("gpUrl", guideBean.gpUrl);
        intent.putExtra("name", guideBean.name);
        intent.putExtra("videoUrl", guideBean.videoUrl);
        intent.putExtra("icon", guideBean.icon);
        intent.putExtra("video_bac", guideBean.getImages().get(0).getUrl());
        intent.putExtra("button_text", guideBean.getButton());
        itemView.getContext().startActivity(intent);
    }
}
