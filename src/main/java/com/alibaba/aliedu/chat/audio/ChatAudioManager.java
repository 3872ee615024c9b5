/*
 * Single entry point for voice messages, holding one AudioRecorder and one AudioPlayer built on
 * the application context. Each record call notifies the listener first and then starts or stops
 * the recorder. sendRecord and cancelRecord pass callbacks that run after the delayed stop: one
 * hands the recording's URI and duration to ChatSendManager, the other deletes the hash-named file
 * the recorder wrote. Play calls go to the player, and the index of the message being played is
 * kept in PlaybackPosition. Each change to that index is announced to ChatDataManager listeners.
 * setAudioRoute switches output between the speakerphone and the earpiece.
 */
package com.alibaba.aliedu.chat.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.alibaba.aliedu.ToastUtils;
import com.alibaba.aliedu.chat.ChatSendManager;
import com.alibaba.aliedu.chat.data.ChatDataManager;
import com.alibaba.aliedu.chat.util.FileStorage;

import java.io.File;
import java.util.List;

public class ChatAudioManager {

    private static final String TAG = "ChatAudioManager";

    /**
     * Created on the first getInstance call; later calls ignore their context argument.
     */
    private static ChatAudioManager instance;
    private Context context;

    private AudioRecorder recorder;
    private AudioPlayer player;

    public final static int MAX_RECORD_SECONDS = 60;

    private ChatAudioManager(Context context) {
        // Keeps the application context, so the long-lived singleton holds no activity.
        this.context = context.getApplicationContext();
        recorder = new AudioRecorder(this.context);
        player = new AudioPlayer(this.context);
    }

    public static ChatAudioManager getInstance(Context context) {
        if (instance == null) {
            instance = new ChatAudioManager(context);
        }
        return instance;
    }

    // ------------------------------------------------ 录音相关 ------------------------------------------------ //
    /**
     * 语音消息录音回调接口 
     */
    public interface OnRecordListener {

        /**
         * 当开始录音
         */
        void onRecordStart();

        /**
         * 当停止录音 
         */
        void onRecordStop();

        /**
         * 当录音出错
         */
        void onRecordError();

        /**
         * 实时返回振幅
         */
        void onAmplitude(double amplitude);

        /**
         * 实时返回录音的持续时间
         */
        void onDuration(int duration);
    }

    /**
     * 开始本地录音
     */
    public void startRecord(OnRecordListener listener) {
        // onRecordStart fires before the recorder starts, so a failing start is followed by
        // onRecordError from the recorder.
        if (listener != null) {
            listener.onRecordStart();
        }
        recorder.start(listener);
    }

    /**
     * 停止录音, 保留文件
     */
    public void stopRecord(OnRecordListener listener) {
        if (listener != null) {
            listener.onRecordStop();
        }
        // Stopping with no callback keeps the file and sends nothing.
        recorder.stop(null);
    }

    /**
     * 停止录音并发送
     */
    public void sendRecord(final String sendTo, final List<String> recipients, OnRecordListener listener) {
        if (listener != null) {
            listener.onRecordStop();
        }
        // Runs after the delayed stop and only if a recording was active; the URI and duration are
        // read at that time, not when sendRecord was called.
        recorder.stop(new Runnable() {
            @Override
            public void run() {
                ChatSendManager.getInstance(context).sendAudio(recorder.getOutputUri(),
                        recorder.getDuration(), sendTo, recipients);
            }
        });
    }

    /**
     * 取消录音, 删除文件
     */
    public void cancelRecord(OnRecordListener listener) {
        if (listener != null) {
            listener.onRecordStop();
        }
        recorder.stop(new Runnable() {
            @Override
            public void run() {
                // 录音发送取消，删除本地文件
                Uri uri = recorder.getOutputUri();
                // Rebuilds the recorder's file name, the audio dir plus the hash code of the
                // output URI string, exactly as AudioRecorder.start built it.
                String path = FileStorage.getAudioDir(context) + File.separator
                        + String.valueOf(uri.toString().hashCode());
                FileStorage.deleteFile(path);
            }
        });
    }

    // ------------------------------------------------ 播放相关 ------------------------------------------------ //
    /**
     * 语音消息播放回调接口
     */
    public interface OnPlayListener {

        /**
         * 当播放开始
         */
        void onPlayStart(String path);

        /**
         * 当播放停止
         */
        void onPlayStop();

        /**
         * 当播放完成
         */
        void onPlayComplete(String path, MediaPlayer player);
    }

    /**
     * 播放语音消息
     */
    public void play(String path, OnPlayListener listener) {
        player.play(path, listener);
    }

    /**
     * The position is stored before playing, because the player's download-again path looks up the
     * message at this position.
     */
    public void playAt(int position, String path, OnPlayListener listener) {
        setCurrentPosition(position);
        player.play(path, listener);
    }

    /**
     * 停止播放语音消息
     */
    public void stopPlay(OnPlayListener listener) {
        player.stop(listener);
        // -1 marks that no message is playing.
        setCurrentPosition(-1);
    }

    /**
     * 切换音频播放
     */
    public void switchTo(String path, OnPlayListener listener) {
        player.switchTo(path, listener);
    }

    /**
     * 重播
     */
    public void replay(OnPlayListener listener) {
        player.replay(listener);
    }

    /**
     * 标记要播放的消息的位置
     */
    public void setCurrentPosition(int position) {
        PlaybackPosition.getInstance().setPosition(position);
        // Listeners are notified with code 1 on every position change, including the reset to -1.
        ChatDataManager.getInstance().notifyListeners(1);
    }

    /**
     * 获取播放位置
     */
    public int getCurrentPosition() {
        return PlaybackPosition.getInstance().getPosition();
    }


    /**
     * 是否正在播放
     */
    public boolean isPlaying() {
        return player.isPlaying();
    }

    /**
     * 扬声器模式(1)或者听筒模式(2)
     */
    public final static int MODE_SPEAKER = 1;
    public final static int MODE_EARPIECE = 2;

    /**
     * MODE_SPEAKER turns the speakerphone on in normal mode, MODE_EARPIECE turns it off in in-call
     * mode, and any other value changes nothing.
     */
    public void setAudioRoute(int mode) {
        AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        switch (mode) {
            case MODE_SPEAKER:
                audioManager.setSpeakerphoneOn(true);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                ToastUtils.showDebug("已从听筒切换为扬声器");
                break;
            case MODE_EARPIECE:
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                ToastUtils.showDebug("已从扬声器切换为听筒");
                break;
            default:
                break;
        }
    }
}
