package com.alibaba.aliedu.modle;

import android.text.TextUtils;

import com.alibaba.aliedu.modle.model.NHMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class NotificationMessage extends ShortMessage {
    
    public String           mNotificationId;
    
    /**
     * Sorts conversations newest first by mlastTime. For example, times 200 and 100 come out as
     * 200, 100. It compares the values instead of subtracting them, so a long difference is never
     * narrowed into an int.
     */
    private Comparator<Conversation> mDesComparator = new Comparator<Conversation> () {
        @Override
        public int compare(Conversation conversation1, Conversation conversation2) {
            long lastTime1 = ((Conversation) conversation1).mlastTime;
            long lastTime2 = ((Conversation) conversation2).mlastTime;
            if (lastTime1 > lastTime2) {
                return -1;
            } else if (lastTime1 < lastTime2) {
                return 1;
            } else {
                return 0;
            }
        }
    };
    
    /**
     * A bare notification starts with message type 1. The copying constructors take the type from
     * their source instead.
     */
    public NotificationMessage() {
        mMessageType = 1;
    }
    
    /**
     * Copies every field from the source except mIsVisible, which keeps its default of true.
     * mNotificationId is derived from the source through ModelUtilities.
     */
    public NotificationMessage (ShortMessage shortMsg) {
        mId = shortMsg.mId;
        mMailboxKey = shortMsg.mMailboxKey;
        mAccountKey = shortMsg.mAccountKey;
        mFromName = shortMsg.mFromName;
        mFromEmail = shortMsg.mFromEmail;
        mFlags = shortMsg.mFlags;
        mSubject = shortMsg.mSubject;
        mTimeStamp = shortMsg.mTimeStamp;
        mRead = shortMsg.mRead;
        mFavorite = shortMsg.mFavorite;
        mHasAttachment = shortMsg.mHasAttachment;
        mSnippet = shortMsg.mSnippet;
        mToList = shortMsg.mToList;
        mServerId = shortMsg.mServerId;
        mOwner = shortMsg.mOwner;
        mFromList = shortMsg.mFromList;
        mMessageId = shortMsg.mMessageId;
        mMessageType = shortMsg.mMessageType;
        mMessageStatus = shortMsg.mMessageStatus;
        mMessageTag = shortMsg.mMessageTag;
        mContentType = shortMsg.mContentType;
        mReadList = shortMsg.mReadList;
        mNoticeMask = shortMsg.mNoticeMask;
        // Replaces the contents of the attachment list. The attachment objects themselves are
        // shared with the source message.
        mAttachments.clear();
        mAttachments.addAll(shortMsg.mAttachments);
        mNotificationId = ModelUtilities.getNotificationId(shortMsg);
    }
    
    /**
     * Same field copy as the ShortMessage constructor, taking its values from an NHMessage.
     */
    public NotificationMessage (NHMessage message) {
        mId = message.mId ;
        mMailboxKey = message.mMailboxKey ;
        mAccountKey = message.mAccountKey ;
        mFromName = message.mFromName ;
        mFromEmail = message.mFromEmail ;
        mFlags = message.mFlags ;
        mSubject = message.mSubject ;
        mTimeStamp = message.mTimeStamp ;
        mRead = message.mRead ;
        mFavorite = message.mFavorite ;
        mHasAttachment = message.mHasAttachment ;
        mSnippet = message.mSnippet ;
        mToList = message.mToList ;
        mServerId = message.mServerId ;
        mOwner = message.mOwner ;
        mFromList = message.mFromList ;
        mMessageId = message.mMessageId ;
        mMessageType = message.mMessageType ;
        mMessageStatus = message.mMessageStatus ;
        mMessageTag = message.mMessageTag ;
        mContentType = message.mContentType ;
        mReadList = message.mReadList ;
        mNoticeMask = message.mNoticeMask ;
        mAttachments.clear();
        mAttachments.addAll(message.mAttachments);
        mNotificationId = ModelUtilities.getNotificationId(message);
    }
    
    /**
     * Debug dump. The for-update clause logs a separator line after each conversation's messages.
     */
    public void dumpConversations() {
        Conversation conversation;
        for (Iterator iterator = mCacheConversations.iterator(); iterator.hasNext();
                NotificationModel.log("--------------------------------")) {
            conversation = (Conversation)iterator.next();
            NotificationModel.log((new StringBuilder())
                    .append("conversation: to_email = ")
                    .append(conversation.mToEmail)
                    .append("conversation displayname =")
                    .append(conversation.mConversationDisplayName).toString());
            ShortMessage ele;
            for (Iterator it = conversation.getMessages().iterator(); it.hasNext();)
            {
                ele = (ShortMessage)it.next();
                NotificationModel.log((new StringBuilder())
                     .append("dumpConversations: ShortMessage serverId = ")
                     .append(ele.mServerId)
                     .append(" mFromList = ")
                     .append(ele.mFromList)
                     .append(" mToList = ")
                     .append(ele.mToList)
                     .append(" sinpet = ")
                     .append(ele.mSnippet)
                     .append(" hasAttachment = ")
                     .append(ele.mHasAttachment).toString());
                if (ele.mHasAttachment == 1)
                    NotificationModel.log((new StringBuilder()).append("attachment")
                            .append(ele.mAttachments.get(0))
                            .toString());
            }
            
        }
    }
    
    /**
     * Returns 1 when this message had no server id and takes every field from a newMessage with
     * the same notification id. Returns 0 when both server id and notification id match, after
     * merging attachments. Returns -1 when nothing is changed.
     */
    public int mergeNotificationMessage(NotificationMessage newMessage) {
        if (TextUtils.isEmpty(mServerId) && !TextUtils.isEmpty(newMessage.mServerId)) {
            if (ModelUtilities.isSameStringValue(mNotificationId, newMessage.mNotificationId)) {
                updateNotificationMessage(newMessage);
                return 1;
            }
        } else if (ModelUtilities.isSameStringValue(mServerId, newMessage.mServerId)
         && ModelUtilities.isSameStringValue(mNotificationId, newMessage.mNotificationId)) {
            // With no attachments yet, the incoming list is taken as it is, so duplicates within
            // it are kept.
            if (mAttachments.size() == 0) {
                mAttachments.addAll(newMessage.mAttachments);
            } else if (newMessage.mAttachments.size() >= 0) {
                // New attachments are collected first and added after the scan, so mAttachments is
                // never changed while it is being iterated.
                List<ShortMessageAttachment> attListToAdd = new ArrayList();
                Iterator<ShortMessageAttachment> attIt = newMessage.mAttachments.iterator();
                do {
                    if (!attIt.hasNext())
                        break;
                    ShortMessageAttachment newAtt = (ShortMessageAttachment) attIt.next();
                    boolean found = false;
                    Iterator<ShortMessageAttachment> it = mAttachments.iterator();
                    do {
                        if (!it.hasNext())
                            break;
                        ShortMessageAttachment att = (ShortMessageAttachment) it.next();
                        // An incoming attachment counts as already present only when an existing
                        // one has a non-empty, equal mAttachmentId. Null entries and entries
                        // without an id never match, so they are always appended.
                        if (att != null && newAtt != null && !TextUtils.isEmpty(att.mAttachmentId) && att.mAttachmentId.equals(newAtt.mAttachmentId)) {
                            found = true;
                            break;
                        }
                    } while (true);
                    if (!found)
                        attListToAdd.add(newAtt);
                } while (true);
                mAttachments.addAll(attListToAdd);
            }
            return 0;
        }
        return -1;
    }
    
    /**
     * True once a server id has been assigned.
     */
    public synchronized boolean isNormalNotificationMessage() {
        return !TextUtils.isEmpty(mServerId);
    }
    
    /**
     * Overwrites every field, including mIsVisible, but keeps mNotificationId. The only caller has
     * already checked that both notification ids are equal.
     */
    private void updateNotificationMessage(NotificationMessage newMessage) {
        mId = newMessage.mId;
        mMailboxKey = newMessage.mMailboxKey;
        mAccountKey = newMessage.mAccountKey;
        mFromName = newMessage.mFromName;
        mFromEmail = newMessage.mFromEmail;
        mFlags = newMessage.mFlags;
        mSubject = newMessage.mSubject;
        mTimeStamp = newMessage.mTimeStamp;
        mRead = newMessage.mRead;
        mFavorite = newMessage.mFavorite;
        mHasAttachment = newMessage.mHasAttachment;
        mSnippet = newMessage.mSnippet;
        mToList = newMessage.mToList;
        mServerId = newMessage.mServerId;
        mOwner = newMessage.mOwner;
        mFromList = newMessage.mFromList;
        mIsVisible = newMessage.mIsVisible;
        mMessageType = newMessage.mMessageType;
        mMessageStatus = newMessage.mMessageStatus;
        mMessageTag = newMessage.mMessageTag;
        mReadList = newMessage.mReadList;
        mNoticeMask = newMessage.mNoticeMask;
        mContentType = newMessage.mContentType;
        mAttachments.clear();
        mAttachments.addAll(newMessage.mAttachments);
    }
    
    public boolean                        mIsVisible = true;
    
    /**
     * Cached messages, keyed by server id. An entry stored under a key equal to a later message's
     * mMessageId is replaced by that message when it arrives.
     */
    private HashMap<String, ShortMessage> mNotificationMsgs = new HashMap<String, ShortMessage>();
    
    /**
     * Kept newest first by the cache add and replace methods. addConversation and
     * addAllConversation append without sorting.
     */
    ArrayList<Conversation>               mCacheConversations = new ArrayList<Conversation>();
    
    public synchronized void addConversation(Conversation conversation) {
        mCacheConversations.add(conversation);
    }
    
    public synchronized void addAllConversation(List<Conversation> conversationList) {
        mCacheConversations.addAll(conversationList);
    }
    
    /**
     * Returns the live list, not a copy, and without taking the lock.
     */
    public List<Conversation> getConversations() {
        return mCacheConversations;
    }
    
    /**
     * Sum of getUnreadCount over all conversations; 0 when there are none.
     */
    public int getUnreadShortMessages() {
        int unreadMsgCount = 0;
        Conversation conversation;
        for (Iterator iterator = mCacheConversations.iterator(); iterator.hasNext(); unreadMsgCount += conversation.getUnreadCount())
            conversation = (Conversation) iterator.next();

        return unreadMsgCount;
    }
    
    /**
     * Sums every conversation whose mToEmail equals personEmail. Returns 0 for a null email.
     */
    public int getUnreadReceiveShortMessagesByPerson(String personEmail) {
        int unreadMsgCount = 0;
        if (personEmail != null) {
            Conversation conversation;
            for (Iterator iterator = mCacheConversations.iterator(); iterator.hasNext();)
            {
                conversation = (Conversation) iterator.next();
                if (personEmail.equals(conversation.mToEmail))
                    unreadMsgCount += conversation.getUnreadCount();
            }
        }
        return unreadMsgCount;
    }
    
    /**
     * Returns the first conversation whose mToEmail equals personEmail, or null.
     */
    private Conversation getConversationByPerson(String personEmail) {
        if (personEmail != null) {
            Conversation conversation ;
            for (Iterator<Conversation> iterator = mCacheConversations.iterator(); iterator.hasNext();)
                if (((Conversation) (conversation = (Conversation) iterator.next())).mToEmail.equals(personEmail))
                    return conversation;
        }
        return null;
    }

    /**
     * Non-private add: a message whose server id is already cached is skipped.
     */
    void addShortMessagetoConversationCache(String account, ShortMessage message) {
        addShortMessagetoConversationCache(account, message, false);
    }

    /**
     * isPrivate bypasses the already-cached check, so the message is stored and added again.
     */
    synchronized void addShortMessagetoConversationCache(String account, 
            ShortMessage shortMessage, boolean isPrivate) {
        ShortMessage oldMessage = mNotificationMsgs.get(shortMessage.mServerId);
        if (oldMessage == null || isPrivate) {
            ModelUtilities.log("addShortMessagetoConversationCache : add the message to cache shortNotificationMessaqge = "
                    + shortMessage);
            ShortMessage messageOriginal = null;
            // A cached entry under this message's mMessageId is removed from the map here. It is
            // also removed from the conversation by its own server id further down.
            if (!TextUtils.isEmpty(shortMessage.mMessageId) && 
                    !TextUtils.isEmpty(shortMessage.mServerId) &&
                    mNotificationMsgs.containsKey(shortMessage.mMessageId)) {
                messageOriginal = mNotificationMsgs.remove(shortMessage.mMessageId);
            }
            mNotificationMsgs.put(shortMessage.mServerId, shortMessage);
            String persionEmail = ModelUtilities.getToEmail(account, shortMessage);
            Conversation conversation = getConversationByPerson(persionEmail);
            // Conversations are created on demand, one per address from ModelUtilities.getToEmail.
            if (conversation == null) {
                conversation = new Conversation();
                conversation.mToEmail = persionEmail;
                mCacheConversations.add(conversation);
            }
            // The display name is set only once, from the first message that fills it.
            if (TextUtils.isEmpty(conversation.mConversationDisplayName)) {
                conversation.mConversationDisplayName = ModelUtilities.getToDisplayName(account, shortMessage);
            }
            if (messageOriginal != null) {
                conversation.removeMessage(messageOriginal.mServerId);
            }
            conversation.addMessage(shortMessage);
            // Re-sorts after every add so the list stays newest first.
            Collections.sort(mCacheConversations, mDesComparator);
        } else {
            ModelUtilities.log("addShortMessagetoConversationCache : "
                     + "cachemessages has the shortNotificationMessaqge --" + shortMessage);
        }
    }
    
    /**
     * Swaps the cached message stored under serverId for message, which is then keyed by its own
     * server id. Returns the old message, or null when serverId was not cached.
     */
    synchronized ShortMessage replaceShortMessagetoConversationCache(String account, 
            String serverId, ShortMessage message) {
        ShortMessage oldMessage = (ShortMessage) mNotificationMsgs.get(serverId);
        if (oldMessage == null)
            return null;
        oldMessage = mNotificationMsgs.remove(serverId);
        mNotificationMsgs.put(message.mServerId, message);
        // The conversation is found from the old message's recipient, not the new one's.
        String persionEmail = ModelUtilities.getToEmail(account, oldMessage);
        Conversation conversation = getConversationByPerson(persionEmail);
        // With no matching conversation the map has already been updated, but no conversation
        // changes.
        if (conversation == null)
            return oldMessage;
        
        if (TextUtils.isEmpty(conversation.mConversationDisplayName))
            conversation.mConversationDisplayName = ModelUtilities.getToDisplayName(account, oldMessage);
        // The new message is added only if the old one was actually in the conversation.
        if (conversation.removeMessage(serverId)) {
            conversation.addMessage(message);
            Collections.sort(mCacheConversations, mDesComparator);
        }
        return oldMessage;
    }

    @Override
    public int getContentType() {
        return 3;
    }

    @Override
    public String toString() {
        return (new StringBuilder()).append("mNotificationId= ").append(mNotificationId)
                .append(" conversation size =").append(mCacheConversations.size()).append(" ").append(super.toString()).toString();
    }
    
}
