package com.alibaba.aliedu.modle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The replies of one notice exchanged with one person (a guardian, or for a guardian the
 * teacher), oldest first.
 */
public class Conversation {

    public String mToEmail;
    public String mConversationDisplayName;
    /** time of the newest message */
    public long mlastTime;

    private final ArrayList<ShortMessage> mMessages = new ArrayList<ShortMessage>();

    private static final Comparator<ShortMessage> ASC = new Comparator<ShortMessage>() {
        @Override
        public int compare(ShortMessage lhs, ShortMessage rhs) {
            return lhs.mTimeStamp < rhs.mTimeStamp ? -1 : (lhs.mTimeStamp > rhs.mTimeStamp ? 1 : 0);
        }
    };

    public synchronized void addMessage(ShortMessage message) {
        mMessages.add(message);
        Collections.sort(mMessages, ASC);
        if (message.mTimeStamp > mlastTime) {
            mlastTime = message.mTimeStamp;
        }
    }

    /**
     * @return whether a message with this server id was held
     */
    public synchronized boolean removeMessage(String serverId) {
        for (int i = 0; i < mMessages.size(); i++) {
            if (ModelUtilities.isSameStringValue(serverId, mMessages.get(i).mServerId)) {
                mMessages.remove(i);
                return true;
            }
        }
        return false;
    }

    public synchronized List<ShortMessage> getMessages() {
        return new ArrayList<ShortMessage>(mMessages);
    }

    public synchronized ShortMessage getFirstMessage() {
        return mMessages.isEmpty() ? null : mMessages.get(0);
    }

    private static boolean isUnread(ShortMessage message) {
        return (message.mOwner & ShortMessage.ME) == 0 && message.mRead == ShortMessage.UNREAD;
    }

    /**
     * Messages of the other person not read yet.
     */
    public synchronized int getUnreadCount() {
        int count = 0;
        for (ShortMessage message : mMessages) {
            if (isUnread(message)) {
                count++;
            }
        }
        return count;
    }

    public synchronized List<ShortMessage> getUnreadShortMessages() {
        ArrayList<ShortMessage> list = new ArrayList<ShortMessage>();
        for (ShortMessage message : mMessages) {
            if (isUnread(message)) {
                list.add(message);
            }
        }
        return list;
    }

    public synchronized List<ShortMessage> getReadShortMessages() {
        ArrayList<ShortMessage> list = new ArrayList<ShortMessage>();
        for (ShortMessage message : mMessages) {
            if (!isUnread(message)) {
                list.add(message);
            }
        }
        return list;
    }
}
