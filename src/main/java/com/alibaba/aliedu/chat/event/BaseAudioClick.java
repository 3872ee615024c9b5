package com.alibaba.aliedu.chat.event;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.util.Log;
import android.view.View;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.chat.ChatSendManager;
import com.alibaba.aliedu.chat.audio.ChatAudioManager;
import com.alibaba.aliedu.chat.audio.PlayListenerFactory;
import com.alibaba.aliedu.chat.data.ChatDataManager;
import com.alibaba.aliedu.chat.loader.AudioLoader;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.ShortMessageAttachment;

import java.io.File;

/**
 * 语音播放点击事件
 */
public abstract class BaseAudioClick implements ChatAudioManager.OnPlayListener,IClick {
    private static final String TAG = "AudioClick";

    /**
     * the context to play audio.
     */
    protected Context context;

    /**
     * get the cache path of audio that to be played.
     * the concrete audio clicks implement this method.
     * @param contentUri
     * @param attachmentId
     * @return
     */
    protected abstract  String getAudioPath(String contentUri, String attachmentId);

    /**
     *
     * 点击
     * @param v 被点击的view
     * @param position 位置
     */
    @Override
    public void onItemClick(View v, final int position) {
        // This is kept in a field because getAudioPath and onPlayComplete read it. Both rely on a
        // click having run first.
        context = v.getContext().getApplicationContext();
        final ChatAudioManager audioManager = ChatAudioManager.getInstance(context);
        //if playing ,stop it
        if (audioManager.isPlaying()){
            // Any tap while audio plays only stops it, even a tap on another item. A second tap is
            // needed to start the new one.
            audioManager.stopPlay(null);
            audioManager.setCurrentPosition(-1);

        }else {
            // Stops any leftover player so that at most one audio plays.
            audioManager.stopPlay(null);
            ShortMessage data = ChatDataManager.getInstance().getMessage(position);
            if (data == null){
                Log.e(TAG,"get position data is null");
                return;
            }
            ShortMessageAttachment attachment = data.mAttachments.get(0);
            String contentUri = attachment.mContentUri;
            String attachmentId = attachment.mAttachmentId;

            //mark audio unread to read
            ChatSendManager.getInstance(context).setReadFlag(data,1);

            // The message is already marked read here, whether or not the file still has to be
            // downloaded.
            final String path  = getAudioPath(contentUri, attachmentId);
            File file = new File(path);
            //audio file has not locally
            if (!file.exists()){
                String serverId = data.mServerId;
                String  fileName = attachment.mFileName;

                audioManager.stopPlay(null);
                // The position is recorded before the download finishes. Playback starts only from
                // the loader callback.
                audioManager.setCurrentPosition(position);

                // we should  play the sound from local, but local has not this sound
                AudioLoader.getInstance(context).load(serverId, attachmentId, fileName,
                        new AudioLoader.OnAudioLoadListener() {
                            @Override
                            public void onAudioLoaded(String loadedPath) {
                                audioManager.play(path,BaseAudioClick.this);

                            }
                        });
                // has local cache
            }else {
                audioManager.playAt(position,path,this);
                audioManager.setCurrentPosition(position);
            }
        }
    }

    /**
     * play start
     * @param path
     */
    @Override
    public void onPlayStart(String path) {

    }


    /**
     * play complete,play the end sound.
     * @param path the path of audio.
     * @param mp
     */
    @Override
    public void onPlayComplete(final String path, final MediaPlayer mp) {
        Log.d(TAG, "BaseAudioClick play complete");
        //play complete sound.
        final MediaPlayer completeSound = MediaPlayer.create(context, R.raw.edu_play_end);
        try {
            completeSound.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer arg0) {
                    arg0.release();
                    // The play listener hears of completion only after the end sound finishes, not
                    // when the message audio ends.
                    playAudio(path, mp);
                }
            });
            completeSound.start();
        } catch (IllegalStateException e) {
            completeSound.release();
            Log.e(TAG, "BaseAudioClick error");
        } catch (NullPointerException npe) {
            Log.e(TAG, "BaseAudioClick NullPointer");
        }
    }

    /**
     * 将播放完成交给播放监听处理
     *
     * @param path
     * @param mp
     */
    private void playAudio(String path, MediaPlayer mp) {
        PlayListenerFactory.createPlayListener(context).onPlayComplete(path, mp);
    }

    /**
     * play stop
     */
    @Override
    public void onPlayStop() {

    }
}
