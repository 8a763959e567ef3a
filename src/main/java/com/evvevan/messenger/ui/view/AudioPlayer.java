/*
 * Plays one audio clip at a time through a single shared MediaPlayer and mirrors its state onto
 * the play button, timer text and progress bar of one linked row. The static methods go through a
 * lazily created instance: play loads a new URI or toggles the current one, checkAndResume relinks
 * a row to the playing clip or resets it to the clip's length, and release tears everything down.
 * While playback runs, a Handler reposts an updater every 200 ms. After release the instance is
 * cleared, so the next call builds a fresh one with a new player.
 */
package com.evvevan.messenger.ui.view;

import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import androidx.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvevan.messenger.R;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.util.library.Utils;

public class AudioPlayer implements MediaPlayer.OnCompletionListener {

    /**
     * Milliseconds between view refreshes while playing.
     */
    private static final int UPDATE_DELAY = 200;

    private static final String TIME_DELIMITER = ":";

    private static final String ZERO = "0";

    /**
     * Cleared by stopAndRelease, so the next static call creates a new instance and player;
     * without that, player would stay null and start would do nothing.
     */
    private static AudioPlayer instance;

    private MediaPlayer player = new MediaPlayer();

    /**
     * Views of the row linked to playback; they are null when no row is linked, and every update
     * checks for that.
     */
    private ImageView playButton;
    private TextView timerText;
    private ProgressBar progress;

    private Handler handler;
    private Runnable updater;

    /**
     * URI of the loaded clip; play compares against it to decide whether to reload or only toggle.
     */
    private Uri uri;

    /**
     * The same URI toggles pause and play without reloading; a different URI stops the old clip,
     * loads the new one and links the given row before starting.
     */
    public static void play(@NonNull Uri uri, @NonNull View view) {
        if (!uri.equals(getInstance().uri)) {
            getInstance().prepare(uri, view);
        }
        getInstance().start();
    }

    public static void checkAndResume(@NonNull Uri uri, @NonNull View view) {
        if (uri.equals(getInstance().uri)) {
            getInstance().compareLinksAndReLink(view);
        } else {
            getInstance().compareLinksAndSetToDefault(uri, view);
        }
    }

    public static void release() {
        getInstance().stopAndRelease();
    }

    public static void release(@NonNull Uri uri) {
        if (uri.equals(getInstance().uri)) {
            getInstance().stopAndRelease();
        }
    }

    /**
     * Pausing shows the play icon and cancels the updater; starting shows the pause icon and
     * schedules the first refresh. Nothing happens until a row is linked, and updateLinks runs
     * only after a successful load.
     */
    public void start() {
        if (player != null && playButton != null) {
            if (player.isPlaying()) {
                player.pause();
                playButton.setImageDrawable(Res.getDrawable(R.drawable.fg_play_button));
                handler.removeCallbacks(updater);
            } else {
                player.start();
                playButton.setImageDrawable(Res.getDrawable(R.drawable.fg_pause_button));
                handler.postDelayed(updater, UPDATE_DELAY);
            }
        }
    }

    /**
     * At the end of the clip, rewinds and refreshes once so the row shows the play icon at 00:00;
     * the updater stops by itself because isPlaying is now false.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        player.seekTo(0);
        updateViews();
    }

    private static AudioPlayer getInstance() {
        if (instance == null) {
            synchronized (AudioPlayer.class) {
                if (instance == null) {
                    instance = new AudioPlayer();
                }
            }
        }
        return instance;
    }

    /**
     * The Handler is bound to the looper of the thread that creates the instance. The updater
     * reschedules itself only while the player is playing, so a pause or completion ends the loop.
     */
    private AudioPlayer() {
        player.setOnCompletionListener(this);
        handler = new Handler();
        updater = new Runnable() {
            @Override
            public void run() {
                updateViews();
                if (player != null && player.isPlaying()) {
                    handler.postDelayed(updater, UPDATE_DELAY);
                }
            }
        };
    }

    /**
     * If a clip was already loaded, it is stopped and rewound and the updater is cancelled; the
     * old row is then refreshed to its stopped state before the links move to the new row.
     */
    private void prepare(@NonNull Uri uri, @NonNull View view) {
        if (this.uri != null) {
            player.stop();
            player.seekTo(0);
            handler.removeCallbacks(updater);
            updateViews();
        }
        // Stored before loading, so it stays set even when updateSource fails.
        this.uri = uri;
        if (updateSource(uri)) {
            updateLinks(view);
        }
    }

    /**
     * reset returns the player to idle so that a new source can be set, and prepare loads
     * synchronously. On any exception the still-linked previous row, if any, gets the disabled
     * icon, and false is returned.
     */
    private boolean updateSource(@NonNull Uri uri) {
        boolean success = true;
        try {
            player.reset();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(Utils.getApp(), uri);
            player.prepare();
        } catch (Exception e) {
            success = false;
            L.e(e);
            if (playButton != null) {
                playButton.setImageDrawable(Res.getDrawable(R.drawable.fg_play_button_disabled));
            }
        }
        return success;
    }

    private void updateLinks(@NonNull View view) {
        playButton = (ImageView) view.findViewById(R.id.play_audio_button);
        timerText = (TextView) view.findViewById(R.id.timer_text);
        progress = (ProgressBar) view.findViewById(R.id.progress);
    }

    /**
     * Only the play button identity is compared; the other views are assumed to belong to the same
     * row. A relinked row is refreshed at once, and the updater runs again while the clip plays.
     */
    private void compareLinksAndReLink(@NonNull View view) {
        ImageView playButton = (ImageView) view.findViewById(R.id.play_audio_button);
        if (this.playButton != playButton) {
            updateLinks(view);
            handler.removeCallbacks(updater);
            updater.run();
        }
    }

    /**
     * Used for a row that shows a different clip. If this row's views are the ones linked to
     * playback, they are unlinked and the updater stops, so the playing clip no longer writes into
     * them. The row is then reset to the play icon, the clip's length and zero progress.
     */
    private void compareLinksAndSetToDefault(@NonNull Uri uri, @NonNull View view) {
        ImageView playButton = (ImageView) view.findViewById(R.id.play_audio_button);
        TextView timerText = (TextView) view.findViewById(R.id.timer_text);
        ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);
        if (this.playButton == playButton && this.timerText == timerText && this.progress == progress) {
            this.playButton = null;
            this.timerText = null;
            this.progress = null;
            handler.removeCallbacks(updater);
        }
        playButton.setImageDrawable(Res.getDrawable(R.drawable.fg_play_button));
        timerText.setText(getAudioFileDuration(uri));
        progress.setProgress(0);
    }

    /**
     * The maximum is set before the progress on every refresh, so the position is measured against
     * the current clip's duration.
     */
    private void updateViews() {
        boolean isPlaying = player.isPlaying();
        if (playButton != null) {
            playButton.setImageDrawable(isPlaying ? Res.getDrawable(R.drawable.fg_pause_button) : Res.getDrawable(R.drawable.fg_play_button));
        }
        if (timerText != null) {
            timerText.setText(getTimeFromMillis(player.getCurrentPosition()));
        }
        if (progress != null) {
            progress.setMax(player.getDuration());
            progress.setProgress(player.getCurrentPosition());
        }
    }

    private void stopAndRelease() {
        if (player != null) {
            try {
                handler.removeCallbacks(updater);
                player.stop();
                player.release();
                player = null;
                playButton = null;
                timerText = null;
                progress = null;
                instance = null;
            } catch (Exception e) {
                L.e(e);
            }
        }
    }

    /**
     * Integer division drops fractions, so 125999 ms becomes 125 s, shown as "02:05"; a length of
     * 100 minutes or more prints three minute digits.
     */
    public static String getTimeFromMillis(long millis) {
        long duration = millis / 1000;
        int minutes = Math.round(duration / 60);
        int seconds = Math.round(duration % 60);
        return (minutes < 10 ? (ZERO + minutes) : String.valueOf(minutes)) + TIME_DELIMITER + (seconds < 10 ? (ZERO + seconds) : String.valueOf(seconds));
    }

    /**
     * Reads the duration from metadata first and falls back to creating a MediaPlayer when the
     * metadata is missing or zero. If both fail, duration stays 0 and the result is "00:00".
     */
    public static String getAudioFileDuration(@NonNull Uri uri) {
        long duration = 0;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(Utils.getApp(), uri);
            String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (durationStr != null) {
                duration = Long.valueOf(durationStr);
            }
        } catch (Exception e) {
            L.e(e);
        } finally {
            try {
                mmr.release();
            } catch (Exception e) {
                L.e(e);
            }
        }
        if (duration == 0) {
            try {
                MediaPlayer mp = MediaPlayer.create(Utils.getApp(), uri);
                duration = mp.getDuration();
                mp.release();
            } catch (Exception e) {
                L.e(e);
            }
        }
        L.v("duration = " + duration);
        return getTimeFromMillis(duration);
    }

}
