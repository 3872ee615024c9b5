/*
 * Converts ShortMessage objects into stored EmailMessage rows and queues them with the
 * send-message service through SendMessageServiceProxy, passing the caller's callback along. Each
 * message is saved to or updated in mailbox type 100 and matched to its stored copy by sync server
 * id. Other methods mark a message for resend or delete its local row and attachments.
 * findOrCreateMailboxOfType resolves mailbox ids and creates any missing mailbox, naming it
 * through getMailboxServerName. One lazily created instance holds the Context that every method
 * uses.
 */
package com.alibaba.aliedu.modle;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.model.service.ISendMessageCallback;
import com.alibaba.aliedu.model.service.SendMessageServiceProxy;
import com.alibaba.aliedu.service.EmailServiceUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent.EmailMessage;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.IEmailService;
import com.android.emailcommon.utility.AttachmentUris;
import com.google.common.annotations.VisibleForTesting;

public class SendMessageHelper {
	private Context mContext;
	private static SendMessageHelper mInstance;

	/**
	 * Only the first call's context is kept, so later calls return the same instance and ignore
	 * their argument.
	 */
	public static SendMessageHelper getmInstance(Context context) {
		if (mInstance == null) {
			mInstance = new SendMessageHelper(context);
		}
		return mInstance;
	}

	private SendMessageHelper(Context context) {
		this.mContext = context;
	}

	/**
	 * The mailbox key is always set, but the message is saved only when no stored row has the same
	 * sync server id, so repeated saves never insert a second copy. A negative account key gives a
	 * mailbox key of -1.
	 */
	void saveToMailbox(EmailMessage message, int type) {
		message.mMailboxKey = this.findOrCreateMailboxOfType(
				message.mAccountKey, type);
		EmailMessage tempMessage = EmailMessage.findBySyncServerId(
				mContext, message.mServerId);
		if (tempMessage == null) {
			message.save(mContext);
		}
	}
	/**
	 * 发起发消息请求
	 * 1. 住本地保存消息
	 * 2. 通知service发送消息
	 * */
	public void sendMessage(ShortMessage message,
			ISendMessageCallback callback,boolean isNewMessage) {
		EmailMessage messageforsend = null;
		// Types 1 and 7 with owner bit 1 set get relation JSON built from their recipients. The
		// outbox save and update methods below check only type 1.
		if ((message.mMessageType == 1 || message.mMessageType == 7)
				&& (message.mOwner & 1) != 0) {
			String relationJson = ContactController.getInstance(mContext).getRelationJsonByEmails(message.mToList);
			messageforsend = ModelUtilities.getMesssageFromShortMessage(mContext, message, relationJson);
		} else {
			messageforsend = ModelUtilities.getMesssageFromShortMessage(mContext, message);
		}
		// A resend passes false here, so it skips the local save and only re-queues the message.
		if(isNewMessage){
			saveToMailbox(messageforsend, 100);
		}
		
		// A RemoteException is only printed, so the message may stay stored without being queued,
		// and this method never invokes the callback.
		try {
			SendMessageServiceProxy.getMessageDataModelService()
					.addSendMessage(message, callback);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	public void saveMessage2Outbox(ShortMessage message) {
		EmailMessage messageforsend = null;
		if (message.mMessageType == 1 && (message.mOwner & 1) != 0) {
			String relationJson = ContactController.getInstance(mContext).getRelationJsonByEmails(message.mToList);
			messageforsend = ModelUtilities.getMesssageFromShortMessage(mContext, message, relationJson);
		} else {
			messageforsend = ModelUtilities.getMesssageFromShortMessage(mContext, message);
		}
		saveToMailbox(messageforsend, 100);
	}
	public void updateMessage2Outbox(Context context,ShortMessage message) {
		EmailMessage messageforsend = null;
		if (message.mMessageType == 1 && (message.mOwner & 1) != 0) {
			String relationJson = ContactController.getInstance(mContext).getRelationJsonByEmails(message.mToList);
			messageforsend = ModelUtilities.getMesssageFromShortMessage(mContext, message, relationJson);
		} else {
			messageforsend = ModelUtilities.getMesssageFromShortMessage(mContext, message);
		}
		// A stored copy is overwritten by copying its row id onto the freshly converted object
		// before saving. When no copy exists, nothing is written. The save uses the context
		// argument rather than the stored one.
		EmailMessage tempMessage = EmailMessage.findBySyncServerId(
				mContext, messageforsend.mServerId);
		if (tempMessage != null) {
			messageforsend.mId = tempMessage.mId;
			messageforsend.save(context);
		}
	}
	/**
	 * 重发邮件
	 * 
	 * @param message
	 * @param callback
	 */
	public void retrySendMessage(ShortMessage message,
			ISendMessageCallback callback) {
		// 先改消息状态
		ContentValues cv = new ContentValues();
		// Every row with this syncServerId gets messageStatus 2 before the message is queued
		// again.
		cv.put("messageStatus", Integer.valueOf(2));
		mContext.getContentResolver().update(
				EmailContent.EmailMessage.CONTENT_URI, cv,
				"syncServerId=?",
				new String[] { message.mServerId });
		try {
			SendMessageServiceProxy.getMessageDataModelService()
					.addSendMessage(message, callback);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Given an account id and a mailbox type, retrieve the mailbox id for that
	 * type. If no such mailbox exists create it.
	 *
	 * @param accountId
	 *            The account
	 * @param type
	 *            The mailbox type
	 * @return The mailbox id
	 */
	public synchronized long findOrCreateMailboxOfType(long accountId, int type) {
		// Negative arguments return -1 without touching the store, the same value
		// findMailboxOfType returns for "not found". Because the method is synchronized, the
		// find-then-create step is not interleaved between callers on this instance.
		if (accountId < 0 || type < 0) {
			return -1;
		}
		long mailboxId = Mailbox.findMailboxOfType(mContext, accountId, type);
		if (mailboxId == -1L) {
			mailboxId = createMailbox(accountId, type);
		}
		return mailboxId;
	}

	/**
	 * Disables sync on the account's outbox through the email service, but only when the outbox
	 * exists and a service is returned. A RemoteException is logged and not thrown.
	 */
	private void sendPendingMessages(long accountId) {
		long mailboxId = Mailbox.findMailboxOfType(mContext, accountId, Mailbox.TYPE_OUTBOX);
		if (mailboxId != -1L) {
			Log.d("Test", "sendPendingMessages time" + System.currentTimeMillis());
			IEmailService service = getServiceForAccount(accountId);
			if (service != null) {
				try {
					service.setSyncEnabled(mailboxId, false);
				} catch (RemoteException e) {
					Log.d("updateMailbox", "RemoteException" + e);
				}
			}
		}
	}

	@VisibleForTesting
	long createMailbox(long accountId, int type) {
		// findOrCreateMailboxOfType rejects negative values first, so this exception arises only
		// from direct calls.
		if (accountId < 0 || type < 0) {
			String mes = "Invalid arguments " + accountId + " " + type;
			Log.e("Email", mes);
			throw new RuntimeException(mes);
		}
		Mailbox box = Mailbox.newMailbox(accountId, type,
				getMailboxServerName(mContext, type));
		box.save(mContext);
		return box.mId;
	}

	/**
	 * Types not listed keep -1 and yield an empty name. The short-message outbox takes its name
	 * from a display-string resource.
	 */
	public static String getMailboxServerName(Context context, int type) {
		int typeStringResId = -1;
		switch (type) {
		case Mailbox.TYPE_INBOX:
			typeStringResId = R.string.mailbox_name_server_inbox;
			break;
		case Mailbox.TYPE_OUTBOX:
			typeStringResId = R.string.mailbox_name_server_outbox;
			break;
		case Mailbox.TYPE_DRAFTS:
			typeStringResId = R.string.mailbox_name_server_drafts;
			break;
		case Mailbox.TYPE_TRASH:
			typeStringResId = R.string.mailbox_name_server_trash;
			break;
		case Mailbox.TYPE_SENT:
			typeStringResId = R.string.mailbox_name_server_sent;
			break;
		case Mailbox.TYPE_JUNK:
			typeStringResId = R.string.mailbox_name_server_junk;
			break;
		case Mailbox.TYPE_SHORTMESSAGE_OUTBOX:
			typeStringResId = R.string.mailbox_name_display_shortmessage_outbox;
			break;
		}
		if (typeStringResId != -1)
			return context.getString(typeStringResId);

		return "";
	}

	/**
	 * The account id is ignored, and every call returns the same service lookup with a null second
	 * argument.
	 */
	private IEmailService getServiceForAccount(long accountId) {
		return getMailPushEmailService();
	}

	private IEmailService getMailPushEmailService() {
		return EmailServiceUtils.getService(mContext, null);
	}

	/**
	 * 没有同步结束之前 先本地删除消息
	 * */
	public void deleteMessageSync(String serverID) {
		// Returns without deleting when the message, its account or its mailbox cannot be found.
		// Before that, a trash mailbox may already have been created as a side effect. Attachments
		// are removed before the row, and both branches below delete the same sync URI.
		EmailMessage message = EmailMessage.findBySyncServerId(mContext,
				serverID);
		if (message == null) {
			return;
		}
		long id = message.mId;
		Account account = Account.restoreAccount(mContext, message.mAccountKey);
		if (account == null)
			return;
		long trashMailboxId = findOrCreateMailboxOfType(account.mId,Mailbox.TYPE_TRASH);
		Mailbox mailbox = Mailbox.findMailboxForMessage(mContext, id);
		if (mailbox == null)
			return;

		AttachmentUris.deleteAttachmentsForMessage(mContext, account.mId,id);
		Uri uri = ContentUris.withAppendedId(
				EmailMessage.SYNC_CONTENT_URI,id);
		ContentResolver resolver = mContext.getContentResolver();
		// 没有同步结束之前 先本地删除消息
		if (mailbox.mId != trashMailboxId
				&& (account.needsSpecialHandling() || mailbox.mType != Mailbox.TYPE_DRAFTS))

			resolver.delete(uri, null, null);
		else {
			resolver.delete(uri, null, null);
		}
	}

	/**
	 * Follows the same steps as deleteMessageSync, but deletes through CONTENT_URI instead of
	 * SYNC_CONTENT_URI. Both branches of its final check perform that same delete.
	 */
	public void deleteMessage(String serverID) {
		EmailMessage message = EmailMessage.findBySyncServerId(mContext,
				serverID);
		if (message == null) {
			return;
		}
		long id = message.mId;
		Account account = Account.restoreAccount(mContext, message.mAccountKey);
		if (account == null)
			return;
		long trashMailboxId = findOrCreateMailboxOfType(account.mId,
				Mailbox.TYPE_TRASH);
		Mailbox mailbox = Mailbox.findMailboxForMessage(mContext, id);
		if (mailbox == null)
			return;

		AttachmentUris.deleteAttachmentsForMessage(mContext, account.mId, id);
		Uri uri = ContentUris.withAppendedId(EmailMessage.CONTENT_URI,id);
		ContentResolver resolver = mContext.getContentResolver();
		if (mailbox.mId != trashMailboxId && (account.needsSpecialHandling() || mailbox.mType != Mailbox.TYPE_DRAFTS))
			resolver.delete(uri, null, null);
		else {
			resolver.delete(uri, null, null);
		}
	}
}
