package com.alibaba.aliedu.push;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.aliedu.modle.Attach;
import com.alibaba.aliedu.push.adapter.MailboxSyncTask;
import com.alibaba.aliedu.push.adapter.SyncAdapter;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OutgoingMailSync extends EasSyncService {

    public OutgoingMailSync(Context context, Mailbox mailbox) {
        super(context, mailbox);
    }

    public OutgoingMailSync() {
    }

    /**
     * Copies in 8192-byte chunks until read returns -1, then closes both streams.
     */
    private void copyStream(InputStream stream, File file) throws FileNotFoundException,
            IOException {
        try {
            OutputStream outputStream = new FileOutputStream(file);
            try {
                byte buffer[] = new byte[8192];
                int len;
                while ((len = stream.read(buffer, 0, 8192)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
            } finally {
                outputStream.close();
            }
        } finally {
            stream.close();
        }
    }

    /**
     * Both failures become a MessagingException. FileNotFoundException must be caught first
     * because it is a subclass of IOException.
     */
    private void downloadAttachment(Context context, File file, Attachment attachment)
            throws IOException, MessagingException {
        try {
            Uri uri = Uri.parse(attachment.mLocation);
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            copyStream(inputStream, file);
        } catch (FileNotFoundException ex) {
            throw new MessagingException("Invalid attachment is not found.", ex);
        } catch (IOException ioe) {
            throw new MessagingException("Invalid attachment.", ioe);
        }
    }

    /**
     * Upload pending message spec to server and clean up.
     */
    public int uploadAndSendDraft(File CacheDir, long draftId) throws IOException, MessagingException {
        // Returns 16 when there is no draft with this id, 34 when an attachment upload has a
        // status other than 1, and 0 otherwise.
        EmailMessage draft = EmailMessage.restoreMessageWithId(context, draftId);
        if (draft == null) {
            return 16;
        }
        // Upload attachments.
        String accountName = Account.getAccessToken(context);

        Attachment[] attachments = Attachment.restoreAttachmentsWithMessageId(context, draftId);
        if (null != attachments && attachments.length > 0) {
            // The attachments are kept on the draft so that applyAttachmentIds can later match
            // them against the server's reply.
            draft.mAttachments = Arrays.asList(attachments);
            for (Attachment attachment : attachments) {
                // Only attachments with an empty mAttachmentId are uploaded. Those that already
                // carry one are sent as they are.
                if (TextUtils.isEmpty(attachment.mAttachmentId)) {

                    // The temp file is removed in the finally block whether the upload succeeds or
                    // fails.
                    File localFile = File.createTempFile("alm_" + draft.mId, "tmp", CacheDir);

                    try {
                        downloadAttachment(context, localFile, attachment);
                        UploadAttachmentResponseEntity attachmentResponse = SyncApiManager
                                .getInstance().getMailService()
                                .uploadAttachment(accountName, localFile, new UploadAttachmentRequestEntity(), null);
                        if (attachmentResponse.status == 1) {
                            attachment.mTempLocation = attachmentResponse.tempLocation;
                        } else {
                            return 34;
                        }
                    } finally {
                        if (localFile.exists()) {
                            localFile.delete();
                        }
                    }
                }
            }
        }

        // Create or update the draft.
        UpdateMailRequestEntity updateRequest = new UpdateMailRequestEntity();

        Mail mailSpec = new Mail();

        // Set folder.
        mailSpec.folderId = mailbox.mServerId;

        boolean isSend = false;
        mailSpec.itemId = draft.mServerId;
        // A null mServerId, or an mServerId equal to mMessageId, means the mail is sent. Otherwise
        // the existing item mServerId is updated.
        if (draft.mServerId == null || draft.mServerId.equals(draft.mMessageId)) {
            // Send a message.
            mailSpec.itemId = null;
            isSend = true;
        }

        // Set From,To,CC,BCC.
        mailSpec.from = MailConverter.toFromAddress(draft.mFrom);
        mailSpec.to = MailConverter.toAddressList(draft.mTo);
        mailSpec.bcc = MailConverter.toAddressList(draft.mBcc);
        mailSpec.cc = MailConverter.toAddressList(draft.mCc);

        // Html body.
        try {
            // Uses body.v if present, else body.u. A RuntimeException while loading is logged, and
            // the mail goes on without a body.
            Body body = Body.restoreBodyWithMessageId(context, draft.mId);
            if (body != null) {
                if (body.mHtmlContent != null) {
                    mailSpec.bodyHTML = body.mHtmlContent;
                } else {
                    mailSpec.bodyHTML = body.mTextContent;
                }
            }
        } catch (RuntimeException e) {
            userLog("Exception while loading message body: " + e);
        }

        // Subject.
        mailSpec.subject = draft.mSubject;
        // Date.
        mailSpec.date = draft.mTimeStamp;

        List<Attach> attachList = new ArrayList<Attach>();
        List<Attach> resourceList = new ArrayList<Attach>();
        MailConverter.splitAttachments(attachList, resourceList, attachments);

        // Empty lists leave the fields on mailSpec unset.
        if (!attachList.isEmpty()) {
            mailSpec.attachList = attachList;
        }

        if (!resourceList.isEmpty()) {
            mailSpec.resourceList = resourceList;
        }

        if (!isSend) {
            updateRequest.addUpdateMail(mailSpec);
        } else {
            updateRequest.addSendMail(mailSpec);
        }

        MailService2 mailService = SyncApiManager.getInstance().getMailService();
        UpdateMailResponseEntity resultEntity = null;
        try {
            resultEntity = mailService.updateMail(accountName, updateRequest);
            // Only when the response and its first draft item both have status 1 is the draft
            // saved and its pending entry deleted. Otherwise the entry stays under
            // EmailMessage.ADD_DRAFTS_CONTENT_URI and processPendingMessages will try it again.
            if (resultEntity.status == 1) {
                List<UpdateMailItem> draftMailItems = resultEntity
                        .getDraftMailItems();
                if (draftMailItems != null && !draftMailItems.isEmpty()) {
                    // The request carries a single mail, so only the first returned item is read.
                    UpdateMailItem draftItem = draftMailItems.get(0);
                    if (draftItem.status == 1) {
                        // Set draft to the server form.
                        draft.mServerId = draftItem.itemId;
                        // Set attachment id for this draft.
                        applyAttachmentIds(draft, draftItem);
                        // Save the draft.
                        draft.saveOrUpdate(context);

                        // Delete the pending entry.
                        contentResolver.delete(
                                ContentUris.withAppendedId(EmailMessage.ADD_DRAFTS_CONTENT_URI,
                                        draftId), null, null);
                        return 0;
                    }
                }
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Matches on local_Id == mId, and the first local match wins. Remote entries with no match are
     * ignored. Resources are matched after attachments, so a resource with the same local id
     * overwrites mAttachmentId.
     */
    private void applyAttachmentIds(EmailMessage draft, UpdateMailItem draftItem) {
        List<Attachment> localAtts = draft.mAttachments;
        if (localAtts == null) {
            return;
        }
        List<Attach> remoteAtts = draftItem.attachList;
        List<Attach> remoteRes = draftItem.resourceList;

        if (remoteAtts != null) {
            for (Attach remoteAtt : remoteAtts) {
                for (Attachment localAtt : localAtts) {
                    if (remoteAtt.local_Id == localAtt.mId) {
                        localAtt.mAttachmentId = remoteAtt.id;
                        break;
                    }
                }
            }
        }

        if (remoteRes != null) {
            for (Attach remoteRe : remoteRes) {
                for (Attachment localAtt : localAtts) {
                    if (remoteRe.local_Id == localAtt.mId) {
                        localAtt.mAttachmentId = remoteRe.id;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Each pending row is handled on its own. An exception from one draft is printed and the loop
     * moves on to the next. The method always returns true.
     */
    public boolean processPendingMessages() {
        Cursor cursor = contentResolver.query(EmailMessage.ADD_DRAFTS_CONTENT_URI,
                EmailMessage.ID_PROJECTION, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    File CacheDir = context.getCacheDir();
                    long messageId = cursor.getLong(0);
                    try {
                        uploadAndSendDraft(CacheDir, messageId);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (MessagingException e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return true;
    }

    @Override
    public void runSyncLoop(SyncAdapter syncAdapter) throws IOException {
        // first process the pending messages
        processPendingMessages();
        // Setting this ensures the loop body runs at least once, unless stopRequested is set or
        // there is no connectivity.
        loopRequested = true;
        // Loop while the service isn't stopping and there is more to sync
        while (!stopRequested && (loopRequested || hasPendingRequests())) {
            if (!hasConnectivity()) {
                userLog("No connectivity in sync; finishing sync");
                syncStatus = 1;
                break;
            }

            // Process requests in the queue
            while (!requestQueue.isEmpty()) {
                // Each request is peeked, handled, then removed. A FolderSyncTask is removed
                // without any action.
                PushCallback req = requestQueue.peek();
                if (req instanceof MailboxRequest) {
                    new MailboxSyncTask(this, (MailboxRequest) req).execute();
                } else if (req instanceof FolderSyncTask) {
                    // Nothing to do for this request type
                } else if (req instanceof AttachmentRequest) {
                    syncAdapter.loadAttachment(req.messageId, ((AttachmentRequest) req).attachmentId);
                } else if (req instanceof SyncRequest) {
                    syncAdapter.processRequest(req);
                }
                // Remove the request
                requestQueue.remove();
            }

            // With nothing more available, exit status 0 is set and only hasPendingRequests can keep
            // the loop going.
            if (!loopRequested) {
                // Nothing more available; we're done
                syncStatus = 0;
            } else {
                syncAdapter.sendLocalChanges();
                syncAdapter.syncMessages();
            }
        }
    }

}
