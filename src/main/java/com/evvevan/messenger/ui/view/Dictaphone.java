/*
 * Records microphone audio as AMR-NB into a new file in the app's external files directory,
 * switching between start and finish on each click. The size limit from setMaxSize goes to the
 * MediaRecorder, and its max-size info event finishes the recording like a second tap. A runnable
 * that repeats every second turns that byte limit into a countdown. finishRecording hands a good
 * file to AttachmentManager, and stopRecording discards it; both go through release, which tears
 * the recorder down and resets the icon and timer.
 */
package com.evvevan.messenger.ui.view;

import android.content.Context;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evvevan.messenger.ui.attachment.AttachmentManager;
import com.evvevan.messenger.util.library.L;

import java.io.File;

/**
 * The voice note recorder of the attachment panel: a tap starts recording, the next tap (or the
 * size limit) ends it and hands the file to the AttachmentManager. The time left before the limit
 * counts down in the given text view.
 */
public class Dictaphone extends ImageButton implements View.OnClickListener, MediaRecorder.OnInfoListener {

    /** AMR-NB at 12.2 kbit/s. */
    private static final long BYTES_PER_SECOND = 12200 / 8;

    /**
     * Non-null exactly while recording; onClick and updateImage use it as the state flag.
     */
    private MediaRecorder recorder;
    private File file;
    /**
     * Must be set before a recording starts, because it is both the recorder's limit and the basis
     * of the countdown.
     */
    private long maxSize;
    private long startTime;
    private TextView timeRemaining;

    private final Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            updateTimeRemaining();
            // Reposts itself every second until release removes it.
            postDelayed(this, 1000);
        }
    };

    public Dictaphone(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnClickListener(this);
        updateImage();
    }

    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }

    public void setTimeRemainingTextView(TextView timeRemaining) {
        this.timeRemaining = timeRemaining;
        updateTimeRemaining();
    }

    @Override
    public void onClick(View v) {
        if (recorder == null) {
            startRecording();
        } else {
            finishRecording();
        }
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            finishRecording();
        }
    }

    private void startRecording() {
        // The millisecond timestamp gives each recording its own file name.
        file = new File(getContext().getExternalFilesDir(null), "voice_" + System.currentTimeMillis() + ".amr");
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.setMaxFileSize(maxSize);
            recorder.setOnInfoListener(this);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            L.e(e);
            // On any setup failure the recorder is released and dropped, so the button stays idle
            // and no countdown starts.
            recorder.release();
            recorder = null;
            return;
        }
        // Taken only after start succeeds, so the countdown measures actual recording time.
        startTime = SystemClock.elapsedRealtime();
        updateImage();
        post(timeUpdater);
    }

    /** Ends the recording and attaches it. */
    private void finishRecording() {
        if (release()) {
            // Only a recording whose stop succeeded is attached.
            AttachmentManager.getInstance().onAudioRecorded(Uri.fromFile(file));
        }
    }

    /** Ends the recording and drops it. */
    public void stopRecording() {
        if (recorder != null) {
            release();
            // The file is deleted whether or not any audio was recorded.
            file.delete();
        }
    }

    private boolean release() {
        if (recorder == null) {
            return false;
        }
        // The countdown is stopped first, so it cannot tick while the recorder is being torn down.
        removeCallbacks(timeUpdater);
        boolean recorded = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) { // stopped before any audio came in
            L.e(e);
            recorded = false;
        }
        recorder.release();
        recorder = null;
        updateImage();
        // With recorder null again, the countdown goes back to showing the full limit.
        updateTimeRemaining();
        return recorded;
    }

    private void updateImage() {
        setImageResource(recorder == null ? android.R.drawable.ic_btn_speak_now : android.R.drawable.checkbox_on_background);
    }

    private void updateTimeRemaining() {
        if (timeRemaining != null) {
            long elapsed = recorder == null ? 0 : SystemClock.elapsedRealtime() - startTime;
            // The limit in milliseconds minus the time elapsed, never below zero: maxSize 300000
            // at 1525 bytes per second gives 300000*1000/1525 = 196721 ms, about 3 min 17 s.
            long left = Math.max(0, maxSize * 1000 / BYTES_PER_SECOND - elapsed);
            timeRemaining.setText(AudioPlayer.getTimeFromMillis(left));
        }
    }
}
