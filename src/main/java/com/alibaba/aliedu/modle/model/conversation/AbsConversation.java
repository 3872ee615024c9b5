package com.alibaba.aliedu.modle.model.conversation;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.EmailAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the message list: a chat, a school's notices or homework, an assistant or a
 * service account. It holds its messages oldest first; the last one gives the row's text, time
 * and send status.
 */
public abstract class AbsConversation {

    protected final ArrayList<ShortMessage> mMessages = new ArrayList<ShortMessage>();

    private String mTitle;
    private String mToEmail;
    protected String mFromEmail;
    protected String mFromName;
    private boolean mIsTop = false;
    private boolean mVisible = true;
    private boolean mReminder = true;
    private boolean mHasMore = true;
    private boolean mResume = false;

    public abstract ConversationType getType();

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getToEmail() {
        return mToEmail;
    }

    public void setToEmail(String toEmail) {
        mToEmail = toEmail;
    }

    /**
     * The user's own address in this conversation; empty when not known (e.g. a group chat that
     * was only received so far).
     */
    public String getFromEmail() {
        return mFromEmail;
    }

    public String getFromName() {
        return mFromName;
    }

    public void setFromEmail(String fromEmail, String fromName) {
        mFromEmail = fromEmail;
        mFromName = fromName;
    }

    /**
     * The newest message, or null when empty.
     */
    protected ShortMessage getLastMessage() {
        synchronized (mMessages) {
            return mMessages.isEmpty() ? null : mMessages.get(mMessages.size() - 1);
        }
    }

    /**
     * The row's text, HTML: the newest message's snippet.
     */
    public String getDescription() {
        ShortMessage last = getLastMessage();
        if (last == null) {
            return "";
        }
        return TextUtils.htmlEncode(last.mSnippet == null ? "" : last.mSnippet);
    }

    public long getTimeStamp() {
        ShortMessage last = getLastMessage();
        return last == null ? 0 : last.mTimeStamp;
    }

    /**
     * 0 = the newest message failed to send, 1 = it is being sent, -1 otherwise.
     */
    public int getStatus() {
        ShortMessage last = getLastMessage();
        if (last != null) {
            if (4 == last.mMessageStatus) {
                return 0;
            } else if (2 == last.mMessageStatus) {
                return 1;
            }
        }
        return -1;
    }

    /**
     * Messages of others not read yet.
     */
    public int getUnreadCount() {
        int count = 0;
        synchronized (mMessages) {
            for (ShortMessage msg : mMessages) {
                if (isUnread(msg)) {
                    count++;
                }
            }
        }
        return count;
    }

    protected static boolean isUnread(ShortMessage msg) {
        return (msg.mOwner & ShortMessage.ME) == 0 && msg.mRead == ShortMessage.UNREAD;
    }

    /**
     * Marks every message read, here and in the Message table.
     */
    public void clearUnreadFlag() {
        final ArrayList<String> ids = new ArrayList<String>();
        synchronized (mMessages) {
            for (ShortMessage msg : mMessages) {
                if (isUnread(msg)) {
                    msg.mRead = ShortMessage.READ;
                    ids.add(msg.mServerId);
                }
            }
        }
        markRead(ids);
    }

    protected static void markRead(final List<String> serverIds) {
        if (serverIds.isEmpty()) {
            return;
        }
        new EmailAsyncTask<Void, Void, Void>(null) {
            @Override
            protected Void doInBackground(Void... params) {
                Context context = Email.instance;
                ContentValues cv = new ContentValues();
                cv.put("flagRead", 1);
                for (String serverId : serverIds) {
                    context.getContentResolver().update(EmailContent.EmailMessage.CONTENT_URI, cv,
                            "syncServerId=?", new String[] { serverId });
                }
                return null;
            }
        }.executeParallel((Void[]) null);
    }

    public boolean isTop() {
        return mIsTop;
    }

    public void setIsTop(boolean isTop) {
        mIsTop = isTop;
    }

    public boolean getVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    /**
     * Whether a new message raises a status-bar notification.
     */
    public boolean isReminder() {
        return mReminder;
    }

    public void setReminder(boolean reminder) {
        mReminder = reminder;
    }

    public boolean hasMore() {
        return mHasMore;
    }

    public void setHasMore(boolean hasMore) {
        mHasMore = hasMore;
    }

    /**
     * Whether the conversation's screen is in front.
     */
    public boolean isResume() {
        return mResume;
    }

    public void setResume(boolean resume) {
        mResume = resume;
    }

    /**
     * Adds the message in time order; one already held under the same server id is replaced.
     */
    public void addMessage(ShortMessage msg, boolean sync) {
        synchronized (mMessages) {
            // one sent here is held under its message id until its synced copy takes its place
            if (removeById(msg.mServerId) == null) {
                removeById(msg.mMessageId);
            }
            int index = mMessages.size();
            while (index > 0 && mMessages.get(index - 1).mTimeStamp > msg.mTimeStamp) {
                index--;
            }
            mMessages.add(index, msg);
        }
    }

    private ShortMessage removeById(String serverId) {
        for (int i = 0; i < mMessages.size(); i++) {
            ShortMessage msg = mMessages.get(i);
            if (serverId != null && serverId.equals(msg.mServerId)) {
                return mMessages.remove(i);
            }
        }
        return null;
    }

    public void removeMessage(String serverId, boolean sync) {
        synchronized (mMessages) {
            removeById(serverId);
        }
    }

    public void removeMessage(ShortMessage msg, boolean sync) {
        if (msg != null) {
            removeMessage(msg.mServerId, sync);
        }
    }

    public boolean contains(String serverId) {
        synchronized (mMessages) {
            for (ShortMessage msg : mMessages) {
                if (serverId != null && serverId.equals(msg.mServerId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isEmpty() {
        synchronized (mMessages) {
            return mMessages.isEmpty();
        }
    }

    /**
     * A copy of the messages, oldest first.
     */
    public List<ShortMessage> getMessages() {
        synchronized (mMessages) {
            return new ArrayList<ShortMessage>(mMessages);
        }
    }

    public void clear() {
        synchronized (mMessages) {
            mMessages.clear();
        }
    }
}
