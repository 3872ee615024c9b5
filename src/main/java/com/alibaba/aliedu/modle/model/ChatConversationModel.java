package com.alibaba.aliedu.modle.model;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.aliedu.ThrottledNotifier;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.contacts.model.AccountSender;
import com.alibaba.aliedu.model.service.ConversationParseUtil;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.model.conversation.AbsConversation;
import com.alibaba.aliedu.modle.model.conversation.factory.ConversationFactory;
import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;
import com.alibaba.aliedu.modle.model.conversation.util.ModelUtil;
import com.alibaba.aliedu.newmessage.NotificationUtilities;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.EmailAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 聊天会话类管理: single chats (3), contact and group chats (4) and service accounts (6). A
 * conversation is keyed by the user's own address (from) and the other side (to, a person or a
 * group); a group chat matches whatever own address is asked for.
 */
public class ChatConversationModel implements IModel {

    private static final String TAG = "ChatConversationModel";

    private static final String BUILD_SELECTION = "messageType=3 OR messageType=4 OR messageType=6";
    private static final String STICK_PREF_NAME = "conversation_stick_on_top";
    private static final String REMINDER_PREF_NAME = "conversation_reminder";

    private static ChatConversationModel sInstance;

    private Context mContext;
    private HashMap<String, ShortMessage> mMsgMap = new HashMap<String, ShortMessage>();
    private List<AbsConversation> mConversations = new ArrayList<AbsConversation>();
    private List<ICallback> mCallbacks = new ArrayList<ICallback>();
    private ThrottledNotifier mThrottle;

    private Runnable mNotifyCallback = new Runnable() {
        @Override
        public void run() {
            notifyChange();
        }
    };

    public static ChatConversationModel getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ChatConversationModel.class) {
                if (sInstance == null) {
                    sInstance = new ChatConversationModel(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    private ChatConversationModel(Context context) {
        mContext = context;
        mThrottle = new ThrottledNotifier(TAG, mNotifyCallback, new Handler(Looper.getMainLooper()));
    }

    private void notifyChange() {
        ArrayList<ICallback> callbacks;
        synchronized (mCallbacks) {
            callbacks = new ArrayList<ICallback>(mCallbacks);
        }
        for (ICallback callback : callbacks) {
            callback.callback();
        }
    }

    @Override
    public void buildModel() {
        clear();
        // the keys are made from the roles, whose cache otherwise loads on another thread
        ContactController.getInstance(mContext).getRoleEmails();
        List<ShortMessage> all = null;
        Cursor c = null;
        try {
            c = mContext.getContentResolver().query(EmailContent.EmailMessage.CONTENT_URI,
                    ShortMessage.MESSAGE_ATTACHMENT_PROJECTION, BUILD_SELECTION, null, null);
            all = ShortMessage.buildMessagesFromCursor(c);
        } catch (Exception e) {
            Log.e(TAG, "build chat model error", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (all != null) {
            addMessages(all, false);
        }
    }

    /**
     * The user's own address and the other side of a message: {from, to, from name}.
     */
    private String[] getKey(ShortMessage msg) {
        String other = null;
        String mine = null;
        String myName = null;
        Account account = ModelUtil.getMessageAccountInfo(mContext, msg);
        Address firstTo = Address.unpackFirst(msg.mToList);
        if (account != null && account.isSender()) {
            mine = msg.mFromEmail;
            myName = msg.mFromName;
            other = firstTo == null ? null : firstTo.getAddress();
        } else if (account != null) {
            mine = account.getAccountName();
            myName = account.getAccountDisplayName();
            other = msg.mFromEmail;
        } else {
            // a group chat: the recipient is the group, the user is in it under one of the roles
            other = firstTo == null ? null : firstTo.getAddress();
            AccountSender sender = ContactController.getInstance(mContext).getSenderByEmail(other, true);
            if (sender != null && sender.getAddress() != null) {
                mine = sender.getAddress().getAddress();
                myName = sender.getAddress().getPersonal();
            }
        }
        return new String[] { mine, other, myName };
    }

    private String getTitle(ShortMessage msg, String other, boolean sendByMe) {
        String title = ContactController.getInstance(mContext).getGroupTitle(other);
        if (TextUtils.isEmpty(title)) {
            if (sendByMe) {
                Address to = Address.unpackFirst(msg.mToList);
                title = to == null ? null : to.getPersonal();
            } else {
                title = msg.mFromName;
            }
        }
        return TextUtils.isEmpty(title) ? other : title;
    }

    @Override
    public void addMessages(List<ShortMessage> msgList, boolean sync) {
        addMessages(msgList, sync, true);
    }

    @Override
    public void addMessages(List<ShortMessage> msgList, boolean sync, boolean sortRightNow) {
        for (ShortMessage msg : msgList) {
            addMessage(msg, sync, false);
        }
        if (sortRightNow) {
            refresh();
        }
    }

    @Override
    public void addMessage(ShortMessage msg, boolean sync) {
        addMessage(msg, sync, true);
    }

    @Override
    public void addMessage(ShortMessage msg, boolean sync, boolean sortRightNow) {
        if (TextUtils.isEmpty(msg.mServerId)) {
            msg.mServerId = com.android.emailcommon.utility.Utility.generateLocalId();
        }
        String[] key = getKey(msg);
        if (TextUtils.isEmpty(key[1])) {
            Log.e(TAG, "addMessage: no other side, drop " + msg.mServerId);
            return;
        }
        boolean sendByMe = !TextUtils.isEmpty(key[0]) && key[0].equals(msg.mFromEmail);
        if (msg.mOwner == ShortMessage.NONE) {
            msg.mOwner = sendByMe ? ShortMessage.ME : ShortMessage.OTHER;
        }

        AbsConversation conversation;
        int unread = 0;
        synchronized (mMsgMap) {
            conversation = getConversation(key[0], key[1]);
            if (conversation == null) {
                conversation = ConversationFactory.getConversationFactory(ConversationType.Chat).create();
                conversation.setToEmail(key[1]);
                conversation.setFromEmail(key[0], key[2]);
                conversation.setTitle(getTitle(msg, key[1], sendByMe));
                conversation.setVisible(ModelUtil.isConversationVisible(mContext, key[0], key[1]));
                conversation.setIsTop(getIsConversationStickyOnTop(key[0], key[1]));
                conversation.setReminder(getReminder(key[1]));
                mConversations.add(conversation);
            } else {
                unread = conversation.getUnreadCount();
                if (TextUtils.isEmpty(conversation.getFromEmail()) && !TextUtils.isEmpty(key[0])) {
                    conversation.setFromEmail(key[0], key[2]);
                }
            }
            conversation.addMessage(msg, sync);
            mMsgMap.put(msg.mServerId, msg);

            // a deleted conversation comes back with a new message
            if (sync && !conversation.getVisible()) {
                conversation.setVisible(true);
                ModelUtil.setConversationVisible(mContext, conversation.getFromEmail(), conversation.getToEmail(), true);
            }
        }

        if (sync && !sendByMe && conversation.isReminder() && !conversation.isResume()
                && conversation.getUnreadCount() > unread) {
            NotificationUtilities.setNewChatFlag(mContext, conversation.getFromEmail(), conversation.getToEmail());
        }

        if (sortRightNow) {
            refresh();
        }
    }

    /**
     * Replaces the message held under the same server id.
     */
    public void updateMessage(ShortMessage msg) {
        updateMessage(msg.mServerId, msg, false);
    }

    @Override
    public void updateMessage(String oldMsgId, ShortMessage msg, boolean sync) {
        synchronized (mMsgMap) {
            ShortMessage old = mMsgMap.remove(oldMsgId);
            if (old != null) {
                AbsConversation conversation = findConversationOf(old);
                if (conversation != null) {
                    conversation.removeMessage(oldMsgId, sync);
                }
            }
        }
        addMessage(msg, false, true);
    }

    private AbsConversation findConversationOf(ShortMessage msg) {
        for (AbsConversation conversation : mConversations) {
            if (conversation.contains(msg.mServerId)) {
                return conversation;
            }
        }
        return null;
    }

    @Override
    public void modifyMessageStatus(String messageId, int messageStatus) {
        synchronized (mMsgMap) {
            ShortMessage msg = mMsgMap.get(messageId);
            if (msg == null) {
                return;
            }
            msg.mMessageStatus = messageStatus;
        }
        refresh();
    }

    @Override
    public void modifyMessageReadFlag(final String messageId, final int flagRead, boolean isHistoryPage) {
        synchronized (mMsgMap) {
            ShortMessage msg = mMsgMap.get(messageId);
            if (msg == null) {
                return;
            }
            msg.mRead = flagRead;
        }
        // As the other models do: the row changes through the synced-message uri, so the chat
        // sync sends the read mark to the server.
        if (!isHistoryPage) {
            new EmailAsyncTask<Void, Void, Void>(null) {
                @Override
                protected Void doInBackground(Void... params) {
                    EmailContent.EmailMessage row = EmailContent.EmailMessage.getByServerId(mContext, messageId);
                    if (row != null) {
                        ContentValues cv = new ContentValues();
                        cv.put("flagRead", flagRead);
                        mContext.getContentResolver().update(ContentUris.withAppendedId(
                                EmailContent.EmailMessage.UPDATE_URI, row.mId), cv, null, null);
                    }
                    return null;
                }
            }.executeParallel((Void[]) null);
        }
        refresh();
    }

    @Override
    public void modifyMessageHide(String messageId, int flagHide, boolean isHistoryPage) {
        synchronized (mMsgMap) {
            ShortMessage msg = mMsgMap.get(messageId);
            if (msg == null) {
                return;
            }
            msg.mIsHide = flagHide;
        }
        refresh();
    }

    @Override
    public void modifyMessageLoadFlag(String messageId, int flagLoaded, boolean sync) {
        synchronized (mMsgMap) {
            ShortMessage msg = mMsgMap.get(messageId);
            if (msg == null) {
                return;
            }
            msg.mFlagLoaded = flagLoaded;
        }
        refresh();
    }

    @Override
    public void removeMessage(ShortMessage msg, boolean sync) {
        if (msg != null) {
            removeMessage(msg.mServerId, sync);
        }
    }

    @Override
    public void removeMessage(final String messageId, boolean sync) {
        synchronized (mMsgMap) {
            ShortMessage msg = mMsgMap.remove(messageId);
            if (msg == null) {
                return;
            }
            AbsConversation conversation = findConversationOf(msg);
            if (conversation != null) {
                conversation.removeMessage(messageId, sync);
                if (conversation.isEmpty()) {
                    mConversations.remove(conversation);
                }
            }
        }
        // The stored row goes too, so the next build of the model does not list it again.
        new EmailAsyncTask<Void, Void, Void>(null) {
            @Override
            protected Void doInBackground(Void... params) {
                EmailContent.EmailMessage row = EmailContent.EmailMessage.getByServerId(mContext, messageId);
                if (row != null) {
                    mContext.getContentResolver().delete(ContentUris.withAppendedId(
                            EmailContent.EmailMessage.CONTENT_URI, row.mId), null, null);
                }
                return null;
            }
        }.executeParallel((Void[]) null);
        refresh();
    }

    /* 假删除：只隐藏conversation */
    @Override
    public void removeConversation(final AbsConversation conversation) {
        if (conversation == null) {
            return;
        }
        conversation.setVisible(false);
        new EmailAsyncTask<Void, Void, Void>(null) {
            @Override
            protected Void doInBackground(Void... params) {
                ModelUtil.setConversationVisible(mContext, conversation.getFromEmail(), conversation.getToEmail(), false);
                if (conversation.isTop()) {
                    setConversationStickyOnTop(conversation.getFromEmail(), conversation.getToEmail(), false);
                }
                return null;
            }
        }.executeParallel((Void[]) null);
        refresh();
    }

    @Override
    public List<AbsConversation> getAllConversation() {
        synchronized (mMsgMap) {
            return new ArrayList<AbsConversation>(mConversations);
        }
    }

    /**
     * The conversation between the user's address from (null or empty: any) and to.
     */
    public AbsConversation getConversation(String from, String to) {
        if (to == null) {
            return null;
        }
        synchronized (mMsgMap) {
            for (AbsConversation conversation : mConversations) {
                if (!to.equalsIgnoreCase(conversation.getToEmail())) {
                    continue;
                }
                if (TextUtils.isEmpty(from) || TextUtils.isEmpty(conversation.getFromEmail())
                        || from.equalsIgnoreCase(conversation.getFromEmail())) {
                    return conversation;
                }
            }
        }
        return null;
    }

    @Override
    public void clearUnreadFlag(AbsConversation conversation) {
        if (conversation == null) {
            return;
        }
        conversation.clearUnreadFlag();
        NotificationUtilities.clearNewChatFlag(mContext, conversation.getFromEmail(), conversation.getToEmail());
        refresh();
    }

    public void setConversationStickyOnTop(String from, String to, boolean isStickyOnTop) {
        SharedPreferences preferences = mContext.getSharedPreferences(STICK_PREF_NAME, 0);
        preferences.edit().putBoolean(String.valueOf(to.hashCode()), isStickyOnTop).commit();
        AbsConversation conversation = getConversation(from, to);
        if (conversation != null && conversation.isTop() != isStickyOnTop) {
            conversation.setIsTop(isStickyOnTop);
            refresh();
        }
    }

    public boolean getIsConversationStickyOnTop(String from, String to) {
        SharedPreferences preferences = mContext.getSharedPreferences(STICK_PREF_NAME, 0);
        return preferences.getBoolean(String.valueOf(to.hashCode()), false);
    }

    private boolean getReminder(String to) {
        SharedPreferences preferences = mContext.getSharedPreferences(REMINDER_PREF_NAME, 0);
        return preferences.getBoolean(String.valueOf(to.hashCode()), true);
    }

    /**
     * Whether new messages of the conversation raise a status-bar notification. save keeps the
     * choice for later runs (a group's setting); a screen that only mutes while it is in front
     * passes false.
     */
    public void setReminder(String from, String to, boolean reminder, boolean save) {
        if (save) {
            SharedPreferences preferences = mContext.getSharedPreferences(REMINDER_PREF_NAME, 0);
            preferences.edit().putBoolean(String.valueOf(to.hashCode()), reminder).commit();
        }
        AbsConversation conversation = getConversation(from, to);
        if (conversation != null) {
            conversation.setReminder(reminder);
        }
    }

    /**
     * Puts synced messages into the conversations of their types.
     */
    public void addShortMessage2CoversationCache(List<ShortMessage> msgList, boolean sync) {
        ModelManager manager = ModelManager.getInstance(mContext);
        for (ShortMessage msg : msgList) {
            manager.getModel(ConversationParseUtil.getConversationType(msg.mMessageType)).addMessage(msg, sync);
        }
    }

    /**
     * Unread chat messages of one of the user's roles (its address).
     */
    public int getUnreadCountByRole(String role) {
        int count = 0;
        for (AbsConversation conversation : getAllConversation()) {
            if (role != null && role.equalsIgnoreCase(conversation.getFromEmail())) {
                count += conversation.getUnreadCount();
            }
        }
        return count;
    }

    @Override
    public void clear() {
        synchronized (mMsgMap) {
            mMsgMap.clear();
            mConversations.clear();
        }
    }

    @Override
    public void refresh() {
        if (mThrottle != null) {
            mThrottle.onEvent();
        }
    }

    @Override
    public void registerCallback(ICallback callback) {
        synchronized (mCallbacks) {
            if (!mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
            }
        }
    }

    @Override
    public void unregisterCallback(ICallback callback) {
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
}
