/*
 * Keeps one process-wide, in-memory model of assistant messages, grouped into one conversation per
 * sender address, and tells registered callbacks when it changes. buildModel loads the stored rows
 * and passes each through addMessage. The add, update, remove and flag methods edit a
 * serverId-keyed message map and the conversation list, both under the map's lock. Most changes
 * then raise an event on the throttled notifier, which later runs notifyChange on the main looper.
 * Visibility and sticky-on-top state are persisted through ModelUtil and a SharedPreferences file.
 */
package com.alibaba.aliedu.modle.model;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.ThrottledNotifier;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.model.conversation.AbsConversation;
import com.alibaba.aliedu.modle.model.conversation.factory.ConversationFactory;
import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;
import com.alibaba.aliedu.modle.model.conversation.util.ModelUtil;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.EmailAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AssistantConversationModel implements IModel {

    private static final String TAG = "AssistantConversationModel";
    private static final boolean DEBUG = true;
    /**
     * Created on the first getInstance call; the Context passed then is kept, and contexts passed
     * on later calls are ignored.
     */
    private static AssistantConversationModel sInstance;

    /**
     * Maps serverId to message. Its monitor also guards mConversations, so every read or write of
     * either collection synchronizes on this map.
     */
    private HashMap<String, ShortMessage> mMsgMap = new HashMap<String, ShortMessage>();
    /**
     * Holds at most one conversation per address, because addMessage creates one only when
     * getConversation finds none for the sender.
     */
    private List<AbsConversation> mConversations = new ArrayList<AbsConversation>();
    /**
     * Guarded by its own monitor, separate from mMsgMap, so callback registration never waits on
     * model edits.
     */
    private List<ICallback> mCallbacks = new ArrayList<IModel.ICallback>();

    private Context mContext;
    private ThrottledNotifier mThrottle;

    /**
     * Restricts buildModel to provider rows whose messageType column is 5.
     */
    private static final String BUILD_SELECTION = "messageType=5";

    private Runnable mNotifyCallback = new Runnable() {
        @Override
        public void run() {
            notifyChange();
        }
    };

    private AssistantConversationModel(Context c) {
        mContext = c;
        // The handler is bound to the main looper, so notifyChange, and therefore every callback,
        // runs on the UI thread whichever thread raised the event.
        mThrottle = new ThrottledNotifier(TAG, mNotifyCallback, new Handler(Looper.getMainLooper()));
    }

    public static AssistantConversationModel getInstance(Context c) {
        if (sInstance == null) {
            synchronized (AssistantConversationModel.class) {
                if (sInstance == null) {
                    sInstance = new AssistantConversationModel(c);
                }
            }
        }
        return sInstance;
    }

    private void notifyChange() {
        List<ICallback> callbacks;
        synchronized (mCallbacks) {
            // Iterates over a snapshot so a callback can register or unregister during dispatch,
            // and no callback is called while the lock is held.
            callbacks = new ArrayList<ICallback>(mCallbacks);
        }
        for(ICallback callback : callbacks) {
            callback.callback();
        }
    }

    @Override
    public void buildModel() {
        List<ShortMessage> all = null;
        Cursor c = null;

        try {
            // If the query or the cursor parsing throws, all stays null and the model is left as
            // it was, with nothing added.
            c = mContext.getContentResolver().query(EmailContent.EmailMessage.CONTENT_URI,
                    ShortMessage.MESSAGE_ATTACHMENT_PROJECTION, BUILD_SELECTION, null, null);
            all = ShortMessage.buildMessagesFromCursor(c);
            assert all != null;
        } catch (Exception e) {
            /* 查询失败时model保持为空 */
        } finally {
            if (c != null) {
                c.close();
            }
        }

        if (all != null) {
            for (ShortMessage msg : all) {
                // The two-argument overload sets scheduleNotify to true, so each loaded message
                // raises its own throttle event while per-message notify stays false.
                addMessage(msg, false);
            }
        }
    }

    @Override
    public void addMessages(List<ShortMessage> msgs, boolean notify) {
        // Delegates with scheduleNotify set to true.
        addMessages(msgs, notify, true);
    }

    @Override
    public void addMessage(ShortMessage msg, boolean notify) {
        addMessage(msg, notify, true);
    }

    @Override
    public void addMessages(List<ShortMessage> msgs, boolean notify, boolean scheduleNotify) {
        assert msgs != null;
        for (ShortMessage msg : msgs) {
            addMessage(msg, notify, scheduleNotify);
        }
    }

    @Override
    public void addMessage(ShortMessage msg, boolean notify, boolean scheduleNotify) {
        assert msg != null;
        synchronized (mMsgMap) {
            // Conversations are keyed by sender address, but messages by serverId. A second put
            // with the same serverId replaces the earlier map entry.
            String key = msg.mFromEmail;
            mMsgMap.put(msg.mServerId, msg);
            AbsConversation conversation = getConversation(key);
            // For a first message from an address, the new conversation takes its title and
            // address from the sender and gets the message before it is published in the list. It
            // is then registered as a contact feed, and its visibility and sticky flag are read
            // back from storage.
            if (conversation == null) {
                /* 如果没有这个conversation的话 */
                conversation = ConversationFactory
                               .getConversationFactory(ConversationType.Assistant).create();
                conversation.setTitle(msg.mFromName);
                conversation.setToEmail(msg.mFromEmail);

                conversation.addMessage(msg, notify);
                addConversation(conversation);
                ContactController.getInstance(mContext).addFeed(conversation.getTitle(), conversation.getToEmail());
                conversation.setVisible(ModelUtil.isConversationVisible(mContext, conversation.getFromEmail(), conversation.getToEmail()));
                conversation.setIsTop(getIsConversationStickyOnTop(key));
            } else {
                /* 如果有的话，在里面检查是否再add */
                if (conversation.contains(msg.mServerId)) {
                    conversation.removeMessage(msg.mServerId, notify);
                }

                conversation.addMessage(msg, notify);
                // A notifying message brings a hidden (pseudo-deleted) conversation back and
                // persists that it is visible again.
                if (notify && !conversation.getVisible()) {
                    conversation.setVisible(true);
                    ModelUtil.setConversationVisible(mContext, conversation.getFromEmail(), conversation.getToEmail(), true);
                }
            }

        }

        // The event is raised after the lock is released; callers passing false must trigger a
        // notification themselves.
        if (scheduleNotify) {
            if (mThrottle != null) {
                mThrottle.onEvent();
            }
        }
    }

    @Override
    public void updateMessage(String serverId, ShortMessage msg, boolean notify) {
        synchronized (mMsgMap) {
            // An unknown serverId is ignored without any notification.
            if (!mMsgMap.containsKey(serverId)) {
                return;
            }

            // The conversation is looked up by the new message's sender. The old entry is swapped
            // for the new one, and the map is re-keyed in case the serverId changed.
            AbsConversation conversation = getConversation(msg.mFromEmail);
            assert conversation != null;

            conversation.removeMessage(serverId, notify);
            conversation.addMessage(msg, notify);

            mMsgMap.remove(serverId);
            mMsgMap.put(msg.mServerId, msg);
        }

        if (mThrottle != null) {
            mThrottle.onEvent();
        }
    }

    @Override
    public void modifyMessageStatus(String serverId, int status) {
        synchronized (mMsgMap) {
            // serverId must already be in the map; otherwise get returns null and this assignment
            // throws.
            mMsgMap.get(serverId).mMessageStatus = status;
        }

        if (mThrottle != null) {
            mThrottle.onEvent();
        }
    }

    @Override
    public void modifyMessageReadFlag(final String serverId, final int read, final boolean isLoadedFinished) {
        synchronized (mMsgMap) {
            /* read和status一样，是message级别的状态 */
            mMsgMap.get(serverId).mRead = read;
        }

        // The provider row is written only while loading is unfinished. The background task finds
        // the row by serverId, updates flagRead on its ID_URI, and skips the update when no row
        // matches.
        if (!isLoadedFinished) {
            new EmailAsyncTask<Void, Void, Void>(null) {

                @Override
                protected Void doInBackground(Void... params) {
                    ContentValues cv = new ContentValues();
                    cv.put("flagRead", read);
                    // Uses the application-wide Email.instance context rather than mContext.
                    Context c = Email.instance;

                    EmailContent.EmailMessage outbound = EmailContent.EmailMessage.restoreByServerId(c, serverId);
                    if (outbound != null) {
                        Uri mesgUri = ContentUris.withAppendedId(
                                          EmailContent.EmailMessage.ID_URI, outbound.mId);
                        c.getContentResolver().update(mesgUri, cv, null, null);
                    }
                    return null;
                }

            }.executeParallel((Void[])null);
        }

        if (mThrottle != null) {
            mThrottle.onEvent();
        }
    }

    @Override
    public void modifyMessageLoadFlag(String serverId, int flag, boolean isLoadedFinished) {
        synchronized (mMsgMap) {
            // The load flag changes only in memory; refresh then raises the throttle event.
            mMsgMap.get(serverId).mFlagLoaded = flag;
        }

        refresh();
    }

    /**
     * Does nothing, so assistant messages are never hidden individually.
     */
    @Override
    public void modifyMessageHide(String serverId, int read, boolean isLoadedFinished) {
        /* 助手的邮件不需要hide */
    }

    /**
     * Called from addMessage while it already holds mMsgMap; Java monitors are reentrant, so the
     * nested lock does not block.
     */
    private void addConversation(AbsConversation conversation) {
        synchronized (mMsgMap) {
            mConversations.add(conversation);
        }
        if (mThrottle != null) {
            mThrottle.onEvent();
        }
    }

    /**
     * Linear search that returns the first conversation whose toEmail equals key, or null when
     * there is none.
     */
    public AbsConversation getConversation(String key) {
        AbsConversation result = null;

        synchronized (mMsgMap) {
            for (AbsConversation conversation : mConversations) {
                if (conversation.getToEmail().equals(key)) {
                    result = conversation;
                    break;
                }
            }
        }

        return result;
    }

    @Override
    public void removeMessage(ShortMessage msg, boolean notify) {
        assert msg != null;
        synchronized (mMsgMap) {
            // Removing a message that is not in the map is logged and ignored.
            if (!mMsgMap.containsKey(msg.mServerId)) {
                if (DEBUG) {
                    Log.e(TAG, "chat conversation has no message = " + msg.mServerId
                          + ", " + msg.mSnippet + ", just not process");
                }
                return;
            }

            mMsgMap.remove(msg.mServerId);
            AbsConversation conversation = getConversation(msg.mFromEmail);
            if (conversation != null) {
                conversation.removeMessage(msg, notify);

                // Once its last message is gone, a conversation is dropped from the list entirely,
                // unlike removeConversation, which only hides it.
                if (conversation.isEmpty()) {
                    mConversations.remove(conversation);
                }
            }
        }

        if (mThrottle != null) {
            mThrottle.onEvent();
        }
    }

    @Override
    public void removeMessage(String serverId, boolean notify) {
        assert serverId != null;

        synchronized (mMsgMap) {
            // Resolves the serverId to the stored message and delegates; the nested lock in
            // removeMessage is reentrant.
            ShortMessage msg = mMsgMap.get(serverId);
            if (msg == null) {
                if (DEBUG) {
                    Log.e(TAG, "chat conversation model has no message serverId = " + serverId + ", so not process");
                }
            } else {
                removeMessage(msg, notify);
            }
        }
    }

    /* 假删除：只隐藏conversation */
    @Override
    public void removeConversation(final AbsConversation conversation) {
        if (conversation == null) {
            return;
        }

        synchronized (mMsgMap) {
            // Hidden in memory at once, while the hidden state and the sticky reset are persisted
            // in the background. The conversation and its messages stay in the model, so a later
            // notifying addMessage can show it again.
            conversation.setVisible(false);
            new EmailAsyncTask<Void, Void, Void>(null) {

                @Override
                protected Void doInBackground(Void... params) {
                    ModelUtil.setConversationVisible(mContext, conversation.getFromEmail(), conversation.getToEmail(), false);
                    if (conversation.isTop()) {
                        // Clears the stored flag, and because the in-memory flag is still true
                        // here, it also clears that and calls refresh.
                        setConversationStickyOnTop(conversation.getToEmail(), false);
                    }
                    return null;
                }

            }.executeParallel((Void[])null);
        }

        if (mThrottle != null) {
            Log.d("ConverationModelCallback", "removeConversation callback");
            mThrottle.onEvent();
        }
    }

    @Override
    public List<AbsConversation> getAllConversation() {
        /* 加锁后返回副本 */
        synchronized (mMsgMap) {
            // Callers get a copy of the list to iterate without the lock; the conversation objects
            // themselves are shared, not copied.
            return new ArrayList<AbsConversation>(mConversations);
        }
    }

    @Override
    public void clearUnreadFlag(AbsConversation conversation) {
        assert conversation != null;
        // Runs without taking mMsgMap, then raises a notification.
        conversation.clearUnreadFlag();
        refresh();
    }

    @Override
    public void clear() {
        // Raises no notification, and leaves persisted visibility and sticky flags untouched.
        synchronized (mMsgMap) {
            mMsgMap.clear();
            mConversations.clear();
        }
    }

    @Override
    public void refresh() {
        if (mThrottle != null) {
            Log.d("ConverationModelCallback", "removeConversation callback");
            mThrottle.onEvent();
        }
    }

    @Override
    public void registerCallback(ICallback callback) {
        assert callback != null;
        synchronized (mCallbacks) {
            // A callback that is already registered is not added twice, so it is called once per
            // notification.
            if (!mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
            }
        }
    }

    @Override
    public void unregisterCallback(ICallback callback) {
        assert callback != null;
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

    public void setConversationStickyOnTop(AbsConversation conversation, boolean isStickyOnTop) {
        assert conversation != null;
        setConversationStickyOnTop(conversation.getToEmail(), isStickyOnTop);
    }

    public void setConversationStickyOnTop(String toEmail, boolean isStickyOnTop) {
        SharedPreferences preferences = mContext.getSharedPreferences(
                                               "conversation_stick_on_top", 0);
        SharedPreferences.Editor editor = preferences.edit();
        // The key is the decimal string of the address's hashCode; for "a" that is 97, stored
        // under "97".
        editor.putBoolean(String.valueOf(toEmail.hashCode()), isStickyOnTop);
        editor.commit();

        AbsConversation mConversation = getConversation(toEmail);
        // The in-memory flag changes, and a refresh is raised, only when the loaded conversation's
        // current value differs; for an address with no conversation, the flag is only persisted.
        if (mConversation != null && mConversation.isTop() != isStickyOnTop) {
            mConversation.setIsTop(isStickyOnTop);
            refresh();
        }
    }

    public boolean getIsConversationStickyOnTop(String toEmail) {
        SharedPreferences preferences = mContext.getSharedPreferences(
                                               "conversation_stick_on_top", 0);
        // An address that was never set reads as false.
        return preferences.getBoolean(String.valueOf(toEmail.hashCode()), false);
    }
}
