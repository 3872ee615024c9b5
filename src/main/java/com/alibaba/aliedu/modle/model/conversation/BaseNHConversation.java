/*
 * Groups a school domain's notices with their replies: addMessage files each message under its
 * token, as a notice in mNHMessages or as a reply inside that notice, and indexes its server id in
 * mTokens so removeMessage and contains can find it. The row is built from the notices rather than
 * the inherited message list, since getMessages, getLastMessage, the description and the unread
 * count all start from getNHMessages. Both maps are guarded together by the lock on mNHMessages.
 */
package com.alibaba.aliedu.modle.model.conversation;

import android.text.TextUtils;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.model.NHMessage;
import com.alibaba.aliedu.modle.model.conversation.util.ModelUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * The notices (or homework) of one school domain. Each notice is an NHMessage keyed by its token
 * (its server id) and holds its replies, which carry that token as referItemId.
 */
public abstract class BaseNHConversation extends AbsConversation {

    private String mDomain;

    /** token -> notice */
    private final HashMap<String, NHMessage> mNHMessages = new HashMap<String, NHMessage>();

    /** server id of every message held (notices and replies) -> token */
    private final HashMap<String, String> mTokens = new HashMap<String, String>();

    public void setDomain(String domain) {
        mDomain = domain;
    }

    public String getDomain() {
        return mDomain;
    }

    public NHMessage getNHMessage(String nHToken) {
        synchronized (mNHMessages) {
            return mNHMessages.get(nHToken);
        }
    }

    /**
     * The notices, newest first.
     */
    public List<NHMessage> getNHMessages() {
        ArrayList<NHMessage> list;
        synchronized (mNHMessages) {
            list = new ArrayList<NHMessage>(mNHMessages.values());
        }
        // Compares explicitly rather than subtracting, since a long difference cast to int could
        // flip sign; with times 100 and 200 the 200 notice comes first. The sort runs on the copy,
        // outside the lock.
        Collections.sort(list, new Comparator<NHMessage>() {
            @Override
            public int compare(NHMessage lhs, NHMessage rhs) {
                return lhs.mTimeStamp < rhs.mTimeStamp ? 1 : (lhs.mTimeStamp > rhs.mTimeStamp ? -1 : 0);
            }
        });
        return list;
    }

    @Override
    public void addMessage(ShortMessage msg, boolean sync) {
        String token = ModelUtil.getNHMessageToken(msg);
        // The owner is recomputed from the user's roles, replacing any earlier bits; a message
        // matching none of the roles counts as from others, so it can be unread.
        Account account = ModelUtil.getMessageAccountInfo(Email.instance, msg);
        msg.mOwner = (account != null && account.isSender()) ? ShortMessage.ME : ShortMessage.OTHER;
        synchronized (mNHMessages) {
            NHMessage nhMsg = mNHMessages.get(token);
            if (TextUtils.isEmpty(msg.mReferItemId)) {
                // the notice itself; one sent here is held under its message id until its synced
                // copy, with a server id of its own, takes its place (as NHMessage does for replies)
                if (nhMsg == null && mTokens.remove(msg.mMessageId) != null) {
                    nhMsg = mNHMessages.remove(msg.mMessageId);
                }
                if (nhMsg == null) {
                    nhMsg = new NHMessage(msg);
                } else {
                    nhMsg.updateMessage(msg);
                }
                mNHMessages.put(token, nhMsg);
                // Visibility follows the latest copy, so a notice hidden on the server drops out
                // of getMessages and getUnreadCount but stays in both maps, and contains still
                // finds it.
                nhMsg.setVisible(msg.mIsHide == 0);
            } else {
                // a reply; its notice may not be here yet
                if (nhMsg == null) {
                    // The placeholder takes the reply's time and is marked read, so it sorts by
                    // that time and adds nothing to the unread count for itself; a later copy of
                    // the real notice finds it under the same token and goes to updateMessage.
                    ShortMessage holder = new ShortMessage();
                    holder.mServerId = token;
                    holder.mMessageType = msg.mMessageType;
                    holder.mFromEmail = msg.mFromEmail;
                    holder.mToList = msg.mToList;
                    holder.mTimeStamp = msg.mTimeStamp;
                    holder.mSnippet = "这是一个异常消息";
                    holder.mRead = ShortMessage.READ;
                    nhMsg = new NHMessage(holder);
                    nhMsg.setVisible(true);
                    mNHMessages.put(token, nhMsg);
                }
                nhMsg.addMessage(msg, sync);
            }
            mTokens.put(msg.mServerId, token);
        }
    }

    @Override
    public void removeMessage(String serverId, boolean sync) {
        synchronized (mNHMessages) {
            String token = mTokens.remove(serverId);
            if (token == null) {
                return;
            }
            // A server id equal to its token is a notice, removed together with the index entries
            // of its replies; any other id is a reply, removed from its notice only.
            if (token.equals(serverId)) {
                NHMessage nhMsg = mNHMessages.remove(token);
                if (nhMsg != null) {
                    for (ShortMessage reply : nhMsg.getReplys()) {
                        mTokens.remove(reply.mServerId);
                    }
                }
            } else {
                NHMessage nhMsg = mNHMessages.get(token);
                if (nhMsg != null) {
                    nhMsg.removeMessage(serverId, sync);
                }
            }
        }
    }

    @Override
    public boolean contains(String serverId) {
        synchronized (mNHMessages) {
            return mTokens.containsKey(serverId);
        }
    }

    @Override
    public boolean isEmpty() {
        synchronized (mNHMessages) {
            // Counts hidden notices and placeholders too, so a conversation whose notices are all
            // hidden is not empty though getMessages returns nothing.
            return mNHMessages.isEmpty();
        }
    }

    @Override
    public void clear() {
        synchronized (mNHMessages) {
            mNHMessages.clear();
            mTokens.clear();
        }
    }

    /**
     * The visible notices, oldest first.
     */
    @Override
    public List<ShortMessage> getMessages() {
        List<NHMessage> list = getNHMessages();
        ArrayList<ShortMessage> result = new ArrayList<ShortMessage>();
        // Walking the newest-first list backward gives oldest first; the last element is the
        // newest visible notice, which the inherited getTimeStamp and getStatus read through
        // getLastMessage.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).isVisible()) {
                result.add(list.get(i));
            }
        }
        return result;
    }

    @Override
    protected ShortMessage getLastMessage() {
        List<ShortMessage> list = getMessages();
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    @Override
    public String getDescription() {
        ShortMessage last = getLastMessage();
        if (last == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        // With a sender name the text reads "Name: snippet", both parts HTML-encoded.
        if (!TextUtils.isEmpty(last.mFromName)) {
            builder.append(TextUtils.htmlEncode(last.mFromName)).append(": ");
        }
        builder.append(TextUtils.htmlEncode(last.mSnippet == null ? "" : last.mSnippet));
        return builder.toString();
    }

    /**
     * Unread notices of others plus new replies of others.
     */
    @Override
    public int getUnreadCount() {
        int count = 0;
        for (NHMessage nhMsg : getNHMessages()) {
            if (!nhMsg.isVisible()) {
                continue;
            }
            // Example: a visible unread notice from someone else with two new replies, plus a read
            // one with one new reply, gives 1 + 2 + 1 = 4.
            if (isUnread(nhMsg)) {
                count++;
            }
            count += nhMsg.getNewReply();
        }
        return count;
    }

    @Override
    public void clearUnreadFlag() {
        ArrayList<String> ids = new ArrayList<String>();
        for (NHMessage nhMsg : getNHMessages()) {
            // Only notices are marked, hidden ones included; replies are not touched, so the reply
            // part of getUnreadCount is unchanged by this call.
            if (isUnread(nhMsg)) {
                nhMsg.mRead = ShortMessage.READ;
                ids.add(nhMsg.mServerId);
            }
        }
        markRead(ids);
    }

    /**
     * Whether a notice has replies of others not read yet.
     */
    public boolean hasNewReply() {
        for (NHMessage nhMsg : getNHMessages()) {
            if (nhMsg.isVisible() && nhMsg.getNewReply() > 0) {
                return true;
            }
        }
        return false;
    }
}
