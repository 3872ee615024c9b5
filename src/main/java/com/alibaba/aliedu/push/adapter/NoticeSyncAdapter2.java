/*
 * Keeps a mailbox of notices in the local email provider in step with the server in both
 * directions. syncNotices fetches changes since the stored sync key and hands them to
 * parseSyncResponse. That method applies deletions, hides, read changes, edits and additions as
 * batched provider operations, sends the same changes to a message data model service, and retries
 * with halved batches when a batch fails. runSync loads the replies of one notice through
 * parseLoadMoreResponse, and fetchMailBody downloads a single HTML body. sendLocalChanges goes the
 * other way, uploading local deletions and read or hide changes in chunks through uploadChanges
 * and cleanUpUploaded, and refills pendingDeleteIds and pendingRemoveIds, which
 * deleteFlaggedMessages then consumes.
 */
package com.alibaba.aliedu.push.adapter;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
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
import com.alibaba.aliedu.push.FolderSyncTask;
import com.alibaba.aliedu.push.MailPushService;
import com.alibaba.aliedu.push.MailboxSyncTask;
import com.alibaba.aliedu.push.PushCallback;
import com.alibaba.aliedu.push.syncapi.converter.MailConverter;
import com.alibaba.aliedu.push.syncapi.entity.Mail;
import com.alibaba.aliedu.push.syncapi.entity.MailDetailReponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.MailDetailRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.SyncMailboxBaseRequest;
import com.alibaba.aliedu.push.syncapi.entity.UpdateMailRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.UpdateMailResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.notice.LoadNoticeReplyRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.notice.LoadNoticeReplyResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.notice.SyncNoticeRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.notice.SyncNoticeResponseEntity;
import com.alibaba.aliedu.push.syncapi.service.MailService2;
import com.alibaba.aliedu.push.syncapi.service.SyncApiManager;
import com.alibaba.aliedu.util.LogUtil;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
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
import java.util.List;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;

/**
 * Reads context, contentResolver, mailbox, account and syncService, which are not declared here
 * and so come from SyncAdapter; mailbox is the mailbox being synced, and runSync restores it from
 * the callback when it is still null.
 */
public class NoticeSyncAdapter2 extends SyncAdapter{
    final static String TAG = "ALiNoticeSyncAdapter";
    final static int STATE_NONE = 0;
    final static int STATE_ACTIVE = 1;
    final static int STATE_SYNCING = 2;
    final static int STATE_DONE = 3;
    final static int STATE_FAILED = 4;
	
	final static String SOURCE_MESSAGE_KEY_SELECTION = "sourceMessageKey=?";
	/**
	 * Selects this mailbox's rows whose flags value has the 512 bit set; deleteFlaggedMessages
	 * fills the single placeholder through mailboxArgs.
	 */
	final static String MAILBOX_NOTICE_SELECTION = "mailboxKey=? AND (flags&512)!=0";
	
	/**
	 * Length in characters above which parseSyncResponse moves a new message's text or HTML body
	 * out of the row and into a file.
	 */
	final static int MAX_CONTENT_LENGTH = 100 * 1024;
	final static int MAX_PREVIEW_LENGTH = 100 * 1024;
	/**
	 * Scratch argument arrays reused across calls: getServerIdCursor writes serverIdArgs, and both
	 * deleteFlaggedMessages and hasMessageWithSource write mailboxArgs, so every query overwrites
	 * what the previous one left there.
	 */
	final String[] serverIdArgs = new String[2];
	final String[] mailboxArgs = new String[1];
	/**
	 * Local row ids waiting for removal; sendLocalChanges clears and refills both lists on each
	 * upload, and deleteFlaggedMessages turns their entries into delete operations.
	 */
	ArrayList<Long> pendingDeleteIds = new ArrayList<Long>();
	ArrayList<Long> pendingRemoveIds = new ArrayList<Long>();
	/**
	 * Set from the binder when the model service connects; reset to null on disconnect, on unbind,
	 * or after a failed call in addMessagesToModel. While it is null the proxy is used instead.
	 */
	private IMessageDataModelService modelService;
	private ModelServiceConnection serviceConnection;
	
    /**
     * Column order matters: sendLocalChanges reads index 0 as the read flag, 1 as the mailbox key,
     * 2 as the server id and 4 as the hide flag of the live message row.
     */
    static final String[] PROJECTION = new String[] {
        "flagRead", "mailboxKey",
        "syncServerId", "flagFavorite",
        "isHide", "noticeReplyCount"
    };

	public NoticeSyncAdapter2(EasSyncService service) {
		super(service);
	}
	
	/**
	 * Fetches one message's full HTML from the server by its server id and stores it on the local
	 * row with mFlagLoaded set to 1. The callback receives 0 once the body is saved and 2 when the
	 * response status is not 1. When the local row no longer exists, or the request throws, the
	 * callback is not called at all.
	 */
	@Override
    public void fetchMailBody(long messageId, String serverId) {
		MailService2 mailService = SyncApiManager.getInstance().getMailService();
		// Account.getAccessToken supplies the value sent as the account id; every server request
		// in this class obtains it the same way.
		String accountId = Account.getAccessToken(context);
		
		MailDetailRequestEntity detailRequestEntity = new MailDetailRequestEntity(serverId, true);
		
		try {
			MailDetailReponseEntity mailDetailReponseEntity = mailService.getMailDetail(accountId, detailRequestEntity);
	
			if (mailDetailReponseEntity.status == 1) {
				
				EmailContent.EmailMessage message = EmailContent.EmailMessage.restoreMessageWithId(context, messageId);
				if (message != null) {
					message.mHtml = mailDetailReponseEntity.mail.bodyHTML;
                    message.mFlagLoaded = 1;

					message.saveOrUpdate(context);

                    try {
                        MailPushService.getCallback().onMessageLoaded(messageId, 0);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

				}
				
			} else {
                try {
                    MailPushService.getCallback().onMessageLoaded(messageId, 2);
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
     * Removes every trace of this mailbox: its live rows, its rows in the deleted and updated
     * tables, the sync state held by the sync service, and its attachment files on disk.
     * parseSyncResponse calls it when the server reports status 2.
     */
    @Override
    public void clearMailboxData() {
        // Delete all messages with this mailbox id
    	contentResolver.delete(EmailContent.EmailMessage.CONTENT_URI, 
    			"mailboxKey=" + mailbox.mId, null);

    	contentResolver.delete(EmailContent.EmailMessage.DELETED_CONTENT_URI, 
    			"mailboxKey=" + mailbox.mId, null);

    	contentResolver.delete(EmailContent.EmailMessage.UPDATED_CONTENT_URI, 
    			"mailboxKey=" + mailbox.mId, null);
    	
    	syncService.resetSyncState();
        
        com.android.emailcommon.utility.AttachmentUris.deleteAllMailboxAttachmentFiles(context, account.mId, mailbox.mId);
    }

	@Override
	public void onSyncComplete(Double operator, SyncListener syncListener,
			boolean loadmore) throws IOException {
	}

    /**
     * Turns each added mail into a local message. A mail whose conversion throws is logged and
     * left out, so the result can be shorter than the server's list; a null list gives an empty
     * result.
     */
    private List<EmailContent.EmailMessage> convertAddedMails(SyncNoticeResponseEntity responseEntity) {
        List<EmailContent.EmailMessage> newMessages = new ArrayList<EmailContent.EmailMessage>();
        List<Mail> mails = responseEntity.getAddedMails();
        if (mails != null) {
            for (Mail mail : mails) {
                try {
                    EmailContent.EmailMessage msg = mailToMessage(mail);
                    newMessages.add(msg);
                } catch (Exception e) {
                    LogUtil.log(TAG, "changeMail2Message failed, mail:" + mail.toString());
                }
            }
        }
        return newMessages;
    }
    
    /**
     * Unlike convertAddedMails, this lets a conversion error propagate. parseLoadMoreResponse
     * calls it before entering its retry block, so such an error leaves that method at once
     * without a smaller-batch retry.
     */
    private List<EmailContent.EmailMessage> convertReplyMails(LoadNoticeReplyResponseEntity responseEntity) {
        List<EmailContent.EmailMessage> newMessages = new ArrayList<EmailContent.EmailMessage>();
        List<Mail> responseMails = responseEntity.getAddedItems();
        if (responseMails != null) {
            for (Mail mail : responseMails) {
                EmailContent.EmailMessage msg = mailToMessage(mail);
                newMessages.add(msg);
            }
        }
        return newMessages;
    }
    
    /**
     * 功能描述: 将一封mail转换成本地消息
    */
    private EmailContent.EmailMessage mailToMessage(Mail mail) {
        // Builds a complete local message for insertion by copying every field of the server mail
        // and attaching it to this adapter's mailbox and account. Attachments from attachList and
        // inline resources from resourceList share one mAttachments list, with attachments first.
        // A non-empty list of either kind sets mFlagAttachment.
        if (null == mail) return null;
        
        EmailContent.EmailMessage msg = new EmailContent.EmailMessage();
        msg.mServerId = mail.itemId;
        msg.mNoticeReplyCount = mail.noticeReplyCount;
        msg.mIsHide = mail.isHide;
        msg.mAccountKey = mailbox.mAccountKey;
        msg.mMailboxKey = mailbox.mId;
        
        String summary = mail.summary;
        // Each pass cuts a CRLF off the end of the summary; a CRLF inside the text stays. A null
        // summary throws here; convertAddedMails logs and skips that mail, while
        // convertReplyMails lets the exception out.
        for (int i = summary.length() - 1; i > 0; i -= 2) {
            // Trace for "hi\r\n\r\n" (length 6): at i=5 it is cut to "hi\r\n", at i=3 to "hi", and
            // at i=1 no CRLF remains and the loop stops. Because i drops by 2 each pass, there are
            // at most about half as many passes as characters.
            int replyIndex = summary.lastIndexOf("\r\n");
            if (replyIndex < 0 || replyIndex != summary.length() - 2) {
                break;
            } else {
                summary = summary.substring(0, replyIndex);
            }
        }
        msg.mSnippet = summary;
        msg.mSubject = mail.subject;
        msg.mTimeStamp = mail.date;
        msg.mMessageId = mail.messageId;
        msg.mReferItemId = mail.referItemId;
        msg.mSessionId = mail.sessionId;
        msg.mMessageType = mail.messageType;
        // A mail of message type 1 always gets content type 3 here; every other type keeps the
        // content type the server sent.
        if (mail.messageType == 1) {
            msg.mContentType = 3;
        } else {
            msg.mContentType = mail.contentType;
        }
        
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

        List<Attach> attaches = mail.attachList;
        if (attaches != null && !attaches.isEmpty()) {
            msg.mFlagAttachment = true;
            msg.mAttachments = new ArrayList<EmailContent.Attachment>();
            for (Attach attach : attaches) {
                EmailContent.Attachment attachment = new EmailContent.Attachment();

                attachment.mAccountKey = account.mId;
                attachment.mAttachmentId = attach.id;
                attachment.mMailboxKey = mailbox.mId;
                attachment.mLocation = attach.tempLocation;
                attachment.mContentId = attach.contentId;
                attachment.mFileName = attach.name;
                attachment.mMimeType = MailConverter.toMimeType(attach.name);
                attachment.mSize = attach.size;
                attachment.mImageWidth = attach.width;
                attachment.mImageHeight = attach.height;
                attachment.mVoiceDuration = attach.duration;
                attachment.mVoiceVolumes = attach.volumes;
                
                msg.mAttachments.add(attachment);
            }
        }
        List<Attach> inlines = mail.resourceList;
        if (inlines != null && !inlines.isEmpty()) {
            msg.mFlagAttachment = true;
            if (msg.mAttachments == null) {
                msg.mAttachments = new ArrayList<EmailContent.Attachment>();
            }
            for (Attach attach : inlines) {
                EmailContent.Attachment attachment = new EmailContent.Attachment();
                attachment.mAccountKey = account.mId;
                attachment.mAttachmentId = attach.id;
                attachment.mMailboxKey = mailbox.mId;
                attachment.mLocation = attach.tempLocation;
                attachment.mContentId = attach.contentId;
                attachment.mFileName = attach.name;
                attachment.mMimeType = MailConverter.toMimeType(attach.name);
                attachment.mSize = attach.size;
                attachment.mImageWidth = attach.width;
                attachment.mImageHeight = attach.height;
                attachment.mVoiceDuration = attach.duration;
                attachment.mVoiceVolumes = attach.volumes;
                
                msg.mAttachments.add(attachment);
            }
        }
        
        msg.mHtml = mail.bodyHTML;
        // A non-empty body marks the message as loaded (1); an empty or null body leaves 0, the
        // state that fetchMailBody later changes to 1 once it has downloaded the body.
        if (!TextUtils.isEmpty(mail.bodyHTML)) {
            msg.mFlagLoaded = 1;
        } else {
            msg.mFlagLoaded = 0;
        }
        
        msg.mFlagRead = mail.read;
        msg.mFlags = MailConverter.toFlags(mail);
        if (mail.calendar != null) {
            msg.mMeetingInfo = mail.calendar.getMeetingInfo();
        }

        // The mask is wrapped in a one-key JSON object, so a mask of 5 is stored as {"mask":5}.
        msg.mNoticeMask = "{\"mask\":" + mail.mask + "}";

        return msg;
    }
    
    /**
     * 功能描述: 所有非空的field都进真实的持久层
     */
    private EmailContent.EmailMessage mailToPartialMessage(Mail mail) {
    	// Builds a message that carries only the values the server actually filled in, for
    	// updating an existing row. Strings are copied when non-empty, and numbers when non-zero
    	// (the reply count and date only when positive). The body, loaded flag, read flag, flags,
    	// meeting info and mask are set on every call regardless of their values.
    	if (null == mail) return null;
    	
    	EmailContent.EmailMessage msg = new EmailContent.EmailMessage();
    	if (!TextUtils.isEmpty(mail.itemId)) {
    	    msg.mServerId = mail.itemId;
    	}
		msg.mAccountKey = mailbox.mAccountKey;
		msg.mMailboxKey = mailbox.mId;
		
		if (!TextUtils.isEmpty(mail.summary)) {
			msg.mSnippet = mail.summary;
		}
		
		if (mail.noticeReplyCount > 0) {
		    msg.mNoticeReplyCount = mail.noticeReplyCount;
        }
		
		if (!TextUtils.isEmpty(mail.subject)) {
			msg.mSubject = mail.subject;			
		}
		if (mail.date > 0) {
			msg.mTimeStamp = mail.date;			
		}
		if (!TextUtils.isEmpty(mail.messageId)) {
			msg.mMessageId = mail.messageId;			
		}
		if (!TextUtils.isEmpty(mail.referItemId)) {
			msg.mReferItemId = mail.referItemId;			
		}
		if (!TextUtils.isEmpty(mail.sessionId)) {
			msg.mSessionId = mail.sessionId;			
		} 
		if (mail.messageType != 0) {
			msg.mMessageType = mail.messageType;
		}
		if (mail.contentType != 0) {
			msg.mContentType = mail.contentType;
		}
		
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
		
		List<Attach> attaches = mail.attachList;
		if (attaches != null  &&  !attaches.isEmpty()) {
			msg.mFlagAttachment = true;
			msg.mAttachments = new ArrayList<EmailContent.Attachment>();
			for (Attach attach : attaches) {
				EmailContent.Attachment attachment = new EmailContent.Attachment();
				
				attachment.mAccountKey = account.mId;
				attachment.mAttachmentId = attach.id;
				attachment.mMailboxKey = mailbox.mId;
				attachment.mLocation = attach.tempLocation;
				attachment.mFileName = attach.name;
				attachment.mMimeType = MailConverter.toMimeType(attach.name);
				attachment.mSize = attach.size;
                attachment.mImageWidth = attach.width;
                attachment.mImageHeight = attach.height;
                attachment.mVoiceDuration = attach.duration;
                attachment.mVoiceVolumes = attach.volumes;
				
				msg.mAttachments.add(attachment);
			}
		}
		List<Attach> inlines = mail.resourceList;
		if (inlines != null && !inlines.isEmpty()) {
			msg.mFlagAttachment = true;
			if (msg.mAttachments == null) {
				msg.mAttachments = new ArrayList<EmailContent.Attachment>();
			}
			for (Attach attach : inlines) {
				EmailContent.Attachment attachment = new EmailContent.Attachment();
				
				attachment.mAccountKey = account.mId;
				attachment.mAttachmentId = attach.id;
				attachment.mMailboxKey = mailbox.mId;
				attachment.mLocation = attach.tempLocation;
				attachment.mContentId = attach.contentId;
				attachment.mFileName = attach.name;
				attachment.mMimeType = MailConverter.toMimeType(attach.name);
				attachment.mSize = attach.size;
                attachment.mImageWidth = attach.width;
                attachment.mImageHeight = attach.height;
                attachment.mVoiceDuration = attach.duration;
				attachment.mVoiceVolumes = attach.volumes;
				
				msg.mAttachments.add(attachment);
			}
		}
		
		msg.mHtml = mail.bodyHTML;
		if (!TextUtils.isEmpty(mail.bodyHTML)) {
			msg.mFlagLoaded = 1;
		} else {
			msg.mFlagLoaded = 0;
		}
		
		msg.mFlagRead = mail.read;
        msg.mFlags = MailConverter.toFlags(mail);
        if (mail.calendar != null) {
            msg.mMeetingInfo = mail.calendar.getMeetingInfo();
        }

        msg.mNoticeMask = "{\"mask\":" + mail.mask + "}";
        
    	return msg;
    }
    
    
	/**
	 * Stores the replies of the notice whose server id is serverId and marks that notice as
	 * loaded. Queued operations are flushed each time their count reaches size. If anything in the
	 * try block throws, the whole response is processed again with half the batch size: 50 becomes
	 * 25, 12, 6 and then 3, and a failure at 3 rethrows. Batches applied before the failure stay
	 * applied, and the retry starts again from the first reply.
	 */
	public void parseLoadMoreResponse(String serverId, LoadNoticeReplyResponseEntity noticeReplyResponseEntity,
	        int size) throws Exception {
        if (!noticeReplyResponseEntity.isValideResponse()) {
        	syncService.log("parserLoadMoreResponseEntity invalide reponse for syncKey is null");
            return;
        } 
        
        List<EmailContent.EmailMessage> allRemoteNewMessages = convertReplyMails(noticeReplyResponseEntity);
        List<EmailContent.EmailMessage> updatedMessages = new ArrayList<EmailContent.EmailMessage>();
        ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();        
        // All database and model writes happen under the sync service's synchronizer lock. The
        // retry call runs while this lock is still held, which works because Java monitors are
        // reentrant.
        synchronized (syncService.getSynchronizer()) {
            try {      
        	    for (EmailContent.EmailMessage newMessage : allRemoteNewMessages) {
        	            
        	        EmailContent.EmailMessage localMsg = EmailContent.EmailMessage.findByServerId(context, newMessage.mServerId);
        	        if (localMsg == null) {
        	            userLog(mailbox.mDisplayName, " add: msg is not fond in local db: serverId = " 
                    				+ newMessage.mServerId + "Mailbox name =" + mailbox.mDisplayName);
        	            // In a mailbox whose mType is 5, a message missing by server id is looked up
        	            // by mMessageId within this mailbox. A hit is updated in place and recorded in
        	            // updatedMessages, so it is not added to the model again below.
        	            if (mailbox.mType == Mailbox.TYPE_SENT) {
        	                if (newMessage.mMessageId != null && !TextUtils.isEmpty(newMessage.mMessageId)) {
        	                    localMsg = EmailContent.EmailMessage.restoreMessageWithMessageId(context, newMessage.mMessageId, mailbox.mId);
        	                }
        	                    
        	                if (localMsg != null) {
            	                userLog(mailbox.mDisplayName, " add: msg is fond in local db: messageId = " + newMessage.mMessageId);
            	                ContentValues updateValues = newMessage.toContentValues();
            	                updateValues.put("flags",  (localMsg.mFlags 
            	                		| newMessage.mFlags));
            	                opList.add(ContentProviderOperation.newUpdate(
            	                    ContentUris.withAppendedId(EmailContent.EmailMessage.CONTENT_URI, 
            	                    		localMsg.mId)).withValues(updateValues).build());
            	                    
            	                MessageDataModelServiceProxy.getMessageDataModelService().updateMessage(
                						localMsg.mServerId, new ShortMessage(newMessage), true);
            	                updatedMessages.add(newMessage);
        	                } else {
                                newMessage.addSaveOperations(opList);
        	                }
        	            } else {
                            newMessage.addSaveOperations(opList);
        	            }
        	        } else {
                        // For a reply already stored under its server id, flag bits and the loaded
                        // flag are OR-merged, so anything set locally is kept: local flags 512 and
                        // remote flags 1 give 513.
                        ContentValues updateValues = newMessage.toContentValues();
                        int originFlag = localMsg.mFlags | newMessage.mFlags;
                        updateValues.put("flags", originFlag);
                        int originFlagLoaded = localMsg.mFlagLoaded | newMessage.mFlagLoaded;
                        updateValues.put("flagLoaded", originFlagLoaded);
                        opList.add(ContentProviderOperation.newUpdate(
                            ContentUris.withAppendedId(EmailContent.EmailMessage.CONTENT_URI, 
                            		localMsg.mId)).withValues(updateValues).build());
        	        }
        	            
        	        // The check runs once per reply, after all of that reply's operations are
        	        // queued, so a flushed batch can exceed size by the operations of one reply.
        	        if (opList.size() >= size) {
        	            contentResolver.applyBatch("com.alibaba.aliedu.provider", opList);
        	            opList.clear();
        	        }
        	    }
        	        
                // The oldest-server-id marker and the notice's loaded flag go into the final
                // batch, which is applied after the model is updated below.
                ContentValues values = new ContentValues();
                values.put("messageOldestServerId", mailbox.mMessageOldestServerId);
                opList.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(Mailbox.CONTENT_URI,
                        mailbox.mId)).withValues(values).build());

                // 更新通知本身为loadMore状态
                ContentValues cv = new ContentValues();
                cv.put("flagLoaded", 1);
                opList.add(ContentProviderOperation.newUpdate(EmailContent.EmailMessage.CONTENT_URI).withValues(cv)
                        .withSelection("syncServerId=?", new String[] { serverId }).build());
                    
                try {
                    // The model is given the new load state separately from the database; a
                    // RemoteException here is ignored, so the final batch is still applied.
                    MessageDataModelServiceProxy.getMessageDataModelService().modifyMessageLoadFlag(
                        serverId, 1, 2, true);
                } catch (RemoteException e) {
                }
        	    // 添加邮件到模型会话
                if (mailbox.mType != Mailbox.TYPE_SHORTMESSAGE_OUTBOX) {
                    List<ShortMessage> datas = new ArrayList<ShortMessage>();
                    for (EmailContent.EmailMessage newMessage : allRemoteNewMessages) {
                        // Replies matched by message id were already updated in the model above,
                        // so only the remaining replies are added.
                        if (!updatedMessages.contains(newMessage)) {
                            datas.add(new ShortMessage(newMessage));
                        }
                    }
                    LogUtil.log("MESSAGE_PUSH_NOTIFY_" + TAG, "load notice reply new message size=" + datas.size());
                    if (datas.size() > 0) {
                        addMessagesToModel(datas);
                    }
                }        	        
        	    if (opList.size() > 0) {
        	        contentResolver.applyBatch("com.alibaba.aliedu.provider", opList);
        	    }
            } catch (Exception e) {
                Log.w(TAG, "Transaction failed on fetched message; retrying...");
                // size / 2 rounds down, so a size of 2 or 3 gives 1 and a size of 1 gives 0; both
                // end the retries by rethrowing.
                int newSize = size / 2;
                if ((newSize == 0) || (newSize == 1)) {
                    Log.w(TAG, "Transaction failed applying batch. smallest possible batch.");
                    throw e;
                }
                parseLoadMoreResponse(serverId, noticeReplyResponseEntity, newSize);
            }
        }
    }
	
	/**
	 * 功能描述: 批量处理通知的删除, 隐藏, 已读, 修改和新增
	 */
	public boolean parseSyncResponse(SyncNoticeResponseEntity noticeResponseEntity,
			int size) throws Exception {
        // Returns false without writing anything when the response is invalid, the result code is
        // not 200, or the sync key equals the local one. Otherwise it applies the response and
        // returns the server's more flag. Changes are handled in a fixed order: deletions, hides,
        // read changes, edits and then additions. The mailbox's new sync key is written last, in
        // the final batch.
        if (!noticeResponseEntity.isValideResponse()) {
        	syncService.log("parserResponseEntity invalide reponse for syncKey is null");
            return false;
        } 
        
        if (noticeResponseEntity.resutCode != 200) {
            syncService.log("notification sync failed, result code = " + 
                    noticeResponseEntity.resutCode + ", msg = " + noticeResponseEntity.resultMsg);
            return false;
        }
        
        boolean more = noticeResponseEntity.getMore();
        int status = noticeResponseEntity.status;
        // Status 2 wipes this mailbox's local data and calls clear(1) on the model service.
        // Processing then continues with the entries of this same response.
        if (status == 2) {
        	syncService.log("Bad sync key; RESET and delete data");
        	LogUtil.log("MESSAGE_PUSH_NOTIFY_" + TAG, " force full sync is needed, token bad sync key");
        	clearMailboxData();
        	try {
                MessageDataModelServiceProxy.getMessageDataModelService().clear(1);
            } catch (RemoteException e2) {
                e2.printStackTrace();
            }
        }

        userLog("notice parseResponseEntitiy from server syncKey = " + noticeResponseEntity.syncKey 
        		+ ", local syncKey = " + mailbox.mSyncKey);
        LogUtil.log("MESSAGE_PUSH_NOTIFY_" + TAG, "notice parseResponseEntitiy from server syncKey = " + noticeResponseEntity.syncKey 
        		+ ", local syncKey = " + mailbox.mSyncKey);
        String oldSyncKey = mailbox.mSyncKey;
        // The new key is stored in the in-memory mailbox now and persisted later with the final
        // batch; an unchanged key ends the call with false.
        if (!noticeResponseEntity.syncKey.equals(mailbox.mSyncKey)) {
        	mailbox.mSyncKey = noticeResponseEntity.syncKey;
        	if (noticeResponseEntity.messageOldestServerId != null) {
           	 mailbox.mMessageOldestServerId = noticeResponseEntity.messageOldestServerId;
            }
        } else {
        	return false;
        }
        
        List<EmailContent.EmailMessage> allRemoteNewMessages = 
        		convertAddedMails(noticeResponseEntity);
        List<EmailContent.EmailMessage> updatedMessages = new ArrayList<EmailContent.EmailMessage>();
        ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();
        
        ArrayList<Long> msgIds = new ArrayList<Long>();
        HashMap<String, String> textBodiesBySeverId = new HashMap<String, String>();
        HashMap<String, String> htmlBodiesBySServerId = new HashMap<String, String>();
        HashMap<Long, String> textBodiesByMId = new HashMap<Long, String>();
        HashMap<Long, String> htmlBodiesByMId = new HashMap<Long, String>();
        
        synchronized (syncService.getSynchronizer()) {
            try {      
                List<Mail> deletedMails = noticeResponseEntity.getDeletedMails();
                if (deletedMails != null) {
                    for (Mail mail : deletedMails) {
                        String serverId = mail.itemId;                 

                        EmailContent.EmailMessage oldMessage = EmailContent.EmailMessage.findByServerId(context, 
                                mail.itemId);
                        if (oldMessage == null) {
                            userLog(mailbox.mDisplayName, " deleting: msg is not fond in local db: serverId = " 
                                    + mail.itemId);
                            continue;
                        }
                        // 获取需要删除的消息属于哪个模块
                        int mesageType = oldMessage.mMessageType;
                        // Each server deletion first removes the message from the model under its
                        // stored message type, then queues the row delete. Its attachment files
                        // are deleted immediately rather than with the batch.
                        MessageDataModelServiceProxy.getMessageDataModelService().reomveMessage(serverId, mesageType);
                        userLog("delete notificaiton for serverId = " + oldMessage.mServerId 
                                + ", snippet = " + oldMessage.mSnippet + ", timeStamp = " 
                                + oldMessage.mTimeStamp);
                        // 删除操作
                        opList.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(
                            EmailContent.EmailMessage.CONTENT_URI, oldMessage.mId)).build());
                        com.android.emailcommon.utility.AttachmentUris.deleteAttachmentsForMessage(context, account.mId, oldMessage.mId);
                        
                        if (opList.size() >= size) {
                            contentResolver.applyBatch(
                            		"com.alibaba.aliedu.provider", opList);
                            opList.clear();
                        }
                    }
                    deletedMails.clear();
                }

                List<Mail> hidedMails = noticeResponseEntity.getHidedMails();
                if (hidedMails != null && !hidedMails.isEmpty()) {
                    for (Mail mail : hidedMails) {
                        EmailContent.EmailMessage local = EmailContent.EmailMessage.findByServerId(context, mail.itemId);
                        if (local == null) {
                            userLog(mailbox.mDisplayName,
                                    " changedReadMails: msg is not fond in local db: serverId = "
                                            + mail.itemId);
                            continue;
                        }
                        ContentValues values = new ContentValues();
                        // The in-memory copy changes only for the log line below; the row itself
                        // changes through the queued update.
                        local.mIsHide = mail.isHide;
                        values.put("isHide", mail.isHide);
                        userLog("hide notificaiton for serverId = " + local.mServerId + ", snippet = "
                                + local.mSnippet + ", timeStamp = " + local.mTimeStamp + ", isHide = "
                                + local.mIsHide);
                        opList.add(ContentProviderOperation.newUpdate(
                            ContentUris.withAppendedId(EmailContent.EmailMessage.CONTENT_URI, local.mId))
                                .withValues(values).build());
                        if (opList.size() >= size) {
                            contentResolver.applyBatch("com.alibaba.aliedu.provider", opList);
                            opList.clear();
                        }
                    }
                    hidedMails.clear();
                }

                List<Mail> changedReadMails = noticeResponseEntity.getChangeReadMails();
                if (changedReadMails != null && !changedReadMails.isEmpty()) {
                    for (Mail mail : changedReadMails) {
                        EmailContent.EmailMessage local = EmailContent.EmailMessage.findByServerId(context, mail.itemId);
                        if (local == null) {
                            userLog(mailbox.mDisplayName,
                                    " changedReadMails: msg is not fond in local db: serverId = "
                                            + mail.itemId);
                            continue;
                        }
                        ContentValues values = new ContentValues();
                        local.mFlagRead = mail.read;
                        values.put("flagRead", mail.read);
                        opList.add(ContentProviderOperation.newUpdate(
                                ContentUris.withAppendedId(EmailContent.EmailMessage.CONTENT_URI, local.mId))
                                        .withValues(values).build());
                        // The model receives the new read state as 1 or 0, together with the
                        // message type stored locally.
                        MessageDataModelServiceProxy.getMessageDataModelService()
                                .modifyMessageReadFlag(local.mServerId,
                                         local.mFlagRead ? 1 : 0, local.mMessageType,
                                        true);
                        if (opList.size() >= size) {
                            contentResolver.applyBatch("com.alibaba.aliedu.provider", opList);
                            opList.clear();
                        }
                    }
                    changedReadMails.clear();
                }
                
                List<Mail> changeMails = noticeResponseEntity.getChangeMails();
                if (changeMails != null) {
                    for (Mail mail : changeMails) {
                        EmailContent.EmailMessage local = EmailContent.EmailMessage.findByServerId(context, mail.itemId);
                        if (local == null) {
                            userLog(mailbox.mDisplayName," getChangeMails:  msg is not fond : serverId = "
                                    + mail.itemId);
                            continue;
                        }
                        // The partial message carries only the fields the server filled in; its
                        // values, when there are any, update the existing row. The model's read
                        // flag follows the changed mail's read value.
                        EmailContent.EmailMessage newMessage = mailToPartialMessage((mail));
                        ContentValues values = null;
                        if (newMessage != null) {
                            values = newMessage.toContentValues();
                        }
                        if (values != null && values.size() > 0) {
                            opList.add(ContentProviderOperation.newUpdate(
                                    ContentUris.withAppendedId(EmailContent.EmailMessage.CONTENT_URI,
                                            local.mId)).withValues(values).build());
                        }
                        
                        MessageDataModelServiceProxy.getMessageDataModelService()
                                .modifyMessageReadFlag(local.mServerId,
                                        newMessage.mFlagRead ? 1 : 0, newMessage.mMessageType,
                                        true);
                        
                        if (opList.size() >= size) {
                            contentResolver.applyBatch("com.alibaba.aliedu.provider", opList);
                            opList.clear();
                        }
                        
                    }
                    changeMails.clear();
                }
        	      
        	    userLog("new mail size = " + allRemoteNewMessages.size() );         	        
        	    
        	    List<ShortMessage> datas = new ArrayList<ShortMessage>();
        	    for (EmailContent.EmailMessage newMessage : allRemoteNewMessages) {
        	        // Bodies longer than MAX_CONTENT_LENGTH (100 * 1024 = 102400 characters) are
        	        // kept whole in a map keyed by the value in mServerId, and only their first 512
        	        // characters go into the row. A 150000-character HTML body leaves 512
        	        // characters in the database and all 150000 in a file.
        	        if (newMessage.mText != null && newMessage.mText.length() > MAX_CONTENT_LENGTH) {
        	            textBodiesBySeverId.put(newMessage.mServerId, newMessage.mText);
        	            newMessage.mText = 
        	            		newMessage.mText.substring(0, 512);
        	        } 
        	        if (newMessage.mHtml != null && newMessage.mHtml.length() > MAX_CONTENT_LENGTH) {
        	            htmlBodiesBySServerId.put(newMessage.mServerId, newMessage.mHtml);
        	            newMessage.mHtml = 
        	            		newMessage.mHtml.substring(0, 512);
        	        }
        	        
        	        // The lookup and the update values below use the already trimmed body, so a
        	        // row updated here also receives only the first 512 characters.
        	        EmailContent.EmailMessage localMsg = EmailContent.EmailMessage.findByServerId(context, newMessage.mServerId);
        	        if (localMsg == null) {
        	            userLog(mailbox.mDisplayName, 
        	            		" add notice msg: msg is not fond in local db: serverId = " 
                    				+ newMessage.mServerId + "Mailbox name =" + mailbox.mDisplayName);
        	            // Outside mailboxes of TYPE_SENT, a new message is inserted after any row
        	            // whose server id equals the incoming message id is dropped. In TYPE_SENT
        	            // mailboxes, the message id is used instead to find and update the stored
        	            // copy.
        	            if (mailbox.mType != Mailbox.TYPE_SENT) {
        	                // Drop an existing row stored under this message id, keeping its attachment locations
        	                Cursor existingCursor = null;
        	                try {
        	                    if (newMessage.mMessageId != null) {
        	                        // Both placeholders take mMessageId, so a row matches only
        	                        // when its messageId and its syncServerId both equal that
        	                        // value.
        	                        existingCursor = contentResolver.query(EmailContent.EmailMessage.CONTENT_URI,
        	                                new String[] {"_id"}, "messageId=? AND syncServerId=?",
        	                                new String[] {newMessage.mMessageId, newMessage.mMessageId}, null);
        	                    }
        	                    if (existingCursor != null && existingCursor.moveToNext()) {
        	                        EmailContent.EmailMessage existingMsg = EmailContent.EmailMessage.findByServerId(context, newMessage.mMessageId);
        	                        if (existingMsg != null) {
        	                            EmailContent.Attachment[] existingAttachments =
        	                                    EmailContent.Attachment.restoreAttachmentsWithMessageId(context, existingMsg.mId);
        	                            List<EmailContent.Attachment> newAttachments = newMessage.mAttachments;
        	                            int count = existingAttachments.length;
        	                            // Locations are copied by position: the location of the
        	                            // i-th stored attachment goes to the i-th new attachment.
        	                            for (int i = 0; i < count; i++) {
        	                                newAttachments.get(i).mLocation = existingAttachments[i].mLocation;
        	                            }
        	                        }
        	                        long existingId = existingCursor.getLong(0);
        	                        opList.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(
        	                                EmailContent.EmailMessage.CONTENT_URI, existingId)).build());
        	                        if (existingMsg != null) {
        	                            LogUtil.log("MESSAGE_PUSH_NOTIFY_" + TAG, "delete messageId = "
        	                                    + existingId + ", local id = " + existingMsg.mId
        	                                    + ", local = " + existingMsg);
        	                            syncService.userLog(TAG, "delete messageId = " + existingId
        	                                    + ", local id = " + existingMsg.mId + ", local = " + existingMsg);
        	                        }
        	                    }
        	                } finally {
        	                    if (existingCursor != null) {
        	                        existingCursor.close();
        	                    }
        	                }
        	                newMessage.addSaveOperations(opList);
        	            } else {
            	            // Same fallback as in parseLoadMoreResponse: match by mMessageId within this
            	            // mailbox, update the hit and keep it out of the model additions.
            	            if (newMessage.mMessageId != null && 
            	            		!TextUtils.isEmpty(newMessage.mMessageId)) {
            	                localMsg = EmailContent.EmailMessage.restoreMessageWithMessageId(context, newMessage.mMessageId, 
            	                		mailbox.mId);
            	            }
            	            
            	            if (localMsg != null) {
                                userLog(mailbox.mDisplayName, " add notice msg: msg is fond in local db: "
                                        + "messageId = " + newMessage.mMessageId);

            	                ContentValues updateValues = newMessage.toContentValues();
            	                int originFlag = localMsg.mFlags | newMessage.mFlags;
                	            updateValues.put("flags", originFlag);
              	                
            	                opList.add(ContentProviderOperation.newUpdate(
                                    ContentUris.withAppendedId(EmailContent.EmailMessage.CONTENT_URI, 
                                    		localMsg.mId)).withValues(updateValues).build());

            	                MessageDataModelServiceProxy.getMessageDataModelService().updateMessage(
                						localMsg.mServerId, new ShortMessage(newMessage), true);
                                updatedMessages.add(newMessage);
            	            } else {
                                newMessage.addSaveOperations(opList);
            	            }
        	            }
        	        } else {
                        // A row already stored under this server id is updated with OR-merged
                        // flags. Unlike parseLoadMoreResponse, the loaded flag is taken from the
                        // new message without merging.
                        ContentValues updateValues = newMessage.toContentValues();
                        int originFlag = localMsg.mFlags | newMessage.mFlags;
                        updateValues.put("flags", originFlag);
                        opList.add(ContentProviderOperation.newUpdate(
                                ContentUris.withAppendedId(EmailContent.EmailMessage.CONTENT_URI, 
                                		localMsg.mId)).withValues(updateValues).build());
        	        }

        	        // 添加邮件到模型会话
        	        if (8 != mailbox.mType && !updatedMessages.contains(newMessage)) {
        	            datas.add(new ShortMessage(newMessage));
                        if (datas.size() >= 10) {
                            List<ShortMessage> newmails = new ArrayList<ShortMessage>();
                            newmails.addAll(datas);
                            addMessagesToModel(newmails);
                            datas.clear();
                        }
        	        }
        	        
        	        if (opList.size() >= size) {
        	            contentResolver.applyBatch("com.alibaba.aliedu.provider", opList);
        	            opList.clear();
        	        }
        	    }
        	    
                
                // The mailbox row receives the new sync key and oldest server id in the final
                // batch, together with any operations not yet flushed. The batch is therefore
                // never empty and is always applied.
                ContentValues values = new ContentValues();
                values.put("syncKey", mailbox.mSyncKey);
                values.put("messageOldestServerId", mailbox.mMessageOldestServerId);
                opList.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(Mailbox.CONTENT_URI,
                        mailbox.mId)).withValues(values).build());
        	    
        	    // 添加邮件到模型会话
        	    if (mailbox.mType != Mailbox.TYPE_SHORTMESSAGE_OUTBOX && datas.size() > 0) {
    		    	addMessagesToModel(datas);
    		    }
        	    
        	    userLog(mailbox.mDisplayName, " save ops size = : " + opList.size());
        	    
        	    contentResolver.applyBatch("com.alibaba.aliedu.provider", opList);
            	userLog(mailbox.mDisplayName, " SyncKey saved as: ", mailbox.mSyncKey);
            	
            	// Oversized bodies are written only after the batch, because saveOversizedBodies
            	// finds each row by server id and an inserted row exists only once the batch is
            	// applied.
            	if (!htmlBodiesBySServerId.isEmpty()) {
                    saveOversizedBodies(htmlBodiesBySServerId, "Html");
                    htmlBodiesBySServerId.clear();
            	}
            	if (!textBodiesBySeverId.isEmpty()) {
                    saveOversizedBodies(textBodiesBySeverId, "Text");
                    textBodiesBySeverId.clear();
            	}
            	for (Long aresult : msgIds) {
            	    if (!htmlBodiesByMId.isEmpty()) {
                        saveBodyToFile(htmlBodiesByMId, aresult, "Html");
            	    }
            	    if (!textBodiesByMId.isEmpty()) {
                        saveBodyToFile(textBodiesByMId, aresult, "Text");
            	    }
                    
                    MailPushService.getCallback().onMessageLoaded(aresult.longValue(), 0);
            	}
                if (!htmlBodiesByMId.isEmpty()) {
                    htmlBodiesByMId.clear();
                }
                if (!textBodiesByMId.isEmpty()) {
                    textBodiesByMId.clear();
                }
            } catch (Exception e) {
                // On failure, the in-memory sync key is restored before retrying with half the
                // batch size. Left at the new key, the retry would find the two keys equal and
                // return false without applying anything. The halving follows the same pattern as
                // parseLoadMoreResponse: 50, 25, 12, 6, 3, then rethrow.
                Log.w(TAG, "Transaction failed on fetched message; retrying...");
                int newSize = size / 2;
                if ((newSize == 0) || (newSize == 1)) {
                    Log.w(TAG, "Transaction failed applying batch. smallest possible batch.");
                    throw e;
                }
                userLog("notice parserResponseEntity failed, recall parserResponseEntity");

                mailbox.mSyncKey = oldSyncKey;
                return parseSyncResponse(noticeResponseEntity, newSize);
            }
        }

        return more;
    }

	   
    /**
     * Joins the server ids with no separator, so "a" and "b" give "ab"; a null id is appended as
     * "null".
     */
    private String concatServerIds(List<ShortMessage> list) {
    	StringBuffer sb = new StringBuffer();
    	for (ShortMessage msg : list) {
    		sb.append(msg.mServerId);
    	}
    	return sb.toString();
    }

	    /**
	     * Queries the message with the given server id in this mailbox
	     */
	    private Cursor getServerIdCursor(String serverId, String[] projection) {
	        // Matches on both the server id and this mailbox's id. A null cursor raises
	        // ProviderUnavailableException, while more than one match is only logged. The caller
	        // owns the returned cursor and must close it.
	        serverIdArgs[0] = serverId;
	        serverIdArgs[1] = String.valueOf(mailbox.mId);
	        Cursor c = contentResolver.query(EmailContent.EmailMessage.CONTENT_URI, projection,
	                "syncServerId=? and mailboxKey=?", serverIdArgs, null);
	        if (c == null) {
	            throw new com.android.emailcommon.provider.ProviderUnavailableException();
	        }
	        if (c.getCount() > 1) {
	            userLog("Multiple messages with the same serverId/mailbox: " + serverId);
	        }
	        return c;
	    }

	    /**
	     * For each server id, takes the first matching row in this mailbox, writes the full body
	     * to a file named by that row's id, and records the path with the given type, "Html" or
	     * "Text". A server id with no row in this mailbox is skipped, and a failed write records
	     * nothing.
	     */
	    private void saveOversizedBodies(HashMap<String, String> bodies, String type) {
	        Set<String> serverIds = bodies.keySet();
	        if (!serverIds.isEmpty()) {
	            for (String serverId : serverIds) {
	                Cursor c = getServerIdCursor(serverId, EmailContent.ID_PROJECTION);
	                try {
	                    if (c.moveToFirst()) {
	                        String id = c.getString(0);
	                        String path = saveContentToFile(bodies.get(serverId), Long.parseLong(id));
	                        saveBodyPath(Long.valueOf(Long.parseLong(id)), path, type);
	                    }
	                } finally {
	                    c.close();
	                }
	            }
	        }
	    }

	    /**
	     * Writes the body stored under msgId and records its path; when there is no entry for
	     * msgId, it only logs.
	     */
	    private void saveBodyToFile(HashMap<Long, String> bodies, Long msgId, String type) {
	        if (bodies.get(msgId) == null) {
	            Log.e(TAG, "before saveContentToFile content is null");
	        } else {
	            saveBodyPath(msgId, saveContentToFile(bodies.get(msgId), msgId.longValue()), type);
	        }
	    }

	    /**
	     * Records one message's body file by updating BODY_FILE_URI with msgID, filePath and type
	     * and no selection. A null path, which saveContentToFile returns when writing fails, skips
	     * the update.
	     */
	    private void saveBodyPath(Long msgId, String path, String type) {
	        if (path != null) {
	            ContentValues values = new ContentValues();
	            Uri bodyUri = EmailContent.BODY_FILE_URI;
	            values.put("msgID", msgId);
	            values.put("filePath", path);
	            values.put("type", type);
	            Log.e(TAG, "RemoteException: path=" + path);
	            contentResolver.update(bodyUri, values, null, null);
	        }
	    }

    @Override
    public boolean supportsLocalChanges() {
        return true;
    }
    
    @Override
    public void bindModelService() {
    	 // A new connection object is created and kept on each call, so unbindModelService can
    	 // later release this binding.
    	 serviceConnection = new ModelServiceConnection();
         
         // The service is the app's own: the intent names the package, as a service intent must.
         Intent intent = new Intent(
                 "com.alibaba.aliedu.messagedatamodelservice");
         intent.setPackage(context.getPackageName());
         // BIND_AUTO_CREATE starts the service when it is not already running; the call returns
         // before the connection is made.
         context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void unbindModelService() {
        // Unbinds whenever a bind was requested. Until onServiceConnected runs, modelService is
        // null and addMessagesToModel uses the proxy.
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
            modelService = null;
        }
    }
    
    
    private class ModelServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface wraps the binder in a proxy, or returns the local object when the
            // service runs in this process.
            modelService = IMessageDataModelService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            modelService = null;
        }
        
    }

    
	/**
	 * Writes content to a file in the app's external cache directory, named by the message id, so
	 * message 42 goes to <cache>/42 and an existing file is overwritten. Returns the absolute
	 * path, or null when content is null or the write throws. getBytes encodes with the platform
	 * default charset.
	 */
	private String saveContentToFile(String content, long msgId) {
		String path = null;
		if (content == null) {
			Log.e(TAG, "saveContentToFile content is null");
			return path;
		}
		// 文件要保存在这个应用的目录里面 .../sdcard/Android/data/packageName/cache
		path = context.getExternalCacheDir().getAbsolutePath() + "/" + Long.toString(msgId);
		byte[] contentBytes = content.getBytes();
		BufferedOutputStream bos = null;
		try {
			File targetFile = new File(path);
			FileOutputStream fos = new FileOutputStream(targetFile);
			bos = new BufferedOutputStream(fos);
			bos.write(contentBytes);
		} catch (Exception e) {
			Log.e(TAG, "saveContentToFile Exception:" + e.toString());
			path = null;
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					Log.e(TAG, "saveContentToFile Exception finally:"
							+ e.toString());
				}
			}
		}

		return path;
	}
	
    @Override
	public String getTypeName() {
		return "Notice";
	}
    
    /**
     * Queues the deletion of the collected pending rows
     */
    private void queueDeletions(ArrayList<ContentProviderOperation> ops) {
        // Ids from pendingDeleteIds are deleted under EmailMessage.DELETED_CONTENT_URI and those from
        // pendingRemoveIds under EmailMessage.UPDATED_CONTENT_URI. The lists are not cleared here; collectPendingDeletes and sendLocalChanges refill
        // them on the next upload.
        for (long id : pendingDeleteIds) {
            ops.add(ContentProviderOperation.newDelete(
                    ContentUris.withAppendedId(EmailContent.EmailMessage.DELETED_CONTENT_URI, id)).build());
        }
        
        for (long id : pendingRemoveIds) {
            ops.add(ContentProviderOperation.newDelete(
                    ContentUris.withAppendedId(EmailContent.EmailMessage.UPDATED_CONTENT_URI, id)).build());
        }
    }

    /**
     * Deletes the flagged messages of this mailbox together with the pending rows
     */
	@Override
    public void deleteFlaggedMessages() {
        // Deletes, in one batch, this mailbox's rows with the 512 flag bit and, when either
        // pending list has entries, the matching rows in the deleted and updated tables. Provider
        // errors are swallowed, so callers learn nothing of a failure.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        mailboxArgs[0] = Long.toString(mailbox.mId);
        ops.add(ContentProviderOperation.newDelete(EmailContent.EmailMessage.CONTENT_URI)
                .withSelection(MAILBOX_NOTICE_SELECTION, mailboxArgs).build());

        // Queue up the proper deletions
        if (!pendingDeleteIds.isEmpty() || !pendingRemoveIds.isEmpty()) {
            queueDeletions(ops);
        }
        
        try {
            context.getContentResolver().applyBatch("com.alibaba.aliedu.provider", ops);
        } catch (RemoteException e) {
        } catch (OperationApplicationException e) {
        }
    }
    
    private String padTwoDigits(int value) {
        // '0' + a String is string concatenation, so 7 becomes "07" while 12 stays "12".
        return value < 10 ? '0' + Integer.toString(value) : Integer.toString(value);
    }

    /**
     * Reads the fields in the calendar's own time zone and always writes .000 for milliseconds.
     * Calendar.MONTH counts from 0, hence the + 1, so month index 0 prints as "01".
     */
    public String formatUtcTimestamp(Calendar timestamp) {
        StringBuilder sb = new StringBuilder();
        // yyyy-MM-dd'T'HH:mm:ss.SSSZ
        sb.append(timestamp.get(Calendar.YEAR));
        sb.append('-').append(padTwoDigits(timestamp.get(Calendar.MONTH) + 1));
        sb.append('-').append(padTwoDigits(timestamp.get(Calendar.DAY_OF_MONTH)));
        sb.append('T');
        sb.append(padTwoDigits(timestamp.get(Calendar.HOUR_OF_DAY))).append(':');
        sb.append(padTwoDigits(timestamp.get(Calendar.MINUTE))).append(':');
        sb.append(padTwoDigits(timestamp.get(Calendar.SECOND))).append(".000Z");
        return sb.toString();
    }

    /**
     * True when at least one Body row names messageId as its source message key. Writes the shared
     * mailboxArgs array for the query argument.
     */
    private boolean hasMessageWithSource(ContentResolver contentResolver, long messageId) {
        mailboxArgs[0] = Long.toString(messageId);
        Cursor c = contentResolver.query(EmailContent.Body.CONTENT_URI,
                    EmailContent.Body.ID_PROJECTION, SOURCE_MESSAGE_KEY_SELECTION, 
                    mailboxArgs, null);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * Collects the locally deleted messages of this mailbox that have a server id and adds a
     * delete action for each of them
     * @param pendingDeletes a list that we fill with the local ids of messages to delete
     * @param other a list of Mail to fill with changes
     * @throws IOException
     */
    @VisibleForTesting
    void collectPendingDeletes(ArrayList<Long> pendingDeletes, List<Mail> other)
            throws IOException {
        // Handle upsyncs for deleted messages
        ContentResolver resolver = context.getContentResolver();
        // Columns are read by their position in SYNC_PROJECTION: 0 is the local id and 11 is the
        // server id. Rows without a server id are skipped and never added to pendingDeletes. A row
        // whose id is a source message key in the Body table is held back until a later call;
        // every other row becomes a Mail with action 3.
        Cursor c = resolver.query(EmailContent.EmailMessage.DELETED_CONTENT_URI, EmailContent.EmailMessage.SYNC_PROJECTION, 
                "mailboxKey=" + mailbox.mId, null, null);
        // Clearing first means the list holds only the ids found by this call.
        pendingDeletes.clear();
        try {
            while (c.moveToNext()) {
                String serverId = c.getString(11);
                if (serverId != null) {
                    // Don't send delete to server for those with this source message key
                    if (hasMessageWithSource(resolver, c.getLong(0))) {
                        userLog("Postponing deletion of referenced message: ", serverId);
                    } else {
                        pendingDeletes.add(c.getLong(0));
                        Mail mail = new Mail();
                        mail.itemId = serverId;
                        mail.action = 3;
                        other.add(mail);
                    }
                }
            }
            
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Uploads local deletions and read and hide changes of this mailbox
     * @return true if there were changes and all of them were uploaded
     * @throws IOException
     */
    @Override
    public boolean sendLocalChanges() throws IOException {
        // Gathers two kinds of change into one list: deletions from collectPendingDeletes, and
        // read or hide changes found by comparing each row of the updated table with the live
        // message row. Rows with nothing to send are deleted from the updated table at once.
        // Returns false before any work when the sync key is "0" or the mailbox is TYPE_OUTBOX,
        // false when no change is gathered or a chunk fails, and true when every chunk is sent.
        ContentResolver cr = context.getContentResolver();
        
        LogUtil.log("MESSAGE_PUSH_NOTIFY_" + this.getClass().getSimpleName(), 
        		"notice send local changes");
        
        if (getSyncKey().equals("0")) {
        	// Sync syncKey is 0 which means it is no sync before
        	userLog("getSyncKey is 0, so sendLocalChanges return false");
        	return false;
        }

        if (mailbox.mType == Mailbox.TYPE_OUTBOX) {
            return false;
        }

        ArrayList<ContentProviderOperation> uploadOps = new ArrayList<ContentProviderOperation>();

        ArrayList<Mail> other = new ArrayList<Mail>();

        // Collect deleted messages that have a server id
        collectPendingDeletes(pendingDeleteIds, other);
        LogUtil.log("MESSAGE_PUSH_NOTIFY_" + TAG, "delete size = " + other.size());

        // Used below to treat a message that now sits in the trash as moved out of this mailbox.
        long trashMailboxId = Mailbox.findMailboxOfType(context, mailbox.mAccountKey, Mailbox.TYPE_TRASH);

        // Walk the updated messages of this mailbox
        Cursor c = cr.query(EmailContent.EmailMessage.UPDATED_CONTENT_URI, EmailContent.EmailMessage.SYNC_PROJECTION, 
                "mailboxKey=" + mailbox.mId, null, null);
        // Every updated row starts out in pendingRemoveIds and is taken out again when it is
        // recorded as a move or has nothing to upload.
        pendingRemoveIds.clear();
        try {
            while (c.moveToNext()) {
                long id = c.getLong(0);
                pendingRemoveIds.add(id);
                // The live row from CONTENT_URI holds the current state and c holds the row from
                // UPDATED_CONTENT_URI; the differences between the two are what gets uploaded.
                Cursor shadowCursor = cr.query(ContentUris.withAppendedId(EmailContent.EmailMessage.CONTENT_URI,
                        id), PROJECTION, null, null, null);
                try {
                    if (shadowCursor.moveToFirst()) {
                        String sid = shadowCursor.getString(2);
                        // A row without a server id is skipped but stays in pendingRemoveIds, so
                        // deleteFlaggedMessages deletes it under EmailMessage.UPDATED_CONTENT_URI
                        // without anything being uploaded.
                        if (TextUtils.isEmpty(sid)) {
                            continue;
                        }
                        boolean readChanged = false;
                        boolean hideChanged = false;
                        
                        long mailboxId = shadowCursor.getLong(1);
                        // Check whether this update affects the current mailbox or not
                        if ((mailboxId == trashMailboxId && mailbox.mType != Mailbox.TYPE_TRASH)
                                || (mailboxId != c.getLong(9))) {
                            // If not, delete from current mailbox once the move is done
                            syncService.addChangeRecord(new ChangeRecord(id, mailboxId));
                            // id is a long, so this call resolves to remove(Object) with a boxed
                            // Long and drops that value from the list, not the element at that
                            // index.
                            pendingRemoveIds.remove(id);
                        }
                        
                        // Read state is compared as column 0 of the live row against column 4 of
                        // the updated row, and hide state as column 4 against column 13.
                        int shadowRead = shadowCursor.getInt(0);
                        int cursorRead = c.getInt(4);
                        if (shadowRead != cursorRead) {
                            readChanged = true;
                        }
                        
                        int sHide = shadowCursor.getInt(4);
                        int cursorHide = c.getInt(13);
                        if (sHide != cursorHide) {
                            hideChanged = true;
                        }
                        
                        if (!readChanged && !hideChanged) {
                        	// Nothing to upload; drop the update row
                            uploadOps.add(ContentProviderOperation.newDelete(
                            		EmailContent.EmailMessage.UPDATED_CONTENT_URI).withSelection(
                                    "syncServerId=?", 
                                    new String[] {sid}).build());
                            pendingRemoveIds.remove(id);
                        } else {
                            Mail mail = new Mail();
                            mail.localId = id;
                            mail.itemId = sid;
                            // When both read and hide changed, only the read change is sent, as
                            // action 5 carrying the live read value. Hide is sent, as action 14,
                            // only when read is unchanged.
                            if (readChanged) {
                                boolean read = shadowRead != 0;
                                mail.action = 5;
                                mail.read = read;
                            } else if (hideChanged) {
                                boolean isHide = sHide != 0;
                                mail.action = 14;
                                mail.isHide = isHide;
                                userLog("notice send local changes for hide = " 
                                        + isHide + ", serverId = " + sid);
                            }

                            other.add(mail);
                        }
                    }
                    
                } finally {
                	if (shadowCursor != null) {
    	        		shadowCursor.close();
    	        	}
                }
            }
        } finally {
        	if (c != null) {
        		c.close();
        	}
        }
        
        // Execute ops from above
        if (uploadOps.size() > 0) {
            try {
                context.getContentResolver().applyBatch(
                		"com.alibaba.aliedu.provider", uploadOps);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }

        LogUtil.log("MESSAGE_PUSH_NOTIFY_" + TAG, "local changes size = " + other.size());
        if (!other.isEmpty()) {
            int start = 0;
            int end = other.size();
            // Uploads in chunks of 50, so 120 changes go as [0,50), [50,100) and [100,120). The
            // first failed chunk returns false, and the later chunks are not sent in this call.
            while ((end - start) > 50) {
                List<Mail> messageChanges = other.subList(
                        start, start + 50);
                boolean bSuccess = uploadChanges(messageChanges);
                if (!bSuccess) return false;
                start += 50;
            }
            if (start < end) {
                List<Mail> messageChanges = other.subList(
                        start, end);
                boolean bSuccess = uploadChanges(messageChanges);
                if (!bSuccess) return false;
            }
            return true;
        }
        
        return false;
    }
    
    /**
     * Sends all given changes in one request. The result is true whenever the request returns,
     * whatever its status, and only status 1 clears the sent rows through cleanUpUploaded. A
     * URISyntaxException or IOException returns false and sets the sync service to no more data
     * and exit status 1. A null or empty list returns true without any request.
     */
    private boolean uploadChanges(List<Mail> mails) {
        boolean isSuccess;
        if (mails != null && !mails.isEmpty()) {
            for (Mail mail : mails) {
                syncService.userLog("upload mail action = " + mail.action + ", itemId = " + mail.itemId);
            }
            
            MailService2 mailService2 = SyncApiManager.getInstance().getMailService();
            String accountId = Account.getAccessToken(context);
            
            UpdateMailRequestEntity updateMailRequestEntity = 
                    new UpdateMailRequestEntity();
            updateMailRequestEntity.addMailList(mails);
            
            UpdateMailResponseEntity mailResponseEntity;
            try {
                mailResponseEntity = mailService2.updateMail(
                        accountId, updateMailRequestEntity);
                isSuccess = true;
            } catch (URISyntaxException e) {       
                e.printStackTrace();
                LogUtil.logException(e);
                syncService.log("Exception e = " + e.getMessage());
                syncService.setMoreAvailable(false);
                syncService.setExitStatus(1);
                mailResponseEntity = null;
                isSuccess = false;
            } catch (IOException e) {
                e.printStackTrace();
                LogUtil.logException(e);
                syncService.log("Exception e = " + e.getMessage());
                syncService.setMoreAvailable(false);
                syncService.setExitStatus(1);
                mailResponseEntity = null;
                isSuccess = false;
            }
            
            if (mailResponseEntity != null && mailResponseEntity.status == 1) {
                LogUtil.log("MESSAGE_PUSH_NOTIFY_" + TAG, "chat, clean up from local changes");
                // clean up local deleted table
                cleanUpUploaded(mails);
            } else if (mailResponseEntity != null) {
                syncService.userLog("notice send local changes failed, status = " 
                        + mailResponseEntity.status);
            }
        } else {
            isSuccess = true;
        }
        
        return isSuccess;
    }
    
    
    /**
     * Now, get rid of the items that we successfully sent.
     * @param mails the uploaded changes
     */
    private void cleanUpUploaded(List<Mail> mails) {
        // Deletes the tracking rows matched by server id: action 3 from the deleted table and
        // action 5 from the updated table. Other actions, such as the hide action 14, queue
        // nothing. Provider errors are only logged.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (Mail email: mails) {
            if (3 == email.action) {
                ops.add(ContentProviderOperation.newDelete(EmailContent.EmailMessage.DELETED_CONTENT_URI)
                        .withSelection("syncServerId=?", 
                        		new String[] {email.itemId}).build());
            	
            } else if (5 == email.action) {
                ops.add(ContentProviderOperation.newDelete(EmailContent.EmailMessage.UPDATED_CONTENT_URI)
                        .withSelection("syncServerId=?", 
                                new String[] {email.itemId}).build());
            }
        }
        
        try {
            context.getContentResolver().applyBatch(
            		"com.alibaba.aliedu.provider", ops);
        } catch (RemoteException e) {
        	e.printStackTrace();
        } catch (OperationApplicationException e) {
        	e.printStackTrace();
        }
    }
    
    
	@Override
	public void runSync(PushCallback callback) {
		
		// Loads the replies of one notice. callback must be a FolderSyncTask, and also a
		// MailboxSyncTask when mailbox is still null; its folderId is sent as the folder id and
		// then passed to parseLoadMoreResponse as the notice's server id. Replies are stored in
		// batches of 50, and any exception is logged without being reported further.
		if (mailbox == null) {
			mailbox = Mailbox.restoreMailboxWithId(context, 
					((MailboxSyncTask) callback).mailboxId);
		}
		final String folderId = ((FolderSyncTask) callback).folderId;
		
		SyncMailboxBaseRequest content = new SyncMailboxBaseRequest(mailbox.mServerId,
		        mailbox.mSyncKey, mailbox.getType(), 9,
		        15);
        content.setSummarySize(50);
        content.setSupport(2);
        content.setFolderType(30);
        content.setFolderId(folderId);

        LoadNoticeReplyRequestEntity loadMoreRequestEntity = 
        		new LoadNoticeReplyRequestEntity(content);
        
        String accountId = Account.getAccessToken(context);


        try {
        	MailService2 mailService = 
        			SyncApiManager.getInstance().getMailService();
            
            LoadNoticeReplyResponseEntity loadMoreReponseEntity = 
            		mailService.loadNoticeReply(accountId, loadMoreRequestEntity);
            
            parseLoadMoreResponse(folderId, loadMoreReponseEntity,
		        50);
        } catch (Exception e) {
            Log.e("aliali", "fucking error:", e);
            e.printStackTrace();
        }

	}
	
	/**
	 * Prefers the bound service. If its call throws, the binding is dropped and the proxy receives
	 * the same list, and later calls keep using the proxy until onServiceConnected sets
	 * modelService again. A RemoteException from the proxy propagates to the caller.
	 */
	private void addMessagesToModel(List<ShortMessage> datas) throws RemoteException {
		 syncService.userLog("notice addConversation2Model size = " + datas.size());
        if (modelService != null) {
            try {
                modelService.addMessages(datas, 1, true);
            } catch (Exception e) {
                syncService.log("notice, catch Exception, use MessageDataModelServiceProxy");
                modelService = null;
                MessageDataModelServiceProxy.getMessageDataModelService().addMessages(
                        datas, 1, true);
            }
        } else {
            MessageDataModelServiceProxy.getMessageDataModelService().addMessages(
                    datas, 1, true);
        }
	}
	

	@Override
	public void syncNotices() {
		// Runs one download round: requests the changes since the stored sync key, applies them
		// through parseSyncResponse in batches of 50, and tells the sync service whether more
		// remain. When none remain, exit status becomes 0 and the mailbox's sync interval may
		// change. Any exception instead sets the interval to -2, marks no more data and sets exit
		// status 1.
		LogUtil.log("MESSAGE_PUSH_NOTIFY_" + this.getClass().getSimpleName(), "notice sync");
        
        MailService2 mailService2 = 
        		SyncApiManager.getInstance().getMailService();
        String accountId = Account.getAccessToken(context);

		// If getSyncKey throws, the request is sent with "0" as the key.
		String synKey = "0";
		try {
			synKey = getSyncKey();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		int syncType = getSyncType();
		SyncMailboxBaseRequest content = new SyncMailboxBaseRequest(mailbox.mServerId,
		        synKey, mailbox.getType(), syncType,
		        20);
		
        content.setSummarySize(50);
        content.setSupport(2);
        userLog("sync, by ", getTypeName(), " syncKey: ", synKey);
        
        SyncNoticeRequestEntity syncRequestEntity = new SyncNoticeRequestEntity(content);
        try {
        	SyncNoticeResponseEntity responseEntity = mailService2.syncNotice(accountId, 
        			syncRequestEntity);
        	boolean moreAvailable = parseSyncResponse(responseEntity, 
        			50);
        	if (!moreAvailable) {
        		syncService.setExitStatus(0);
        	}
        	
        	if (!moreAvailable) {
            	// The interval is read from a fresh copy of the mailbox row, not from the
            	// in-memory mailbox.
            	Mailbox localMailbox = Mailbox.restoreMailboxWithId(context,
            			mailbox.mId);
            	ContentValues cv = new ContentValues();
            	boolean needUpdate;
            	// error response from server side, dont change the sync interval
            	if (!responseEntity.isValideResponse()) {
            		syncService.log("notice sync error response, dont change sync interval for next sync");
            		needUpdate = false;
                } else {
                	int syncInterval = localMailbox.mSyncInterval;
                	if (-2 == syncInterval) {
                		needUpdate = true;
                		syncInterval = -3;
                	} else if (-4 == 
                			syncInterval) {
                		needUpdate = true;
                		syncInterval = -2;
                		moreAvailable = true;
					} else {
						needUpdate = false;
					}
                	userLog("notice Changing mailbox syncInterval = " + syncInterval);
                	cv.put("syncInterval", syncInterval);
                }
            	
                if (needUpdate) {
                	contentResolver.update(ContentUris.withAppendedId(
                			Mailbox.CONTENT_URI, mailbox.mId), cv, 
                			null, null);
                }
        	} 
        	
        	syncService.setMoreAvailable(moreAvailable);
        	
        } catch (URISyntaxException e) {
        	e.printStackTrace();
        	ContentValues cv = new ContentValues();
        	cv.put("syncInterval", -2);
        	contentResolver.update(ContentUris.withAppendedId(
        			Mailbox.CONTENT_URI, mailbox.mId), cv, 
        			null, null);
            syncService.log("URISyntaxException e = " + e.getMessage());
            syncService.setMoreAvailable(false);
            syncService.setExitStatus(1);
            LogUtil.logException(e);
        } catch (IOException e) {
        	e.printStackTrace();
        	ContentValues cv = new ContentValues();
        	cv.put("syncInterval", -2);
        	contentResolver.update(ContentUris.withAppendedId(
        			Mailbox.CONTENT_URI, mailbox.mId), cv, 
        			null, null);
            syncService.setMoreAvailable(false);
            syncService.log("IOException e = " + e.getMessage());
            syncService.setExitStatus(1);
        }  catch (Exception e) {
        	e.printStackTrace();
        	ContentValues cv = new ContentValues();
        	cv.put("syncInterval", -2);
		    contentResolver.update(ContentUris.withAppendedId(
		    		Mailbox.CONTENT_URI, mailbox.mId), cv, 
		    		null, null);
            syncService.setMoreAvailable(false);
            syncService.log("Exception e = " + e.getMessage());
            syncService.setExitStatus(1);
            LogUtil.logException(e);
        }
		
	}
}
