/*
 * Records microphone audio as AMR narrowband into the app's audio directory and reports progress
 * to an OnRecordListener. start prepares a MediaRecorder and picks a random, time-stamped output
 * name, but the recorder writes to a file named by the hash code of that name's file URI. Two
 * RepeatTimers report the elapsed tick count and the amplitude while recording. stop always waits
 * STOP_DELAY_MS before calling doStop: on the main thread the wait is posted, and on any other
 * thread the caller sleeps. doStop releases the recorder and runs the callback only if a recording
 * was underway. Errors are shown as toasts, moved to the main thread when needed, and reported
 * through onRecordError.
 */
package com.alibaba.aliedu.chat.audio;

import android.content.Context;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.aliedu.chat.util.FileStorage;
import com.alibaba.aliedu.util.RepeatTimer;

import java.io.File;
import java.io.IOException;

class AudioRecorder {
    private static final String TAG = "AudioRecorder";
    /**
     * The recorder keeps running this many milliseconds after stop is called before it is actually
     * stopped.
     */
    private static final int STOP_DELAY_MS = 400;

    private MediaRecorder recorder;
    private RepeatTimer durationTimer;
    private RepeatTimer amplitudeTimer;
    private ChatAudioManager.OnRecordListener listener;
    private Context context;

    private boolean recording;
    private String outputDir;
    private Uri outputUri;
    /**
     * -1 means no valid recording; it is set to 0 when recording begins and raised by one on each
     * duration tick.
     */
    private int duration = -1;

    private Handler handler;

    public AudioRecorder(Context context) {
        this.context = context;
        // getAudioDir only builds the path; the directory must exist before createNewFile.
        FileStorage.createAudioDir(this.context);
        outputDir = FileStorage.getAudioDir(this.context) + File.separator;
        // Main-looper handler, used to show toasts from background threads and to delay stop when
        // it is called on the main thread.
        handler = new Handler(this.context.getMainLooper());
    }

    public void start(ChatAudioManager.OnRecordListener listener) {
        // Reused across recordings until doStop releases it and sets it to null.
        if (recorder == null) {
            recorder = new MediaRecorder();
        }

        recorder.reset();

        this.listener = listener;
        // Reset first, so a failure below leaves -1 instead of the previous recording's length.
        duration = -1;
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        } catch (IllegalStateException ex) {
            showError("无法录音, 请检查麦克风是否被禁用");
            return;
        } catch (RuntimeException ex) {
            showError("没有录音权限, 请在应用许可里勾选录音权限");
            return;
        } catch (Exception ex) {
            showError("录音发生异常, 请释放后重试");
            return;
        }
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        // outputUri remembers this name, but the recorder writes to the hash-named file below;
        // cancelRecord rebuilds that same hash name to delete it.
        String outputName = "aliedu" + FileStorage.randomSuffix() + System.currentTimeMillis() + ".amr";
        outputUri = Uri.fromFile(new File(outputDir + outputName));

        // Example: a URI string whose hash code is -12345 gives a file named "-12345" in
        // outputDir, with no extension.
        File newFile = new File(outputDir, String.valueOf(outputUri.toString().hashCode()));
        // Output file and prepare are set up only when no file with the hash name exists yet.
        if (!newFile.exists()) {
            try {
                newFile.createNewFile();
                recorder.setOutputFile(newFile.getAbsolutePath());
                recorder.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                showError("录音发生异常, 请释放后重试");
                return;
            }
        }

        // The timers start before recorder.start, so a failing start has to stop them again in the
        // catch below.
        recording = true;
        duration = 0;

        // 开始计时
        durationTimer = new RepeatTimer(new DurationTicker());
        durationTimer.start(1 * 1000);

        amplitudeTimer = new RepeatTimer(new AmplitudeTicker());
        amplitudeTimer.start(200);

        try {
            recorder.start();
        } catch (Exception ex) {
            recording = false;
            duration = -1;
            durationTimer.stop();
            amplitudeTimer.stop();
            recorder.release();
            recorder = null;

            showError("录音发生异常, 请释放后重试");
        }
    }

    // 提示用户没有权限
    private void notifyPermissionDenied() {
        if (Thread.currentThread() == context.getMainLooper().getThread()) {
            Toast.makeText(context, "没有录音权限, 请在应用许可里勾选录音权限", Toast.LENGTH_SHORT).show();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "没有录音权限, 请在应用许可里勾选录音权限", Toast.LENGTH_SHORT).show();
                }
            });
        }
        if (listener != null) {
            listener.onRecordError();
        }
    }

    // 自定义提示
    private void showError(final String message) {
        if (Thread.currentThread() == context.getMainLooper().getThread()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
        if (listener != null) {
            listener.onRecordError();
        }
    }


    /**
     * Posting the delay keeps the main thread from blocking; as a result, the callback runs on the
     * main thread in that case and on the caller's thread otherwise.
     */
    public void stop(final Runnable callback) {
        if (Thread.currentThread() == context.getMainLooper().getThread()) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    doStop(callback);
                }
            }, STOP_DELAY_MS);
        } else {
            try {
                // 阻塞当前线程
                Thread.sleep(STOP_DELAY_MS);
                doStop(callback);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

    private void doStop(Runnable callback) {
        // The callback runs only for an active recording, so the send and delete callbacks are
        // skipped when start failed.
        if (recording) {
            amplitudeTimer.stop();
            durationTimer.stop();
            try {
                recorder.stop();
                recorder.reset();
                recorder.release();
            } catch (RuntimeException e) {
                recorder.release();
            }
            recording = false;
            if (callback != null) {
                callback.run();
            }
        } else if (recorder != null) {
            recorder.release();
        }
        // Cleared in every branch, so the next start creates a fresh MediaRecorder and fresh
        // timers.
        recorder = null;
        durationTimer = null;
        amplitudeTimer = null;
    }


    private double getAmplitude() {
        // getMaxAmplitude gives the peak since its previous call; example: a peak of 16000 becomes
        // 16.0, and 0 is returned when not recording.
        return recorder == null || !recording ? 0 : recorder.getMaxAmplitude() / 1000.0;
    }

    int getDuration() {
        return duration;
    }

    Uri getOutputUri() {
        return outputUri;
    }

    private class AmplitudeTicker implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "record amp");
            if (listener != null) {
                double amplitude = getAmplitude();
                Log.d(TAG, "amp = " + amplitude);
                listener.onAmplitude(amplitude);
            }
        }
    }

    private class DurationTicker implements Runnable {
        @Override
        public void run() {
            // Counts ticks of durationTimer, and each new count is pushed to the listener
            // immediately.
            duration++;
            if (listener != null) {
                listener.onDuration(duration);
            }
        }
    }
}
