/*
 * Syncs a feed mailbox of the current account with the mail service, stores the items it receives
 * in the content provider, and hands them to a message data model service. syncFeed and
 * fetchFolderMessages first load the account and mailbox into fields, then call the service.
 * toShortMessages turns the response into EmailMessage rows through getAddedEmails and
 * toEmailContent, saves them in one batch, and passes the result to addMessagesToModel.
 * pushReadStatus goes the other way: it sends read actions in chunks through sendMailUpdates,
 * which sets flags to 3 on each row the server accepts. bindMessageService supplies the bound
 * messageService; while that field is null, MessageDataModelServiceProxy is used instead.
 */
package com.alibaba.aliedu.push.adapter;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.model.service.IMessageDataModelService;
import com.alibaba.aliedu.model.service.MessageDataModelServiceProxy;
import com.alibaba.aliedu.modle.Attach;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.push.syncapi.converter.MailConverter;
import com.alibaba.aliedu.push.syncapi.entity.Mail;
import com.alibaba.aliedu.push.syncapi.entity.SyncMailboxBaseRequest;
import com.alibaba.aliedu.push.syncapi.entity.UpdateMailItem;
import com.alibaba.aliedu.push.syncapi.entity.UpdateMailRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.UpdateMailResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.feed.FeedViewModel;
import com.alibaba.aliedu.push.syncapi.entity.feed.SyncFeedRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.feed.SyncFeedResponseEntity;
import com.alibaba.aliedu.push.syncapi.service.MailService2;
import com.alibaba.aliedu.push.syncapi.service.SyncApiManager;
import com.alibaba.aliedu.util.LogUtil;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent.EmailMessage;
import com.android.emailcommon.provider.Mailbox;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Every sync or fetch call overwrites the account and mailbox fields, and the converters read
 * those fields, so calls on one instance share this state.
 */
public class FeedSyncAdapter {

    /**
     * Passed as the source type with every addMessages call, on both the bound service and the
     * proxy.
     */
    private final static int MESSAGE_SOURCE_TYPE = 5;

    /**
     * account and mailbox are null until syncFeed or fetchFolderMessages runs; toEmailContent
     * reads both without checking.
     */
    private Context context;
    private Account account;
    private Mailbox mailbox;


    private MessageServiceConnection serviceConnection;
    /**
     * Set only by MessageServiceConnection and cleared on disconnect, unbind, or a failed
     * addMessages call; while null, addMessagesToModel goes through the proxy.
     */
    private IMessageDataModelService messageService;

    public FeedSyncAdapter(Context context) {
        this.context = context;
    }

    public String getAccountType() {
        return null;
    }

    public void onStart() {
        // nothing
    }

    public boolean isSyncEnabled() {
        return false;
    }

    /**
     * Binding is asynchronous, so messageService stays null until onServiceConnected runs, and any
     * sync before that stores its messages through the proxy.
     */
    public void bindMessageService() {
        try {
            serviceConnection = new MessageServiceConnection();
            Intent bindIntent = new Intent("com.alibaba.aliedu.messagedatamodelservice");
            if (context != null) {
                // Limits the implicit intent to a service inside this app's own package.
                bindIntent.setPackage(context.getPackageName());
                context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
            LogUtil.log("ALiFeedSyncAdapter", "onCreate Exception=" + e.toString());
        }
    }

    public void unbindMessageService() {
        try {
            // Nothing is unbound unless a connection was bound, and both fields are cleared only
            // inside this branch.
            if (serviceConnection != null) {
                if (context != null) {
                    context.unbindService(serviceConnection);
                }
                serviceConnection = null;
                messageService = null;
            }
        } catch (Exception e) {
            LogUtil.log("ALiFeedSyncAdapter", "onDestroy Exception=" + e.toString());
        }
    }
    /**
     * No-op; progress is neither reported nor stored.
     */
    public void handleProgress(Double progress, SyncListener listener, boolean more)
            throws IOException {
        return;
    }

    public void close() {
        return;
    }

    /**
     * Runs an incremental sync of the type-83 mailbox of the current account. Returns null when
     * there is no account, mailbox or access token. Otherwise it returns a model whose result is
     * set to 1 only on success; I/O and URI errors are only printed.
     */
    public FeedViewModel syncFeed() {
        FeedViewModel feedViewModel = null;

        // 初始化
        account = Account.getCurrentAccount(context);
        if (account != null) {
            // Uses the same mailbox type as fetchFolderMessages, so both methods write into the
            // same mailbox row.
            mailbox = Mailbox.restoreMailboxOfType(context, account.mId, 83);
            MailService2 service = SyncApiManager.getInstance().getMailService();
            String accessToken = Account.getAccessToken(context);
            if (mailbox != null && !TextUtils.isEmpty(accessToken)) {
                // A null or empty stored sync key is sent as the empty string.
                SyncMailboxBaseRequest syncBaseRequest = new SyncMailboxBaseRequest(
                        TextUtils.isEmpty(mailbox.mSyncKey) ? "" : mailbox.mSyncKey,
                        mailbox.getType());
                SyncFeedRequestEntity request = new SyncFeedRequestEntity(syncBaseRequest);

                // The model is created before the request, so a failed or unsuccessful response
                // still returns a non-null model with its result left unset.
                feedViewModel = new FeedViewModel();

                try {
                    SyncFeedResponseEntity response = service.syncFeed(accessToken, request);
                    // Only a result code of 1 leads to saving; any other code returns the empty
                    // model.
                    if (response != null && response.resutCode == 1) {
                        // false keeps the flags computed from each server item, so these messages
                        // can still be picked up by pushReadStatus.
                        ArrayList<ShortMessage> messages = toShortMessages(response, false);
                        // more is copied even when the save fails and messages is null.
                        feedViewModel.setMore(response.getMore());
                        if (messages != null) {
                            feedViewModel.setResult(1);

                            ContentValues cv = new ContentValues();
                            // The new sync key and time are stored only after the items were
                            // saved, so a failed save is fetched again by the next sync.
                            cv.put("syncKey", response.getSyncKey());
                            cv.put("syncTime", (new Date()).getTime());
                            // Updates only this mailbox's row, addressed by appending mId to the
                            // mailbox content URI.
                            context.getContentResolver().update(ContentUris.withAppendedId(Mailbox.CONTENT_URI, mailbox.mId), cv, null, null);

                            feedViewModel.setShortMessages(messages);
                        }
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return feedViewModel;
    }

    /**
     * Loads older items of folderName before oldTimeLastId and leaves the stored sync key
     * untouched. Returns null when there is no account or mailbox, or when oldTimeLastId or the
     * access token is empty.
     */
    public FeedViewModel fetchFolderMessages(String oldTimeLastId, String folderName) {
        FeedViewModel feedViewModel = null;
        account = Account.getCurrentAccount(context);
        if (account != null) {
            mailbox = Mailbox.restoreMailboxOfType(context, account.mId, 83);
            if (mailbox != null) {
                // Unlike syncFeed, no stored sync key is sent; the request is anchored on the
                // folder, filter type 9 and the oldest item id instead.
                SyncMailboxBaseRequest syncBaseRequest = new SyncMailboxBaseRequest(mailbox.getType(), 5);
                syncBaseRequest.setFolderId(folderName);
                syncBaseRequest.setFilterType(9);
                syncBaseRequest.setOldestItemId(oldTimeLastId);

                MailService2 service = SyncApiManager.getInstance().getMailService();
                String accessToken = Account.getAccessToken(context);

                // oldTimeLastId and the access token must both be non-empty, otherwise no request
                // is made and null is returned.
                if (!TextUtils.isEmpty(oldTimeLastId) && !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(accessToken)) {
                    SyncFeedRequestEntity request = new SyncFeedRequestEntity(syncBaseRequest);

                    feedViewModel = new FeedViewModel();

                    try {
                        SyncFeedResponseEntity response = service.syncFeed(accessToken, request);
                        if (response != null && response.resutCode == 1) {
                            //更新内存数据表里的状态
                            ArrayList<ShortMessage> messages = toShortMessages(response, true);
                            if (messages != null) {
                                feedViewModel.setResult(1);
                                feedViewModel.setShortMessages(messages);
                            }
                            // Set for any successful response, including one whose save failed.
                            feedViewModel.setMore(response.getMore());
                        }
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return feedViewModel;
    }

    /**
     * 推送已读状态到后台
     * @param messages
     */
    public boolean pushReadStatus(List<ShortMessage> messages) {
        // A null or empty list returns false without any request.
        boolean ret = false;

        List<Mail> mails = new ArrayList<Mail>();
        if (messages != null && messages.size() > 0) {
            for (ShortMessage message : messages) {
                // Messages whose flags are already 3 are skipped; each remaining one becomes a
                // read action (10) keyed by server id and sender.
                if (message.mFlags != 3L) {
                    Mail mailItem = new Mail();
                    mailItem.account = message.mFromEmail;
                    mailItem.itemId = message.mServerId;
                    mailItem.action = 10;

                    if (Email.debugMode) {
                        Log.v("mailItem", "mailItem:request=" + mailItem.getItemId());
                    }

                    mails.add(mailItem);
                }
            }
            // Sends full chunks of 50 until at most 50 remain. For example, 120 mails give two
            // requests of 50, then the last 20 are sent below, and only that call's result is
            // returned.
            while (mails.size() > 50) {
                List<Mail> mailsInNext = new ArrayList<Mail>();
                for (int i = 0; i < 50; i++) {
                    mailsInNext.add(mails.get(i));
                }
                sendMailUpdates(mailsInNext);
                mails.removeAll(mailsInNext);
            }
            // If every message was skipped, mails is empty and sendMailUpdates returns false.
            ret = sendMailUpdates(mails);
        }
        return ret;
    }

    /**
     * 向MailService发送更新邮件的请求
     * @param mails
     */
    private boolean sendMailUpdates(List<Mail> mails) {
        // An empty list returns false before a token is fetched or any request is made.
        if (mails == null || mails.size() <= 0) {
            return false;
        }
        UpdateMailRequestEntity entity = new UpdateMailRequestEntity();
        entity.mails = mails;
        if (entity.mails == null || entity.mails.size() <= 0) {
            return false;
        }
        MailService2 service = SyncApiManager.getInstance().getMailService();
        String accessToken = Account.getAccessToken(context);
        if (TextUtils.isEmpty(accessToken)) {
            return false;
        }
        try {
            UpdateMailResponseEntity response = service.updateMail(accessToken, entity);
            // Local rows change only when the status is 1 and the response lists at least one feed
            // item.
            if (response != null && response.status == 1
                    && response.getFeedReadItems() != null
                    && response.getFeedReadItems().size() > 0) {
                final ArrayList<ContentProviderOperation> ops =
                        new ArrayList<ContentProviderOperation>();

                for (UpdateMailItem updateMailItem : response.getFeedReadItems()) {
                    // Only items with result code 200 are updated; the local row is matched on
                    // syncServerId and its flags are set to 3, which makes pushReadStatus skip it
                    // later.
                    if (updateMailItem.resultCode == 200) {

                        if (Email.debugMode) {
                            Log.v("mailItem", "mailItem:response=" + updateMailItem.getItemId());
                        }

                        ContentProviderOperation op = ContentProviderOperation
                                .newUpdate(EmailMessage.CONTENT_URI)
                                .withSelection("syncServerId=?",
                                        new String[] { updateMailItem.getItemId() })
                                .withValue("flags", 3).build();
                        ops.add(op);
                    }
                }
                // Returns true once at least one update was built, even if applyBatch then throws,
                // because those exceptions are only printed.
                if (ops.size() > 0) {
                    try {
                        context.getContentResolver().applyBatch("com.alibaba.aliedu.provider", ops);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (OperationApplicationException e) {
                        e.printStackTrace();
                    }

                    return true;
                }
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached for a non-matching response, no accepted items, or a URI or I/O error.
        return false;
    }

    /**
     * Returns an empty list when the response adds nothing, null when the save batch fails, and
     * otherwise one ShortMessage per added mail, in response order.
     */
    private ArrayList<ShortMessage> toShortMessages(SyncFeedResponseEntity response, boolean exported) {
        List<EmailMessage> allMessages = getAddedEmails(response);
        ArrayList<ShortMessage> msgs = new ArrayList<ShortMessage>();
        if (allMessages != null && allMessages.size() > 0) {
            final ArrayList<ContentProviderOperation> ops =
                    new ArrayList<ContentProviderOperation>();
            for (EmailMessage emailMessage: allMessages) {
                if (exported) {
                    // Overrides the flags that toEmailContent derived from the server item.
                    emailMessage.mFlags = 3;
                }
                // All save operations go into one applyBatch below, and the model is updated only
                // after it succeeds; a failed batch returns null.
                emailMessage.addSaveOps(ops);
                // The ShortMessage is built from the message before the batch runs, so it does not
                // carry row ids assigned by the provider.
                ShortMessage msg = new ShortMessage(emailMessage);
                msgs.add(msg);
            }
            try {
                context.getContentResolver().applyBatch(
                        "com.alibaba.aliedu.provider", ops);
            } catch (RemoteException e) {
                e.printStackTrace();
                return null;
            } catch (OperationApplicationException e) {
                e.printStackTrace();
                return null;
            }
            // A RemoteException from the model is only printed, and the saved list is still
            // returned to the caller.
            if (msgs != null && msgs.size() > 0) {
                try {
                    addMessagesToModel(msgs);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        return msgs;
    }

    /**
     * 添加或者更新邮件消息到内存数据表里
     *
     * @param shortMessages
     * @throws android.os.RemoteException
     */
    private void addMessagesToModel(List<ShortMessage> shortMessages) throws RemoteException {
        // Tries the bound service first. On any exception it drops that binding and retries once
        // through the proxy, and an error from the proxy reaches the caller as a RemoteException.
        if (messageService != null) {
            try {
                messageService.addMessages(shortMessages, MESSAGE_SOURCE_TYPE, true);
            } catch (Exception e) {
                // 如果连接已断开，messageService 置为null，回退重试
                messageService = null;
                MessageDataModelServiceProxy.getMessageDataModelService().addMessages(
                        shortMessages, MESSAGE_SOURCE_TYPE, true);
            }
        } else {
            MessageDataModelServiceProxy.getMessageDataModelService().addMessages(shortMessages,
                    MESSAGE_SOURCE_TYPE, true);
        }
    }

    /**
     * 将响应中新增的邮件转换为本地消息
     * @param response
     * @return
     */
    private List<EmailMessage> getAddedEmails(SyncFeedResponseEntity response) {
        // Never returns null: it returns an empty list when the response has no added mails.
        List<EmailMessage> addedMessages = new ArrayList<EmailMessage>();
        List<Mail> addedMails = response.getAddedMails();
        if (addedMails != null && addedMails.size() != 0) {
            for (Mail mail : addedMails) {
                EmailMessage msg = toEmailContent(mail);
                addedMessages.add(msg);
            }
        }
        return addedMessages;
    }

    /**
     * Must run after mailbox and account are loaded, because every row and attachment takes its
     * keys from those fields.
     */
    private EmailMessage toEmailContent(Mail mail) {
        if (mail == null) {
            return null;
        }
        EmailMessage message = new EmailMessage();
        message.mServerId = mail.itemId;
        // The message takes its account key from the mailbox, while attachments take account.mId.
        message.mAccountKey = mailbox.mAccountKey;
        message.mMailboxKey = mailbox.mId;
        message.mSnippet = mail.summary;
        message.mSubject = mail.subject;
        message.mTimeStamp = mail.date;
        message.mMessageId = mail.messageId;
        message.mReferItemId = mail.referItemId;
        message.mSessionId = mail.sessionId;
        message.mMessageType = mail.messageType;
        message.mContentType = mail.contentType;
        String bodyJson = mail.getBodyJson();
        message.mBodyJson = bodyJson;
        // Each address field is converted only when present, so missing ones keep the EmailMessage
        // defaults.
        if (mail.from != null) {
            message.mFrom = MailConverter.toAddressString(mail.from);
        }
        if (mail.to != null) {
            message.mTo = MailConverter.toAddressString(mail.to);
        }
        if (mail.cc != null) {
            message.mCc = MailConverter.toAddressString(mail.cc);
        }
        if (mail.bcc != null) {
            message.mBcc = MailConverter.toAddressString(mail.bcc);
        }
        if (mail.replyTo != null) {
            message.mReplyTo = MailConverter.toAddressString(mail.replyTo);
        }
        List<Attach> attachList = mail.attachList;
        // Both attachList and resourceList feed the same mAttachments list, and an entry in either
        // sets mFlagAttachment.
        if (attachList != null && !attachList.isEmpty()) {
            message.mFlagAttachment = true;
            message.mAttachments = new ArrayList<EmailContent.Attachment>();
            for (Attach item : attachList) {
                EmailContent.Attachment attach = new EmailContent.Attachment();
                attach.mAccountKey = account.mId;
                attach.mAttachmentId = item.id;
                attach.mMailboxKey = mailbox.mId;
                attach.mLocation = item.tempLocation;
                attach.mFileName = item.name;
                // The MIME type is derived from the file name, not from anything the server sends.
                attach.mMimeType = MailConverter.getMimeType(item.name);
                attach.mSize = item.size;
                attach.mImageWidth = item.width;
                attach.mImageHeight = item.height;
                attach.mVoiceDuration = item.duration;
                attach.mVoiceVolumes = item.volumes;
                message.mAttachments.add(attach);
            }
        }
        List<Attach> resourceList = mail.resourceList;
        if (resourceList != null && !resourceList.isEmpty()) {
            message.mFlagAttachment = true;
            if (message.mAttachments == null) {
                message.mAttachments = new ArrayList<EmailContent.Attachment>();
            }
            // Resource entries carry contentId, but no size, image dimensions or voice fields.
            for (Attach item : resourceList) {
                EmailContent.Attachment attachment = new EmailContent.Attachment();
                attachment.mAccountKey = account.mId;
                attachment.mAttachmentId = item.id;
                attachment.mMailboxKey = mailbox.mId;
                attachment.mLocation = item.tempLocation;
                attachment.mContentId = item.contentId;
                attachment.mFileName = item.name;
                attachment.mMimeType = MailConverter.getMimeType(item.name);
                message.mAttachments.add(attachment);
            }
        }
        message.mHtml = mail.bodyHTML;
        // Marked loaded (1) only when a non-empty HTML body arrived; otherwise 0.
        if (!TextUtils.isEmpty(mail.bodyHTML)) {
            message.mFlagLoaded = 1;
        } else {
            message.mFlagLoaded = 0;
        }
        message.mFlagRead = mail.read;
        message.mFlagFavorite = MailConverter.getFavoriteFlag(mail);
        message.mFlags = MailConverter.getFlags(mail);

        if (mail.calendar != null) {
            // Meeting info is copied only for items that carry a calendar object.
            message.mMeetingInfo = mail.calendar.getMeetingInfo();
        }
        return message;
    }

    /**
     * Its callbacks run on the app's main thread and are the only places that give messageService
     * a bound value.
     */
    private class MessageServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            messageService = IMessageDataModelService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            messageService = null;
        }
    }
}
