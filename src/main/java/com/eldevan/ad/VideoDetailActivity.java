/*
 * Shows one promoted app on its own screen and plays its video, which can be paused and resumed by
 * tapping it. The app's name, description, store link, icon, video and background image all come
 * from the launching intent. initView looks up the views first, and initData then fills them, so
 * it depends on them already existing. Playback follows the activity lifecycle: it resumes in
 * onResume, pauses in onStop and is released in onDestroy. Successful plays and button taps are
 * reported to the shared lifecycle monitor.
 */
package com.eldevan.ad;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.eldevan.ad.utils.AndroidUtils;
import com.waynell.videolist.widget.TextureVideoView;

public class VideoDetailActivity extends BaseActivity {
    public static final String TAG = VideoDetailActivity.class.getSimpleName();
    private TextureVideoView mVideoView;
    private ImageView mVideoPause;
    private ImageView mVideoBg;
    private ImageView mIconImage;
    private TextView mIconText;
    private TextView mAppDesc;
    private Button mTryButton;
    private String appName;
    private String appDesc;
    private String gpUrl;
    private String videoUrl;
    private String iconUrl;
    private String videoBg;
    private LinearLayout mBackLayout;
    private String buttonText;
    private TextView mTvBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail);
        initView();
        initData();
    }

    private void initView() {
        mIconImage = (ImageView) findViewById(R.id.app_image);
        mIconText = (TextView) findViewById(R.id.app_name);
        mAppDesc = (TextView) findViewById(R.id.app_desc);
        mTryButton = (Button) findViewById(R.id.app_download);
        mBackLayout = (LinearLayout) findViewById(R.id.include_action_bar);
        mTvBack = (TextView) findViewById(R.id.tv_back);
        // If the discover string cannot be read or is empty, the back label keeps the text from
        // the layout.
        try {
            String discoverName = getResources().getString(FamilyAD.getDiscoverResId());
            if (!TextUtils.isEmpty(discoverName)) {
                mTvBack.setText(discoverName);
            }
        } catch (Exception e) {
        }
        mVideoView = (TextureVideoView) findViewById(R.id.videoView);
        mVideoBg = (ImageView) findViewById(R.id.video_bg);
        mVideoPause = (ImageView) findViewById(R.id.video_pause);
        // Opens the store page from the intent's gpUrl extra and reports the click with no list
        // item attached.
        mTryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidUtils.openGooglePlay(VideoDetailActivity.this, gpUrl);
                FamilyAdLifecycleMonitorImpl.getInstance().onItemClick(v, null);
            }
        });
        mBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initData() {
        // Without extras nothing is loaded and no video starts, so the views keep their layout
        // defaults. These keys match the extras written when a video list item is tapped, where
        // video_bac carries that item's first image URL.
        if (null != getIntent() && null != getIntent().getExtras()) {
            appName = getIntent().getExtras().getString("name");
            appDesc = getIntent().getExtras().getString("description");
            gpUrl = getIntent().getExtras().getString("gpUrl");
            videoUrl = getIntent().getExtras().getString("videoUrl");
            iconUrl = getIntent().getExtras().getString("icon");
            videoBg = getIntent().getExtras().getString("video_bac");
            buttonText = getIntent().getExtras().getString("button_text");
            Glide.with(this)
                    .load(iconUrl)
                    .into(mIconImage);
            Glide.with(this)
                    .load(videoBg)
                    .into(mVideoBg);
            mIconText.setText(appName);
            mAppDesc.setText(appDesc);
            mTryButton.setText(buttonText);
            playVideo();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and on every return to the foreground. Whenever the view reports it
        // is not playing, it resumes and hides the overlay icon, which pairs with the pause in
        // onStop.
        if (!mVideoView.isPlaying()) {
            mVideoView.resume();
            mVideoPause.setVisibility(View.GONE);
        }
    }

    private void playVideo() {
        // An empty or missing URL leaves the background image in place and attaches no tap handler
        // or player callback.
        if (!TextUtils.isEmpty(videoUrl)) {
            mVideoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pausing shows the pause icon over the video, and resuming hides it again.
                    if (mVideoView.isPlaying()) {
                        mVideoView.pause();
                        mVideoPause.setVisibility(View.VISIBLE);
                        mVideoPause.setImageResource(R.drawable.video_pause);

                    } else {
                        mVideoView.resume();
                        mVideoPause.setVisibility(View.GONE);
                    }
                }
            });
            mVideoView.setMediaPlayerCallback(new TextureVideoView.MediaPlayerCallback() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Once the video is prepared, the background image and icon are hidden so the
                    // video surface shows, and a successful play is reported.
                    mVideoBg.setVisibility(View.GONE);
                    mVideoPause.setVisibility(View.GONE);
                    FamilyAdLifecycleMonitorImpl.getInstance().onPlaySucceed(VideoDetailActivity.this);
                }

                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {

                }

                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

                }

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // At the end of the video the start icon is shown, and a later tap resumes
                    // playback because the view no longer reports playing.
                    mVideoPause.setVisibility(View.VISIBLE);
                    mVideoPause.setImageResource(R.drawable.video_start);

                }

                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    return false;
                }

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    return false;
                }
            });
            // The callback and tap handler are attached before the path is set and playback
            // starts, so the first prepare reaches onPrepared.
            mVideoView.setVideoPath(videoUrl);
            mVideoView.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the view's player when the activity is destroyed; the view must not be used after
        // this.
        mVideoView.release();
    }
}
