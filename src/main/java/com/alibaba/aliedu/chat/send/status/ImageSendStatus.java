/*
 * Tracks image upload progress per server id and notifies ChatDataManager listeners after every
 * update.
 */
package com.alibaba.aliedu.chat.send.status;

import android.util.Log;

import com.alibaba.aliedu.chat.data.ChatDataManager;

import java.util.HashMap;

public class ImageSendStatus implements ISendStatus {
    private HashMap<String,Integer> progressByServerId = new HashMap<String,Integer>();
    private static final int COMPLETE_PROGRESS = 100;
    @Override
    public void setProgress(String id, int progress) {
        // The value is stored first and removed at 100: set("a",40) makes getProgress("a") return
        // 40, then set("a",100) drops the entry.
        progressByServerId.put(id,progress);
        Log.d("ImageLoader", "ImageSendStatus serverId = " + id + ", progress = " + progress);
        if (COMPLETE_PROGRESS == progress) {
            progressByServerId.remove(id);
        }
        ChatDataManager.getInstance().notifyListeners(1);
    }

    @Override
    public int getProgress(String id) {
        // Unknown or finished ids read as complete.
        return progressByServerId.containsKey(id) ? progressByServerId.get(id) : COMPLETE_PROGRESS;
    }

}
