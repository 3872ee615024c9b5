/*
 * Holds the message list and paging flag for a chat screen as one shared instance, and pushes list
 * changes to registered DataChangedListener objects. The writers (setMessages, prependMessages,
 * insertMessages) lock the message list, change it, then call notifyListeners while still holding
 * that lock. notifyListeners locks the listener list and passes each listener the live list rather
 * than a copy. hasMore tells callers whether to request older pages; invalidate resets it to true.
 */
package com.alibaba.aliedu.chat.data;

import com.alibaba.aliedu.chat.util.LastMessageChecker;
import com.alibaba.aliedu.modle.Callback;
import com.alibaba.aliedu.modle.ShortMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 这个类主要用来管理聊天界面的一些数据
 */
public class ChatDataManager implements Callback {

    /**
     * 插入message
     */
    public static final int EVENT_INSERT = 1;
    /**
     * 刷新message
     */
    public static final int EVENT_REFRESH = 2;

    /**
     * Built lazily by getInstance. The constructor is private, so every caller shares this
     * instance and its message list.
     */
    private static ChatDataManager instance = null;

    private String chatTarget;
    private String chatSubject;
    //是否有更多的在下面，如果没有了则不用去请求加载更多
    private boolean hasMore = true;

    private List<ShortMessage> messages = new ArrayList<ShortMessage>();

    /**
     * 单例模式
     * @return ChatDataManager
     */
    public static ChatDataManager getInstance() {
        // The first call creates the instance; later calls return the same object.
        if (instance == null) {
            instance = new ChatDataManager();
        }
        return instance;
    }

    @Override
    public void callback() {
    }

    /**
     * DataChangedListener
     */
    public interface DataChangedListener {
        /**
         * 数据改变回调
         * @param event 事件
         * @param shortMessages 要显示的shortMessages
         */
        void onDataChanged(int event, List<ShortMessage> shortMessages);
    }

    /**
     * Listener registry. addListener skips a listener already present by equals, so each listener
     * is called once per event.
     */
    private List<DataChangedListener> listeners = new ArrayList<DataChangedListener>();

    private ChatDataManager() {
    }

    /**
     * 把hasMore置成true
     */
    public void invalidate() {
        // Resets the flag so a later hasMore() check allows loading more again.
        hasMore = true;
    }

    /**
     * 把数据给messages
     * @param targetMessages 目标消息
     */
    public void setMessages(List<ShortMessage> targetMessages) {
        // Replaces the whole list. A null argument leaves it empty, and listeners are still sent
        // EVENT_REFRESH.
        synchronized (messages) {
            messages.clear();
            if (targetMessages != null) {
                messages.addAll(targetMessages);
                // If the last message carries the flag tested by LastMessageChecker, it is
                // dropped; e.g. 21 messages with a flagged tail leave 20 in the list.
                if (LastMessageChecker.isLastMessageFlagged(messages)) {
                    messages.remove(messages.size() - 1);
                }
            }
            // Notifying inside the messages lock means listeners see the finished list before
            // another writer can change it.
            notifyListeners(EVENT_REFRESH);
        }
    }

    /**
     * 把数据插入到messages前面
     * @param targetMessages 目标消息
     */
    public void prependMessages(List<ShortMessage> targetMessages) {
        synchronized (messages) {
            // Null or empty input does nothing and sends no notification, unlike setMessages.
            if (targetMessages != null && targetMessages.size() > 0) {
                // Index 0 puts the batch before the existing messages and keeps the batch's own
                // order; e.g. [C,D] prepended with [A,B] becomes [A,B,C,D].
                messages.addAll(0, targetMessages);
                notifyListeners(EVENT_REFRESH);
            }
        }
    }

    /**
     * 添加消息
     * @param position 指定的插入位置
     * @param targetMessages 目标消息
     */
    public void insertMessages(int position, List<ShortMessage> targetMessages, boolean needNotify) {
        synchronized (messages) {
            if (targetMessages != null && targetMessages.size() > 0) {
                // position must be between 0 and the current size inclusive; outside that range
                // addAll throws IndexOutOfBoundsException.
                messages.addAll(position, targetMessages);
                // With needNotify false no event is sent, so a caller can do several inserts and
                // refresh once through notifyListeners.
                if (needNotify) {
                    notifyListeners(EVENT_REFRESH);
                }
            }
        }
    }

    public List<ShortMessage> getMessages() {
        // Returns the internal list itself, not a copy, so callers see later edits directly.
        return messages;
    }

    public ShortMessage getMessage(int position) {
        ShortMessage message = null;
        // A position at or past the end yields null instead of throwing; a negative position still
        // reaches get and throws.
        if (messages != null && messages.size() > position) {
            message = messages.get(position);
        }
        return message;
    }

    public int getMessageCount() {
        return messages == null ? 0 : messages.size();
    }

    /**
     * 添加监听器
     * @param listener 监听器
     */
    public void addListener(DataChangedListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * 删除监听器
     * @param listener 监听器
     */
    public void removeListener(DataChangedListener listener) {
        synchronized (listeners) {
            // Removing a listener that was never added does nothing.
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * 监听器调用
     * @param event 事件
     */
    public void notifyListeners(int event) {
        synchronized (listeners) {
            // Every listener receives this same live list object, not a snapshot.
            List<ShortMessage> shortMessages = messages;
            for (DataChangedListener listener : listeners) {
                listener.onDataChanged(event, shortMessages);
            }
        }
    }
    //hasMore setter getter
    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }
    public boolean hasMore() {
        return hasMore;
    }
    //聊天名字
    public void setChatSubject(String chatSubject) {
        this.chatSubject = chatSubject;
    }
    public String getChatSubject() {
        return chatSubject;
    }
}
