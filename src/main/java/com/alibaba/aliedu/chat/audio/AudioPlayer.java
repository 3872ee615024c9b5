/*
 * Plays one audio file at a time through a single lazily created MediaPlayer and reports start,
 * stop and completion to an OnPlayListener. play resets and prepares the player synchronously, so
 * it blocks until the file is ready. If preparing fails and the file exists locally, the file is
 * deleted and the message at the manager's current playback position is looked up. For content
 * type 5, its first attachment is fetched again through AudioLoader, after which play is called
 * again with the same path and listener. stop releases the player, so the next play builds a new
 * one, and the playing flag is set on start and cleared only by stop.
 */
package com.alibaba.aliedu.chat.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.aliedu.chat.data.ChatDataManager;
import com.alibaba.aliedu.chat.loader.AudioLoader;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.ShortMessageAttachment;

import java.io.File;
import java.io.IOException;

class AudioPlayer {
    private static final String TAG = AudioPlayer.class.getSimpleName();
    private Context context;
    private MediaPlayer mediaPlayer;
    /**
     * Listener from the latest play call; stop and the completion callback report to this one, not
     * to the listener passed to stop.
     */
    private ChatAudioManager.OnPlayListener listener;
    private boolean playing; // 是否正在播放
    /**
     * Path from the latest play call, reused by replay.
     */
    private String currentPath;

    public AudioPlayer(Context context) {
        this.context = context;
    }

    public void play(final String path, final ChatAudioManager.OnPlayListener listener) {
        // A new player is needed after every stop, because stop releases it and sets it to null.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        this.listener = listener;
        currentPath = path;

        try {
            // reset returns a reused player to the idle state so that a new data source can be
            // set.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);

            try {
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }

            // A new listener per call carries this path, so completion reports the file that was
            // actually playing.
            mediaPlayer.setOnCompletionListener(new CompletionListener(path));

            if (this.listener != null) {
                this.listener.onPlayStart(path);
            }
            playing = true;
            mediaPlayer.start();

        } catch (IOException ex) {
            Log.e(TAG, "ex = " + ex);

            // 判断该音频文件是否存在本地, 如果存在, 则删除, 重新下载一次
            File file = new File(path);
            // Only a file present on disk is deleted and downloaded again; if it is missing, the
            // failure is only logged.
            if (file.exists()) {
                file.delete();

                // 当前播放消息位置
                ChatAudioManager manager = ChatAudioManager.getInstance(context);
                // The message is found by the list position set through playAt or
                // setCurrentPosition, not by the path being played.
                int pos = manager.getCurrentPosition();

                ChatDataManager dm = ChatDataManager.getInstance();
                ShortMessage message = dm.getMessage(pos);

                // Content type 5 is the only type fetched again; any other type shows a failure
                // toast and returns.
                if (message.mContentType != 5) {
                    Toast.makeText(context, "播放失败!!!", Toast.LENGTH_SHORT).show();
                    return;
                }
                final String serverId = message.mServerId;
                final ShortMessageAttachment attachment = message.mAttachments.get(0);
                final String attachmentId = attachment.mAttachmentId;
                final String fileName = attachment.mFileName;
                AudioLoader.getInstance(context).load(serverId, attachmentId, fileName, new AudioLoader.OnAudioLoadListener() {

                    @Override
                    public void onAudioLoaded(String s) {
                        // Retries with the original path and listener once the loader reports
                        // completion; the loaded value s is not used.
                        play(path, listener);
                    }
                });
            }
        }
    }

    /**
     * The listener parameter is not used; the one stored by play receives onPlayStop. The finally
     * block releases the player even when stop throws because the player was never started.
     */
    public void stop(ChatAudioManager.OnPlayListener listener) {
        if (mediaPlayer != null) {
            try {
                if (this.listener != null) {
                    this.listener.onPlayStop();
                }
                playing = false;
                mediaPlayer.stop();
            } catch (IllegalStateException ex) {
                Log.d(TAG, "catch error");
            } finally {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    public void switchTo(String path, ChatAudioManager.OnPlayListener listener) {
        stop(listener);
        play(path, listener);
    }

    public void replay(ChatAudioManager.OnPlayListener listener) {
        // Acts only while playing. stop(null) releases the player, so the stop inside switchTo
        // finds it null and does nothing, and then currentPath plays from the start.
        if (isPlaying()) {
            stop(null);
            switchTo(currentPath, listener);
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    private class CompletionListener implements MediaPlayer.OnCompletionListener {
        private String path;

        public CompletionListener(String path) {
            this.path = path;
        }

        @Override
        public void onCompletion(MediaPlayer player) {
            if (listener != null) {
                listener.onPlayComplete(path, player);
            }
        }
    }
}
