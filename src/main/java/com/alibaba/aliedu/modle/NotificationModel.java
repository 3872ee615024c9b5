/*
 * Builds and caches, per account role, the notices and homework (types 1 and 7) with their replies
 * (types 2 and 8) grouped into per-person conversations. getNotifications rebuilds the cache from
 * the Message table only when mDirty is set or the current role differs from mRole, and every
 * public query goes through it. The Notification and HomeWork models' change callbacks set mDirty
 * and call notifyChange, which runs the registered Callbacks on the main thread. Read flags are
 * written off the main thread. Unread and total recipient counts sit in two maps that share the
 * mUnreadPersons lock. A sent reply goes into the cache before it is handed to a send manager.
 */
package com.alibaba.aliedu.modle;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.aliedu.contacts.common.ContactsAccountManager;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.model.service.ISendMessageCallback;
import com.alibaba.aliedu.modle.model.IModel;
import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;
import com.alibaba.aliedu.modle.model.conversation.util.ModelUtil;
import com.alibaba.aliedu.send.SendManagerFactory;
import com.alibaba.aliedu.send.SendType;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.EmailAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The notices and homework of the current role with their reply threads, one Conversation per
 * person, as the notice detail screens show them. It is read from the Message table (types 1, 2,
 * 7 and 8) and read again whenever the notice or homework model changes.
 */
public class NotificationModel {

    private static final String TAG = "NotificationModel";
    private static final boolean DEBUG = true;

    /**
     * getNotifications treats types 1 and 7 as notices and every other type this selection returns
     * (2 and 8) as replies.
     */
    private static final String BUILD_SELECTION =
            "messageType=1 OR messageType=2 OR messageType=7 OR messageType=8";

    private static NotificationModel sInstance;

    private final Context mContext;
    private final List<Callback> mCallbacks = new ArrayList<Callback>();
    /**
     * notifyChange posts here, so Callbacks run on the main thread even when the change comes from
     * a background task such as the unread-person sync.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** notification id -> notice of the role the cache was read for */
    private LinkedHashMap<String, NotificationMessage> mNotifications = new LinkedHashMap<String, NotificationMessage>();
    /**
     * The role the cache was built for; switching accounts forces a rebuild even when mDirty is
     * false.
     */
    private String mRole;
    /**
     * Starts true so the first query builds the cache.
     */
    private boolean mDirty = true;

    /** notification id -> unread / total persons, -1 when not known */
    private final HashMap<String, Integer> mUnreadPersons = new HashMap<String, Integer>();
    /**
     * Guarded by the mUnreadPersons lock, like mUnreadPersons itself.
     */
    private final HashMap<String, Integer> mTotalPersons = new HashMap<String, Integer>();

    /**
     * DEBUG is a constant true, so every call reaches Log.d.
     */
    public static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    public static synchronized NotificationModel getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept so the singleton does not hold a caller's activity.
            sInstance = new NotificationModel(context.getApplicationContext());
        }
        return sInstance;
    }

    private NotificationModel(Context context) {
        mContext = context;
        // New notices, homework and replies reach their models first; this cache is read again after.
        IModel.ICallback changed = new IModel.ICallback() {
            @Override
            public void callback() {
                synchronized (NotificationModel.this) {
                    mDirty = true;
                }
                notifyChange();
            }
        };
        // Registered once, because the constructor runs only for the singleton.
        ModelManager.getInstance(context).getModel(ConversationType.Notification).registerCallback(changed);
        ModelManager.getInstance(context).getModel(ConversationType.HomeWork).registerCallback(changed);
    }

    public void registerCallback(Callback callback) {
        synchronized (mCallbacks) {
            // A second registration of the same callback is ignored, so each change calls it once.
            if (!mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
            }
        }
    }

    public void unregisterCallback(Callback callback) {
        synchronized (mCallbacks) {
            mCallbacks.remove(callback);
        }
    }

    private void notifyChange() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<Callback> callbacks;
                synchronized (mCallbacks) {
                    // Copied under the lock so a callback that registers or unregisters during the
                    // loop does not change the list being iterated.
                    callbacks = new ArrayList<Callback>(mCallbacks);
                }
                for (Callback callback : callbacks) {
                    callback.callback();
                }
            }
        });
    }

    private String getCurrentRole() {
        Account account = ContactsAccountManager.getCurrentAccount(mContext);
        // Null when there is no current account; involves then accepts every message, and setOwner
        // marks each one OTHER.
        return account == null ? null : account.getAccountName();
    }

    /**
     * A message belongs to the role when the role is null, is its sender, or is any To address,
     * compared ignoring case; for example role "a@x" matches sender "A@X".
     */
    private static boolean involves(String role, ShortMessage msg) {
        if (role == null) {
            return true;
        }
        if (role.equalsIgnoreCase(msg.mFromEmail)) {
            return true;
        }
        for (Address address : Address.parse(msg.mToList)) {
            if (role.equalsIgnoreCase(address.getAddress())) {
                return true;
            }
        }
        return false;
    }

    private static void setOwner(String role, ShortMessage msg) {
        // Only the role's own messages are ME; markRead skips them.
        msg.mOwner = role != null && role.equalsIgnoreCase(msg.mFromEmail) ? ShortMessage.ME : ShortMessage.OTHER;
    }

    /**
     * The notices of the current role, read again when the role or the stored messages changed.
     */
    private synchronized LinkedHashMap<String, NotificationMessage> getNotifications() {
        String role = getCurrentRole();
        // TextUtils.equals counts two null roles as equal, so a session with no account still
        // reuses the cache.
        if (!mDirty && TextUtils.equals(role, mRole)) {
            return mNotifications;
        }
        List<ShortMessage> all = null;
        Cursor c = null;
        try {
            c = mContext.getContentResolver().query(EmailContent.EmailMessage.CONTENT_URI,
                    ShortMessage.MESSAGE_ATTACHMENT_PROJECTION, BUILD_SELECTION, null, null);
            all = ShortMessage.buildMessagesFromCursor(c);
        } catch (Exception e) {
            Log.e(TAG, "build notification cache error", e);
            // A failed query returns an empty map and leaves mDirty and the old cache as they
            // were, so the next call tries again.
            return new LinkedHashMap<String, NotificationMessage>();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        LinkedHashMap<String, NotificationMessage> notifications = new LinkedHashMap<String, NotificationMessage>();
        ArrayList<ShortMessage> replies = new ArrayList<ShortMessage>();
        if (all != null) {
            // Sorting oldest first makes the LinkedHashMap keep notices in time order, which the
            // sent and received lists return. It also attaches replies in time order.
            Collections.sort(all, new Comparator<ShortMessage>() {
                @Override
                public int compare(ShortMessage lhs, ShortMessage rhs) {
                    return lhs.mTimeStamp < rhs.mTimeStamp ? -1 : (lhs.mTimeStamp > rhs.mTimeStamp ? 1 : 0);
                }
            });
            for (ShortMessage msg : all) {
                if (!involves(role, msg)) {
                    continue;
                }
                setOwner(role, msg);
                if (msg.mMessageType == 1 || msg.mMessageType == 7) {
                    NotificationMessage notice = new NotificationMessage(msg);
                    NotificationMessage old = notifications.get(notice.mNotificationId);
                    // A notice with a new id is stored. One with a known id replaces the stored
                    // one only when mergeNotificationMessage returns a negative value. Replacing
                    // an existing key keeps its first place in the order.
                    if (old == null || old.mergeNotificationMessage(notice) < 0) {
                        notifications.put(notice.mNotificationId, notice);
                    }
                } else {
                    replies.add(msg);
                }
            }
        }
        // Replies are attached only after every notice is collected, so a reply with an earlier
        // timestamp than its notice still finds it. A reply whose notice is not in the map is
        // dropped.
        for (ShortMessage reply : replies) {
            NotificationMessage notice = notifications.get(ModelUtilities.getNotificationId(reply));
            if (notice != null) {
                notice.addShortMessagetoConversationCache(role, reply);
            }
        }
        // The new map is swapped in only when complete, so a caller still iterating the previous
        // map is not disturbed.
        mNotifications = notifications;
        mRole = role;
        mDirty = false;
        return mNotifications;
    }

    private List<NotificationMessage> getCurrentRoleNotificationMessages(boolean send) {
        String role = getCurrentRole();
        ArrayList<NotificationMessage> list = new ArrayList<NotificationMessage>();
        for (NotificationMessage notice : getNotifications().values()) {
            // With no role, no notice counts as sent, so every notice lands in the received list.
            boolean mine = role != null && role.equalsIgnoreCase(notice.mFromEmail);
            if (mine == send) {
                list.add(notice);
            }
        }
        return list;
    }

    /**
     * The notices the current role sent, oldest first.
     */
    public List<NotificationMessage> getCurrentRoleSendNotificationMessage() {
        return getCurrentRoleNotificationMessages(true);
    }

    /**
     * The notices the current role received, oldest first.
     */
    public List<NotificationMessage> getCurrentRoleReceiveNotificationMessage() {
        return getCurrentRoleNotificationMessages(false);
    }

    public NotificationMessage getCurrentRoleNotificationMessageByNotificationId(String notificationId) {
        if (notificationId == null) {
            return null;
        }
        return getNotifications().get(notificationId);
    }

    public Conversation getCurrentRoleConversationByNotificationIdAndPerson(String notificationId, String email) {
        NotificationMessage notice = getCurrentRoleNotificationMessageByNotificationId(notificationId);
        if (notice == null || email == null) {
            return null;
        }
        for (Conversation conversation : notice.getConversations()) {
            // The first conversation whose mToEmail equals the address, ignoring case, wins.
            if (email.equalsIgnoreCase(conversation.mToEmail)) {
                return conversation;
            }
        }
        return null;
    }

    private List<Conversation> getConversations(String notificationId, boolean unread) {
        ArrayList<Conversation> list = new ArrayList<Conversation>();
        NotificationMessage notice = getCurrentRoleNotificationMessageByNotificationId(notificationId);
        if (notice != null) {
            for (Conversation conversation : notice.getConversations()) {
                // A conversation with an unread count above zero goes to the unread list; the two
                // public lists together hold every conversation of the notice, in the notice's own
                // order.
                if ((conversation.getUnreadCount() > 0) == unread) {
                    list.add(conversation);
                }
            }
        }
        return list;
    }

    /**
     * The people with replies not read yet, newest first.
     */
    public List<Conversation> getCurrentRoleUnreadConversationsByNotificationId(String notificationId) {
        return getConversations(notificationId, true);
    }

    public List<Conversation> getCurrentRoleReadConversationsByNotificationId(String notificationId) {
        return getConversations(notificationId, false);
    }

    public List<ShortMessage> getAllShortMessagesByConversation(Conversation conversation) {
        // A null conversation gives null, not an empty list.
        return conversation == null ? null : conversation.getMessages();
    }

    private void markRead(final List<ShortMessage> messages) {
        final ArrayList<String> ids = new ArrayList<String>();
        for (ShortMessage msg : messages) {
            // Only others' unread messages are changed. The in-memory flag flips at once, so
            // screens show them read before the database write ends.
            if ((msg.mOwner & ShortMessage.ME) == 0 && msg.mRead == ShortMessage.UNREAD) {
                msg.mRead = ShortMessage.READ;
                ids.add(msg.mServerId);
            }
        }
        // Nothing unread means no background task is started.
        if (ids.isEmpty()) {
            return;
        }
        // Runs off the main thread. For each server id it updates the matching row by syncServerId
        // and then passes the same id to the Notification model.
        new EmailAsyncTask<Void, Void, Void>(null) {
            @Override
            protected Void doInBackground(Void... params) {
                ContentValues cv = new ContentValues();
                cv.put("flagRead", 1);
                IModel model = ModelManager.getInstance(mContext).getModel(ConversationType.Notification);
                for (String id : ids) {
                    mContext.getContentResolver().update(EmailContent.EmailMessage.CONTENT_URI, cv,
                            "syncServerId=?", new String[] { id });
                    model.modifyMessageReadFlag(id, 1, true);
                }
                return null;
            }
        }.executeParallel((Void[]) null);
    }

    /**
     * Marks every reply to a notice the current role sent as read.
     */
    public void clearCurrentRoleAllConversationsReadFlag(String notificationId) {
        NotificationMessage notice = getCurrentRoleNotificationMessageByNotificationId(notificationId);
        if (notice == null) {
            return;
        }
        ArrayList<ShortMessage> messages = new ArrayList<ShortMessage>();
        // Collects the replies of every person; the notice itself is not added here, unlike in the
        // received variant below.
        for (Conversation conversation : notice.getConversations()) {
            messages.addAll(conversation.getMessages());
        }
        markRead(messages);
    }

    /**
     * Marks a received notice and the replies of its sender as read.
     */
    public void clearCurrentRoleAllReceivedConversationsReadFlag(String notificationId, String fromEmail) {
        NotificationMessage notice = getCurrentRoleNotificationMessageByNotificationId(notificationId);
        if (notice == null) {
            return;
        }
        ArrayList<ShortMessage> messages = new ArrayList<ShortMessage>();
        // The notice is itself a ShortMessage, so a received notice is marked read together with
        // its sender's replies.
        messages.add(notice);
        Conversation conversation = getCurrentRoleConversationByNotificationIdAndPerson(notificationId, fromEmail);
        if (conversation != null) {
            messages.addAll(conversation.getMessages());
        }
        markRead(messages);
    }

    /**
     * Asks the server who has read a notice and keeps the unread count.
     */
    public void syncCurrentRoleUnreadPersons(final String notificationId, boolean force) {
        final NotificationMessage notice = getCurrentRoleNotificationMessageByNotificationId(notificationId);
        if (notice == null) {
            return;
        }
        // The total is counted at once from the To list; only the unread count needs the server.
        syncCurrentRoleTotalPersons(notificationId);
        new EmailAsyncTask<Void, Void, Void>(null) {
            @Override
            protected Void doInBackground(Void... params) {
                String read = OpenApiUtil.getNotificationReadList(mContext, notice.mServerId);
                // A null or "error" answer leaves the cached count as it was and tells no
                // listener.
                if (read == null || "error".equals(read)) {
                    return null;
                }
                String[] result = ModelUtil.computeReadAndUnreadPersons(read, notice.mToList,
                        NoticeAddress.parse(notice.mNoticeMask));
                // The unread count is the number of addresses in result[0], and an empty string
                // gives 0; for example, two addresses there store 2.
                int unread = TextUtils.isEmpty(result[0]) ? 0 : Address.parse(result[0]).length;
                synchronized (mUnreadPersons) {
                    mUnreadPersons.put(notificationId, unread);
                }
                // Listeners run on the main thread and read the new value through
                // getCurrentRoleUnreadPersonsFormCache.
                notifyChange();
                return null;
            }
        }.executeParallel((Void[]) null);
    }

    /**
     * Counts the recipients of a notice.
     */
    public void syncCurrentRoleTotalPersons(String notificationId) {
        NotificationMessage notice = getCurrentRoleNotificationMessageByNotificationId(notificationId);
        if (notice == null) {
            return;
        }
        synchronized (mUnreadPersons) {
            // The total is the number of To addresses, so a notice sent to three addresses stores
            // 3.
            mTotalPersons.put(notificationId, Address.parse(notice.mToList).length);
        }
    }

    public int getCurrentRoleUnreadPersonsFormCache(String notificationId) {
        synchronized (mUnreadPersons) {
            Integer count = mUnreadPersons.get(notificationId);
            // -1 means no sync has stored a count for this id yet.
            return count == null ? -1 : count;
        }
    }

    public int getCurrentRoleTotalPersonsFromCache(String notificationId) {
        synchronized (mUnreadPersons) {
            Integer count = mTotalPersons.get(notificationId);
            return count == null ? -1 : count;
        }
    }

    /**
     * Sends a reply to a notice; it shows in the thread at once.
     */
    public void sendNotificationShortMessage(ShortMessage msg, String notificationId, ISendMessageCallback callback) {
        NotificationMessage notice = getCurrentRoleNotificationMessageByNotificationId(notificationId);
        // a reply to homework (7) is a homework reply (8)
        msg.mMessageType = notice != null && notice.mMessageType == 7 ? 8 : 2;
        msg.mReferItemId = notificationId;
        // A timestamp the caller already set is kept.
        if (msg.mTimeStamp == 0) {
            msg.mTimeStamp = System.currentTimeMillis();
        }
        if (TextUtils.isEmpty(msg.mServerId)) {
            // A local id lets retrySendNotificationShortMessage find the reply later by mServerId.
            msg.mServerId = com.android.emailcommon.utility.Utility.generateLocalId();
        }
        msg.mOwner = ShortMessage.ME;
        // The same status value that a retry sets before resending.
        msg.mMessageStatus = 2;
        // The reply is from the role the notice went to, the current one: the send manager's
        // lookup of a sender through the contacts knows no one before the class members are synced.
        Account role = ContactsAccountManager.getCurrentAccount(mContext);
        if (TextUtils.isEmpty(msg.mFromList) && role != null) {
            msg.mFromList = Address.pack(new Address[] {new Address(role.getAccountName(), role.getAccountDisplayName())});
        }
        if (notice != null) {
            // Added to the cached thread before sending, and notifyChange lets screens show it at
            // once.
            notice.addShortMessagetoConversationCache(getCurrentRole(), msg);
        }
        notifyChange();
        // Homework replies (type 8) use the homework send manager; all others use the notification
        // one.
        SendManagerFactory.getManager(mContext, msg.mMessageType == 8 ? SendType.Homework : SendType.Notification)
                .sendMessage(msg, callback);
    }

    /**
     * Sends a failed reply again.
     */
    public void retrySendNotificationShortMessage(String serverId, ISendMessageCallback callback) {
        ShortMessage found = null;
        for (NotificationMessage notice : getNotifications().values()) {
            for (Conversation conversation : notice.getConversations()) {
                // The loops do not stop at a match, so if several messages share the id, the last
                // one found is resent.
                for (ShortMessage msg : conversation.getMessages()) {
                    if (ModelUtilities.isSameStringValue(serverId, msg.mServerId)) {
                        found = msg;
                    }
                }
            }
        }
        if (found == null) {
            Log.e(TAG, "retry: no message " + serverId);
            // An unknown id only logs; the callback is not called.
            return;
        }
        found.mMessageStatus = 2;
        notifyChange();
        SendManagerFactory.getManager(mContext, found.mMessageType == 8 ? SendType.Homework : SendType.Notification)
                .resendMessage(found, callback);
    }

    /**
     * Notices and replies to a role (its address) that are not read yet.
     */
    public int getUnreadNoticeCountByRole(String role) {
        if (role == null) {
            return 0;
        }
        int count = 0;
        Cursor c = null;
        try {
            c = mContext.getContentResolver().query(EmailContent.EmailMessage.CONTENT_URI,
                    new String[] { "fromList", "toList" },
                    "(messageType=1 OR messageType=2) AND flagRead=0", null, null);
            while (c != null && c.moveToNext()) {
                Address from = Address.unpackFirst(c.getString(0));
                if (from != null && role.equalsIgnoreCase(from.getAddress())) {
                    // Rows the role sent itself are skipped.
                    continue;
                }
                for (Address to : Address.parse(c.getString(1))) {
                    if (role.equalsIgnoreCase(to.getAddress())) {
                        count++;
                        // Each row counts once, even when the role appears twice in its To list.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // On a failure the count reached so far is returned.
            Log.e(TAG, "unread notice count error", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return count;
    }
}
