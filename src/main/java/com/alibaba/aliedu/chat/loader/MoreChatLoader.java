/*
 * Pages older chat messages in from the sync server and stores them locally. loadMoreChats
 * resolves the default account and one of its mailboxes into the account and mailbox fields, and
 * sends a request anchored at the oldest remote id the caller already holds. It turns the returned
 * items into email rows through convertToEmails and convertMail, which read those two fields. New
 * items are inserted and known ones updated through batched provider operations. The new ones are
 * also wrapped as ShortMessage objects, sorted oldest first and handed to the ILoader callback and
 * the shared conversation model, and each failure path reports through ILoader.onError instead of
 * throwing.
 */
package com.alibaba.aliedu.chat.loader;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.modle.Attach;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.model.ChatConversationModel;
import com.alibaba.aliedu.modle.model.conversation.util.ModelUtil;
import com.alibaba.aliedu.modle.model.role.factory.MessageRoleFactory;
import com.alibaba.aliedu.push.syncapi.converter.MailConverter;
import com.alibaba.aliedu.push.syncapi.entity.Mail;
import com.alibaba.aliedu.push.syncapi.entity.SyncMailboxBaseRequest;
import com.alibaba.aliedu.push.syncapi.entity.chat.LoadMoreChatsRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.chat.LoadMoreChatsResponseEntity;
import com.alibaba.aliedu.push.syncapi.service.SyncApiManager;
import com.alibaba.aliedu.util.LogUtil;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;

public class MoreChatLoader {
    private static MoreChatLoader sInstance;
    private Context context;
    /**
     * account and mailbox are rewritten at the start of each loadMoreChats call and read by
     * convertMail during that call, so conversion must only run after they are set.
     */
    private Account account;
    private Mailbox mailbox;
    public final static String TAG = MoreChatLoader.class
            .getSimpleName();
    public static boolean sDebug = true;

    private MoreChatLoader(Context context) {
        this.context = context;
    }

    /**
     * Creates the instance lazily without locking; the context from the first call is kept and the
     * context passed on later calls is ignored.
     */
    public static MoreChatLoader getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MoreChatLoader(context);
        }
        return sInstance;
    }

    /**
     * Load more chat
     * @param oldestRemoteId oldestId
     */
    public void loadMoreChats(final String accountKey, String oldestRemoteId, ILoader loader) {
        Context appContext = context.getApplicationContext();
        // The default account and its mailbox are looked up again on every call, so a change of
        // default account takes effect on the next page.
        account = Account.getDefaultAccount(appContext);
        // 81 is passed as the mailbox type, and the restored mailbox's own type is what goes into
        // the request.
        mailbox = Mailbox.restoreMailboxOfType(
                appContext, account.mId, 81);

        final SyncMailboxBaseRequest requestEntity = new SyncMailboxBaseRequest(
                accountKey, "", mailbox.getType(), 9, 15);
        requestEntity.setSummarySize(50);
        requestEntity.setSupport(0);
        // The caller's oldest remote id is the only request value that changes from one page to
        // the next; the rest are fixed.
        requestEntity.setOldestItemId(oldestRemoteId);

        final LoadMoreChatsRequestEntity moreChatsEntity = new LoadMoreChatsRequestEntity(requestEntity);
        try {
            final LoadMoreChatsResponseEntity chatsResponseEntity = SyncApiManager.getInstance().getMailService().loadMoreChats(
                    Account.getAccessToken(context), moreChatsEntity);
            // There are two failure levels: an invalid response gives the generic network message,
            // while a valid one whose result code is not 200 passes the server's own message to
            // the callback.
            if (!chatsResponseEntity.isValideResponse()) {
                LogUtil.log(TAG,  "load more chat error response ");
                if (loader != null) {
                    loader.onError(context.getString(R.string.edu_net_error_check_and_retry));
                }
            } else {
                if (chatsResponseEntity.resutCode != 200) {
                    LogUtil.log(TAG, "reponse code = " + chatsResponseEntity.resutCode +
                            ", result message = " + chatsResponseEntity.resultMsg);
                    if (loader != null) {
                        loader.onError(chatsResponseEntity.resultMsg);
                    }
                } else {
                    final List<EmailContent.EmailMessage> newEmails = convertToEmails(chatsResponseEntity);
                    final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                    final List<ShortMessage> messages = new ArrayList<>();
                    ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
                    Log.d(TAG, "newEmails size = " + newEmails.size());
                    // Each converted item is checked against the local store by server id: unknown
                    // ids become an insert plus a ShortMessage for the UI, and known ids become an
                    // update of the existing row with no ShortMessage.
                    for (EmailContent.EmailMessage email : newEmails) {
                        // The lookup sees only rows already written to the provider, not
                        // operations still waiting in ops.
                        EmailContent.EmailMessage localEmail = EmailContent.EmailMessage.findByServerId(context, email.mServerId);
                        if (localEmail == null) {
                            email.addSaveOperations(ops);
                            ShortMessage message = new ShortMessage(email);
                            // The role string holds owners separated by semicolons, and
                            // ModelUtil.setMsgOwner applies them to the message.
                            String owner = MessageRoleFactory.getMessageRole(context, message);
                            String[] users = owner.split(";");
                            ModelUtil.setMsgOwner(users, message);
                            messages.add(message);
                        } else {
                            ContentValues values = email.toContentValues();
                            // OR-ing keeps every bit set either locally or by the server: local
                            // 0b0101 with server 0b0010 stores 0b0111, so a bit already set
                            // locally is never cleared by this update.
                            int flag = localEmail.mFlags;
                            //Merge the flags already stored locally into the update
                            values.put("flags", flag | email.mFlags);
                            ops.add(ContentProviderOperation.newUpdate(
                                    ContentUris.withAppendedId(
                                            EmailContent.EmailMessage.CONTENT_URI, localEmail.mId
                                    )
                            ).withValues(values).build());
                        }
                        // Flushes every 50 operations to keep each applyBatch bounded; 120 items
                        // give two batches of 50 here and the remaining 20 after the loop.
                        if (ops.size() >= 50) {
                            contentResolver.applyBatch("com.alibaba.aliedu.provider", ops);
                            ops.clear();
                        }
                    }
                    LogUtil.log(TAG, "load more chat size = " + messages.size());
                    Log.d(TAG, "load more chat size = " + messages.size());

                    //If the size of the mails load from the remote server less the limit,
                    // the loadding is finished
                    boolean isFinished = newEmails.size() >= 14;
                    // isFinished is true when at least 14 items came back (15 gives true, 10 gives
                    // false) and is passed as the callback's canLoadMore argument, after the
                    // messages are sorted oldest first.
                    if (loader != null) {
                        Collections.sort(messages, timeComparator);
                        loader.onLoaded(messages, isFinished);
                    }
                    // The callback runs before the messages reach ChatConversationModel and before
                    // the last batch is written, so rows for the final items may not yet be in the
                    // provider when onLoaded returns.
                    ChatConversationModel.getInstance(context).addMessages(messages, false, false);
                    // Writes whatever ops remain after the loop, which can be an empty list.
                    contentResolver.applyBatch("com.alibaba.aliedu.provider", ops);
                }
            }
        } catch (SocketTimeoutException e) {
            // Timeouts and connection failures are caught before the general IOException, and all
            // four give the caller the same retry message.
            if (loader != null) {
                loader.onError(context.getString(R.string.edu_net_error_check_and_retry));
            }
            Log.d(TAG, "Socket time out");
            LogUtil.log(TAG, "Socket time out");
        } catch (ConnectTimeoutException e) {
            if (loader != null) {
                loader.onError(context.getString(R.string.edu_net_error_check_and_retry));
            }
            Log.d(TAG, "Connect time out");
            LogUtil.log(TAG, "Connect time out");
        } catch(ConnectException e){
            if (loader != null) {
                loader.onError(context.getString(R.string.edu_net_error_check_and_retry));
            }
            Log.e(TAG, "Connect exception");
            LogUtil.log(TAG, "Connect exception");
        } catch (IOException e) {
            if (loader != null) {
                loader.onError(context.getString(R.string.edu_net_error_check_and_retry));
            }
            Log.e(TAG, "IO exception");
            LogUtil.log(TAG, "IO exception");
        } catch (Exception e) {
            // Anything that is not an IOException ends here, such as a provider batch failure or a
            // runtime error during conversion, and the callback gets null instead of a message.
            if (loader != null) {
                loader.onError(null);
            }
            LogUtil.log(TAG, "load more chat exception = " + e.fillInStackTrace());
            Log.d(TAG, "load more chat failed, reason = " + e.fillInStackTrace());
        }
    }

    /**
     * Convert load more chat response data to emails
     * @param chatsResponseEntity response data
     * @return Emails
     */
    private List<EmailContent.EmailMessage> convertToEmails(LoadMoreChatsResponseEntity chatsResponseEntity) {
        List<EmailContent.EmailMessage> emails = new ArrayList<>();
        // A response without added items yields an empty list, so the caller writes nothing and
        // reports zero messages.
        List<Mail> newMails = chatsResponseEntity.getAddedItems();
        if (newMails != null) {
            for (Mail newMail : newMails) {
                emails.add(convertMail(newMail));
            }
        }
        return emails;
    }

    /**
     * Convert a chatting item to local email object
     * @param mail mail item
     * @return mail object
     */
    private EmailContent.EmailMessage convertMail(Mail mail) {
        // A null item yields null instead of a message.
        if (mail == null) {
            return null;
        }
        EmailContent.EmailMessage msg = new EmailContent.EmailMessage();
        msg.mServerId = mail.itemId;
        // The message's keys come from the mailbox field, while the attachments below take their
        // account key from the account field.
        msg.mAccountKey = mailbox.mAccountKey;
        msg.mMailboxKey = mailbox.mId;
        msg.mSubject = mail.subject;
        // For message type 6 the HTML body stands in for the snippet and the item url is kept in
        // mBodyJson; every other type uses the summary.
        if (mail.messageType == 6) {
            msg.mSnippet = mail.bodyHTML;
            msg.mBodyJson = mail.url;
        } else {
            msg.mSnippet = mail.summary;
        }
        msg.mTimeStamp = mail.date;
        String messageX = mail.messageId;
        msg.mMessageId = messageX;
        msg.mReferItemId = mail.referItemId;
        msg.mSessionId = mail.sessionId;
        msg.mMessageType = mail.messageType;
        msg.mContentType = mail.contentType;
        // Each address list is converted only when present, and the message field stays unset
        // otherwise.
        if (mail.from != null) {
            msg.mFrom = MailConverter.toAddressString(mail.from);
        }
        if (mail.to != null) {
            msg.mTo = MailConverter.toAddressString(mail.to);
        }
        if (mail.cc != null) {
            msg.mCc = MailConverter.toAddressString(mail.cc);
        }
        if (mail.bcc != null) {
            msg.mBcc = MailConverter.toAddressString(mail.bcc);
        }
        if (mail.replyTo != null) {
            msg.mReplyTo = MailConverter.toAddressString(mail.replyTo);
        }
        List<Attach> attachList = mail.attachList;
        // Attachments carry size, image dimensions and voice data; resources below carry a content
        // id but none of those.
        if (attachList != null && !attachList.isEmpty()) {
            msg.mFlagAttachment = true;
            msg.mAttachments = new ArrayList<EmailContent.Attachment>();
            for (Attach attachItem : attachList) {
                EmailContent.Attachment attach = new EmailContent.Attachment();
                attach.mAccountKey = account.mId;
                attach.mAttachmentId = attachItem.id;
                attach.mMailboxKey = mailbox.mId;
                attach.mLocation = attachItem.tempLocation;
                attach.mFileName = attachItem.name;
                attach.mMimeType = MailConverter.getMimeType(attachItem.name);
                attach.mSize = attachItem.size;
                attach.mImageWidth = attachItem.width;
                attach.mImageHeight = attachItem.height;
                attach.mVoiceDuration = attachItem.duration;
                attach.mVoiceVolumes = attachItem.volumes;
                msg.mAttachments.add(attach);
            }
        }
        List<Attach> resourceList = mail.resourceList;
        // A non-empty resource list adds its items to the message's attachment list.
        if (resourceList != null && !resourceList.isEmpty()) {
            msg.mFlagAttachment = true;
            // Reuses the list built from attachments, so both kinds end up in one mAttachments
            // list with attachments first.
            if (msg.mAttachments == null) {
                msg.mAttachments = new ArrayList<EmailContent.Attachment>();
            }
            for (Attach resourceItem : resourceList) {
                EmailContent.Attachment attach = new EmailContent.Attachment();
                attach.mAccountKey = account.mId;
                attach.mAttachmentId = resourceItem.id;
                attach.mMailboxKey = mailbox.mId;
                attach.mLocation = resourceItem.tempLocation;
                attach.mContentId = resourceItem.contentId;
                attach.mFileName = resourceItem.name;
                attach.mMimeType = MailConverter.getMimeType(resourceItem.name);
                msg.mAttachments.add(attach);
            }
        }

        msg.mHtml = mail.bodyHTML;
        // mFlagLoaded records whether the body arrived with the item: 1 for a non-empty HTML body,
        // 0 for a null or empty one.
        if (!TextUtils.isEmpty(mail.bodyHTML)) {
            msg.mFlagLoaded = 1;
        } else {
            msg.mFlagLoaded = 0;
        }
        msg.mFlagRead = mail.read;

        // These are the flags loadMoreChats ORs into an already stored row's flags.
        msg.mFlags = MailConverter.getFlags(mail);

        if (mail.calendar != null) {
            msg.mMeetingInfo = mail.calendar.getMeetingInfo();
        }

        return msg;
    }

    /**
     * Load items listener
     */
    public interface ILoader {
        /**
         * canLoadMore receives the isFinished value computed in loadMoreChats.
         */
        void onLoaded(List<ShortMessage> chats, boolean canLoadMore);
        /**
         * error is null when an unexpected exception was caught; otherwise it is a displayable
         * message.
         */
        void onError(String error);
    }

    /**
     * Orders messages by timestamp, oldest first
     */
    private Comparator<ShortMessage> timeComparator = new Comparator<ShortMessage>() {
        @Override
        public int compare(ShortMessage lhs, ShortMessage rhs) {
            return compareByTime(lhs, rhs);
        }

        // Compares with < and > rather than subtracting, which avoids overflow on large
        // timestamps; equal timestamps return 0, and because Collections.sort is stable they keep
        // their response order.
        public int compareByTime(ShortMessage c1, ShortMessage c2) {
            int result = 0;
            if (c1.mTimeStamp < c2.mTimeStamp) {
                result = -1;
            } else if (c1.mTimeStamp > c2.mTimeStamp) {
                result = 1;
            }
            return result;
        }
    };

}
