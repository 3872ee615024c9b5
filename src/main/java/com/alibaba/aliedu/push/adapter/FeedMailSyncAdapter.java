/*
 * Syncs a feed mailbox with the server through the sync API and mirrors the results into the local
 * email provider. fetchLatestFeed and fetchOlderFeed both load the default account and its mailbox
 * of type 88 into the shared account and mailbox fields. Each then requests a page, converts every
 * added Mail into an EmailMessage, saves the batch and pushes the same messages into a message
 * data model service. The conversion reads those shared fields, so it works only after one of the
 * fetch methods has set them. uploadMessageUpdates goes the other way, sending read-state updates
 * in batches of at most 50 and marking accepted items locally with flags 3, while
 * bindMessageService and unbindMessageService manage an optional bound model service that a
 * callback fills in asynchronously.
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
import com.alibaba.aliedu.push.syncapi.entity.service.SyncServiceRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.service.SyncServiceResponseEntity;
import com.alibaba.aliedu.push.syncapi.service.MailService2;
import com.alibaba.aliedu.push.syncapi.service.SyncApiManager;
import com.alibaba.aliedu.util.LogUtil;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FeedMailSyncAdapter {
    /**
     * Page size sent only when fetchOlderFeed asks for an older page; the latest-feed request does
     * not pass it.
     */
    private static final int pageSize = 5;
    private Context context;
    /**
     * Set by both fetch methods before any conversion; toEmailContent reads its id and account
     * key, so it holds the mailbox of the most recent fetch.
     */
    private Mailbox mailbox;
    /**
     * Default account from the most recent fetch; toEmailContent stamps its id on every attachment
     * and resource it builds.
     */
    private Account account;
    /**
     * Filled in by MessageServiceConnection once binding completes, and cleared on disconnect, on
     * unbind or after a failed call; while it is null, addMessagesToModel goes through
     * MessageDataModelServiceProxy instead.
     */
    private IMessageDataModelService messageService;
    private MessageServiceConnection serviceConnection;

    public FeedMailSyncAdapter(Context context) {
        this.context = context;
    }

    /**
     * Returns the outcome of the last request only, because the results of the earlier batches of
     * 50 are dropped. A null or empty list sends nothing and returns false, as does a list in
     * which every message already has flags 3.
     */
    public boolean uploadMessageUpdates(List<ShortMessage> list) {

        boolean result = false;

        if (list != null && list.size() > 0) {

            final List<Mail> ret = new ArrayList<Mail>();
            for (ShortMessage message : list) {
                // only messages whose flags are not yet 3 (read) are sent
                if (message.mFlags != 3L) {
                    Mail mail = new Mail();
                    mail.account = message.mFromEmail;
                    mail.itemId = message.mServerId;
                    mail.action = 10;
                    if (Email.debugMode) {
                        Log.v("mailItem", "mailItem:request=" + mail.getItemId());
                    }
                    ret.add(mail);
                }
            }

            // Trace with 120 pending mails: the first pass sends items 0-49, the second sends the
            // next 50, and the final call below sends the remaining 20. Exactly 50 mails skip the
            // loop and go out in a single request.
            while (ret.size() > 50) {
                // fetch 50 mail item every time
                final List<Mail> mails = new ArrayList<Mail>();

                for (int i = 0; i < 50; i++) {
                    mails.add(ret.get(i));
                }

                sendUpdateMails(mails);

                // Removing the sent batch lets the next pass copy the following mails from the
                // front of the list, so the list shrinks on every pass.
                ret.removeAll(mails);

            }

            result = sendUpdateMails(ret);
        }

        return result;
    }

    /**
     * 同步邮件flag到服务器上
     */
    private boolean sendUpdateMails(List<Mail> ret) {
        // Returns true only when the server status is 1 and at least one feed read item came back
        // with result code 200. In that case the local update batch is attempted, and its
        // exceptions are logged without changing the result.
        boolean result = false;
        if (ret != null && ret.size() > 0) {

            UpdateMailRequestEntity requestEntity = new UpdateMailRequestEntity();
            requestEntity.mails = ret;


            if (requestEntity.mails != null && requestEntity.mails.size() > 0) {
                MailService2 mailService = SyncApiManager.getInstance().getMailService();
                UpdateMailResponseEntity responseEntity = null;
                String accessToken = Account.getAccessToken(context);
                // Without an access token no request is made and the method returns false.
                if (TextUtils.isEmpty(accessToken)) {
                    return result;
                }
                try {
                    responseEntity = mailService.updateMail(accessToken, requestEntity);
                    if (responseEntity != null && responseEntity.status == 1) {
                        if (responseEntity.getFeedReadItems() != null && responseEntity.getFeedReadItems().size() > 0) {
                            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                            for (UpdateMailItem item : responseEntity.getFeedReadItems()) {
                                if (item.resultCode == 200) {
                                    if (Email.debugMode) {
                                        Log.v("mailItem", "mailItem:response=" + item.getItemId());
                                    }
                                    // Each accepted item is matched locally by its server id in
                                    // syncServerId and gets flags 3, the value
                                    // uploadMessageUpdates uses to skip messages. Items with any
                                    // other result code keep their flags, so they stay eligible
                                    // for a later upload.
                                    ops.add(ContentProviderOperation.newUpdate(EmailContent.EmailMessage.CONTENT_URI)
                                            .withSelection("syncServerId=?",
                                                    new String[]{item.getItemId()}
                                            )
                                            .withValue("flags", 3).build());
                                }
                            }

                            //同步本地标志位
                            if (ops.size() > 0) {
                                try {
                                    context.getContentResolver().applyBatch("com.alibaba.aliedu.provider", ops);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                } catch (OperationApplicationException e) {
                                    e.printStackTrace();
                                }

                                result = true;
                            }
                        }
                    }
                } catch (URISyntaxException e1) {
                    // A URI or network failure leaves the result false, and no local flags are
                    // changed.
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

            }
        }
        return result;
    }

    public String getNextSyncKey() {
        // Always returns null; fetchLatestFeed keeps the feed's sync key in the mailbox row
        // instead.
        return null;
    }

    public void resetSync() {

    }

    public boolean isCancelled() {
        // Always false, so callers are never told that a sync was cancelled.
        return false;
    }

    /**
     * Binding is asynchronous: messageService stays null until onServiceConnected runs, and until
     * then addMessagesToModel falls back to the proxy. A null context still creates the connection
     * object but binds nothing, and any exception is logged rather than thrown.
     */
    public void bindMessageService() {
        try {
            serviceConnection = new MessageServiceConnection();
            Intent intent = new Intent("com.alibaba.aliedu.messagedatamodelservice");
            if (context != null) {
                context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
            LogUtil.log("ALiFeedSyncAdapter", "onCreate Exception=" + e.toString());
        }
    }

    public void unbindMessageService() {
        try {
            // Unbinding happens whenever a connection has been bound. Failures are logged, not
            // thrown.
            if (serviceConnection != null) {
                if (context != null) {
                    context.unbindService(serviceConnection);
                }
                serviceConnection = null;
                // Clearing both fields lets a later bindMessageService start fresh, and model
                // updates go through the proxy in the meantime.
                messageService = null;
            }
        } catch (Exception e) {
            LogUtil.log("ALiFeedSyncAdapter", "onDestroy Exception=" + e.toString());
        }
    }

    /**
     * Has an empty body, so it neither syncs nor calls the listener.
     */
    public void syncWithProgress(Double aDouble, SyncListener syncListener, boolean b)
            throws IOException {

    }

    /**
     * Keeps the outer messageService field in step with the binding: on connect it wraps the
     * binder through the AIDL stub, and it clears the field when the service goes away.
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

    public void cancelSync() {
    }

    /**
     * Returns null when there is no default account, no matching mailbox, or no access token.
     * When the request fails or its result code is not 1, it returns an empty model with no result
     * set.
     */
    public FeedViewModel fetchLatestFeed() {

        FeedViewModel ret = null;
        // Account and mailbox are reloaded on every call, so the conversion below stamps messages
        // with the ids of the current account and mailbox.
        account = Account.getDefaultAccount(context);
        if (account != null) {
            mailbox = Mailbox.restoreMailboxOfType(context, account.mId, 88);
            MailService2 mailService = SyncApiManager.getInstance().getMailService();
            String accessToken = Account.getAccessToken(context);
            if (mailbox != null && !TextUtils.isEmpty(accessToken)) {

                // A mailbox without a sync key sends an empty string rather than null.
                SyncMailboxBaseRequest syncMailboxBaseRequest = new SyncMailboxBaseRequest(
                        TextUtils.isEmpty(mailbox.mSyncKey) ? "" : mailbox.mSyncKey,
                        mailbox.getType());
                SyncServiceRequestEntity requestEntity = new SyncServiceRequestEntity(
                        syncMailboxBaseRequest);
                SyncServiceResponseEntity responseEntity = null;
                ret = new FeedViewModel();
                try {

                    responseEntity = mailService.syncService(accessToken, requestEntity);
                    if (responseEntity != null && responseEntity.resutCode == 1) {
                        // Latest items keep the flags MailConverter derives for each mail; only
                        // older pages are forced to flags 3.
                        ArrayList<ShortMessage> messages = saveAddedMails(responseEntity, false);
                        // The more value is set even when saving fails and the result stays unset.
                        ret.setMore(responseEntity.getMore());
                        if (messages != null) {
                            ret.setResult(1);
                            ContentValues cv = new ContentValues();
                            // The new sync key and sync time are stored only after the messages
                            // were saved, so a failed save is fetched again by the next sync.
                            cv.put("syncKey", responseEntity.getSyncKey());
                            // syncTime is stored as the current time in epoch milliseconds.
                            cv.put("syncTime", new Date().getTime());
                            context.getContentResolver().update(
                                    ContentUris.withAppendedId(Mailbox.CONTENT_URI, mailbox.mId), cv,
                                    null, null);

                            ret.setShortMessages(messages);
                        }
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * filterId is sent as the oldest item id and olderId as the folder id, with filter type 9 and
     * a page size of 5. Unlike fetchLatestFeed, it never reads or writes the mailbox sync key, and
     * it returns null when there is no default account or no matching mailbox.
     */
    public FeedViewModel fetchOlderFeed(String filterId, String olderId) {

        FeedViewModel ret = null;
        account = Account.getDefaultAccount(context);
        if (account != null) {
            mailbox = Mailbox.restoreMailboxOfType(context, account.mId, 88);

            if (mailbox != null) {
                SyncMailboxBaseRequest syncMailboxBaseRequest = new SyncMailboxBaseRequest(
                        mailbox.getType(),
                        pageSize
                );

                // The folder id is the service account the older page is asked for.
                syncMailboxBaseRequest.setFolderId(olderId);

                syncMailboxBaseRequest.setFilterType(9);

                syncMailboxBaseRequest.setOldestItemId(filterId);

                MailService2 mailService = SyncApiManager.getInstance().getMailService();
                String accessToken = Account.getAccessToken(context);

                // Both a non-empty filterId and an access token are required. Otherwise it
                // returns null without a request.
                if (!TextUtils.isEmpty(filterId) && !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(accessToken)) {

                    SyncServiceRequestEntity requestEntity = new SyncServiceRequestEntity(syncMailboxBaseRequest);
                    SyncServiceResponseEntity responseEntity = null;
                    ret = new FeedViewModel();
                    try {

                        responseEntity = mailService.syncService(accessToken, requestEntity);
                        if (responseEntity != null && responseEntity.resutCode == 1) {
                            // Passing true stores these messages with flags 3, so a later
                            // uploadMessageUpdates skips them.
                            ArrayList<ShortMessage> messages = saveAddedMails(responseEntity, true);
                            if (messages != null) {
                                ret.setResult(1);
                                ret.setShortMessages(messages);
                            }
                            ret.setMore(responseEntity.getMore());
                        }
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        return ret;
    }

    /**
     * Writes the converted messages to the provider in one batch and pushes them to the message
     * model. It returns null when the batch fails, and an empty list when the response holds no
     * added mails.
     */
    private ArrayList<ShortMessage> saveAddedMails(SyncServiceResponseEntity responseEntity, boolean isRead) {

        // Conversion runs before any write, so the mailbox and account fields must already hold
        // the values set by the calling fetch method.
        List<EmailContent.EmailMessage> emails = toEmailContents(responseEntity);

        ArrayList<ShortMessage> shortMessages = new ArrayList<ShortMessage>();

        if (emails != null && emails.size() > 0) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            for (EmailContent.EmailMessage emailMessage : emails) {
                // Setting the flags before addSaveOps and before the ShortMessage copy makes both
                // the stored row and the model message carry flags 3.
                if (isRead) {
                    emailMessage.mFlags = 3;
                }
                // addSaveOps only appends operations to ops; nothing is written until the single
                // applyBatch call below.
                emailMessage.addSaveOps(ops);

                shortMessages.add(new ShortMessage(emailMessage));
            }

            try {

                context.getContentResolver().applyBatch("com.alibaba.aliedu.provider", ops);

            } catch (RemoteException e) {
                e.printStackTrace();
                return null;
            } catch (OperationApplicationException e) {
                e.printStackTrace();
                return null;
            }

            if (shortMessages != null && shortMessages.size() > 0) {
                try {
                    // A failed model update is only logged, because the messages are already
                    // stored; the list is still returned, so the caller reports result 1.
                    addMessagesToModel(shortMessages);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        return shortMessages;
    }

    /**
     * Prefers the bound service. Any exception from it clears messageService, so later calls go
     * straight to MessageDataModelServiceProxy, and the same messages are retried there at once. A
     * RemoteException from the proxy path reaches saveAddedMails, which logs it.
     */
    private void addMessagesToModel(List<ShortMessage> shortMessages) throws RemoteException {
        if (this.messageService != null) {
            try {
                this.messageService.addMessages(shortMessages, 6, true);
            } catch (Exception e) {
                messageService = null;
                MessageDataModelServiceProxy.getMessageDataModelService().addMessages(shortMessages, 6, true);
            }
        } else {
            MessageDataModelServiceProxy.getMessageDataModelService().addMessages(shortMessages, 6, true);
        }
    }

    /**
     * 把服务器返回的数据转化成邮件响应格式
     */
    private List<EmailContent.EmailMessage> toEmailContents(SyncServiceResponseEntity responseEntity) {
        // Returns an empty list, never null, when the response has no added mails, and otherwise
        // keeps the order of the server's list.
        ArrayList<EmailContent.EmailMessage> list = new ArrayList<EmailContent.EmailMessage>();
        List<Mail> addedMails = responseEntity.getAddedMails();
        if ((addedMails == null) || (addedMails.size() == 0))
            return list;
        for (Mail mail : addedMails) {
            list.add(toEmailContent(mail));
        }
        return list;
    }

    /**
     * 将服务器返回的数据格式化成android建表格式
     */
    private EmailContent.EmailMessage toEmailContent(Mail mail) {
        if (mail == null)
            return null;
        EmailContent.EmailMessage rt = new EmailContent.EmailMessage();
        {
            rt.mServerId = mail.itemId;
            // The message's account key comes from the mailbox, while attachments below use
            // account.mId; both are set by the same fetch call.
            rt.mAccountKey = this.mailbox.mAccountKey;
            rt.mMailboxKey = this.mailbox.mId;
            rt.mSnippet = mail.summary;
            rt.mSubject = mail.subject;
            rt.mTimeStamp = mail.date;
            rt.mMessageId = mail.messageId;
            rt.mReferItemId = mail.referItemId;
            rt.mSessionId = mail.sessionId;
            rt.mMessageType = mail.messageType;
            rt.mContentType = mail.contentType;

            rt.mBodyJson = mail.getBodyJson();


            // Address lists are converted only when present, so absent ones keep the defaults of
            // EmailMessage.
            if (mail.from != null) {
                rt.mFrom = MailConverter.toAddressString(mail.from);
            }
            if (mail.to != null) {
                rt.mTo = MailConverter.toAddressString(mail.to);
            }
            if (mail.cc != null) {
                rt.mCc = MailConverter.toAddressString(mail.cc);
            }

            if (mail.bcc != null) {
                rt.mBcc = MailConverter.toAddressString(mail.bcc);
            }
            if (mail.replyTo != null) {
                rt.mReplyTo = MailConverter.toAddressString(mail.replyTo);
            }
            List<Attach> attachs = mail.attachList;
            if ((attachs != null) && (!attachs.isEmpty())) {
                // Attachments from attachList carry size, image dimensions and voice data;
                // resources below carry a content id instead and none of those fields.
                rt.mFlagAttachment = true;
                rt.mAttachments = new ArrayList<EmailContent.Attachment>();
                for (Attach attach : attachs) {
                    EmailContent.Attachment attachmentContent = new EmailContent.Attachment();

                    attachmentContent.mAccountKey = this.account.mId;
                    attachmentContent.mAttachmentId = attach.id;
                    attachmentContent.mMailboxKey = this.mailbox.mId;
                    attachmentContent.mContentUri = attach.tempLocation;
                    attachmentContent.mFileName = attach.name;
                    // The MIME type is derived from the file name by MailConverter, not taken from
                    // the server.
                    attachmentContent.mMimeType = MailConverter.getMimeType(attach.name);
                    attachmentContent.mSize = attach.size;
                    attachmentContent.mImageWidth = attach.width;
                    attachmentContent.mImageHeight = attach.height;
                    attachmentContent.mVoiceDuration = attach.duration;
                    attachmentContent.mVoiceVolumes = attach.volumes;

                    rt.mAttachments.add(attachmentContent);
                }
            }
            List<Attach> resources = mail.resourceList;
            if ((resources != null) && (!resources.isEmpty())) {
                rt.mFlagAttachment = true;
                // Resources are appended to any attachments added above from attachList.
                if (rt.mAttachments == null) rt.mAttachments = new ArrayList<EmailContent.Attachment>();
                for (Attach resource : resources) {
                    EmailContent.Attachment resourceContent = new EmailContent.Attachment();

                    resourceContent.mAccountKey = this.account.mId;
                    resourceContent.mAttachmentId = resource.id;
                    resourceContent.mMailboxKey = this.mailbox.mId;
                    resourceContent.mContentUri = resource.tempLocation;
                    resourceContent.mContentId = resource.contentId;
                    resourceContent.mFileName = resource.name;
                    resourceContent.mMimeType = MailConverter.getMimeType(resource.name);

                    rt.mAttachments.add(resourceContent);
                }
            }
            rt.mHtml = mail.bodyHTML;

            // mFlagLoaded is 1 only when an HTML body arrived with the mail. For example, a mail
            // whose bodyHTML is null or "" gets 0.
            if (TextUtils.isEmpty(mail.bodyHTML)) {
                rt.mFlagLoaded = 0;
            } else {
                rt.mFlagLoaded = 1;
            }

            rt.mFlagRead = mail.read;

            rt.mFlagFavorite = MailConverter.isFavorite(mail);

            // Flags come from MailConverter for every mail here, and saveAddedMails later
            // overwrites them with 3 for older pages.
            rt.mFlags = MailConverter.getFlags(mail);

            // calendar invite info
            if (mail.calendar != null) {
                rt.mMeetingInfo = mail.calendar.getMeetingInfo();
            }
        }
        return rt;
    }

}
