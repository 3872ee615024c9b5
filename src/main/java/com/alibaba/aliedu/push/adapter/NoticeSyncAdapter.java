/*
 * Keeps one notice mailbox in step with a remote sync service in both directions. performSync
 * sends the stored sync key, and applySyncResponse writes the returned deletions, read changes,
 * content changes and additions to the content provider in batches of numWindowCount operations
 * before storing the new key; applyLoadMoreResponse does the same for pages of older mails. Local
 * deletions and read or favorite changes go the other way in sendLocalChanges, and the local
 * tracking rows are removed only after the server reports success. New messages are also passed to
 * a message data model service, through a bound binder once bindMessageService has connected and
 * through a proxy otherwise. Bodies above CONTENT_SIZE_LIMIT are cut to 512 characters in the
 * database and written whole to cache files once their rows exist.
 */
package com.alibaba.aliedu.push.adapter;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.aliedu.model.service.IMessageDataModelService;
import com.alibaba.aliedu.model.service.MessageDataModelServiceProxy;
import com.alibaba.aliedu.modle.Attach;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.push.ChangeRecord;
import com.alibaba.aliedu.push.EasSyncService;
import com.alibaba.aliedu.push.MailPushService;
import com.alibaba.aliedu.push.PushCallback;
import com.alibaba.aliedu.push.syncapi.converter.MailConverter;
import com.alibaba.aliedu.push.syncapi.entity.LoadMoreMailsResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.Mail;
import com.alibaba.aliedu.push.syncapi.entity.MailDetailReponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.MailDetailRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.SyncMailboxBaseRequest;
import com.alibaba.aliedu.push.syncapi.entity.UpdateMailRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.notice.SyncNoticeRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.notice.SyncNoticeResponseEntity;
import com.alibaba.aliedu.push.syncapi.service.MailService2;
import com.alibaba.aliedu.push.syncapi.service.SyncApiManager;
import com.alibaba.aliedu.util.LogUtil;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent.Attachment;
import com.android.emailcommon.provider.EmailContent.EmailMessage;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.provider.QueryFailedException;
import com.android.emailcommon.utility.AttachmentUris;
import com.google.common.annotations.VisibleForTesting;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;

/**
 * Works on the mailbox, account, context, resolver and listener fields it inherits from
 * SyncAdapter, so every query and write here is scoped to that one mailbox and account. Its
 * mutable fields (the shared argument arrays, the pending id lists and the service binding) belong
 * to one adapter instance and are reused across calls.
 */
public class NoticeSyncAdapter extends SyncAdapter {

    static final String TAG = "ALiNoticeSyncAdapter";

    static final int MODE_PLAIN = 0;
    static final int MODE_HTML = 1;
    static final int MODE_ATTACHMENT = 2;
    static final int MODE_RESOURCE = 3;

    /**
     * Bound through MAILBOX_ARGS in hasSourceMessage to find Body rows that name a given message
     * as their source.
     */
    static final String SOURCE_MESSAGE_KEY_SELECTION = "sourceMessageKey=?";

    /**
     * Matches this mailbox's message rows whose flags column has bit 512 set;
     * deleteFlaggedMessages deletes exactly these rows, binding the mailbox id through
     * MAILBOX_ARGS.
     */
    static final String MAILBOX_FLAG_SELECTION = "mailboxKey=? AND (flags&512)!=0";

    /**
     * Set of Message projection.
     */
    static final String[] MESSAGE_PROJECTION = new String[] { "flagRead",
                                                             "mailboxKey",
                                                             "syncServerId",
                                                             "flagFavorite" };

    /**
     * Reused selection arguments for queryByServerId: slot 0 holds the server id and slot 1 the
     * mailbox id, both overwritten on each call, so two queries must not fill it at the same time.
     */
    final String[] SERVER_ID_ARGS = new String[2];
    /**
     * One-slot argument array shared by deleteFlaggedMessages and hasSourceMessage; each writes
     * slot 0 right before its query, so neither relies on a value left by the other.
     */
    final String[] MAILBOX_ARGS = new String[1];
    /**
     * Local ids of deleted-message tracking rows that collectDeletedMails put into the current
     * upload; addPendingDeletes turns them into deletes of those tracking rows after the server
     * accepts the request.
     */
    ArrayList<Long> pendingDeleteIds = new ArrayList<Long>();
    /**
     * Ids of updated-message tracking rows seen by sendLocalChanges, minus those whose mailbox
     * changed; their tracking rows are deleted once the upload succeeds.
     */
    ArrayList<Long> pendingRemoveIds = new ArrayList<Long>();

    // Bodies longer than this are written to files
    static final int CONTENT_SIZE_LIMIT = 100 * 1024;

    static final int CONTENT_TRUNCATE_LIMIT = 100 * 1024;

    /**
     * Set by MessageServiceConnection; null before the first connection, after a disconnect, after
     * unbindMessageService and after a failed call, and addMessagesToModel falls back to
     * MessageDataModelServiceProxy whenever it is null.
     */
    private IMessageDataModelService messageDataModelService;

    public NoticeSyncAdapter(EasSyncService service) {
        super(service);
    }

    /**
     * Keeps messageDataModelService in step with the binding: set when the system connects the
     * service, cleared when the connection drops.
     */
    private class MessageServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Stub.asInterface turns the raw binder into the typed interface, wrapping it in a
            // proxy when the service runs in another process.
            messageDataModelService = IMessageDataModelService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Clearing the field makes later addMessagesToModel calls go through the proxy instead
            // of a dead binder.
            messageDataModelService = null;
        }

    }

    /**
     * Non-null only between bindMessageService and unbindMessageService; unbindMessageService
     * checks it, so a second unbind call does nothing.
     */
    private MessageServiceConnection messageServiceConnection;

    /**
     * This adapter reports itself enabled unconditionally.
     */
    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * Downloads the full body of one message by its server id and stores it on the local row
     * mailId. Server status 1 counts as success: the HTML body is saved, the loaded flag set to 1
     * and the push callback told status 0; any other status sends status 2. When the local row is
     * gone, or a network exception occurs, the callback hears nothing and the exception is only
     * printed.
     */
    @Override
    public void fetchMailBody(long mailId, String serverId) {
        MailService2 service = SyncApiManager.getInstance().getMailService();

        String accessToken = Account.getAccessToken(context);

        MailDetailRequestEntity request = new MailDetailRequestEntity(serverId, true);
        try {
            MailDetailReponseEntity response = service.getMailDetail(accessToken, request);
            if (response.status == 1) {
                EmailMessage message = EmailMessage.restoreWithId(context, mailId);
                if (null != message) {
                    // 解析正文
                    String bodyHtml = response.mail.bodyHTML;
                    message.mHtml = bodyHtml;
                    // Setting mFlagLoaded to 1 matches what toMessage stores for messages that
                    // arrived with a non-empty HTML body, so both paths leave a loaded message in
                    // the same state.
                    message.mFlagLoaded = 1;
                    // The row is written before the callback fires, so a listener that reads the
                    // message on status 0 already sees the body.
                    message.update(context);

                    try {
                        MailPushService.getPushCallback().notifyMailStatus(mailId, 0);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

            } else {
                // 解析失败
                try {
                    MailPushService.getPushCallback().notifyMailStatus(mailId, 2);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wipes this mailbox's local state: message rows and both the deleted and updated tracking
     * rows are selected by mailboxKey, the listener is reset, and attachment files for the account
     * and mailbox are removed from storage. applySyncResponse calls this when the server answers
     * with status 2.
     */
    @Override
    public void clearMailboxData() {

        resolver.delete(EmailContent.EmailMessage.CONTENT_URI, "mailboxKey=" + mailbox.mId, null);
        resolver.delete(EmailContent.EmailMessage.DELETED_CONTENT_URI,
                "mailboxKey=" + mailbox.mId, null);
        resolver.delete(EmailContent.EmailMessage.UPDATED_CONTENT_URI,
                "mailboxKey=" + mailbox.mId, null);
        listener.reset();
        AttachmentUris.deleteAllMailboxAttachmentFiles(context, account.mId, mailbox.mId);
    }

    /**
     * Left empty; notice data is applied through performSync and applySyncResponse instead.
     */
    @Override
    public void parseUpdate(Double ratio, SyncListener listener, boolean bFirstTime)
            throws IOException {

    }

    /**
     * convert a list of mail to list of message
     * @param response sync response holding the added mails
     * @return converted messages
     */
    private List<EmailMessage> convertAddedMails(SyncNoticeResponseEntity response) {

        // Builds the list of new messages from a sync response. A mail whose conversion throws,
        // for example one with a null summary that fails in toMessage, is logged and skipped, so
        // one bad item does not stop the rest of the sync. A null list from the response gives an
        // empty result.
        List<EmailMessage> dst = new ArrayList<EmailMessage>();

        List<Mail> toList = response.getAddedMails();
        Mail item;
        if (null != toList) {
            Iterator<Mail> it = toList.iterator();
            while (it.hasNext()) {
                item = it.next();
                EmailMessage msg;
                try {
                    msg = toMessage(item);
                    dst.add(msg);
                } catch (Exception e) {
                    LogUtil.log(TAG, "changeMail2Message failed, mail:" + item.toString());
                }
            }
        }
        return dst;
    }

    /**
     * Same conversion for load-more responses but without a per-item catch: one failing mail makes
     * the whole call throw, and since applyLoadMoreResponse converts before its retry block, that
     * exception leaves applyLoadMoreResponse directly without a smaller-window retry.
     */
    private List<EmailMessage> convertLoadMoreMails(LoadMoreMailsResponseEntity response) {
        List<EmailMessage> dst = new ArrayList<EmailMessage>();

        List<Mail> toList = response.getAddedItems();
        Mail item;
        if (null != toList) {
            Iterator<Mail> it = toList.iterator();
            while (it.hasNext()) {
                item = it.next();
                EmailMessage msg = toMessage(item);
                dst.add(msg);
            }
        }
        return dst;
    }

    /**
     * 对象转换: Mail-->EmailMessage
     */
    private EmailContent.EmailMessage toMessage(Mail src) {
        // Null input maps to null; callers pass items taken from server lists.
        if (null == src) {
            return null;
        }

        EmailMessage dst = new EmailMessage();
        // set data
        dst.mServerId = src.itemId;
        // Account and mailbox keys come from the adapter's current mailbox, not from the server
        // item, so the same converter serves whichever mailbox is being synced.
        dst.mAccountKey = mailbox.mAccountKey;
        dst.mMailboxKey = mailbox.mId;

        // strip trailing line breaks from the summary
        String brSlash = "\r\n";
        String snippet = src.summary;
        // Removes "\r\n" pairs only while one ends the string; the counter starts at length minus
        // 1 and drops by 2 per pair, stopping at 0 or below. Example: "Hi\r\n\r\n" (length 6,
        // counter 5) becomes "Hi\r\n" with counter 3, then "Hi" with counter 1, where lastIndexOf
        // finds no pair and the loop breaks. A lone trailing "\n" or "\r" is kept, and a null
        // summary throws here.
        int loop = snippet.length() - 1;
        int index;
        while (loop > 0) {
            index = snippet.lastIndexOf(brSlash);
            if (index < 0 || index != snippet.length() - brSlash.length()) {
                break;
            }

            loop -= 2;
            snippet = snippet.substring(0, index);
        }
        dst.mSnippet = snippet;

        dst.mSubject = src.subject;
        dst.mTimeStamp = src.date;

        dst.mMessageId = src.messageId;
        dst.mReferItemId = src.referItemId;
        dst.mSessionId = src.sessionId;

        dst.mMessageType = src.messageType;
        // Message type 1 forces content type 3 whatever the server sent; every other type keeps
        // the server's content type.
        if (src.messageType == 1) {
            dst.mContentType = 3;
        } else {
            dst.mContentType = src.contentType;
        }

        // Each address list is formatted only when present, so a missing list leaves that address
        // field at its default.
        if (null != src.from) {
            dst.mFrom = MailConverter.formatAddresses(src.from);
        }
        if (null != src.to) {
            dst.mTo = MailConverter.formatAddresses(src.to);
        }
        if (null != src.cc) {
            dst.mCc = MailConverter.formatAddresses(src.cc);
        }
        if (null != src.bcc) {
            dst.mBcc = MailConverter.formatAddresses(src.bcc);
        }
        if (null != src.replyTo) {
            dst.mReplyTo = MailConverter.formatAddresses(src.replyTo);
        }

        // Regular attachments and resources end up in the same mAttachments list, attachments
        // first and resources appended after them; either non-empty list sets mFlagAttachment.
        List<Attach> attachList = src.attachList;
        if (null != attachList && !attachList.isEmpty()) {
            dst.mFlagAttachment = true;
            dst.mAttachments = new ArrayList<EmailContent.Attachment>();
            for (Attach attach : attachList) {
                Attachment att = new Attachment();
                att.mAccountKey = account.mId;
                att.mAttachmentId = attach.id;
                att.mMessageKey = mailbox.mId;
                att.mLocation = attach.tempLocation;
                att.mContentId = attach.contentId;
                att.mFileName = attach.name;
                // The MIME type is derived from the file name by MailConverter, not taken from the
                // server item.
                att.mMimeType =  MailConverter.getMimeType(attach.name);
                att.mSize = attach.size;

                att.mImageWidth = attach.width;
                att.mImageHeight = attach.height;

                att.mVoiceDuration = attach.duration;
                att.mVoiceVolumes = attach.volumes;

                dst.mAttachments.add(att);
            }
        }
        List<Attach> resourceList = src.resourceList;
        if (null != resourceList && !resourceList.isEmpty()) {
            dst.mFlagAttachment = true;
            // Reuses the list created for regular attachments, so resources are appended to it
            // rather than replacing it.
            if (null == dst.mAttachments) {
                dst.mAttachments = new ArrayList<EmailContent.Attachment>();
            }
            for (Attach attach : resourceList) {
                Attachment att = new Attachment();
                att.mAccountKey = account.mId;
                att.mAttachmentId = attach.id;
                att.mMessageKey = mailbox.mId;
                att.mLocation = attach.tempLocation;
                att.mContentId = attach.contentId;
                att.mFileName = attach.name;
                att.mMimeType =  MailConverter.getMimeType(attach.name);
                att.mSize = attach.size;

                att.mImageWidth = attach.width;
                att.mImageHeight = attach.height;

                att.mVoiceDuration = attach.duration;
                att.mVoiceVolumes = attach.volumes;

                dst.mAttachments.add(att);
            }

        }

        dst.mHtml = src.bodyHTML;
        // The loaded flag is 1 exactly when an HTML body came with the item; a message stored with
        // 0 can later get its body through fetchMailBody.
        if (!TextUtils.isEmpty(src.bodyHTML)) {
            dst.mFlagLoaded = 1;
        } else {
            dst.mFlagLoaded = 0;
        }
        dst.mFlagRead = src.read;

        // Flags are built from the whole server item by MailConverter; the update paths later OR
        // these bits into those already stored on the row.
        dst.mFlags = MailConverter.buildFlags(src);

        if (null != src.calendar) {
            dst.mMeetingInfo = src.calendar.getMeetingInfo();
        }

        // build extra from resp mask
        dst.mNoticeMask = "{\"mask\":" + src.mask + "}";

        // The notice mask above is wrapped in a one-field JSON object; for example a mask of 3
        // gives {"mask":3}.
        return dst;
    }

    /**
     * 对象转换: Mail-->EmailMessage
     */
    private EmailContent.EmailMessage toChangeMessage(Mail src) {
        // Builds a sparse message for items the server reports as changed: strings are copied only
        // when non-empty, the date only when positive, and the message and content types only when
        // non-zero, so absent server values stay at the message's defaults. Unlike toMessage it
        // keeps the summary as sent, without stripping trailing line breaks, and type 1 does not
        // force a content type. Body, loaded flag, read state, flags and notice mask are set in
        // every case.
        if (null == src) {
            return null;
        }

        EmailMessage dst = new EmailMessage();
        // set data

        if (!TextUtils.isEmpty(src.itemId)) {
            dst.mServerId = src.itemId;
        }
        dst.mAccountKey = mailbox.mAccountKey;
        dst.mMailboxKey = mailbox.mId;

        if (!TextUtils.isEmpty(src.summary)) {
            dst.mSnippet = src.summary;
        }

        if (!TextUtils.isEmpty(src.subject)) {
            dst.mSubject = src.subject;
        }
        if (src.date > 0) {
            dst.mTimeStamp = src.date;
        }

        if (!TextUtils.isEmpty(src.messageId)) {
            dst.mMessageId = src.messageId;
        }
        if (!TextUtils.isEmpty(src.referItemId)) {
            dst.mReferItemId = src.referItemId;
        }
        if (!TextUtils.isEmpty(src.sessionId)) {
            dst.mSessionId = src.sessionId;
        }

        if (src.messageType != 0) {
            dst.mMessageType = src.messageType;
        }
        if (src.contentType != 0) {
            dst.mContentType = src.contentType;
        }

        if (null != src.from) {
            dst.mFrom = MailConverter.formatAddresses(src.from);
        }
        if (null != src.to) {
            dst.mTo = MailConverter.formatAddresses(src.to);
        }
        if (null != src.cc) {
            dst.mCc = MailConverter.formatAddresses(src.cc);
        }
        if (null != src.bcc) {
            dst.mBcc = MailConverter.formatAddresses(src.bcc);
        }
        if (null != src.replyTo) {
            dst.mReplyTo = MailConverter.formatAddresses(src.replyTo);
        }

        List<Attach> attachList = src.attachList;
        if (null != attachList && !attachList.isEmpty()) {
            dst.mFlagAttachment = true;
            dst.mAttachments = new ArrayList<EmailContent.Attachment>();
            for (Attach attach : attachList) {
                Attachment att = new Attachment();
                att.mAccountKey = account.mId;
                att.mAttachmentId = attach.id;
                att.mMessageKey = mailbox.mId;
                att.mLocation = attach.tempLocation;
                att.mFileName = attach.name;
                att.mMimeType =  MailConverter.getMimeType(attach.name);
                att.mSize = attach.size;

                att.mImageWidth = attach.width;
                att.mImageHeight = attach.height;

                att.mVoiceDuration = attach.duration;
                att.mVoiceVolumes = attach.volumes;

                dst.mAttachments.add(att);
            }
        }
        List<Attach> resourceList = src.resourceList;
        if (null != resourceList && !resourceList.isEmpty()) {
            dst.mFlagAttachment = true;
            dst.mAttachments = new ArrayList<EmailContent.Attachment>();
            for (Attach attach : resourceList) {
                Attachment att = new Attachment();
                att.mAccountKey = account.mId;
                att.mAttachmentId = attach.id;
                att.mMessageKey = mailbox.mId;
                att.mLocation = attach.tempLocation;
                att.mContentId = attach.contentId;
                att.mFileName = attach.name;
                att.mMimeType =  MailConverter.getMimeType(attach.name);
                att.mSize = attach.size;

                att.mImageWidth = attach.width;
                att.mImageHeight = attach.height;

                att.mVoiceDuration = attach.duration;
                att.mVoiceVolumes = attach.volumes;

                dst.mAttachments.add(att);
            }
        }

        dst.mHtml = src.bodyHTML;
        if (!TextUtils.isEmpty(src.bodyHTML)) {
            dst.mFlagLoaded = 1;
        } else {
            dst.mFlagLoaded = 0;
        }
        dst.mFlagRead = src.read;

        dst.mFlags = MailConverter.buildFlags(src);

        if (null != src.calendar) {
            dst.mMeetingInfo = src.calendar.getMeetingInfo();
        }

        // build extra from resp mask
        dst.mNoticeMask = "{\"mask\":" + src.mask + "}";

        return dst;
    }

    /**
     * Parse loadmore result.
     * @param response load more response
     * @param numWindowCount number of operations per batch
     */
    public void applyLoadMoreResponse(LoadMoreMailsResponseEntity response, int numWindowCount)
            throws Exception {
        // Writes a page of older mails from a load-more request, applying numWindowCount
        // operations per applyBatch call. An invalid response is only logged. Mails are matched to
        // local rows by server id, and in the sent mailbox also by messageId, then updated in
        // place or inserted.
        if (!response.isValideResponse()) {
            listener.log("parserLoadMoreResponseEntity invalide reponse for syncKey is null");
            return;
        }

        // change new syncyKey.
        String newSyncKey = response.syncKey;
        // The new sync key is kept only in the in-memory mailbox; the mailbox row update below
        // writes just messageOldestServerId.
        if (!newSyncKey.equals(mailbox.mSyncKey)) {
            mailbox.mSyncKey = newSyncKey;
        }
        if (null != response.messageOldestServerId) {
            mailbox.mMessageOldestServerId = response.messageOldestServerId;
        }

        // Conversion runs outside the retry block, so a failing mail throws straight to the
        // caller.
        List<EmailMessage> addMails = convertLoadMoreMails(response);
        // messages matched to an existing local message by messageId
        List<EmailMessage> localAddMails = new ArrayList<EmailContent.EmailMessage>();
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        // Keyed by server id because new rows have no local id until the batch is applied;
        // saveBodiesToFiles resolves the ids afterwards.
        HashMap<String, String> htmlBodiesList = new HashMap<String, String>(); // assign body data 
        HashMap<String, String> textBodiesList = new HashMap<String, String>();
        HashMap<Long, String> localHtmlBodiesList = new HashMap<Long, String>(); // assign body data 
        HashMap<Long, String> localTextBodiesList = new HashMap<Long, String>();
        // All writes for the page run while holding the listener's lock, so they do not interleave
        // with other code using the same lock; the recursive retry re-enters this lock, which Java
        // monitors allow.
        synchronized (listener.getLock()) {
            try { // 添加邮件
                for (EmailContent.EmailMessage addMail : addMails) {
                    //client msg body data transform control begin
                    if (null != addMail.mText && addMail.mText.length() > CONTENT_SIZE_LIMIT) {
                        // A body longer than CONTENT_SIZE_LIMIT (102,400 characters) is kept whole
                        // in the map and cut to its first 512 characters for the row. Example: a
                        // 150,000-character HTML body stores 512 characters in the column and all
                        // 150,000 in the file written after the batch.
                        textBodiesList.put(addMail.mServerId, addMail.mText);
                        addMail.mText = addMail.mText
                                .substring(0, 512);
                    }
                    if (null != addMail.mHtml && addMail.mHtml.length() > CONTENT_SIZE_LIMIT) {
                        htmlBodiesList.put(addMail.mServerId, addMail.mHtml);
                        addMail.mHtml = addMail.mHtml
                                .substring(0, 512);
                    }
                    //client msg body data transform control end
                    EmailMessage emailMessage = EmailContent.EmailMessage.restoreWithServerId(
                            context, addMail.mServerId);

                    // Found by server id: the row is updated. Not found: in the sent mailbox a row
                    // with the same messageId in this mailbox is merged instead of inserting a
                    // second copy; elsewhere, or when no such row exists, a new row is inserted.
                    if (null == emailMessage) {
                        log(mailbox.mDisplayName,
                                " add: msg is not fond in local db: serverId = "
                                        + addMail.mServerId + "Mailbox name ="
                                        + mailbox.mDisplayName);

                        if (mailbox.mType == Mailbox.TYPE_SENT) {
                            if (null != addMail.mMessageId
                                    && !TextUtils.isEmpty(addMail.mMessageId)) {
                                emailMessage = EmailContent.EmailMessage.restoreWithMessageId(
                                        context, addMail.mMessageId, mailbox.mId);
                            }
                            if (emailMessage != null) {
                                log(mailbox.mDisplayName, " add: msg is fond in local db: messageId = "
                                        + addMail.mMessageId);
                                ContentValues cv = addMail.toContentValues();
                                // Flags are ORed so bits already on the local row survive; for
                                // example stored 0x4 and server 0x1 give 0x5.
                                cv.put(
                                        "flags",
                                        emailMessage.mFlags | addMail.mFlags);

                                operationList.add(ContentProviderOperation
                                        .newUpdate(
                                                ContentUris.withAppendedId(
                                                        EmailContent.EmailMessage.CONTENT_URI,
                                                        emailMessage.mId)).withValues(cv).build());
                                //Update view model
                                MessageDataModelServiceProxy
                                        .getMessageDataModelService()
                                        .updateMessage(emailMessage.mServerId,
                                                new ShortMessage(addMail), true);
                                // Marks mails already passed to the model through updateMessage,
                                // so they are not announced again as new below.
                                localAddMails.add(addMail);
                            } else {
                                addMail.addInsertOperation(operationList);
                            }
                        } else {

                            addMail.addInsertOperation(operationList);
                        }
                    } else {
                        ContentValues cv = addMail.toContentValues();
                        cv.put("flags", emailMessage.mFlags
                                | addMail.mFlags);
                        operationList.add(ContentProviderOperation
                                .newUpdate(
                                        ContentUris.withAppendedId(
                                                EmailContent.EmailMessage.CONTENT_URI,
                                                emailMessage.mId)).withValues(cv).build());

                    }

                    // 批量提交
                    if (operationList.size() >= numWindowCount) {
                        // Flushes whenever the list reaches the window. Rows from earlier flushes
                        // stay written if a later flush fails; the retry then finds them by server
                        // id and takes the update path rather than inserting them again.
                        resolver.applyBatch("com.alibaba.aliedu.provider", operationList);
                        operationList.clear();
                    }
                }
                // change loadmore leftcount remote
                ContentValues cv = new ContentValues();
                // The mailbox update rides in the last batch, after every message operation.
                cv.put("messageOldestServerId", mailbox.mMessageOldestServerId);

                operationList.add(ContentProviderOperation.newUpdate(
                        ContentUris.withAppendedId(
                                Mailbox.CONTENT_URI, mailbox.mId))
                        .withValues(cv).build());

                // Mailboxes of type 8 are written to the database but not announced to the model.
                if (8 != mailbox.mType) {
                    // 4. 通知modelservice
                    List<ShortMessage> messages = new ArrayList<ShortMessage>();
                    for (EmailMessage message : addMails) {
                        // localAddMails holds the same objects taken from addMails, so merged
                        // mails are left out of the notices.
                        if (!localAddMails.contains(message)) {
                            messages.add(new ShortMessage(message));
                        }
                    }
                    LogUtil.log("MESSAGE_PUSH_NOTIFY_" + TAG, "parseLoadMore notice new message size="+messages.size());
                    if (messages.size() > 0) {
                        // The model is told before the final batch is applied.
                        addMessagesToModel(messages);
                    }
                }
                // Applies the remaining operations plus the mailbox update, even when there are
                // fewer than numWindowCount.
                resolver.applyBatch("com.alibaba.aliedu.provider", operationList);
                //LocalBody data Restore begin
                if (!htmlBodiesList.isEmpty()) {
                    // Body files are written only after every row exists, because
                    // saveBodiesToFiles finds each row by server id and names the file after its
                    // local id.
                    saveBodiesToFiles(htmlBodiesList, "Html");
                    htmlBodiesList.clear();
                }
                if (!textBodiesList.isEmpty()) {
                    saveBodiesToFiles(textBodiesList, "Text");
                    textBodiesList.clear();
                }
                //LocalBody data Restore end
                if (!localHtmlBodiesList.isEmpty()) {
                    localHtmlBodiesList.clear();
                }
                if (!localTextBodiesList.isEmpty()) {
                    localTextBodiesList.clear();
                }

            } catch (Exception e) {
                // Any failure reruns the whole page with half the window. Example: 50 fails, then
                // 25, 12, 6 and 3 are tried; when 3 fails the next pivot is 1 and the exception is
                // rethrown, so an attempt at window 2 or 3 is always the last.
                Log.w(TAG, "Transaction failed on fetched message; retrying...");

                int pivot = numWindowCount / 2;
                // if the smallest window size is already too big. fail the sync.
                if (pivot == 0 || pivot == 1) {
                    Log.w(TAG, "Transaction failed applying batch. smallest possible batch.");
                    throw e;
                }

                // start the recall.
                applyLoadMoreResponse(response, pivot);
                return;
            }
        }
    }

    /**
     * parse sync result.
     *
     * @param response sync response
     * @param numWindowCount number of operations per batch
     * @return if need continue to sync more.
     * @throws Exception
     */
    public boolean applySyncResponse(SyncNoticeResponseEntity response, int numWindowCount)
            throws Exception {

        // Applies one sync response and returns whether the server reported more changes. It
        // returns false without writing anything for an invalid response, a result code other than
        // 200, or a sync key equal to the stored one. Otherwise it applies deletions, read
        // changes, content changes and additions in that order, flushing every numWindowCount
        // operations, then saves the new key in the final batch.
        if (!response.isValideResponse()) {
            listener.log("parserResponseEntity invalide reponse for syncKey is null");
            return false;
        }

        if (response.resutCode != 200) {
            listener.log("chat sync failed, result code = " + response.resutCode + ", msg = "
                    + response.resultMsg);
            return false;
        }

        boolean needSyncNextState = response.getMore(); // 此状态用于判断本次sync是否还要下一次更新的sync

        // Status 2 empties this mailbox and clears the model, then processing goes on with the key
        // and items carried by the same response.
        if (response.status == 2) { // bad sync key. failed.
            listener.log("Bad sync key; RESET and delete data");
            LogUtil.log("MESSAGE_PUSH_NOTIFY_"+TAG, " force full sync is needed, token bad sync key");
            // Delete any PIM data associated with this mailbox
            clearMailboxData();
            try {
                MessageDataModelServiceProxy.getMessageDataModelService().clear(1);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        log("notice parseResponseEntitiy from server syncKey = " + response.syncKey
                + ", local syncKey = " + mailbox.mSyncKey);
        LogUtil.log("MESSAGE_PUSH_NOTIFY_"+TAG, "notice parseResponseEntitiy from server syncKey = " + response.syncKey
                + ", local syncKey = " + mailbox.mSyncKey);

        // An unchanged key means nothing new; the method then returns false without touching the
        // database.
        if (!response.syncKey.equals(mailbox.mSyncKey)) {
            // no matter how it is, change new syncyKey.
            String newSyncKey = response.syncKey;
            // Kept so the failure path can put it back: without that, the retry would find the new
            // key already in the mailbox, fail the key check above and skip the whole response.
            String oldSyncKey = mailbox.mSyncKey;
            mailbox.mSyncKey = newSyncKey;
            if (null != response.messageOldestServerId) {
                mailbox.mMessageOldestServerId = response.messageOldestServerId;
            }

            // Items that fail to convert are skipped here and never reach the database.
            List<EmailMessage> addMails = convertAddedMails(response);

            ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
            ArrayList<Long> addedMessageList = new ArrayList<Long>();
            HashMap<String, String> htmlBodiesList = new HashMap<String, String>(); // assign body data 
            HashMap<String, String> textBodiesList = new HashMap<String, String>();
            HashMap<Long, String> localHtmlBodiesList = new HashMap<Long, String>(); // assign body data 
            HashMap<Long, String> localTextBodiesList = new HashMap<Long, String>();
            synchronized (listener.getLock()) {
                try {
                    // 删除邮件
                    List<Mail> deletedMails = response.getDeletedMails();
                    // For each deleted server item that exists locally, the model is told first, a
                    // delete operation is queued, and its attachment files are removed at once
                    // rather than with the batch, so the files are gone even if that batch later
                    // fails. Items with no local row are logged and skipped.
                    if (null != deletedMails) {

                        Iterator<Mail> it = deletedMails.iterator();
                        while (it.hasNext()) {
                            Mail mail = it.next(); //服务器端maiil
                            String notificationServerId = mail.itemId;
                            EmailMessage msg = EmailContent.EmailMessage.restoreWithServerId(context,
                                            mail.itemId); //服务器端mail对应的本地mail

                            if (null == msg) {
                                log(mailbox.mDisplayName,
                                        " deleting: msg is not fond in local db: serverId = "
                                                + mail.itemId);
                                continue;
                            }
                            // The type is read before the row is deleted because the model call
                            // needs it.
                            int msgType = msg.mMessageType;

                            // push msg delete done to view model
                            MessageDataModelServiceProxy.getMessageDataModelService().reomveMessage(
                                    notificationServerId, msgType);

                            operationList.add(ContentProviderOperation.newDelete(
                                    ContentUris.withAppendedId(
                                            EmailContent.EmailMessage.CONTENT_URI, msg.mId)).build());
                            // delete attachments.
                            AttachmentUris.deleteAttachmentsForMessage(context, account.mId, msg.mId);

                            // 批量提交
                            if (operationList.size() >= numWindowCount) {
                                resolver.applyBatch("com.alibaba.aliedu.provider", operationList);
                                operationList.clear();
                            }
                        }

                        deletedMails.clear();
                    }

                    // 已读/未读 变化
                    List<Mail> changedReadMails = response.getChangeReadMails();
                    // Read-state changes update only the flagRead column and tell the model the
                    // new value.
                    if (null != changedReadMails) {
                        if (!changedReadMails.isEmpty()) {
                            Iterator<Mail> it = changedReadMails.iterator();
                            while (it.hasNext()) {
                                Mail mail = it.next();
                                EmailMessage msg = EmailContent.EmailMessage.restoreWithServerId(context,
                                                mail.itemId);
                                if (null == msg) {
                                    log(mailbox.mDisplayName,
                                            " changedReadMails: msg is not fond in local db: serverId = "
                                                    + mail.itemId);
                                    continue;
                                }

                                ContentValues cv = new ContentValues();
                                // Updating the in-memory message lets the model call below use the
                                // new read value.
                                msg.mFlagRead = mail.read;
                                cv.put("flagRead", mail.read);

                                operationList.add(ContentProviderOperation.newUpdate(
                                        ContentUris.withAppendedId(
                                                EmailContent.EmailMessage.CONTENT_URI, msg.mId))
                                        .withValues(cv).build());
                                // 通知modelservie修改read值
                                MessageDataModelServiceProxy.getMessageDataModelService()
                                        .modifyMessageReadFlag(msg.mServerId,
                                                msg.mFlagRead ? 1 : 0, msg.mMessageType, true);

                                // 批量提交
                                if (operationList.size() >= numWindowCount) {
                                    resolver.applyBatch("com.alibaba.aliedu.provider", operationList);
                                    operationList.clear();
                                }
                            }
                            changedReadMails.clear();
                        }
                    }

                    // 更新邮件内容
                    List<Mail> changeMails = response.getChangeMails();
                    // Content changes: the sparse message from toChangeMessage supplies the
                    // columns to update, and an empty set of values queues no operation. The model
                    // is still told the read flag and type taken from the server item.
                    if (null != changeMails) {
                        if (!changeMails.isEmpty()) {
                            Iterator<Mail> it = changeMails.iterator();
                            while (it.hasNext()) {
                                Mail mail = it.next();
                                EmailMessage msg = EmailContent.EmailMessage.restoreWithServerId(context,
                                                mail.itemId);
                                if (null == msg) {
                                    log(mailbox.mDisplayName,
                                            " getChangeMails:  msg is not fond : serverId = " + mail.itemId);
                                    continue;
                                }

                                EmailMessage newMsg = toChangeMessage(mail);

                                ContentValues cv = null;
                                if (null != newMsg) {
                                    cv = newMsg.toContentValues();
                                }

                                // newMsg cannot be null here: toChangeMessage returns null only
                                // for a null mail, which would already have failed when its itemId
                                // was read.
                                if (null != cv && cv.size() > 0) {
                                    operationList.add(ContentProviderOperation.newUpdate(
                                            ContentUris.withAppendedId(
                                                    EmailContent.EmailMessage.CONTENT_URI, msg.mId))
                                            .withValues(cv).build());
                                }
                                // 通知modelservie修改read值
                                MessageDataModelServiceProxy.getMessageDataModelService()
                                        .modifyMessageReadFlag(msg.mServerId,
                                                newMsg.mFlagRead ? 1 : 0, newMsg.mMessageType, true);

                                // 批量提交
                                if (operationList.size() >= numWindowCount) {
                                    resolver.applyBatch("com.alibaba.aliedu.provider", operationList);
                                    operationList.clear();
                                }
                            }
                            changeMails.clear();
                        }

                    }

                    // Model notifications are buffered and sent in groups of 10.
                    List<ShortMessage> shortMessages = new ArrayList<ShortMessage>();
                    // 添加邮件
                    List<EmailMessage> addedMessages = new ArrayList<EmailMessage>();
                    for (EmailContent.EmailMessage addMail : addMails) {

                        if (null != addMail.mText
                                && addMail.mText.length() > CONTENT_SIZE_LIMIT) {
                            // Same split as in applyLoadMoreResponse: 512 characters stay on the
                            // row and the full body goes to a file once the rows are written.
                            textBodiesList.put(addMail.mServerId, addMail.mText);
                            // leave 512 length for view show
                            addMail.mText = addMail.mText.substring(0,
                                    512);
                        }
                        if (null != addMail.mHtml
                                && addMail.mHtml.length() > CONTENT_SIZE_LIMIT) {
                            htmlBodiesList.put(addMail.mServerId, addMail.mHtml);
                            addMail.mHtml = addMail.mHtml
                                    .substring(0, 512);
                        }
                        // 查询本地数据库里是否已经存在
                        EmailMessage emailMessage = EmailContent.EmailMessage.restoreWithServerId(
                                context, addMail.mServerId);
                        // Same lookup order as in applyLoadMoreResponse, with an extra replacement
                        // step outside the sent mailbox.
                        if (null == emailMessage) {
                            log(mailbox.mDisplayName,
                                    " add: msg is not fond in local db: serverId = "
                                            + addMail.mServerId + "Mailbox name ="
                                            + mailbox.mDisplayName);

                            if (mailbox.mType == Mailbox.TYPE_SENT) {
                                if (null != addMail.mMessageId
                                        && !TextUtils.isEmpty(addMail.mMessageId)) {
                                    emailMessage = EmailContent.EmailMessage.restoreWithMessageId(
                                            context, addMail.mMessageId, mailbox.mId);
                                }
                                if (emailMessage != null) {
                                    log(mailbox.mDisplayName,
                                            " add: msg is fond in local db: messageId = "
                                                    + addMail.mMessageId);
                                    ContentValues cv = addMail.toContentValues();
                                    cv.put(
                                            "flags",
                                            emailMessage.mFlags | addMail.mFlags);

                                    operationList
                                            .add(ContentProviderOperation
                                                    .newUpdate(
                                                            ContentUris.withAppendedId(
                                                                    EmailContent.EmailMessage.CONTENT_URI,
                                                                    emailMessage.mId)).withValues(cv)
                                                    .build());
                                    //Update view model
                                    MessageDataModelServiceProxy
                                            .getMessageDataModelService()
                                            .updateMessage(emailMessage.mServerId,
                                                    new ShortMessage(addMail), true);
                                    // Mails merged into an existing sent row are already updated
                                    // in the model, so they are excluded from the new-message
                                    // notices.
                                    addedMessages.add(addMail);
                                } else {
                                    addMail.addInsertOperation(operationList);
                                }

                            } else {
                                // replace a local message stored under the messageId as its server id,
                                // keeping its timestamp and attachment locations
                                Cursor cursor = null;
                                // Outside the sent mailbox, a row whose messageId and syncServerId
                                // both equal the new mail's messageId is replaced: its timestamp
                                // and attachment file locations carry over to the new message, the
                                // old row is deleted and the new one inserted under the server id.
                                // Example: a row stored with messageId "m1" and server id "m1"
                                // gives way to the server item with id "s9" and messageId "m1".
                                try {
                                    if (addMail.mMessageId != null) {
                                        cursor = resolver.query(EmailContent.EmailMessage.CONTENT_URI,
                                                new String[] { "_id" }, "messageId=? AND syncServerId=?",
                                                new String[] { addMail.mMessageId, addMail.mMessageId }, null);
                                    }
                                    if (cursor != null && cursor.moveToNext()) {
                                        EmailMessage existing = EmailContent.EmailMessage.restoreWithServerId(
                                                context, addMail.mMessageId);
                                        if (existing != null) {
                                            addMail.mTimeStamp = existing.mTimeStamp;
                                            EmailContent.Attachment[] attachments = EmailContent.Attachment
                                                    .restoreAttachmentsWithMessageId(context, existing.mId);
                                            List<EmailContent.Attachment> newAttachments = addMail.mAttachments;
                                            // Locations are copied by position, so this relies on
                                            // the new mail having a non-null attachment list at
                                            // least as long as the stored array, in the same
                                            // order.
                                            int length = attachments.length;
                                            for (int i = 0; i < length; i++) {
                                                newAttachments.get(i).mLocation = attachments[i].mLocation;
                                            }
                                        }
                                        // The deleted row is the one the query matched, read from
                                        // column 0 of the "_id" projection.
                                        long localId = cursor.getLong(0);
                                        operationList.add(ContentProviderOperation.newDelete(
                                                ContentUris.withAppendedId(
                                                        EmailContent.EmailMessage.CONTENT_URI, localId)).build());
                                        if (existing != null) {
                                            LogUtil.log("MESSAGE_PUSH_NOTIFY_" + TAG,
                                                    "delete messageId = " + localId + ", local id = "
                                                            + existing.mId + ", local = " + existing);
                                            listener.log(TAG, "delete messageId = " + localId
                                                    + ", local id = " + existing.mId + ", local = " + existing);
                                        }
                                    }
                                } finally {
                                    // Closed in finally so the cursor is released even when the
                                    // lookup above throws.
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                }
                                // The insert is queued after any delete of the old row, so the two
                                // run in that order, in the same batch or across consecutive ones.
                                addMail.addInsertOperation(operationList);

                            }

                        } else { // 邮件已经存在，update数据库

                            // An existing row is updated with the server values, flags ORed as in
                            // the sent-mailbox case.
                            ContentValues cv = addMail.toContentValues();
                            cv.put(
                                    "flags",
                                    emailMessage.mFlags | addMail.mFlags);
                            operationList.add(ContentProviderOperation
                                    .newUpdate(
                                            ContentUris.withAppendedId(
                                                    EmailContent.EmailMessage.CONTENT_URI,
                                                    emailMessage.mId)).withValues(cv).build());

                        }

                        // Example: 23 new mails in a mailbox not of type 8 send groups of 10 and
                        // 10 here and the last 3 after the loop. Each group is copied before the
                        // buffer is cleared, so clearing does not change the list handed to the
                        // model.
                        if (8 != mailbox.mType && !addedMessages.contains(addMail)) {
                            shortMessages.add(new ShortMessage(addMail));
                            if(shortMessages.size()>=10){
                                ArrayList<ShortMessage> messages = new ArrayList<ShortMessage>();
                                messages.addAll(shortMessages);
                                addMessagesToModel(messages);
                                shortMessages.clear();
                            }
                        }

                        // 批量提交
                        if (operationList.size() >= numWindowCount) {
                            resolver.applyBatch("com.alibaba.aliedu.provider", operationList);
                            operationList.clear();
                        }
                    }
                    // change new syncyKey.
                    ContentValues cv = new ContentValues();
                    // The new sync key and oldest server id go into the final batch, so the key is
                    // stored only after every operation queued before it has been applied.
                    cv.put("syncKey", mailbox.mSyncKey);
                    cv.put("messageOldestServerId", mailbox.mMessageOldestServerId);
                    operationList.add(ContentProviderOperation.newUpdate(
                            ContentUris.withAppendedId(
                                    Mailbox.CONTENT_URI, mailbox.mId))
                            .withValues(cv).build());
                    // Remaining notices go to the model before the final batch is applied.
                    if(8 != mailbox.mType && shortMessages.size()>0 ){
                    addMessagesToModel(shortMessages);
                    }
                    // 提交
                    resolver.applyBatch("com.alibaba.aliedu.provider", operationList);
                    log(mailbox.mDisplayName, " SyncKey saved as: ", mailbox.mSyncKey);

                    // Body files are written after the final batch, when every new row has a local
                    // id to name its file.
                    if (null != htmlBodiesList && !htmlBodiesList.isEmpty()) {
                        saveBodiesToFiles(htmlBodiesList, "Html");
                        htmlBodiesList.clear();
                    }

                    if (null != textBodiesList && !textBodiesList.isEmpty()) {
                        saveBodiesToFiles(textBodiesList, "Text");
                        textBodiesList.clear();
                    }
                    for (Long localid : addedMessageList) {
                        if (null != localHtmlBodiesList && !localHtmlBodiesList.isEmpty()) {
                            saveBodyForMessage(localHtmlBodiesList, localid, "Html");
                        }
                        if (null != localTextBodiesList && !localTextBodiesList.isEmpty()) {
                            saveBodyForMessage(localTextBodiesList, localid, "Text");
                        }
                        MailPushService.getPushCallback().notifyMailStatus(localid, 0);
                    }
                    if (null != localHtmlBodiesList && !localHtmlBodiesList.isEmpty()) {
                        localHtmlBodiesList.clear();
                    }
                    if (null != localTextBodiesList && !localTextBodiesList.isEmpty()) {
                        localTextBodiesList.clear();
                    }
                } catch (Exception e) {
                    // Same halving as in applyLoadMoreResponse: 50, 25, 12, 6, 3, then the
                    // exception is rethrown.
                    Log.w(TAG, "Transaction failed on fetched message; retrying...");

                    int pivot = numWindowCount / 2;
                    // if the smallest window size is already too big. fail the sync.
                    if (pivot == 0 || pivot == 1) {
                        Log.w(TAG, "Transaction failed applying batch. smallest possible batch.");
                        throw e;
                    }

                    // start the recall.
                    log("notice parserResponseEntity failed, recall parserResponseEntity");
                    // Restoring the old key lets the retry pass the key check and reapply the
                    // response; rows written by earlier flushes are found by server id and
                    // updated.
                    mailbox.mSyncKey = oldSyncKey;
                    return applySyncResponse(response, pivot);
                }
            }

            // Returned only after the response was applied; it repeats the server's more flag.
            return needSyncNextState;
        }

        // Reached only when the server key matched the stored one.
        return false;
    }

    /**
     * join server ids into a string
     * @param lMsgs messages to join
     * @return joint ids
     */
    private String joinServerIds(List<ShortMessage> lMsgs) {
        StringBuffer sb = new StringBuffer();
        for (ShortMessage msg : lMsgs) {
            sb.append(msg.mServerId);
        }
        return sb.toString();
    }

    /**
     * Returns a cursor based on a server message id and a mailbox.
     * @param id server id
     * @param projection columns to query
     * @return cursor over the matching messages
     */
    private Cursor queryByServerId(String id, String[] projection) {
        // Looks up message rows with a given server id in this mailbox only. A null cursor throws
        // QueryFailedException; more than one match is only logged and callers read the first row.
        // The caller must close the cursor.
        SERVER_ID_ARGS[0] = id;
        SERVER_ID_ARGS[1] = String.valueOf(mailbox.mId);

        Cursor cursor;
        cursor = resolver.query(EmailContent.EmailMessage.CONTENT_URI, projection,
                "syncServerId=? and mailboxKey=?", SERVER_ID_ARGS, null);
        if (cursor == null) {
            throw new QueryFailedException();
        }
        if (cursor.getCount() > 1) {
            log("Multiple messages with the same serverId/mailbox: " + id);
        }
        return cursor;
    }

    /**
     * Writes each oversized body to a file and records it. Each row is found by server id; a
     * server id with no row in this mailbox is skipped. The cursor is closed in finally even if
     * writing or recording throws.
     */
    private void saveBodiesToFiles(HashMap<String, String> addedMessageList, String type) {
        Set<String> keylist = addedMessageList.keySet();
        if (!keylist.isEmpty()) {
            for (String key : keylist) {
                // A null cursor throws QueryFailedException here, which ends the loop for the
                // remaining keys.
                Cursor c = queryByServerId(key, EmailContent.ID_PROJECTION);

                try {
                    if (c.moveToFirst()) {
                         // The id is read as text and parsed, then used both to name the file and
                         // as the record's message id.
                         String localid = c.getString(0);
                        String filePath = saveContentToFile(addedMessageList.get(key),
                                Long.parseLong(localid));
                        saveBodyRecord(Long.parseLong(localid), filePath, type);
                    }
                } finally {
                    c.close();
                }
            }
        }
    }

    /**
     * save content for a mail to a file
     * @param addedMessageList contents keyed by local message id
     */
    private void saveBodyForMessage(HashMap<Long, String> addedMessageList, Long key, String type) {

        // Saves the body for one local id; a missing or null entry is logged and nothing is
        // written.
        if (addedMessageList.get(key) == null) {
            Log.e(TAG, "before saveContentToFile content is null");
            return;
        }
        String filePath = saveContentToFile(addedMessageList.get(key), key);
        saveBodyRecord(key, filePath, type);
    }

    /**
     * Records where a body file lives. A null path, which saveContentToFile returns for null
     * content or a failed write, records nothing. The update passes only values (message id, path
     * and type), with no selection.
     */
    private void saveBodyRecord(Long key, String filePath, String type) {
        // record body file info

        if (null != filePath) {
            
            ContentValues values = new ContentValues();
            Uri BODY_FILE_URI = EmailContent.BODY_FILE_URI;
            values.put("msgID", key);
            values.put("filePath", filePath);
            values.put("type", type);
            Log.e(TAG, "RemoteException: path=" + filePath);
            resolver.update(BODY_FILE_URI, values, null, null);
        }
    }

    /**
     * Writes content to a file named after the local id in the app's external cache directory and
     * returns its absolute path, or null for null content or any write error. Example: id 42 gives
     * "<cache dir>/42". The string is encoded with the platform default charset, and an existing
     * file of that name is overwritten.
     */
    private String saveContentToFile(String content, long key) {
        String path = null;
        if (null != content) {
            path = context.getExternalCacheDir().getAbsolutePath() + "/" + Long.toString(key);
            byte[] contentBytes = content.getBytes();
            BufferedOutputStream bos = null;
            try {
                File file = new File(path);

                FileOutputStream fos = new FileOutputStream(file);
                bos = new BufferedOutputStream(fos);
                bos.write(contentBytes);
            } catch (Exception e) {
                Log.e(TAG, "saveContentToFile Exception:" + e.toString());
                path = null;
            } finally {
                // Closing the buffered stream flushes it and closes the file stream under it; a
                // close failure is logged but the path is still returned.
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e1) {
                        Log.e(TAG, "saveContentToFile Exception finally:" + e1.toString());
                    }
                }
            }
        } else {
            Log.e(TAG, "saveContentToFile content is null");
        }
        return path;
    }

    /**
     * This name appears in performSync's log line.
     */
    @Override
    public String getSyncName() {
        return "Notice";
    }

    /**
     * Adds delete operations for the pending entries of DeletedMessages and
     * UpdatedMessages.
     * @param operations operation list to add to
     */
    private void addPendingDeletes(ArrayList<ContentProviderOperation> operations) {
        // Deletes only tracking rows in the deleted and updated tables, by their ids; the message
        // rows themselves are handled by deleteFlaggedMessages' own selection.
        for (Long id : pendingDeleteIds) {
            operations.add(ContentProviderOperation.newDelete(
                    ContentUris.withAppendedId(
                            EmailContent.EmailMessage.DELETED_CONTENT_URI, id)).build());
        }

        for (Long id : pendingRemoveIds) {
            operations.add(ContentProviderOperation.newDelete(
                    ContentUris.withAppendedId(
                            EmailContent.EmailMessage.UPDATED_CONTENT_URI, id)).build());
        }
    }

    /**
     * Clears local changes the server has accepted: in one batch it deletes this mailbox's rows
     * flagged with 512 and, when any are pending, the deleted and updated tracking rows collected
     * by sendLocalChanges. An exception from the batch is caught here and not passed on.
     */
    public void deleteFlaggedMessages() {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Delete the messages of this mailbox that carry flag 512
        MAILBOX_ARGS[0] = Long.toString(mailbox.mId);
        ops.add(ContentProviderOperation
                .newDelete(EmailContent.EmailMessage.CONTENT_URI)
                .withSelection(MAILBOX_FLAG_SELECTION
                        ,
                        MAILBOX_ARGS).build());

        // add atteached operations.
        if (!pendingDeleteIds.isEmpty() || !pendingRemoveIds.isEmpty()) {
            addPendingDeletes(ops);
        }

        // save all operations
        try {
            context.getContentResolver().applyBatch("com.alibaba.aliedu.provider", ops);
        } catch (RemoteException e) {
        } catch (OperationApplicationException e) {
        }
    }

    /**
     * Pads 0 to 9 with a leading zero by turning the digit into its character, so 7 gives "07"; 10
     * and above are printed as they are.
     */
    private String twoDigits(int value) {
        if (value < 10) {
            return "0" + (char)(value + '0');
        } else {
            return Integer.toString(value);
        }
    }

    /**
     * Reads each field from the Calendar. MONTH is zero-based in Calendar, hence the +1: the first
     * month, 0, prints as "01". Seconds are always followed by ".000Z".
     */
    public String formatTimestamp(Calendar cal) {
        // yyyy-MM-ddTHH:mm:ss.000Z
        return cal.get(Calendar.YEAR) + "-" + twoDigits(cal.get(Calendar.MONTH) + 1) + '-'
                + twoDigits(cal.get(Calendar.DAY_OF_MONTH)) + 'T'
                + twoDigits(cal.get(Calendar.HOUR_OF_DAY)) + ':'
                + twoDigits(cal.get(Calendar.MINUTE)) + ':'
                + twoDigits(cal.get(Calendar.SECOND)) + ".000Z";
    }

    /**
     * True when at least one Body row names the message id as its source; overwrites MAILBOX_ARGS
     * slot 0.
     */
    private boolean hasSourceMessage(ContentResolver cr, long id) {
        MAILBOX_ARGS[0] = Long.toString(id);
        Cursor c = cr.query(EmailContent.Body.CONTENT_URI, EmailContent.Body.ID_PROJECTION,
                SOURCE_MESSAGE_KEY_SELECTION,
                MAILBOX_ARGS,
                null);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * Find the server-id for deleted mails; we must handle referenced messages specially
     */
    @VisibleForTesting
    void collectDeletedMails(ArrayList<Long> deletedItems, UpdateMailRequestEntity request)
            throws IOException {
        // Refills deletedItems with local ids of this mailbox's deleted-message rows and adds each
        // one's server id to the request. Rows without a server id are neither sent nor listed.
        // Rows still named as the source of some Body are held back, so they stay in the tracking
        // table until a later run finds them unreferenced.
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(EmailContent.EmailMessage.DELETED_CONTENT_URI,
                EmailContent.EmailMessage.SYNC_PROJECTION,
                "mailboxKey=" + mailbox.mId, null, null);
        deletedItems.clear();
        try {
            while (c.moveToNext()) {
                // Column 11 of SYNC_PROJECTION supplies the server id and column 0 the local id.
                String serverId = c.getString(11);
                // Keep messages that are still the source of another message's body
                if (serverId != null) {
                    if (hasSourceMessage(cr, c.getLong(0))) {
                        log("Postponing deletion of referenced message: ", serverId);
                    } else {
                        deletedItems.add(c.getLong(0));
                        // A deletion is sent with only the server id set.
                        Mail mail = new Mail();
                        mail.itemId = serverId;
                        request.addDeletedMail(mail);
                    }
                }
            }
        } finally {
            c.close();
        }

    }

    @Override
    public boolean sendLocalChanges() throws IOException {
 
        // Uploads this mailbox's local deletions and read or favorite changes, and returns false
        // on every path. Nothing is sent while the sync key is "0", the value performSync also
        // falls back to when no key can be read, or when the mailbox type is 4. If the server
        // answers with status 1, deleteFlaggedMessages removes the flagged rows and the pending
        // tracking rows; otherwise they stay for the next run.
        ContentResolver cr = context.getContentResolver();
        LogUtil.log("MESSAGE_PUSH_NOTIFY_"+getClass().getSimpleName(),"notice send local changes");
        String syncKey = null;

        // getSyncKey's IOException is not caught here, so it leaves sendLocalChanges.
        syncKey = getSyncKey();
        if (syncKey.equals("0")) {
            log("getSyncKey is 0, so sendLocalChanges return false");
            return false;
        }
        
        if(4 == mailbox.mType){
            return false;
        }
        
        // One request collects deletions, read changes and favorite changes, sent in a single
        // updateMail call.
        UpdateMailRequestEntity request = new UpdateMailRequestEntity();
        // Find the deleted messages
        collectDeletedMails(pendingDeleteIds, request);

        // Find the messages with changed read or favorite state
        long trashId = Mailbox.findMailboxIdByType(context, mailbox.mAccountKey,
                Mailbox.TYPE_TRASH);
        // Tracking rows of this mailbox in the updated table; each is compared with its current
        // row in the message table.
        Cursor updates = cr.query(EmailContent.EmailMessage.UPDATED_CONTENT_URI,
                EmailContent.EmailMessage.SYNC_PROJECTION,
                "mailboxKey=" + mailbox.mId, null, null);
        // Every updated row id is added first and removed again only when the row moved mailboxes.
        pendingRemoveIds.clear();
        try {
            while (updates.moveToNext()) {

                long messageId = updates.getLong(0);
                pendingRemoveIds.add(messageId);
                // Get the current values
                Cursor currentCursor = cr.query(ContentUris.withAppendedId(
                        EmailContent.EmailMessage.CONTENT_URI, messageId), MESSAGE_PROJECTION,
                        null, null, null);

                try {
                    // A row no longer in the message table adds nothing to the request, but its id
                    // stays pending.
                    if (currentCursor.moveToFirst()) {

                        String serverId = currentCursor
                                .getString(2);
                        // continue inside the try still runs the finally block, so the cursor is
                        // closed.
                        if (serverId == null) {
                            continue;
                        }
                        long newMailbox = currentCursor
                                .getLong(1);

                        // The row counts as moved when it now sits in trash and this mailbox is
                        // not trash, or when its current mailbox differs from column 9 of the
                        // tracking row; the listener records the move. The long argument is boxed
                        // to Long, so remove takes that value out of the list rather than treating
                        // it as an index.
                        if ((newMailbox == trashId && mailbox.mType != Mailbox.TYPE_TRASH)
                                || newMailbox != updates
                                        .getLong(9)) {
                            // record the move and keep it out of the pending removals
                            listener.recordChange(new ChangeRecord(messageId,
                                    newMailbox));
                            pendingRemoveIds.remove(messageId);
                        }
                        // Current favorite and read values come from columns 3 and 0 of
                        // MESSAGE_PROJECTION and are compared with columns 6 and 4 of the tracking
                        // row; when neither changed, nothing is sent for this row.
                        int newFavorite = currentCursor
                                .getInt(3);
                        boolean favoriteChanged = newFavorite
                                != updates
                                        .getInt(6);
                        int newRead = currentCursor
                                .getInt(0);
                        boolean readChanged = newRead != updates
                                .getInt(4);

                        if (!(favoriteChanged || readChanged)) {
                            continue;
                        }

                        // When either value changed, both a read entry and a favorite entry are
                        // sent. The favorite entry carries the list [1] only when the message is
                        // favorite now; otherwise its flagList is left unset.
                        Mail mail = new Mail();
                        mail.localId = messageId;
                        mail.itemId = serverId;
                        mail.read = (newRead != 0);
                        request.addChangeReadMail(mail);

                        Mail mail2 = new Mail();
                        mail2.localId = messageId;
                        mail2.itemId = serverId;
                        if (newFavorite != 0) {
                            List<Integer> flagList = new ArrayList<Integer>();
                            flagList.add(1);
                            mail2.flagList = flagList;
                        }
                        request.addChangeFavoriteMail(mail2);
                    }
                } finally {
                    currentCursor.close();
                }

            }
        } finally {
            updates.close();
        }

        // Nothing is sent when no tracking row was found.
        if (!pendingDeleteIds.isEmpty() || !pendingRemoveIds.isEmpty()) {

            MailService2 service = SyncApiManager.getInstance().getMailService();

            try {
                // Status 1 counts as success. An IOException from updateMail leaves the method; a
                // URISyntaxException is printed and the tracking rows stay.
                if (service.updateMail(Account.getAccessToken(context), request).status == 1) { // success
                    LogUtil.log("MESSAGE_PUSH_NOTIFY_"+TAG, " clean up local changes");
                    deleteFlaggedMessages();
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Prefers the bound service. Any exception from it drops the binder and repeats the call
     * through the proxy, whose RemoteException reaches the caller. Both paths pass the same
     * arguments.
     */
    private void addMessagesToModel(List<ShortMessage> messages) throws RemoteException {
        if (messageDataModelService != null ) {
            try {
                messageDataModelService.addMessages(messages, 7, true);
            } catch (Exception e) {
                listener.log("notice, catch Exception, use MessageDataModelServiceProxy");
                messageDataModelService = null;
                MessageDataModelServiceProxy.getMessageDataModelService().addMessages(messages, 7, true);
            }
        }else{
            MessageDataModelServiceProxy.getMessageDataModelService().addMessages(messages, 7, true);
        }
    }

    @Override
    public void setPushCallback(PushCallback callback) {


    }

    @Override
    public void bindMessageService() {

        // Each call makes a new connection object. Binding completes asynchronously, so
        // messageDataModelService stays null, and the proxy is used, until onServiceConnected
        // runs.
        messageServiceConnection = new MessageServiceConnection();
        // The service is the app's own: the intent names the package, as a service intent must.
        Intent intent = new Intent("com.alibaba.aliedu.messagedatamodelservice");
        intent.setPackage(context.getPackageName());
        context.bindService(intent, messageServiceConnection, Service.BIND_AUTO_CREATE);
    }

    @Override
    public void unbindMessageService() {
        // Unbinds once and clears both fields, so later notices go through the proxy.
        if (messageServiceConnection != null) {
            context.unbindService(messageServiceConnection);
            messageServiceConnection = null;
            messageDataModelService = null;
        }
    }

    @Override
    public void performSync() {
        // Runs one download round: builds a request from the stored sync key with a limit of 20
        // items, summary size 50 and support value 2, applies the response with a window of 50 and
        // tells the listener whether another round is needed. On success with nothing more to
        // fetch it sets backoff 0 and may move the mailbox's syncInterval; on any exception it
        // stores syncInterval -2, reports no further round and sets backoff 1.
        LogUtil.log("MESSAGE_PUSH_NOTIFY_"+getClass().getSimpleName(),"notice sync");
        MailService2 service = SyncApiManager.getInstance().getMailService();

        String accessToken = Account.getAccessToken(context);

        
        String syncKey = "0";
        try {
            syncKey = getSyncKey();
        } catch (IOException e1) {
            // On failure the key stays "0", the same value sendLocalChanges refuses to upload
            // with.
            e1.printStackTrace();
        }
        int syncType = getSyncType();
        int filterType = mailbox.getFilterType();

        int limit = 20;

        SyncMailboxBaseRequest mailboxRequest = new SyncMailboxBaseRequest(
                mailbox.mServerId, syncKey, filterType, syncType, limit);
        mailboxRequest.setSummarySize(50);
        mailboxRequest.setSupport(2);

        log("sync, by ", getSyncName(), " syncKey: ", syncKey);
        SyncNoticeRequestEntity request = new SyncNoticeRequestEntity(mailboxRequest);
        try {
            SyncNoticeResponseEntity response = service.syncNotice(accessToken, request);
            boolean needSyncNextState = applySyncResponse(response, 50);

            if (!needSyncNextState) {
                listener.setBackoff(0);
            }
            if (!needSyncNextState) { // no need loop
                // Reloads the mailbox row to read the syncInterval stored now rather than the
                // in-memory copy.
                Mailbox mailboxNew = Mailbox.restoreMailboxWithId(context, mailbox.mId);
                boolean needUpdate = false;

                ContentValues cv = new ContentValues();
                // For an invalid response the interval is left as it is.
                if (!response.isValideResponse()) {		// error response where no more available.
                    listener.log("notice sync error response, dont change sync interval for next sync");
                } else {
                    int newSyncInterval = mailboxNew.mSyncInterval;
                    // Only two stored values change: -2 becomes -3, and -4 becomes -2 and forces
                    // another round. Any other value is put into cv but not written, since
                    // needUpdate stays false. Example: a stored -4 is written as -2 and
                    // setSyncResult then receives true.
                    if (-2 == newSyncInterval) {
                        newSyncInterval = -3;
                        needUpdate = true;
                    } else if (-4 == newSyncInterval) {
                        newSyncInterval = -2;
                        needUpdate = true;
                        needSyncNextState = true;
                    }
                    log("notice Changing mailbox syncInterval = " + newSyncInterval);
                    cv.put("syncInterval", newSyncInterval);
                }
                if (needUpdate) {
                    resolver.update(
                            ContentUris.withAppendedId(Mailbox.CONTENT_URI, mailbox.mId), cv, null, null);
                }
            }

            // True when the server has more or when the -4 case above forced another round.
            listener.setSyncResult(needSyncNextState);
        } catch (URISyntaxException e) {
            // Each failure path stores -2 as the interval; a later successful round with nothing
            // more to fetch turns that into -3.
            e.printStackTrace();
            ContentValues cv = new ContentValues();
            cv.put("syncInterval", -2);
            resolver.update(
                    ContentUris.withAppendedId(Mailbox.CONTENT_URI, mailbox.mId),
                    cv, null, null);
            listener.log("URISyntaxException e = " + e.getMessage());
            listener.setSyncResult(false);
            listener.setBackoff(1);
            LogUtil.logException(e);
        } catch (IOException e) {
            // Same handling for network errors, but without LogUtil.logException.
            e.printStackTrace();
            ContentValues cv = new ContentValues();
            cv.put("syncInterval", -2);
            resolver.update(
                    ContentUris.withAppendedId(Mailbox.CONTENT_URI, mailbox.mId),
                    cv, null, null);
            listener.setSyncResult(false);
            listener.log("IOException e = " + e.getMessage());
            listener.setBackoff(1);
        } catch (Exception e) {
            // Any other exception, including one rethrown by applySyncResponse after its smallest
            // retry, takes the same path as the two above.
            e.printStackTrace();
            ContentValues cv = new ContentValues();
            cv.put("syncInterval", -2);
            resolver.update(
                    ContentUris.withAppendedId(Mailbox.CONTENT_URI, mailbox.mId),
                    cv, null, null);
            listener.setSyncResult(false);
            listener.log("Exception e = " + e.getMessage());
            listener.setBackoff(1);
            LogUtil.logException(e);
        }
    }
}
