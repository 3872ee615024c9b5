package com.alibaba.aliedu.chat.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.alibaba.aliedu.chat.ChatSendManager;
import com.alibaba.aliedu.chat.data.ChatDataManager;
import com.alibaba.aliedu.chat.loader.AudioLoader;
import com.alibaba.aliedu.chat.util.FileStorage;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.ShortMessageAttachment;

import java.io.File;
import java.io.IOException;

/**
 * After a voice message ends, goes on to play the next message when it is an unread incoming audio
 * message.
 */
public class AudioPlayListener implements ChatAudioManager.OnPlayListener {

    private static final String TAG = "AudioPlayListenerImpl";

    private Context context;

    public AudioPlayListener(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void onPlayStart(String path) {

    }

    @Override
    public void onPlayStop() {

    }

    @Override
    public void onPlayComplete(String path, MediaPlayer player) {
        final ChatAudioManager manager = ChatAudioManager.getInstance(context);

        // 获取当前播放消息的position
        int pos = manager.getCurrentPosition();

        final ChatDataManager dm = ChatDataManager.getInstance();

        // 获取当前会话消息总数
        int count = dm.getMessageCount();

        Log.d(TAG, "on play complete pos = " + pos);

        // For example, pos 4 with count 5 leaves no next message, so playback is cleared; pos -1
        // moves on to message 0.
        if (pos + 1 >= count) {
            // 当前播放音频位于最后一条
            clearPlayback();
            return;
        }
        final int nextPosition = pos + 1;
        final ShortMessage message = dm.getMessage(nextPosition);
        // Auto-play stops at a message already read, one with owner bit 1 set, or one without an
        // attachment of content type 5.
        if (message.mRead == 1) {
            clearPlayback();
            return;
        }
        if ((message.mOwner & 1) != 0) {
            clearPlayback();
            return;
        }

        if (message.mHasAttachment == 0 || message.mContentType != 5) {
            // 自动播放：如果下一条不是音频消息，则清空当前音频播放状态
            clearPlayback();
            return;
        }

        // Marked read before playing so later auto-play will not pick it up again.
        ChatSendManager.getInstance(context).setReadFlag(message, 1);

        ShortMessageAttachment attachment = message.mAttachments.get(0);
        // The local file name is the hash code of the attachment id inside the audio directory.
        final String audioPath = FileStorage.getAudioDir(context) + File.separator
                + String.valueOf(attachment.mAttachmentId.hashCode());

        // 判断文件是否已下载, 如果没有下载文件， 则进行下载
        File file = new File(audioPath);
        if (!file.exists()) {
            String serverId = message.mServerId;
            String attachmentId = attachment.mAttachmentId;
            String fileName = attachment.mFileName;
            AudioLoader.getInstance(context).load(serverId, attachmentId, fileName, new AudioLoader.OnAudioLoadListener() {
                @Override
                public void onAudioLoaded(String s) {
                    manager.playAt(nextPosition, audioPath, AudioPlayListener.this);
                    manager.setCurrentPosition(nextPosition);
                }
            });
        } else {
            // 已下载完毕
            try {
                // Reuses the player that just finished rather than going through AudioPlayer.play.
                player.reset();
                player.setDataSource(audioPath);
                try {
                    player.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                player.start();

                // 标记下一条为当前播放位置
                manager.setCurrentPosition(nextPosition);
            } catch (Exception ex) {
                Log.e(TAG, "ex.getCause=" + ex.getCause());
            }
        }
    }

    /**
     * Stops playback and marks no message as playing.
     */
    private void clearPlayback() {

        final ChatAudioManager manager = ChatAudioManager.getInstance(context);

        manager.stopPlay(null);

        manager.setCurrentPosition(-1);
    }
}
