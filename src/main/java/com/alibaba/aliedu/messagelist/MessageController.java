/*
 * A process-wide event bus for the message list. Components register handlers under integer ids,
 * each handler declaring a bit mask of the event kinds it wants, and dispatchEvent delivers a
 * MessageEvent to every handler whose mask shares a bit with the event's mask. getInstance lazily
 * creates the single instance. Registration, removal, clearing and dispatch all lock the same
 * handler map, so they do not interleave. EventType defines the bits, and MessageEvent carries the
 * event's details as public fields.
 */
package com.alibaba.aliedu.messagelist;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MessageController {

    private static MessageController instance;
    private static Context appContext;

    /**
     * Keyed by the caller's id. Registering again under the same id replaces the earlier handler.
     */
    private Map<Integer, EventHandler> eventHandlers = new HashMap<Integer, EventHandler>();

    private MessageController(Context appContext) {
    }

    /**
     * Returns the same instance on every call after the first, and records the latest context
     * passed.
     */
    public static MessageController getInstance(Context context) {
        if (instance == null) {
            instance = new MessageController(context);
        }
        appContext = context;
        return instance;
    }

    // 消息派发
    public void dispatchEvent(MessageEvent event) {
        // Handlers run on the caller's thread while the lock is held. A handler must not register
        // or unregister from inside handleEvent, because the map is being iterated at that moment.
        synchronized (eventHandlers) {
            boolean found = false;
            for (Map.Entry<Integer, EventHandler> entry : eventHandlers.entrySet()) {
                EventHandler handler = entry.getValue();
                // Example: a handler mask of MESSAGE_ADDED | SYNC_FINISHED (0x41) and an event
                // mask of SYNC_FINISHED (0x40) give 0x40, which is not zero, so the handler gets
                // the event.
                if ((event.eventMask & handler.getEventMask()) != 0) {
                    handler.handleEvent(event);
                    found = true;
                }
            }

            if (!found && event.eventMask == EventType.MESSAGE_UPDATED) {
            }
        }
    }

    // 注册观察者
    public void registerHandler(int id, EventHandler handler) {
        synchronized (eventHandlers) {
            if (handler != null) {
                // A null handler is ignored.
                eventHandlers.put(id, handler);
            }
        }
    }

    // 反注册观察者
    public void unregisterHandler(EventHandler handler) {
        synchronized (eventHandlers) {
            Integer key = null;
            for (Map.Entry<Integer, EventHandler> item : eventHandlers.entrySet()) {
                // Uses equals and stops at the first match, so a handler registered under several
                // ids loses only one entry per call.
                if (item.getValue().equals(handler)) {
                    key = item.getKey();
                    break;
                }
            }
            // If nothing matched, key is null and the removal does nothing, because keys come from
            // int ids and are never null.
            eventHandlers.remove(key);
        }
    }

    public void clearHandlers() {
        synchronized (eventHandlers) {
            eventHandlers.clear();
        }
    }

    /*
     * 事件类型, 数据加载触发的事件, 列表刷新触发的事件, 同步过程触发的事件
     */
    public interface EventType {
        // 消息被加载 / 添加状态的变化
        long MESSAGE_ADDED = 0x00000001;

        // 消息移除
        long MESSAGE_REMOVED = 0x00000002;

        // 消息更新(读、未读)
        long MESSAGE_UPDATED = 0x00000004;

        // 文件夹列表发生变化
        long FOLDER_CHANGED = 0x00000008;

        // 账号发生变化
        long ACCOUNT_CHANGED = 0x00000010;

        // 同步开始
        long SYNC_STARTED = 0x00000020;

        // 同步结束
        long SYNC_FINISHED = 0x00000040;

        // 消息刷新状态
        long LIST_REFRESHED = 0x00000080;

        // 搜索回调
        long SEARCH_UPDATED = 0x00000100;

        // 发生错误
        long ERROR_OCCURRED = 0x00000200;
    }

    /**
     * Base interface for event handlers.
     */
    public interface EventHandler {
        /**
         * An OR of EventType bits; a mask of zero matches no event.
         */
        long getEventMask();

        void handleEvent(MessageEvent event);
    }

    public static class MessageEvent {

        /**
         * 事件类型
         */
        public long eventMask;

        /**
         * 事件详细类型
         */
        public static int NO_TYPE = -1;
        /**
         * Stays NO_TYPE (-1) unless the sender sets a detailed type.
         */
        public int type = NO_TYPE;

        /**
         * 事件所关联的时间
         */
        public long eventTime;
        public long startTime;
        public long endTime;

        /**
         * 事件触发结果
         */
        public boolean success;

        /**
         * 该事件是否为群发邮件事件
         */
        public boolean groupSend;

        /**
         * 事件相关的邮件Url
         */
        public String mailUrl;

        /**
         * 事件相关的邮件名称
         */
        public String mailName;

        /**
         * 事件所要显示的Toast内容
         */
        public String toastText;

        /**
         * 事件所属部门
         */
        public String department;

        /**
         * 账户剩余空间
         */
        public int remainingSpace;

        public int status;

        /**
         * 搜索关键词
         */
        public String keyword;

        /**
         * 请求性质
         */
        public int requestType;

        /**
         * 触发该事件的邮件id
         */
        public long messageId;

        /**
         *  当前同步的邮箱id
         */
        public String mailboxId;

        /**
         * 当前文件夹的未读邮件数
         */
        public int unreadCount;

        /**
         * 事件触发的文件夹ID
         */
        public String folderId;

        /**
         * 事件触发的邮箱Account
         */
        public int account;

        /**
         * Field-by-field shallow copy in which string fields are shared references. A field added
         * to MessageEvent must also be copied here, or copies will hold its default value.
         */
        public static MessageEvent copyOf(MessageEvent source) {
            MessageEvent res = new MessageEvent();

            res.eventMask = source.eventMask;
            res.type = source.type;

            res.eventTime = source.eventTime;
            res.startTime = source.startTime;
            res.endTime = source.endTime;

            res.success = source.success;
            res.groupSend = source.groupSend;

            res.mailUrl = source.mailUrl;
            res.mailName = source.mailName;
            res.toastText = source.toastText;
            res.department = source.department;

            res.status = source.status;
            res.remainingSpace = source.remainingSpace;

            res.keyword = source.keyword;
            res.requestType = source.requestType;

            res.messageId = source.messageId;
            res.mailboxId = source.mailboxId;
            res.unreadCount = source.unreadCount;
            res.folderId = source.folderId;
            res.account = source.account;

            return res;
        }
    }
}
