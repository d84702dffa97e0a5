/*
 * Full-screen activity that plays one media URI through a PlaybackHandle and reports back to its
 * caller through setResult. The caller fills the intent with createIntent; onCreate reads those
 * extras, applies the given playback info and registers a listener that finishes the activity when
 * the video ends. Both the end of playback and the back key go through finishWithResult, which
 * returns the order, the current or the starting playback info, and the end and continue flags.
 * The player is paused in onPause and released in onDestroy.
 */
package com.ralsalia.gallery3d.tubeyeah.video;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.tubeyeah.video.toro.media.PlaybackInfo;
import com.ralsalia.gallery3d.tubeyeah.video.toro.player.LocalMediaSource;
import com.ralsalia.gallery3d.tubeyeah.video.toro.player.PlaybackHandle;
import com.ralsalia.gallery3d.tubeyeah.video.util.StreamUtils;

/**
 * Full-screen player of one stream. It starts at the given playback info and, on back or at the
 * end of the video, returns its order, its playback info, whether the video ended
 * ("player:result:state"), whether the caller should play on ("custom:need:continue") and the
 * mobile-data consent.
 */
public class SinglePlayerActivity extends VideoBaseActivity {

    /**
     * The caller's index for this video, read from the intent (-1 when absent) and returned
     * unchanged in the result.
     */
    private int order;
    /**
     * Kept so that the result can fall back to it while the player still reports only a
     * placeholder.
     */
    private PlaybackInfo initialPlaybackInfo;
    /**
     * Passed through unchanged from the incoming intent to the result.
     */
    private boolean continueOnMobileData;
    private PlaybackHandle player;
    /**
     * Set once playback has ended; it stops a second finish and marks the result as ended.
     */
    private boolean ended;

    /**
     * A landscape video turns the screen to landscape. The extension and the surface size are
     * not needed by this player.
     */
    public static Intent createIntent(Context context, int order, Uri mediaUri, String extension,
                                      PlaybackInfo playbackInfo, Point surfaceSize, Point videoSize,
                                      boolean playWhenReady, String title, boolean continueOnMobileData) {
        Intent intent = new Intent(context, SinglePlayerActivity.class);
        // The URI travels as the intent's data, not as an extra, and onCreate reads it back with
        // getData for the media source.
        intent.setData(mediaUri);
        intent.putExtra("toro:demo:player:order", order);
        intent.putExtra("toro:demo:player:playback", playbackInfo);
        // Only the video size is sent; onCreate compares its width with its height to choose the
        // orientation.
        intent.putExtra("toro:demo:player:video:size", videoSize);
        intent.putExtra("toro:demo:player:play:when:ready", playWhenReady);
        intent.putExtra("custom:player:name", title);
        intent.putExtra("custom:continue:in:mobile:data", continueOnMobileData);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_single_player);
        Intent intent = getIntent();
        order = intent.getIntExtra("toro:demo:player:order", -1);
        initialPlaybackInfo = intent.getParcelableExtra("toro:demo:player:playback");
        continueOnMobileData = intent.getBooleanExtra("custom:continue:in:mobile:data", false);
        Point videoSize = intent.getParcelableExtra("toro:demo:player:video:size");
        // Example: 1920x1080 is wider than high, so the screen turns to landscape; a square,
        // portrait or missing size keeps the default orientation.
        if (videoSize != null && videoSize.x > videoSize.y) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        ((TextView) findViewById(R.id.title_view)).setText(intent.getStringExtra("custom:player:name"));

        SimpleExoPlayerView playerView = (SimpleExoPlayerView) findViewById(R.id.player_view);
        // Play-when-ready defaults to true when the caller left the extra out.
        player = new PlaybackHandle(playerView, order, intent.getBooleanExtra("toro:demo:player:play:when:ready", true));
        PlaybackHandle.ListenerRegistry registry = new PlaybackHandle.ListenerRegistry();
        registry.addListener(new ExoPlayer.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest) {
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // The result is sent only when the ended state arrives with playWhenReady already
                // false; the ended flag makes any later repeat of that state do nothing.
                if (playbackState == ExoPlayer.STATE_ENDED && !playWhenReady && !ended) {
                    ended = true;
                    finishWithResult();
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
            }

            @Override
            public void onPositionDiscontinuity() {
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            }
        });
        player.addEventListener(registry);
        try {
            // A ParserException is only printed; setup goes on and the playback info and
            // controller are still applied.
            player.prepare(new LocalMediaSource(this, intent.getData()));
        } catch (ParserException e) {
            e.printStackTrace();
        }
        // Applied after prepare, so the caller's starting playback info is set on the prepared
        // player.
        player.setPlaybackInfo(initialPlaybackInfo);
        playerView.showController();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing keeps the player and its position; only onDestroy releases it.
        player.pause();
    }

    @Override
    public void onBackPressed() {
        // Back does not call super; the result is set and the activity finished here instead, with
        // ended false unless the video had already ended.
        finishWithResult();
    }

    /**
     * Until the video is loaded, the playback info given at the start is returned.
     */
    private void finishWithResult() {
        PlaybackInfo playbackInfo = player.getPlaybackInfo();
        // Example: back pressed before the video has loaded gives a placeholder, so the caller
        // gets back the info it passed in and can resume from there.
        if (StreamUtils.isPlaceholder(playbackInfo) && initialPlaybackInfo != null) {
            playbackInfo = initialPlaybackInfo;
        }
        Intent data = new Intent();
        data.putExtra("toro:demo:player:result:order", order);
        data.putExtra("toro:demo:player:result:playback", playbackInfo);
        data.putExtra("player:result:state", ended);
        // True only while the video has not ended and the player is still active; after the end it
        // is always false.
        data.putExtra("custom:need:continue", !ended && player.isActive());
        data.putExtra("custom:continue:in:mobile:data", continueOnMobileData);
        // RESULT_OK is used both at the end and on back; the "player:result:state" extra tells the
        // caller which one it was.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Releases the player as the activity goes away; onPause has already paused it by then.
        player.release();
        super.onDestroy();
    }
}
