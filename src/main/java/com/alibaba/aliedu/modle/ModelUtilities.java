package com.alibaba.aliedu.modle;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.contacts.common.ContactsAccountManager;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.model.Account;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent;

import java.util.ArrayList;

/**
 * Helpers of the message models: turning a ShortMessage into a Message row, telling the person a
 * notice thread is with, chat folder ids, and switching the user's role.
 */
public class ModelUtilities {

    private static final String TAG = "ModelUtilities";
    private static final boolean DEBUG = true;

    public static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    public static void log(Class<?> cls, String msg) {
        if (DEBUG) {
            Log.d(cls.getSimpleName(), msg);
        }
    }

    public static EmailContent.EmailMessage getMesssageFromShortMessage(Context context, ShortMessage msg) {
        return getMesssageFromShortMessage(context, msg, null);
    }

    /**
     * The Message row (with its attachments) for a message to be stored.
     *
     * @param relationJson the parent/student relations of the recipients, kept as the notice mask
     */
    public static EmailContent.EmailMessage getMesssageFromShortMessage(Context context, ShortMessage msg,
            String relationJson) {
        EmailContent.EmailMessage message = new EmailContent.EmailMessage();
        // a ShortMessage not read from the table has id 0; the row is then new
        if (msg.mId > 0) {
            message.mId = msg.mId;
        }
        message.mMailboxKey = msg.mMailboxKey;
        message.mAccountKey = msg.mAccountKey;
        message.mFlags = (int) msg.mFlags;
        message.mSubject = msg.mSubject;
        message.mTimeStamp = msg.mTimeStamp != 0 ? msg.mTimeStamp : System.currentTimeMillis();
        message.mHtml = msg.mHtml;
        message.mText = msg.mSnippet;
        message.mIsHide = msg.mIsHide == 1;
        message.mNoticeReplyCount = msg.mNoticeReplyCount;
        message.mFlagRead = msg.mRead == 1;
        message.mFlagFavorite = msg.mFavorite == 1;
        message.mFlagAttachment = msg.mHasAttachment == 1;
        message.mFlagLoaded = msg.mFlagLoaded;
        message.mSnippet = msg.mSnippet;
        message.mTo = msg.mToList;
        message.mServerId = msg.mServerId;
        message.mMessageId = msg.mMessageId;
        if (!TextUtils.isEmpty(msg.mFromList)) {
            message.mFrom = msg.mFromList;
        } else if (!TextUtils.isEmpty(msg.mFromEmail)) {
            message.mFrom = Address.pack(new Address[] { new Address(msg.mFromEmail, msg.mFromName) });
        }
        message.mDisplayName = msg.mFromName;
        message.mMessageType = msg.mMessageType;
        message.mMessageStatus = msg.mMessageStatus;
        message.mMessageTag = msg.mMessageTag;
        message.mReadList = msg.mReadList;
        message.mNoticeMask = TextUtils.isEmpty(relationJson) ? msg.mNoticeMask : relationJson;
        message.mBodyJson = msg.mBodyJson;
        message.mContentType = msg.mContentType;
        message.mReferItemId = msg.mReferItemId;
        if (msg.mAttachments != null && !msg.mAttachments.isEmpty()) {
            message.mAttachments = new ArrayList<EmailContent.Attachment>();
            for (ShortMessageAttachment att : msg.mAttachments) {
                EmailContent.Attachment attachment = new EmailContent.Attachment();
                attachment.mAttachmentId = att.mAttachmentId;
                attachment.mFileName = att.mFileName;
                attachment.mMimeType = att.mMineType;
                attachment.mSize = att.mSize;
                attachment.mContentUri = att.mContentUri;
                attachment.mLocation = att.mLocation;
                attachment.mImageHeight = att.mImageHeight;
                attachment.mImageWidth = att.mImageWidth;
                attachment.mTempLocation = att.mTempLocation;
                attachment.mVoiceDuration = att.mVoiceDuration;
                attachment.mVoiceVolumes = att.mVoiceVolumes;
                attachment.mAccountKey = msg.mAccountKey;
                message.mAttachments.add(attachment);
            }
        }
        return message;
    }

    /**
     * The notice a message belongs to: its own server id, or for a reply the notice's.
     */
    public static String getNotificationId(ShortMessage msg) {
        return TextUtils.isEmpty(msg.mReferItemId) ? msg.mServerId : msg.mReferItemId;
    }

    /**
     * The two members of a single chat, in a fixed order: "a/b".
     */
    public static String getSingleChatMember(String localAddress, String address) {
        String a = localAddress == null ? "" : localAddress;
        String b = address == null ? "" : address;
        return a.compareTo(b) <= 0 ? a + "/" + b : b + "/" + a;
    }

    /**
     * The server folder of a chat: "a/b" for a single chat, the group's address for a group.
     */
    public static String getChatFolderId(ShortMessage msg) {
        String tag = msg.mMessageTag;
        if (!TextUtils.isEmpty(tag)) {
            int p = tag.indexOf("CHAT_SINGLE_");
            if (p >= 0) {
                return tag.substring(p + "CHAT_SINGLE_".length());
            }
            p = tag.indexOf("CHAT_GROUP_");
            if (p >= 0) {
                return tag.substring(p + "CHAT_GROUP_".length());
            }
        }
        Address to = Address.unpackFirst(msg.mToList);
        String toAddress = to == null ? null : to.getAddress();
        if (msg.mMessageType == 3) {
            return getSingleChatMember(msg.mFromEmail, toAddress);
        }
        return toAddress;
    }

    /**
     * The person a notice thread of the role account is with: the recipient of what the role
     * sent, or the sender of what it received.
     */
    public static String getToEmail(String account, ShortMessage msg) {
        if (account != null && account.equalsIgnoreCase(msg.mFromEmail)) {
            Address to = Address.unpackFirst(msg.mToList);
            return to == null ? null : to.getAddress();
        }
        return msg.mFromEmail;
    }

    public static String getToDisplayName(String account, ShortMessage msg) {
        if (account != null && account.equalsIgnoreCase(msg.mFromEmail)) {
            Address to = Address.unpackFirst(msg.mToList);
            return to == null ? null : to.getPersonal();
        }
        return msg.mFromName;
    }

    public static boolean isSameStringValue(String a, String b) {
        return TextUtils.equals(a, b);
    }

    /**
     * The id of the role (contacts account) with this address; -1 when unknown.
     */
    public static long getRoleIdByRoleName(String roleName) {
        return ContactController.getInstance(Email.instance).getAccountIdByName(roleName);
    }

    /**
     * Makes the account the current role, reloads the models and then tells the callback on the
     * main thread.
     */
    public static void changeRole(final Account account, final ModelManager.LoadFinishedCallback callback) {
        final Context context = Email.instance;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContactsAccountManager.setCurrentAccount(account, context);
                ModelManager.getInstance(context).rebuild();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onLoadFinshed();
                        }
                    }
                });
            }
        }, "changeRole").start();
    }
}
