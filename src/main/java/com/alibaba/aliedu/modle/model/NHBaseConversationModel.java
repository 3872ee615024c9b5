/*
 * Keeps an in-memory model of short messages grouped into one conversation per account domain,
 * loaded from the email content provider and then kept current by add, update, remove and
 * flag-change calls. Subclasses supply the query selection, the rule for merging messages, the
 * title suffix and the conversation factory. mConversations and mMsgMap are both guarded by the
 * lock on mConversations, while mCallbacks has its own lock. Most changes end in
 * mThrottle.onEvent(), which leads through mNotifyCallback to notifyChange and every registered
 * callback. Read and hide flag changes update memory first and are written to the provider in a
 * background task unless they come from the history page.
 */
package com.alibaba.aliedu.modle.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.aliedu.Controller;
import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.ThrottledNotifier;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.model.conversation.AbsConversation;
import com.alibaba.aliedu.modle.model.conversation.BaseNHConversation;
import com.alibaba.aliedu.modle.model.conversation.util.ModelUtil;
import com.alibaba.aliedu.newmessage.NotificationUtilities;
import com.alibaba.aliedu.util.LogUtil;
import com.alibaba.aliedu.util.LogUtil2;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent.EmailMessage;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.android.emailcommon.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 消息模型类
 */
public abstract class NHBaseConversationModel implements IModel {

    /**
     * Used both as the log tag and as the name handed to the throttled notifier.
     */
    private static final String TAG = "NHBaseConversationModel";
    private static final boolean DEBUG = true;
    /**
     * Listeners called by notifyChange; guarded by synchronizing on this list, and
     * registerCallback keeps out duplicates.
     */
    protected List<ICallback> mCallbacks = new ArrayList<ICallback>();

    /**
     * Keyed by the account's domain id, so all messages of one domain share one conversation; the
     * lock on this map also guards mMsgMap.
     */
    protected HashMap<String, BaseNHConversation> mConversations = new HashMap<String, BaseNHConversation>();
    /**
     * Index from server id to message across all conversations, so the modify methods can find a
     * message without knowing its domain; addMessage gives every message a non-empty id before it
     * is stored here.
     */
    protected HashMap<String, ShortMessage> mMsgMap = new HashMap<String, ShortMessage>();
    protected Context mContext;
    /**
     * Coalesces change events into calls of mNotifyCallback; built in the constructor with a
     * Handler on the main looper.
     */
    protected ThrottledNotifier mThrottle;
    /**
     * Preferences file holding one key per hidden message token.
     */
    private static final String NH_PREF_NAME = "NHMessage";

    /**
     * Selection used by buildModel when querying the message provider; it is passed with no
     * selection arguments.
     */
    protected abstract String getSelection();

    /**
     * When true, buildModel merges this message with earlier ones that share its token instead of
     * keeping it as a separate entry.
     */
    protected abstract boolean needCombine(ShortMessage msg);

    /**
     * Appended to the school name to form the title of each newly created conversation.
     */
    protected abstract String getExtraConversationTitle();

    /**
     * Returns a fresh conversation; addMessage then sets its domain, first message and title.
     */
    protected abstract BaseNHConversation createConversation();

    /**
     * The mNotifyCallback field initializer runs before this constructor body, so the Runnable is
     * already set when it is handed to the notifier.
     */
    protected NHBaseConversationModel(Context context) {
        super();
        mContext = context;
        mThrottle = new ThrottledNotifier(TAG, mNotifyCallback, new Handler(
                Looper.getMainLooper()));
    }

    /**
     * Copies the list under the lock and calls the callbacks outside it, so a callback may
     * register or unregister listeners without a ConcurrentModificationException and without
     * holding the lock.
     */
    private void notifyChange() {
        List<ICallback> callbacks;
        synchronized (mCallbacks) {
            callbacks = new ArrayList<ICallback>(mCallbacks);
        }
        for (ICallback callback : callbacks) {
            callback.callback();
        }
    }

    /**
     * Passed to mThrottle, which decides when to run it; each run notifies all current listeners
     * once.
     */
    private Runnable mNotifyCallback = new Runnable() {
        @Override
        public void run() {
            notifyChange();
        }
    };

    /**
     * 将已经存储在本地数据库里的消息从本地数据库里加载到消息模型中
     */
    @Override
    public void buildModel() {
        // Clearing first empties both maps, so building again does not double the messages.
        clear();

        Cursor cursor = null;
        List<ShortMessage> msgList = null;
        try {
            ContentResolver resolver = mContext.getContentResolver();
            cursor = resolver.query(EmailContent.EmailMessage.CONTENT_URI,
                    ShortMessage.MESSAGE_ATTACHMENT_PROJECTION, getSelection(), null,
                    null);
            // Any failure in the query or the parsing leaves msgList null, which the check below
            // turns into an early return with an empty model.
            msgList = ShortMessage.buildMessagesFromCursor(cursor);
        } catch (Exception e) {
            Log.e(TAG, "build notification model error", e);
            LogUtil.log(TAG, "build notification model error" + e.getMessage());
            LogUtil.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (msgList == null) {
            Log.e(TAG, "build notification model error, message list is null");
            LogUtil.log(TAG, "build notification list is null");
            return;
        }

        //合并同一事件中多个人的回复的消息，保存一条
        String nHToken;
        // Logged at error level even though it reports a normal count.
        Log.e(TAG, "Notification msgList size = " + msgList.size());
        LogUtil.log(TAG, "Notification msgList size = " + msgList.size());

        // Example: cursor order A(token t), B(token t), C(no merge) gives combineMsgList [A, C],
        // with B's attachments appended to A; the first message seen for a token is the one kept.
        ArrayList<ShortMessage> combineMsgList = new ArrayList<ShortMessage>();
        HashMap<String, ShortMessage> existItems = new HashMap<String, ShortMessage>();
        ShortMessage msg;
        final int MSGSIZE = msgList.size();
        for (int i = 0; i < MSGSIZE; i++) {
            msg = msgList.get(i);
            if (msg != null) {
                if (needCombine(msg)) {
                    nHToken = ModelUtil.getNHMessageToken(msg);
                    if (existItems.containsKey(nHToken)) {
                        ShortMessage message = existItems.get(nHToken);
                        // Mutates the kept message, which is the same object already placed in
                        // combineMsgList.
                        message.mAttachments.addAll(msg.mAttachments);
                    } else {
                        existItems.put(nHToken, msg);
                        combineMsgList.add(msg);
                    }
                } else {
                    combineMsgList.add(msg);
                }
            }
        }

        Log.d(TAG, "Notification combineMsgList size = " + combineMsgList.size());
        LogUtil.log(TAG, "Notification combineMsgList size = " + combineMsgList.size());
        // sync is false, so no new-message flag is raised during a rebuild; sortRightNow defaults
        // to true, so each message also fires a throttle event.
        addMessages(combineMsgList, false);

        existItems.clear();
        combineMsgList.clear();
    }

    @Override
    public void addMessages(List<ShortMessage> msgList, boolean sync) {
        addMessages(msgList, sync, true);
    }

    @Override
    public void addMessages(List<ShortMessage> msgList, boolean sync, boolean sortRightNow) {
        // The assert only runs when assertions are enabled; otherwise a null list fails at the
        // loop.
        assert (msgList != null);

        // sortRightNow is passed through, so a caller adding a batch can pass false and call
        // refresh once afterwards.
        for (ShortMessage msg : msgList) {
            addMessage(msg, sync, sortRightNow);
        }
    }

    @Override
    public void addMessage(ShortMessage msg, boolean sync) {
        addMessage(msg, sync, true);
    }

    @Override
    public void addMessage(ShortMessage msg, boolean sync, boolean sortRightNow) {
        // Gives the message a generated local id so it still has a key in mMsgMap and in its
        // conversation.
        if (TextUtils.isEmpty(msg.mServerId)) {
            msg.mServerId = Utility.generateLocalId();
        }

        // A message whose account cannot be found is dropped entirely and is neither indexed nor
        // counted.
        Account account = ModelUtil.getMessageAccountInfo(mContext, msg);
        if (account == null) {
            LogUtil2.error(TAG, "addMessage fromName = "
                            + msg.mFromName + ", fromEmail = " + msg.mFromEmail + ", toEmail = "
                            + msg.mToList + ", timeStamp = " + msg.mTimeStamp + ", snippet = " + msg.mSnippet
                            + ", fectch account is null, so drop this message"
            );
            return;
        }

        // The domain id is the key for mConversations; an empty one also drops the message.
        String domain = account.getDomainId();
        if (TextUtils.isEmpty(domain)) {
            LogUtil2.error(TAG, "domain is null, addMessage fromName = "
                            + msg.mFromName + ", fromEmail = " + msg.mFromEmail + ", toEmail = "
                            + msg.mToList + ", snippet = " + msg.mSnippet + ", timeStamp = "
                            + msg.mTimeStamp + ", domain = "
                            + domain + ", isSync = " + sync + ", domain = "
                            + domain
            );
            return;
        }

        LogUtil2.debug(TAG, "addMessage fromName = " + msg.mFromName
                + ", fromEmail = " + msg.mFromEmail + ", toEmail = " + msg.mToList + ", snippet = " + msg.mSnippet
                + ", timeStamp = " + msg.mTimeStamp + ", domain = " + domain + ", isSync = " + sync + ", domain = "
                + domain);

        assert (domain != null);

        // Read before taking the lock; a message sent by this account never raises the new-message
        // flag.
        boolean sendByMe = account.isSender();
        BaseNHConversation conversation = null;

        // Unread count before this add; it stays 0 for a new conversation, so a new conversation
        // whose first message is unread counts as a rise.
        int unread = 0;

        synchronized (mConversations) {
            conversation = mConversations.get(domain);
            // A new conversation is titled school name plus the subclass suffix, or just the
            // suffix when the account has no school name.
            if (conversation == null) {
                conversation = createConversation();
                conversation.setDomain(domain);
                conversation.addMessage(msg, sync);
                mConversations
                        .put(domain, conversation);
                StringBuilder builder = new StringBuilder();
                String schoolName = account.getSchoolName();
                if (!TextUtils.isEmpty(schoolName)) {
                    builder.append(schoolName);
                }
                builder.append(getExtraConversationTitle());
                conversation.setTitle(builder.toString());
            } else {
                unread = conversation.getUnreadCount();
                conversation.addMessage(msg, sync);
            }
            // A message with the same server id replaces the earlier entry in the index.
            mMsgMap.put(msg.mServerId, msg);
        }

        // Example: unread was 3 and is 4 after the add, on a synced, received message in a
        // conversation with reminders on, so the flag is set; re-adding an already read message
        // leaves 3 and sets nothing.
        if (sync && (sendByMe == false) && conversation != null
                && conversation.isReminder()
                && conversation.getUnreadCount() > unread) {
            doNewMessage(domain);
        }

        // With sortRightNow false, no event fires and the caller must trigger refresh itself.
        if (sortRightNow && mThrottle != null) {
            mThrottle.onEvent();
        }
    }

    /**
     * Records a pending new-notification flag for the given domain.
     */
    private void doNewMessage(String domain) {
        NotificationUtilities
                .setNewNotificationFlag(mContext, domain);
    }

    /**
     * 更新消息
     *
     * @param oldMsgId 旧消息服务器唯一标识
     */
    @Override
    public void updateMessage(String oldMsgId, ShortMessage msg, boolean sync) {
        // Resolves the domain from the new message's account; the old message is assumed to live
        // in the same domain.
        Account account = ModelUtil.getMessageAccountInfo(mContext, msg);
        if (account == null) {
            LogUtil2.error(TAG,
                            "from = " + msg.mFromEmail + ", toEmail = "
                                    + msg.mToList + ", fectch account is null, so drop this message"
            );
            return;
        }

        String domain = account.getDomainId();

        LogUtil2.error(TAG, "updateMessage from = "
                        + msg.mFromEmail + ", snippet = " + msg.mSnippet + ", serverId = "
                        + msg.mServerId + ", status = " + msg.mMessageStatus
        );

        assert (domain != null);
        synchronized (mConversations) {
            BaseNHConversation conversation = mConversations.get(domain);
            // With no conversation for the domain nothing changes, and the old id stays in the
            // index.
            if (conversation == null) {
                LogUtil2.error(TAG, "conversation is null, no update");
                return;
            }

            // Removing before putting matters when the old and new ids are equal: the reverse
            // order would delete the entry just stored.
            mMsgMap.remove(oldMsgId);
            mMsgMap.put(msg.mServerId, msg);
            // Same order inside the conversation: remove by the old id, then add the new message,
            // so an unchanged id still ends with the new message present.
            conversation.removeMessage(oldMsgId, sync);
            // Unlike addMessage, no throttle event fires here.
            conversation.addMessage(msg, sync);
        }
    }

    /**
     * 修改消息中的状态
     *
     * @param messageId     服务端唯一标识
     */
    @Override
    public void modifyMessageStatus(String messageId, int messageStatus) {
        // The lookup and the change both run under the lock on mConversations.
        synchronized (mConversations) {
            ShortMessage message = mMsgMap.get(messageId);
            if (message == null) {
                return;
            }
            // A message with an empty refer item id has its status set on the conversation's
            // NHMessage, looked up by domain with the message id as token; otherwise the status
            // goes on the ShortMessage itself.
            if (TextUtils.isEmpty(message.mReferItemId)) {
                Account account = ModelUtil
                        .getMessageAccountInfo(mContext, message);
                if (account == null) {
                    Log.e(TAG, "modifyMessageReadFlag from = "
                                    + message.mFromEmail + ", toEmail = "
                                    + message.mToList + ", account is null, so drop the message"
                    );
                    return;
                }

                NHMessage nHMsg = getNHMessage(account.getDomainId(),
                        messageId);
                nHMsg.mMessageStatus = messageStatus;
            } else {
                message.mMessageStatus = messageStatus;
            }
        }

        // Notifies listeners after the lock is released.
        if (mThrottle != null) {
            mThrottle.onEvent();
        }
    }

    /**
     * 修改消息中隐藏标记
     *
     * @param isHistoryPage 标记是否来自HistoryPage的操作，如果为true，则只处理内存缓存中的对应消息隐藏标记
     */
    @Override
    public void modifyMessageHide(final String localMsgId, final int flagHide, final boolean isHistoryPage) {
        // Same lookup pattern as modifyMessageStatus, applied to the hide flag.
        synchronized (mConversations) {
            ShortMessage message = mMsgMap.get(localMsgId);
            if (message == null) {
                return;
            }
            if (TextUtils.isEmpty(message.mReferItemId)) {
                Account account = ModelUtil
                        .getMessageAccountInfo(mContext, message);
                if (account == null) {
                    LogUtil2.error(TAG, "modifyMessageHideFlag from = "
                                    + message.mFromEmail + ", toEmail = "
                                    + message.mToList + ", account is null, so drop the message"
                    );
                    return;
                }

                NHMessage nHMsg = getNHMessage(account.getDomainId(),
                        localMsgId);
                nHMsg.mIsHide = flagHide;
            } else {
                message.mIsHide = flagHide;
            }
        }

        // Not need deal when modify from HistoryPage.
        if (!isHistoryPage) {
            // Finds the provider row by server id on a background task and writes the isHide
            // column; with no matching row nothing is written.
            new EmailAsyncTask<Void, Void, Void>(null) {
                @Override
                protected Void doInBackground(Void... params) {
                    ContentValues cv = new ContentValues();
                    cv.put("isHide", flagHide);
                    Context context = Email.instance;
                    ContentResolver resolver = context.getContentResolver();
                    EmailMessage eMgs = EmailMessage.getByServerId(context, localMsgId);
                    if (eMgs != null) {
                        Uri uri = ContentUris.withAppendedId(EmailMessage.UPDATE_URI, eMgs.mId);
                        resolver.update(uri, cv, null, null);
                    }
                    return null;
                }

            }.executeParallel(null);
        }

        // Fires even when isHistoryPage is true, since the in-memory flag has changed.
        if (mThrottle != null) {
            mThrottle.onEvent();
        }
    }

    /**
     * 修改消息中的已读标记
     *
     * @param isHistoryPage 标记是否来自HistoryPage的操作，如果为true，则只处理内存缓存中的对应消息已读标记
     */
    @Override
    public void modifyMessageReadFlag(final String messageId, final int flagRead, final boolean isHistoryPage) {
        // Same lookup pattern, applied to the read flag.
        synchronized (mConversations) {
            ShortMessage message = mMsgMap.get(messageId);
            if (message == null) {
                return;
            }
            if (TextUtils.isEmpty(message.mReferItemId)) {
                Account account = ModelUtil
                        .getMessageAccountInfo(mContext, message);
                if (account == null) {
                    Log.e(TAG, "modifyMessageReadFlag from = "
                                    + message.mFromEmail + ", toEmail = "
                                    + message.mToList + ", account is null, so drop the message"
                    );
                    return;
                }

                NHMessage nHMsg = getNHMessage(account.getDomainId(),
                        messageId);
                nHMsg.mRead = flagRead;
            } else {
                message.mRead = flagRead;
            }
        }

        // Not need deal when modify from HistoryPage.
        if (!isHistoryPage) {
            // Writes the flagRead column for the row found by server id; Email.instance supplies
            // the context on the background thread.
            new EmailAsyncTask<Void, Void, Void>(null) {
                @Override
                protected Void doInBackground(Void... params) {
                    ContentValues cv = new ContentValues();
                    cv.put("flagRead", flagRead);
                    Context context = Email.instance;
                    ContentResolver resolver = context.getContentResolver();
                    EmailMessage eMgs = EmailMessage.getByServerId(context, messageId);
                    if (eMgs != null) {
                        Uri uri = ContentUris.withAppendedId(EmailMessage.UPDATE_URI, eMgs.mId);
                        resolver.update(uri, cv, null, null);
                    }
                    return null;
                }

            }.executeParallel(null);
        }

        if (mThrottle != null) {
            mThrottle.onEvent();
        }
    }

    /**
     * 修改消息中的加载标记
     */
    @Override
    public void modifyMessageLoadFlag(final String messageId, final int flagLoaded, boolean sync) {
        // Same lookup pattern for the loaded flag; nothing is written to the provider and sync is
        // not used.
        synchronized (mConversations) {
            ShortMessage message = mMsgMap.get(messageId);
            if (message == null) {
                return;
            }
            if (TextUtils.isEmpty(message.mReferItemId)) {
                Account account = ModelUtil
                        .getMessageAccountInfo(mContext, message);
                if (account == null) {
                    Log.e(TAG, "modifyMessageReadFlag from = "
                                    + message.mFromEmail + ", toEmail = "
                                    + message.mToList + ", account is null, so drop the message"
                    );
                    return;
                }

                NHMessage nHMsg = getNHMessage(account.getDomainId(),
                        messageId);
                nHMsg.mFlagLoaded = flagLoaded;
            } else {
                message.mFlagLoaded = flagLoaded;
            }
        }

        // refresh fires the same throttle event as the other modify methods.
        refresh();
    }

    @Override
    public void removeMessage(ShortMessage msg, boolean sync) {
        assert (msg != null);

        // Finds the domain through ModelUtil.getMessageDomain rather than the account lookup that
        // addMessage uses.
        String domain = ModelUtil.getMessageDomain(mContext, msg);

        assert (domain != null);

        BaseNHConversation conversation = null;
        synchronized (mConversations) {
            conversation = mConversations.get(domain);
            if (conversation == null) {
                Log.e(TAG, "domain data is null, domain = " + domain
                        + ", so do not process");
                return;
            }

            // The index entry is removed before the conversation is updated, under the same lock.
            mMsgMap.remove(msg.mServerId);

            conversation.removeMessage(msg, sync);
            // An emptied conversation is dropped, so the next message for that domain creates a
            // fresh one with a freshly built title.
            if (conversation.isEmpty()) {
                mConversations.remove(domain);
            }
        }

        if (mThrottle != null) {
            mThrottle.onEvent();
        }
    }

    /**
     * 从会话中删除一条消息
     */
    @Override
    public void removeMessage(String messageId, boolean sync) {
        // Rebuilds a ShortMessage from the provider row found by server id, then removes by that
        // message's id and domain.
        EmailMessage dbmsg = EmailMessage.getByServerId(mContext, messageId);
        ShortMessage msg = new ShortMessage(dbmsg);
        assert (msg != null);

        removeMessage(msg, sync);
    }

    /**
     * Intentionally empty; conversations leave the map only through removeMessage or clear.
     */
    @Override
    public void removeConversation(AbsConversation conversation) {

    }

    @Override
    public List<AbsConversation> getAllConversation() {
        // Returns a new list holding the same conversation objects as the map, so changes to the
        // list do not affect the model.
        synchronized (mConversations) {
            Iterator<Map.Entry<String, BaseNHConversation>> iterator = mConversations
                    .entrySet().iterator();

            ArrayList<AbsConversation> list = new ArrayList<AbsConversation>();

            while (iterator.hasNext()) {
                list.add(iterator.next().getValue());
            }
            return list;
        }
    }

    @Override
    public void clearUnreadFlag(AbsConversation conversation) {
        // Clears the flag on the given conversation directly, then refresh tells listeners.
        assert (conversation != null);

        conversation.clearUnreadFlag();

        refresh();
    }

    @Override
    public void clear() {
        // Each conversation is cleared before the map drops it, and the index is emptied in the
        // same locked block.
        synchronized (mConversations) {
            Iterator<Map.Entry<String, BaseNHConversation>> iterator = mConversations
                    .entrySet().iterator();

            while (iterator.hasNext()) {
                iterator.next().getValue().clear();
            }

            mConversations.clear();
            mMsgMap.clear();
        }
    }

    @Override
    public void refresh() {
        // Every public change path funnels here or into the same onEvent call, so listeners are
        // told through the throttle rather than directly.
        if (mThrottle != null) {
            mThrottle.onEvent();
        }
    }

    @Override
    public void registerCallback(ICallback callback) {
        assert (callback != null);
        // Registering the same callback twice keeps one entry, so it is called once per
        // notification.
        synchronized (mCallbacks) {
            if (!mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
            }
        }
    }

    @Override
    public void unregisterCallback(ICallback callback) {
        assert (callback != null);
        synchronized (mCallbacks) {
            mCallbacks.remove(callback);
        }
    }

    @Override
    public void unregisterAllCallbacks() {
        synchronized (mCallbacks) {
            mCallbacks.clear();
        }
    }

    /**
     * 根据指定的域获取对应的会话
     */
    public BaseNHConversation getConversation(String domain) {
        // The lookup takes the same lock as the writers of mConversations.
        assert (domain != null);

        synchronized (mConversations) {
            return mConversations.get(domain);
        }
    }

    /**
     * Returns the conversation's NHMessage for the token, or null when the domain has no
     * conversation.
     */
    public NHMessage getNHMessage(String domain, String nHToken) {
        assert (domain != null);
        assert (nHToken != null);

        // A domain with no conversation in the map gives null.
        synchronized (mConversations) {
            BaseNHConversation conversation = mConversations.get(domain);
            return conversation != null ? conversation.getNHMessage(nHToken) : null;
        }
    }

    /**
     * @param messageId 消息服务端标识
     * @return NHMessage
     */
    public NHMessage getNHMessage(String messageId) {
        assert (messageId != null);

        // The server id doubles as the token, so getNHMessage(id) resolves to getNHMessage(domain
        // of that message, id).
        ShortMessage msg = mMsgMap.get(messageId);
        if (msg == null) {
            return null;
        }
        return getNHMessage(ModelUtil.getMessageDomain(mContext, msg),
                messageId);
    }

    /**
     * 清除回复标记
     */
    public void clearNHMessageReplyFlag(String domain, String nHToken) {
        // Finds the NHMessage by domain and token and clears its reply flag if found; a missing
        // conversation or message changes nothing.
        assert (domain != null);
        assert (nHToken != null);

        synchronized (mConversations) {
            BaseNHConversation conversation = mConversations
                    .get(domain);
            NHMessage msg = conversation != null ? conversation.getNHMessage(nHToken) : null;
            if (msg != null) {
                msg.clearReplyFlag();
            }
        }

        // Fires even when nothing was found.
        if (mThrottle != null) {
            mThrottle.onEvent();
        }
    }

    /**
     * 远程获取未读人员列表
     */
    public void syncNHMessageUnreadPersons(String domain, String nHToken, final boolean userRequest) {
        // The sync runs in a background task; listeners are refreshed only when it returns true.
        final NHMessage nHMsg = getNHMessage(domain, nHToken);
        if (nHMsg == null) {
            Log.d(TAG, "syncNHMessageUnreadPersons nHMsg is null, nHToken = " + nHToken
                    + ", so do not sync"
            );
            return;
        }

        new EmailAsyncTask<Void, Void, Boolean>(null) {
            @Override
            protected Boolean doInBackground(Void... params) {
                return nHMsg.syncUnreadPersons(userRequest);
            }

            @Override
            protected void onSuccess(Boolean result) {
                if (result) {
                    refresh();
                }
            }
        }.executeParallel(null);
    }

    /**
     * 远程获取全部人员列表
     */
    public void syncNHMessageTotalPerson(String domain, String nHToken) {
        // Same pattern as syncNHMessageUnreadPersons, for the full list of persons.
        final NHMessage nHMsg = getNHMessage(domain, nHToken);
        if (nHMsg == null) {
            Log.d(TAG, "syncNHMessageTotalPerson nHMsg is null, nHToken = " + nHToken
                    + ", so do not sync"
            );
            return;
        }

        new EmailAsyncTask<Void, Void, Boolean>(null) {
            @Override
            protected Boolean doInBackground(Void... params) {
                return nHMsg.syncTotalPersons();
            }

            @Override
            protected void onSuccess(Boolean result) {
                if (result) {
                    refresh();
                }
            }
        }.executeParallel(null);
    }

    /**
     * The reminder setting is what addMessage checks before raising a new-message flag; an unknown
     * domain is only logged.
     */
    public void setNotificationReminder(String domain, boolean enable) {
        BaseNHConversation conversation = getConversation(domain);
        if (conversation == null) {
            LogUtil.log(TAG, "domain = " + domain);
            return;
        }
        conversation.setReminder(enable);
    }

    // Visibility for NH Message; hidden tokens are kept in preferences.
    private void setNotificatonMessageVisible(String nHToken, boolean visible) {
        // The key is the token's hash code as text, so the token itself is not stored.
        String key = String.valueOf(nHToken.hashCode());

        SharedPreferences prefs = mContext.getSharedPreferences(NH_PREF_NAME, Context.MODE_PRIVATE);
        if (visible) {
            // Showing removes the key and hiding stores false; isNHMessageVisible only checks
            // whether the key exists, so the stored value does not matter.
            prefs.edit().remove(key).commit();
        } else {
            prefs.edit().putBoolean(key, false).commit();
        }
    }

    private boolean isNHMessageVisible(String nHToken) {
        String key = String.valueOf(nHToken.hashCode());

        SharedPreferences prefs = mContext.getSharedPreferences(NH_PREF_NAME, Context.MODE_PRIVATE);
        // Visible means no key stored for the token.
        return !prefs.contains(key);
    }

    /**
     * A null message is ignored.
     */
    public void hideNHMessage(NHMessage nHMsg) {
        if (nHMsg == null) {
            return;
        }

        final String nHToken = nHMsg.getNHToken();
        // Hides the message in memory at once; the preference write and the listener event happen
        // in the background task.
        nHMsg.setVisible(false);
        new EmailAsyncTask<Void, Void, Void>(null) {
            @Override
            protected Void doInBackground(Void... params) {
                setNotificatonMessageVisible(nHToken, false);

                if (mThrottle != null) {
                    mThrottle.onEvent();
                }
                return null;
            }
        }.executeParallel(null);
    }

    public void loadReplyMessages(String domain, String nHToken) {
        NHMessage nhMsg = getNHMessage(domain, nHToken);
        loadReplyMessages(nhMsg);
    }

    public void loadReplyMessages(String messageId) {
        NHMessage nhMsg = getNHMessage(messageId);
        loadReplyMessages(nhMsg);
    }

    /**
     * Fetches replies only when the message exists and its loaded flag is not 1, so a loaded
     * message triggers no new fetch.
     */
    private void loadReplyMessages(NHMessage nhMsg) {
        if (nhMsg != null && 1 != nhMsg.mFlagLoaded) {
            Controller.getInstance(mContext).fetchReplyMessages(
                    nhMsg.getNHToken());
        }
    }

    /**
     * Runs syncTotalPersons on the caller's thread, unlike syncNHMessageTotalPerson which uses a
     * background task, and returns null when the total list is empty.
     */
    public Address[] getTotleAddress(String domain, String nhToken) {
        NHMessage nhMsg = getNHMessage(domain, nhToken);
        assert (nhMsg != null);
        nhMsg.syncTotalPersons();
        return !TextUtils.isEmpty(nhMsg.mTotalList) ? Address
                .parseList(nhMsg.mTotalList) : null;
    }

    /**
     * Same as the domain form, but an unknown message id gives null instead of reaching the sync.
     */
    public Address[] getTotleAddress(String messageId) {
        Address[] address = null;
        NHMessage nhMsg = getNHMessage(messageId);
        if (nhMsg != null) {
            nhMsg.syncTotalPersons();
            address = !TextUtils.isEmpty(nhMsg.mTotalList) ? Address
                    .parseList(nhMsg.mTotalList) : null;
        }
        return address;
    }

    /**
     * Syncs with userRequest false on the caller's thread before parsing the unread list; an empty
     * list gives null.
     */
    public Address[] getUnreadAddress(String domain, String nhToken) {
        NHMessage nhMsg = getNHMessage(domain, nhToken);
        assert (nhMsg != null);
        nhMsg.syncUnreadPersons(false);
        return !TextUtils.isEmpty(nhMsg.mUnreadList) ? Address
                .parseList(nhMsg.mUnreadList) : null;
    }

    /**
     * Same as the domain form, but finds the message through the server id index.
     */
    public Address[] getUnreadAddress(String messageId) {
        NHMessage nhMsg = getNHMessage(messageId);
        assert (nhMsg != null);
        nhMsg.syncUnreadPersons(false);
        return !TextUtils.isEmpty(nhMsg.mUnreadList) ? Address
                .parseList(nhMsg.mUnreadList) : null;
    }

    /**
     * Uses syncUnreadPersons(false) before parsing mReadList; an empty read list gives null.
     */
    public Address[] getReadAddress(String messageId) {
        NHMessage nhMsg = getNHMessage(messageId);
        assert (nhMsg != null);
        nhMsg.syncUnreadPersons(false);
        return !TextUtils.isEmpty(nhMsg.mReadList) ? Address
                .parseList(nhMsg.mReadList) : null;
    }

    /**
     * Domain and token form of getReadAddress, with the same sync and null-on-empty result.
     */
    public Address[] getReadAddress(String domain, String nhToken) {
        NHMessage nhMsg = getNHMessage(domain, nhToken);
        assert (nhMsg != null);
        nhMsg.syncUnreadPersons(false);
        return !TextUtils.isEmpty(nhMsg.mReadList) ? Address
                .parseList(nhMsg.mReadList) : null;
    }

}
