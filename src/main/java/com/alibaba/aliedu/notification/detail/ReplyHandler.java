/*
 * Passes reply-area events from views to a handler subclass. Senders attach a ReplyInfo describing
 * the clicked view and its screen box; subclasses override the empty handleMessage to act on the
 * what codes.
 */
package com.alibaba.aliedu.notification.detail;

import android.os.Handler;
import android.os.Message;
import android.view.View;

public class ReplyHandler extends Handler {
    public static final int MSG_REPLY_CLICK = 0;
    public static final int MSG_REPLY_MENU = 1;
    public static final int MSG_REPLY_SCROLL = 2;

    public static class ReplyInfo {
        public View view;
        public int replyPosition;
        public int[] location;
    }

    @Override
    public void handleMessage(Message msg) {
        
    }

    public void sendReplyMessage(int what, ReplyInfo info) {
        Message msg = this.obtainMessage(what);
        msg.obj = info;
        this.sendMessage(msg);
    }


    /**
     * With replaceable true, pending messages with the same what code are dropped first, so only
     * the newest one is delivered.
     */
    public void sendReplaceableReplyMessage(int what, ReplyInfo info, boolean replaceable) {
        if (replaceable) {
            removeMessages(what);
        }
        Message msg = this.obtainMessage(what);
        msg.obj = info;
        this.sendMessage(msg);
    }
}
