/*
 * Carries the outcome of one load: result tells whether the load worked, shortMessages holds the
 * loaded messages, and more tells whether an older page remains. The three are plain fields with
 * getters and setters, so a model nobody has set reads 0, false and null.
 */
package com.alibaba.aliedu.push.syncapi.entity.feed;

import com.alibaba.aliedu.modle.ShortMessage;

import java.util.ArrayList;

/**
 * 公众号、服务号消息列表一次加载的结果：result 1 means loaded, more that older messages remain.
 */
public class FeedViewModel {
    private int result;
    private boolean more;
    private ArrayList<ShortMessage> shortMessages;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public boolean isMore() {
        return more;
    }

    public void setMore(boolean more) {
        this.more = more;
    }

    public ArrayList<ShortMessage> getShortMessages() {
        return shortMessages;
    }

    public void setShortMessages(ArrayList<ShortMessage> shortMessages) {
        this.shortMessages = shortMessages;
    }
}
