package com.alibaba.aliedu.chat.event;

import com.alibaba.aliedu.chat.util.FileStorage;

import java.io.File;

/**
 * 播放缓存语音点击事件，按附件id查找语音缓存。
 */
public class CachedAudioClick extends BaseAudioClick {


    /**
     * get the cache path of audio that to be played.
     *
     * @param contentUri
     * @param attachmentId
     * @return
     */
    @Override
    protected String getAudioPath(String contentUri, String attachmentId) {
        // The file name is the decimal hashCode of the attachment id; for example, "a" gives 97. A
        // null id throws.
        return FileStorage.getAudioDir(context) + File.separator + String.valueOf(attachmentId.hashCode());
    }
}
