/*
 * Keeps a singleton, in-memory view of stored messages whose messageType is 5, grouped into one
 * conversation per sender address, and tells registered callbacks when it changes. Messages are
 * indexed by server id in mMsgMap, whose monitor also guards the conversation list. buildModel
 * fills both from the email content provider, and later add, update and remove calls keep them in
 * step. Most changes end with mThrottle.onEvent(), whose runnable calls notifyChange. Visibility
 * and sticky-on-top state are persisted through ModelUtil and shared preferences.
 */
package com.alibaba.aliedu.modle.model;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.ThrottledNotifier;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.model.conversation.AbsConversation;
import com.alibaba.aliedu.modle.model.conversation.factory.ConversationFactory;
import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;
import com.alibaba.aliedu.modle.model.conversation.util.ModelUtil;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.EmailAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 回话类管理
 */
public class ServiceConversationModel implements IModel{
	private static final String TAG = "AssistantConversationModel";

	private static final String BUILD_SELECTION = "messageType=5";

	private static final boolean DEBUG = true;

	private static ServiceConversationModel sInstance;

	private Context mContext;

	/**
	 * Server id to message; its monitor is also the lock for mConversations, so map and list
	 * change together.
	 */
	private HashMap<String, ShortMessage> mMsgMap;

	private List<AbsConversation> mConversations;

	private ThrottledNotifier mThrottle;

	private List<ICallback> mCallbacks;

	/**
	 * Handed to mThrottle so that its events fan out to every registered callback.
	 */
	private Runnable mNotifyCallback = new Runnable() {
		@Override
		public void run() {
			notifyChange();
		}
	};

	public static ServiceConversationModel getInstance(Context context) {
		if (sInstance == null) {
			synchronized (ServiceConversationModel.class) {
				if (sInstance == null) {
					sInstance = new ServiceConversationModel(context);
				}
			}
		}

		return sInstance;
	}

	private ServiceConversationModel(Context context) {
		mMsgMap = new HashMap<String, ShortMessage>();
		mConversations = new ArrayList<AbsConversation>();
		mCallbacks = new ArrayList<ICallback>();
		mContext = context;
		mThrottle = new ThrottledNotifier(TAG, mNotifyCallback, new Handler(Looper.getMainLooper()));
	}

	private void notifyChange() {
		for (ICallback callback : mCallbacks){
			callback.callback();
		}
	}

	/**
	 * 构建对话
	 */

	@Override
	public void buildModel() {
		// Loads each stored messageType 5 row and replays it through addMessage with isNew false,
		// so hidden conversations stay hidden. An exception from the query or cursor parsing is
		// swallowed and sets mList to null. The cursor is closed in every case.
		Cursor cursor = null;
		List<ShortMessage> mList = null;
		try {
			cursor = mContext.getContentResolver().query(
					EmailContent.EmailMessage.CONTENT_URI,
					ShortMessage.MESSAGE_ATTACHMENT_PROJECTION,
					BUILD_SELECTION, null, null);
			mList = ShortMessage.buildMessagesFromCursor(cursor);

			assert (mList != null);
		} catch (Exception e) {
			mList = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		assert (mList != null);
		for (ShortMessage sms : mList) {
			addMessage(sms, false);
		}
	}

	/**
	 * 消息添加
	 */

	@Override
	public void addMessages(List<ShortMessage> mList, boolean isNew) {
		// Defaults notifyListener to true.
		this.addMessages(mList, isNew, true);
	}

	@Override
	public void addMessage(ShortMessage sms, boolean isNew) {
		this.addMessage(sms, isNew, true);
	}

	@Override
	public void addMessages(List<ShortMessage> mList, boolean isNew, boolean notifyListener) {
		assert (mList != null);
		for (ShortMessage msg : mList) {
			// Each message raises its own throttle event when notifyListener is true.
			this.addMessage(msg, isNew, notifyListener);
		}
	}

	@Override
	public void addMessage(ShortMessage sms, boolean isNew,
			boolean notifyListener) {
		assert (sms != null);
		synchronized (mMsgMap) {
			// A repeated server id replaces the older map entry here; the branch below also
			// replaces the copy held by the conversation.
			mMsgMap.put(sms.mServerId, sms);
			String fromEmail = sms.mFromEmail;
			// Conversations are keyed by the sender address, which the conversation stores as its
			// toEmail; getConversation matches on that field.
			AbsConversation conversation = getConversation(fromEmail);

			if (conversation == null) {
				// only deal with service conversations
				conversation = ConversationFactory.getConversationFactory(ConversationType.Service).create();

				conversation.setTitle(sms.mFromName);

				conversation.setToEmail(sms.mFromEmail);
				conversation.addMessage(sms, isNew);

				// addConversation raises its own throttle event even when notifyListener is false.
				addConversation(conversation);

				conversation.setVisible(ModelUtil.isConversationVisible(mContext, 
						conversation.getFromEmail(), conversation.getToEmail()));
				conversation.setIsTop(getIsConversationStickyOnTop(fromEmail));
			} else {
				// 移除已经存在的
				if (conversation.contains(sms.mServerId)) {
					conversation.removeMessage(sms.mServerId, isNew);
				}
				// 添加新的
				conversation.addMessage(sms, isNew);

				// Only a new arrival reveals a conversation the user hid, and the reveal is
				// persisted. Reloaded messages (isNew false) leave it hidden.
				if (isNew) {
					if (!conversation.getVisible()) {
						conversation.setVisible(true);
						// 更新数据库
						ModelUtil.setConversationVisible(mContext, 
								conversation.getFromEmail(), conversation.getToEmail(), true);
					}
				}
			}
		}// end synchronized
		if (notifyListener) {
			if (mThrottle != null) {
				mThrottle.onEvent();
			}
		}
	}

	@Override
	public void updateMessage(String oldId, ShortMessage updateMsg, boolean notifyChange) {
		// An unknown oldId returns with no event. The conversation is looked up by the updated
		// message's sender, and the map entry is rekeyed from oldId to the new server id.
		synchronized (mMsgMap) {
			if (!mMsgMap.containsKey(oldId)) {
				return;
			}

			AbsConversation conversation = getConversation(updateMsg.mFromEmail);
			assert(conversation != null);
			conversation.removeMessage(oldId, notifyChange);
			conversation.addMessage(updateMsg, notifyChange);

			mMsgMap.remove(oldId);
			mMsgMap.put(updateMsg.mServerId, updateMsg);
		}// end synchronized
		// Fires whatever notifyChange says; that flag only reaches the conversation calls.
		if (mThrottle != null) {
			mThrottle.onEvent();
		}
	}

	@Override
	public void modifyMessageStatus(String serverId, int status) {
		synchronized (mMsgMap) {
			// Changes only the in-memory message, and the event below fires even when serverId is
			// unknown.
			ShortMessage msg = mMsgMap.get(serverId);
			if (msg != null) {
				msg.mMessageStatus = status;
			}
		}
		if (mThrottle != null) {
			mThrottle.onEvent();
		}
	}

	@Override
	public void modifyMessageReadFlag(final String serverId, final int read, boolean notifyListner) {
		synchronized (mMsgMap) {
			ShortMessage updateMsg = mMsgMap.get(serverId);
			// A message this model does not hold still gets its row updated below.
			if (updateMsg != null) {
				updateMsg.mRead = read;
			}
			
		}

		// Only when notifyListner is false is flagRead written to the database, on a background
		// task; the event below fires in both cases.
		if (!notifyListner) {
			EmailAsyncTask<Void, Void, Void> acuiesceTask = new EmailAsyncTask<Void, Void, Void>(null) {
				@Override
				protected Void doInBackground(Void... params) {
					ContentValues values = new ContentValues();
					values.put("flagRead", read);

					Context context = Email.instance;
					// The row id is resolved from the server id; with no matching row nothing is
					// written.
					EmailContent.EmailMessage message = EmailContent.EmailMessage.getByServerId(context, serverId);
					if (message != null) {
						Uri uri = ContentUris.withAppendedId(EmailContent.EmailMessage.CONTENT_URI, message.mId);
						context.getContentResolver().update(uri, values, null, null);
					}
					return null;
				}
			};
			acuiesceTask.executeParallel(null);
		}
		
		if (mThrottle != null) {
			mThrottle.onEvent();
		}
	}

	@Override
	public void modifyMessageLoadFlag(String serverId, int attachmentFlagLoaded, boolean notifyListner) {
		synchronized (mMsgMap) {
			ShortMessage msg = mMsgMap.get(serverId);
			if (msg != null) {
				msg.mFlagLoaded = attachmentFlagLoaded;
			}
		}
		// notifyListner is not consulted; a refresh event always follows.
		refresh();
	}

	@Override
	public void modifyMessageHide(String serverId, int hide, boolean notifyListner) {
		//暂时不用实现
	}

	/**
	 * 回话管理
	 */
	private void addConversation(AbsConversation conversation) {
		synchronized (mMsgMap) {
			mConversations.add(conversation);
		}
		if (mThrottle != null) {
			mThrottle.onEvent();
		}
	}

	/**
	 * A linear scan that returns the first conversation whose toEmail equals fromEmail, or null.
	 * Because equals is called on the stored address, a null argument simply matches nothing.
	 */
	public AbsConversation getConversation(String fromEmail) {
		AbsConversation returnConversation = null;

		synchronized (mMsgMap) {
			for (AbsConversation conversation : mConversations) {
				if (conversation.getToEmail().equals(fromEmail)) {
					returnConversation = conversation;
					break;
				}
			}
		}// end synchronized
		return returnConversation;
	}

	/**
	 * Remove message from its conversation
	 */
	@Override
	public void removeMessage(ShortMessage orgMessage, boolean notifyServer) {
		assert (orgMessage != null);
		synchronized (mMsgMap) {
			// A message missing from the map is logged and ignored, with no event.
			if (!mMsgMap.containsKey(orgMessage.mServerId)) {
				Log.e(TAG, "chat conversation has no message = " + orgMessage.mServerId + ", " + orgMessage.mSnippet
						+ ", just not process");
				return;
			}
			AbsConversation conversation = getConversation(orgMessage.mFromEmail);
			if (conversation != null) {
				// notifyServer is passed on to the conversation. When its last message goes, the
				// conversation leaves the list, and a later message from that sender creates a
				// fresh one.
				conversation.removeMessage(orgMessage, notifyServer);
				if (conversation.isEmpty()) {
					mConversations.remove(conversation);
				}
			}
		}// end synchronized
		if (mThrottle != null) {
			mThrottle.onEvent();
		}
	}

	@Override
	public void removeMessage(String serverId, boolean notifyServer) {
		assert (serverId != null);
		// The overload below takes the same monitor again, which Java allows because monitors are
		// reentrant. An unknown serverId returns with no event.
		synchronized (mMsgMap) {
			ShortMessage orgMessage = mMsgMap.get(serverId);
			if (orgMessage == null) {
				Log.e(TAG, "chat conversation model has no message serverId = " + serverId + ", so not process");
				return;
			}
			removeMessage(orgMessage, notifyServer);
		}// end synchronized
	}

	@Override
	public void removeConversation(final AbsConversation conversation) {
		if (conversation != null) {
			synchronized (mMsgMap) {
				// This hides the conversation rather than deleting it: it and its messages stay in
				// memory. The background task clears the persisted visibility and, if the
				// conversation was pinned, its sticky flag, which also calls refresh.
				conversation.setVisible(false);
				EmailAsyncTask<Void, Void, Void> removeConverastionTask = 
					new EmailAsyncTask<Void, Void, Void>(null) {
						@Override
						protected Void doInBackground(Void... params) {
							ModelUtil.setConversationVisible(mContext, 
									conversation.getFromEmail(), conversation.getToEmail(), false);
							if (conversation.isTop()) {
								setConversationStickyOnTop(conversation.getToEmail(), false);
							}
							return null;
						}
					};
					removeConverastionTask.executeParallel(null);
			}// end synchronized
			if (mThrottle != null) {
				Log.d("ConverationModelCallback", "removeConversation callback");
				mThrottle.onEvent();
			}
		}
	}

	@Override
	public List<AbsConversation> getAllConversation() {
		// Returns the live list, not a copy; other methods change it under the mMsgMap lock.
		return mConversations;
	}

	@Override
	public void clearUnreadFlag(AbsConversation conversation) {
		assert (conversation != null);
		conversation.clearUnreadFlag();
		refresh();
	}

	@Override
	public void clear() {
		// Empties both collections without raising an event.
		synchronized (mMsgMap) {
			mMsgMap.clear();
			mConversations.clear();
		}
	}

	@Override
	public void refresh() {
		if (mThrottle != null) {
			Log.d("ConverationModelCallback", "removeConversation callback");
			mThrottle.onEvent();
		}
	}

	@Override
	public void registerCallback(ICallback callback) {
		assert(callback != null);
		synchronized(mCallbacks) {
			// A callback already registered is not added twice, so it is called once per
			// notifyChange.
			if(!mCallbacks.contains(callback)) {
				mCallbacks.add(callback);
			}
		}
	}

	@Override
	public void unregisterCallback(ICallback callback) {
		assert(callback != null);
		synchronized(mCallbacks) {
			mCallbacks.remove(callback);
		}
	}

	@Override
	public void unregisterAllCallbacks() {
		synchronized(mCallbacks){
			mCallbacks.clear();
		}
	}

	public void setConversationStickyOnTop(AbsConversation conversation, boolean isTop) {
		assert(conversation != null);
		setConversationStickyOnTop(conversation.getToEmail(), isTop);
	}
	
	public void setConversationStickyOnTop(String toEmail, boolean isTop) {
		// Mode 0 is Context.MODE_PRIVATE. The key is the decimal hashCode of the address, so "a"
		// is stored under "97". commit writes synchronously before the in-memory flag is touched.
		mContext.getSharedPreferences("conversation_stick_on_top", 0).edit().
		putBoolean(String.valueOf(toEmail.hashCode()), isTop).commit();
		
		AbsConversation conversation = getConversation(toEmail);
		// The preference is written either way, but refresh runs only when the in-memory flag
		// actually changes.
		if (conversation != null && conversation.isTop() != isTop) {
			conversation.setIsTop(isTop);
			refresh();
		}
	}
	
	public boolean getIsConversationStickyOnTop(String toEmail) {
		// Addresses never stored read as not pinned.
		return mContext.getSharedPreferences("conversation_stick_on_top", 0).
				getBoolean(String.valueOf(toEmail.hashCode()), false);
	}
	
}
