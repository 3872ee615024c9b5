/*
 * Resolves a cache path under FileStorage's audio dir, named by the key's hashCode. The content
 * URI is the key unless it is empty. If that file is missing and an attachment id exists, the
 * attachment-id path is returned instead, whether or not that file exists.
 */
package com.alibaba.aliedu.chat.event;

import android.text.TextUtils;

import com.alibaba.aliedu.chat.util.FileStorage;

import java.io.File;

/**
 * 播放本地语音点击事件，优先按contentUri查找语音缓存。
 */
public class LocalAudioClick extends BaseAudioClick {

    /**
     * get the cache path of audio that to be played.
     *
     * @param contentUri
     * @param attachmentId
     * @return
     */
    @Override
    protected String getAudioPath(String contentUri, String attachmentId) {
        String key = TextUtils.isEmpty(contentUri)?attachmentId:contentUri;
        String path = FileStorage.getAudioDir(context) +  File.separator + String.valueOf(key.hashCode());
        File file = new File(path);
        if (!file.exists() && !TextUtils.isEmpty(attachmentId)){
            path = FileStorage.getAudioDir(context) +  File.separator + String.valueOf(attachmentId.hashCode());
        }
        return path;
    }
}
