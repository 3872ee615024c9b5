/*
 * Per-type store of send progress, keyed by a message id string.
 */
package com.alibaba.aliedu.chat.send.status;

public interface ISendStatus {
    public void setProgress(String id,int progress);
    public int getProgress(String id);
}
