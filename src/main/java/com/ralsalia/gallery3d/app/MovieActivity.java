/*
 * Plays the intent's video with a MediaPlayer drawn on a SurfaceView, with a play/pause button, a
 * scrubbing time bar and a volume dialog. onCreate builds the views and starts asynchronous
 * preparation. onPrepared records the duration and starts playback, and play posts progressTask,
 * which pushes the position to the time bar every 250 ms while the player runs. play, pause,
 * seekTo and progressTask touch the player only once prepared is set. The surface callbacks attach
 * and detach the display, onPause pauses, onDestroy releases the player, and a load or playback
 * error shows a toast and closes the screen.
 */
package com.ralsalia.gallery3d.app;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.gallery3d.app.PlaybackTimeListener;
import com.android.gallery3d.app.VolumeDialog;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.view.TimeBar;

import java.io.IOException;

/**
 * Plays the video of the intent, for videos that are not slow motion. The play button pauses and
 * resumes, the time bar seeks, and the volume item opens the volume dialog.
 */
public class MovieActivity extends Activity implements SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        View.OnClickListener, PlaybackTimeListener {
    private static final String TAG = MovieActivity.class.getSimpleName();
    /**
     * Delay between time bar updates while the video plays.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * Sets the media volume for the volume dialog, which reaches it statically.
     */
    public static VolumeController volumeController;

    /**
     * Wraps the AudioManager for the music stream, the same stream the player is set to in
     * onCreate.
     */
    public static class VolumeController {
        private final AudioManager audioManager;

        public VolumeController(Context context) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        public int getVolume() {
            return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        public int getMaxVolume() {
            return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }

        /**
         * tag names the caller in the log.
         */
        public void setVolume(int level, String tag) {
            // Clamps the level into 0..max. With a maximum of 15, a level of 20 becomes 15 and -3
            // becomes 0.
            int volume = Math.max(0, Math.min(level, getMaxVolume()));
            Log.i(TAG, tag + " sets the media volume to " + volume);
            // Flags of 0 change the volume without showing the system volume panel.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
    }

    /**
     * Created with the activity on the main thread, so progressTask runs there and may touch the
     * views.
     */
    private final Handler handler = new Handler();
    private MediaPlayer player;
    private SurfaceView surfaceView;
    private ImageButton playPauseButton;
    private TimeBar timeBar;
    /**
     * Set in onPrepared and never cleared, so it also means a duration is known.
     */
    private boolean prepared;
    /**
     * Whether playback was running when a scrub began, so onScrubStopped resumes only in that
     * case.
     */
    private boolean resumeAfterScrub;
    private int duration;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself only while playing, so a pause or the end of the video stops the
            // loop until play posts it again.
            if (player != null && prepared) {
                onTimeUpdate(player.getCurrentPosition(), duration);
                if (player.isPlaying()) {
                    handler.postDelayed(this, PROGRESS_INTERVAL_MS);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.movie_view);
        // Replaced by each new instance, because VolumeDialog reads it statically.
        volumeController = new VolumeController(getApplicationContext());

        surfaceView = (SurfaceView) findViewById(R.id.surface_view);
        surfaceView.getHolder().addCallback(this);
        playPauseButton = (ImageButton) findViewById(R.id.btn_play_pause);
        playPauseButton.setOnClickListener(this);

        timeBar = new TimeBar(this, new TimeBar.TimeBarListener() {
            @Override
            public void onScrubStarted() {
                // Read before pausing, since the pause would make isPlaying false.
                resumeAfterScrub = player != null && player.isPlaying();
                if (resumeAfterScrub) {
                    player.pause();
                }
            }

            @Override
            public void onScrubbing(int time) {
                // Each drag step seeks and moves the bar at once.
                seekTo(time);
            }

            @Override
            public void onScrubStopped(int time, int trimStartTime, int trimEndTime) {
                seekTo(time);
                if (resumeAfterScrub) {
                    play();
                }
            }
        });
        timeBar.setScrubbing(true);
        FrameLayout controls = (FrameLayout) findViewById(R.id.movie_controls);
        controls.addView(timeBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.timebar_height)));

        Uri uri = getIntent().getData();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Catches the checked IOException and unchecked failures alike, so a bad or missing URI
        // closes the screen with a message.
        try {
            player.setDataSource(this, uri);
            // Returns at once; onPrepared fires later, and until then play does nothing.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot play " + uri, e);
            Toast.makeText(this, R.string.video_cannot_play, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Read here because the duration is only known once the player is prepared.
        duration = mp.getDuration();
        play();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Stops the loop and snaps the bar to the end, since the last tick may have landed short
        // of it.
        handler.removeCallbacks(progressTask);
        onTimeUpdate(duration, duration);
        showPlayButton(true);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w(TAG, "playback error " + what + "/" + extra);
        Toast.makeText(this, R.string.video_cannot_play, Toast.LENGTH_SHORT).show();
        finish();
        // Returning true marks the error handled, so the player does not go on to call
        // onCompletion.
        return true;
    }

    private void play() {
        if (player == null || !prepared) {
            return;
        }
        // After completion the position sits at the end, so pressing play seeks to 0 and replays
        // from the start.
        if (player.getCurrentPosition() >= duration) {
            player.seekTo(0);
        }
        player.start();
        showPlayButton(false);
        // Removing first keeps a single progress loop even when play is called while one is
        // pending.
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
    }

    private void pause() {
        if (player != null && prepared && player.isPlaying()) {
            player.pause();
        }
        // Runs even when the player is not prepared, so the button always ends in the play state.
        handler.removeCallbacks(progressTask);
        showPlayButton(true);
    }

    private void seekTo(int time) {
        if (player != null && prepared) {
            player.seekTo(time);
            // Moves the bar to the requested time right away instead of waiting for the next tick.
            onTimeUpdate(time, duration);
        }
    }

    private void showPlayButton(boolean paused) {
        playPauseButton.setImageResource(paused ? R.drawable.ic_video_play : R.drawable.ic_video_pause);
        playPauseButton.setContentDescription(getString(paused
                ? R.string.accessibility_play_video : R.string.accessibility_pause_video));
    }

    @Override
    public void onTimeUpdate(long currentTime, long totalTime) {
        timeBar.updateTime((int) currentTime, (int) totalTime, 0, 0);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_play_pause) {
            // Decides from the player's live state rather than a stored flag.
            if (player != null && player.isPlaying()) {
                pause();
            } else {
                play();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.movie, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_volume) {
            VolumeDialog dialog = new VolumeDialog(this);
            dialog.setupView();
            // The dialog starts at the current media volume.
            dialog.setProgress(volumeController.getVolume());
            dialog.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (player != null) {
            // The surface may appear before or after preparation; the display is attached as soon
            // as it exists.
            player.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (player != null) {
            // Detaches so the player stops drawing into a surface that is going away.
            player.setDisplay(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Nothing resumes playback on return; the user presses play again.
        pause();
    }

    @Override
    protected void onDestroy() {
        // Stops the loop first so progressTask cannot reach the released player; clearing the
        // field makes the null checks elsewhere skip it.
        handler.removeCallbacks(progressTask);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
