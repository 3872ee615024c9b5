/*
 * Sends the messages waiting in an outbox mailbox to the mail service. run queries the mailbox's
 * messages that match OUTBOX_SELECTION and calls sendMessage for each one. sendMessage uploads
 * attachments that have no attachment id, builds a Mail with a reply or forward reference from
 * lookupSendInfo, posts it with updateMail and, on success, moves it to the sent mailbox. Progress
 * is reported per message through notifyStatus, and sendMessage's return code sets syncStatus in
 * run and decides whether the remaining messages are still sent.
 */
package com.alibaba.aliedu.push;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.alibaba.aliedu.modle.Attach;
import com.alibaba.aliedu.push.syncapi.converter.MailConverter;
import com.alibaba.aliedu.push.syncapi.entity.Mail;
import com.alibaba.aliedu.push.syncapi.entity.UpdateMailItem;
import com.alibaba.aliedu.push.syncapi.entity.UpdateMailRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.UpdateMailResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.UploadAttachmentRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.UploadAttachmentResponseEntity;
import com.alibaba.aliedu.push.syncapi.service.MailService2;
import com.alibaba.aliedu.push.syncapi.service.SyncApiManager;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent.Attachment;
import com.android.emailcommon.provider.EmailContent.Body;
import com.android.emailcommon.provider.EmailContent.EmailMessage;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class OutboxSyncService extends EasSyncService {
    public static final int SYNC_TIMEOUT_MS = 900000;
    /**
     * Selects the messages of one mailbox, whose id is bound as the only argument, whose flags
     * have bit 4194304 clear.
     */
    public static final String OUTBOX_SELECTION = "mailboxKey=? and (flags&4194304=0)";
    /**
     * Together with MESSAGE_KEY_PROJECTION, used by lookupSendInfo to read a Body row's
     * sourceMessageKey.
     */
    public static final String MESSAGE_KEY_SELECTION = "messageKey=?";
    public static final String[] MESSAGE_KEY_PROJECTION =
        new String[] {"sourceMessageKey"};

    /**
     * Pair returned by lookupSendInfo. It is created only when both ids were found.
     */
    protected static class ServerIds {
        final String itemId;
        final String collectionId;

        ServerIds(String _itemId, String _collectionId) {
            itemId = _itemId;
            collectionId = _collectionId;
        }
    }

    protected OutboxSyncService(Context _context, Mailbox _mailbox) {
        super(_context, _mailbox);
    }

    /**
     * RemoteException is dropped, so a failed notification never interrupts sending.
     */
    private void notifyStatus(long messageId, String taskId,int status){
        try {
            MailPushService.getService().notifyStatus(messageId, taskId,status,0 );
        } catch (RemoteException e) {
        }
    }

    /**
     * We get our itemId from the ServerId field in the message, and our collectionId from the
     * column located in the message's mailbox
     */
    private static ServerIds lookupSendInfo(Context context, long messageId) {

        // Three lookups are chained. The Body row keyed by messageId gives sourceMessageKey; that
        // message's row gives syncServerId, mailboxKey and protocolSearchInfo; and the mailbox row
        // gives serverId. A missing row leaves a value null, and the method then returns null.
        String itemId = null;
        String collectionId = null;

        // Retrieve source message key
        String[] cols = Utility.getRowColumns(context, Body.CONTENT_URI,
                MESSAGE_KEY_PROJECTION, MESSAGE_KEY_SELECTION, new String[] {Long.toString(messageId)});
        if (cols != null) {
            long sourceKey = Long.parseLong(cols[0]);
            cols = Utility.getRowColumns(context, EmailMessage.CONTENT_URI, sourceKey,
                    "syncServerId", "mailboxKey", "protocolSearchInfo");
            if (cols != null) {
                itemId = cols[0];
                long boxId = Long.parseLong(cols[1]);
                // When the source message's mailbox has type 8, the item id is taken from
                // protocolSearchInfo instead of syncServerId.
                if (Mailbox.getMailboxType(context, boxId) == 8) {
                    itemId = cols[2];
                }
                cols = Utility.getRowColumns(context, Mailbox.CONTENT_URI, boxId,
                        new String[] {"serverId"});
                if (cols != null) {
                    collectionId = cols[0];
                }
            }
        }
        if ((itemId != null) && (collectionId != null)) {
            return new ServerIds(itemId, collectionId);
        }
        return null;
    }

    private void updateMessageValues(long messageId, int _status) {
        ContentValues cv = new ContentValues();
        EmailMessage.update(context, EmailMessage.CONTENT_URI, messageId, cv);
        notifyStatus(messageId, null, _status);
    }

    /**
     * Copies in 8 KB (8192-byte) chunks until read returns -1. The nested finally blocks close the
     * output first and the input last, and the input is closed even when opening the output file
     * fails.
     */
    private void copyStream(InputStream in, File file) throws IOException, FileNotFoundException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[1024*8];
                int length;
                while((length = in.read(buffer, 0, buffer.length)) != -1) {
                    out.write(buffer, 0, length);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private void downloadAttachment(Context context, File outputFile, Attachment attach) throws IOException, MessagingException {
        // attach.mLocation is opened as a content URI. FileNotFoundException is caught first
        // because it is a subclass of IOException. Both become MessagingException, so
        // sendMessage's IOException handler does not see them.
        try{
            Uri uri = Uri.parse(attach.mLocation);
            ContentResolver resolver = context.getContentResolver();
            InputStream input = resolver.openInputStream(uri);
            copyStream(input, outputFile);
        }catch(FileNotFoundException e){
            throw new MessagingException("Invalid attachment is not found.", e);
        }catch(IOException e){
            throw new MessagingException("Invalid attachment.", e);
        }
    }


    /**
     * Returns 16 when the message row is gone, 34 when an attachment upload is rejected, and 0
     * otherwise. That includes a send the server refuses, which is reported only through
     * notifyStatus. An IOException reports 32 and is rethrown.
     */
    int sendMessage(File tmpDir, long messageId) throws IOException, MessagingException {

        // Status 1 is reported before any work. A message whose response lists no items therefore
        // keeps 1 as its last notified status.
        notifyStatus(messageId, null, 1);
        int status = 0;
        try {
            EmailMessage msg = EmailMessage.restoreMessageWithId(context, messageId);
            if (msg == null) {
                status = 16; // Bad message?
            } else {
                int flags = msg.mFlags;

                // Flag bit 1 marks a reply and bit 2 a forward, and a clear bit 0x20000 allows the
                // reference lookup. For example, flags 0x1 is a reply with a lookup, while 0x20001
                // is a reply with no lookup, so referItemId stays null and autoQuote stays false.
                boolean isReply = (flags & 1) != 0;
                boolean isForward = (flags & 2) != 0;
                boolean updateInReplyTo = (flags & 0x20000) == 0;

                ServerIds sendInfo = null;
                if (updateInReplyTo && (isReply||isForward)) {
                    sendInfo = lookupSendInfo(context, messageId);
                }

                String acctBearerInfo = Account.getAccessToken(context);

                // 上传未上传的附件资源
                Attachment[] attachments = Attachment.restoreAttachmentsWithMessageId(context, messageId);
                if (attachments != null && attachments.length > 0) {
                    for (Attachment attach : attachments) {

                        // Only attachments whose mAttachmentId is null or empty are uploaded; the rest
                        // are passed on unchanged.
                        if (attach.mAttachmentId == null || TextUtils.isEmpty(attach.mAttachmentId)){

                            File tmpFile = File.createTempFile("alm_" + msg.mId, "tmp",tmpDir);
                            try {
                                downloadAttachment(context, tmpFile, attach);
                                UploadAttachmentRequestEntity entity = new UploadAttachmentRequestEntity();
                                UploadAttachmentResponseEntity res = SyncApiManager.getInstance()
                                        .getMailService().uploadAttachment(acctBearerInfo, tmpFile, entity, null);
                                if (res.status == 1) { // success
                                    // The tempLocation is set only on the in-memory attachment.
                                    // The same attachments array is passed to
                                    // MailConverter.addAttachments below, which is how the
                                    // location reaches the send request.
                                    attach.mTempLocation = res.tempLocation; // 保存附件的存储地址，在发送的时候使用
                                }else{
                                    notifyStatus(messageId, null, 34);
                                    // One rejected upload ends the send with 34 at once, without
                                    // trying later attachments or sending the mail.
                                    return 34;
                                }
                            } finally {
                                if (tmpFile.exists()) tmpFile.delete();
                            }
                        }
                    }
                }

                // 然后发送邮件
                UpdateMailRequestEntity entity = new UpdateMailRequestEntity();
                Mail mail = new Mail();
                // 参数：报文格式
                if(isReply){
                    mail.referType = 2;
                    mail.referItemId = sendInfo != null ? sendInfo.itemId : null;
                }else if(isForward){
                    mail.referType = 3;
                    mail.referItemId = sendInfo != null ? sendInfo.itemId : null;
                }else{
                    mail.referType = 1;
                }

                // 参数：附件
                List<Attach> attachList = new ArrayList<Attach>();
                List<Attach> resList = new ArrayList<Attach>();

                // 追加引用的邮件中的附件
                if((isReply || isForward) && updateInReplyTo){
                    mail.autoQuote = true;
                    if (sendInfo != null && sendInfo.itemId!= null) {
                        EmailMessage refs = EmailMessage.findByServerId(context, sendInfo.itemId);
                        if (refs != null) {
                            Attachment[] refAtts = Attachment.restoreAttachmentsWithMessageId(context, refs.mId);
                            MailConverter.addAttachments(attachList, resList, refAtts);
                        }
                    }
                }

                MailConverter.addAttachments(attachList, resList, attachments);
                if(!attachList.isEmpty()) mail.attachList = attachList;
                if(!resList.isEmpty()) mail.resourceList = resList;

                // 参数：邮件属性
                if(!Utility.isEmpty(msg.mServerId)) {
                    mail.itemId = msg.mServerId;
                }

                mail.from = MailConverter.parseSender(msg.mFrom);
                mail.to = MailConverter.parseAddresses(msg.mTo);
                mail.bcc = MailConverter.parseAddresses(msg.mBcc);
                mail.cc = MailConverter.parseAddresses(msg.mCc);
                mail.subject = msg.mSubject;
                mail.date = msg.mTimeStamp;

                // 参数: 正文
                try {
                    Body body = Body.restoreBodyWithMessageId(context, msg.mId);
                    // HTML content is preferred, and the text content is used otherwise. A
                    // RuntimeException while loading is logged, and the mail is still sent.
                    if (body != null && !TextUtils.isEmpty(body.mHtmlContent)) {
                        mail.bodyHTML = body.mHtmlContent;
                    } else {
                        // 没有html格式的邮件内容时使用文本内容
                        mail.bodyHTML = body.mTextContent;
                    }
                } catch (RuntimeException rex) {
                    log("Exception while loading message body: " + rex);
                }

                entity.addSendMail(mail);
                MailService2 service = SyncApiManager.getInstance().getMailService();

                try {
                    UpdateMailResponseEntity res = service.updateMail(acctBearerInfo, entity);
                    // Only the first item of a status-1 response is inspected. Item status 1
                    // reports 0 and updates the row, 3 reports nothing, and any other value
                    // reports 2. A response status other than 1 reports 2.
                    if(res.status == 1){
                        List<UpdateMailItem> items = res.getSendMailItems();
                        if(items!=null && !items.isEmpty()){
                            UpdateMailItem item = items.get(0);
                            if(item.status == 1){ // 发送成功
                                notifyStatus(messageId, null, 0);
                                // 发件成功后移动到已发送文件夹
                                Mailbox sentMailbox = Mailbox.restoreMailboxOfType(context, account.mId, 5);
                                ContentValues cvSent = new ContentValues();
                                cvSent.put("messageId", item.messageId);
                                if (sentMailbox != null) cvSent.put("mailboxKey", sentMailbox.mId);
                                contentResolver.update(
                                        ContentUris.withAppendedId(EmailMessage.CONTENT_URI, messageId),
                                        cvSent, null, null);

                            }else if(item.status == 3){ // 状态3时不更新发送状态

                            }else{ // 发送失败
                                notifyStatus(messageId, null, 2);

                            }
                        }
                    }else{ // 发送失败
                        notifyStatus(messageId, null, 2);
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    notifyStatus(messageId, null, 2);
                }
            }
        }catch (IOException e) {
            notifyStatus(messageId, null, 32);
            throw e;
        }
        return status;
    }

    @Override
    public void run() {
        // Registers this thread and reloads the account and mailbox before the query below uses
        // mailbox.mId.
        setupService();

        try {
            File file = context.getCacheDir();
            pushKey = MailPushService.getPushKey(context);
            int pendingStatus = 0;
            Cursor c = context.getContentResolver().query(EmailMessage.CONTENT_URI, EmailMessage.ID_PROJECTION,
                    OUTBOX_SELECTION, new String[] {Long.toString(mailbox.mId)}, null);
            try {
                while (c.moveToNext()) {
                    long id = c.getLong(0);
                    // A row id of 0 is skipped.
                    if (id != 0) {
                        int result = sendMessage(file, id);
                        // Results 22, 23 and 21 set syncStatus to 2, 4 and 3 and stop at once,
                        // skipping later messages. A result of 34 sets 6 and carries on.
                        if (result == 22) {
                            syncStatus = 2;
                            return;
                        } else if (result == 23) {
                            syncStatus = 4;
                            return;
                        } else if (result == 21) {
                            syncStatus = 3;
                            return;
                        } else if (result==34) {
                            syncStatus = 6;//result need to display to user
                            // pendingStatus keeps the 6 so that it survives to the assignment
                            // after the loop. For example, with three messages where the second
                            // upload fails, all three are attempted and syncStatus ends as 6.
                            pendingStatus = 6;
                        }
                    }
                }
            } finally {
                c.close();
            }
            syncStatus = pendingStatus;
        } catch (IOException e) {
            // An IOException from sendMessage ends the whole run with syncStatus 1 and leaves the
            // remaining messages unsent.
            syncStatus = 1;
        } catch (Exception e) {
            // For now, catch all other exceptions, and log them
            log("Exception caught in EasOutboxService", e);
            syncStatus = 3;
        } finally {
            // Runs on every exit, including the early returns, so the service is unregistered
            // however sending ends.
            log(mailbox.mDisplayName, ": sync finished");
            log("Outbox exited with status ", syncStatus);
            MailPushService.unregisterService(this);
        }

    }

    /**
     * Sets mMailboxKey and mAccountKey on the message and calls msg.saveOrUpdate only when
     * Mailbox.restoreMailboxOfType returns a mailbox; otherwise the message is left as it was.
     */
    public static void assignOutboxMailbox(Context context, long accountId, EmailMessage msg) {
        Mailbox outbox = Mailbox.restoreMailboxOfType(context, accountId, Mailbox.TYPE_OUTBOX);
        if (outbox != null) {
            msg.mMailboxKey = outbox.mId;
            msg.mAccountKey = accountId;
            msg.saveOrUpdate(context);
        }
    }
}
