package com.alibaba.aliedu.modle.model;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.message.AttachmentOrder;
import com.alibaba.aliedu.modle.ModelUtilities;
import com.alibaba.aliedu.modle.NoticeAddress;
import com.alibaba.aliedu.modle.OpenApiUtil;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.ShortMessageAttachment;
import com.alibaba.aliedu.modle.model.conversation.util.ModelUtil;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.EmailAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class NHMessage extends ShortMessage {
	private static final String TAG = NHMessage.class.getSimpleName();

	private static final boolean DEBUG = true;

	public static final long INTERVAL_SYNCRADPESON_TIME = 2 * 60 * 1000;

	public static final int UNLOAD_UNREAD_PERSONS = 0;
	public static final int UNLOAD_TOTAL_PERSONS = 0;
	
	private HashMap<String, ShortMessage> mMessageMap;
	private ArrayList<ShortMessage> mMsgList;

	public int mUnreadCount;
	public int mTotalCount;
	
	// 未读收信人列表
	public String mUnreadList;
	// 已读收信人列表
	public String mReadList;
	// 全部收信人列表
	public String mTotalList;
	public long mSyncReadTime;

	private String mNHToken;
	
	private boolean mVisible;
	private boolean mIsSave;

	public NHMessage() {
		mMessageMap = new HashMap<String, ShortMessage>();
		mMsgList = new ArrayList<ShortMessage>();

		mUnreadCount = 0;
		mTotalCount = 0;

		mIsSave = false;

		mSnippet = "这是一个异常消息";
		mTimeStamp = System.currentTimeMillis();
	}

	public NHMessage(ShortMessage lastMsg) {
		this();
		assert (lastMsg != null);
		copy(lastMsg);
	}

	public void updateMessage(ShortMessage updateMessage) {
		copy(updateMessage);
	}

	private void copy(ShortMessage source) {
		assert (source != null);
		this.mAccountKey = source.mAccountKey;
		this.mHasAttachment = source.mHasAttachment;
		this.mFavorite = source.mFavorite;
		this.mFlags = source.mFlags;
		this.mId = source.mId;
		this.mFromList = source.mFromList;
		this.mFromEmail = source.mFromEmail;
		this.mFromName = source.mFromName;
		this.mMailboxKey = source.mMailboxKey;
		this.mRead = source.mRead;
		this.mServerId = source.mServerId;
		this.mMessageId = source.mMessageId;
		this.mSnippet = source.mSnippet;
		this.mSubject = source.mSubject;
		this.mTimeStamp = source.mTimeStamp;
		this.mToList = source.mToList;
		this.mMessageType = source.mMessageType;
		this.mMessageStatus = source.mMessageStatus;
		this.mMessageTag = source.mMessageTag;
		this.mAttachments = source.mAttachments;
		this.mOwner = source.mOwner;
		this.mIsHide = source.mIsHide;
		this.mNoticeReplyCount = source.mNoticeReplyCount;
		this.mReadList = source.mReadList;
		this.mNoticeMask = source.mNoticeMask;
		this.mBodyJson = source.mBodyJson;
		this.mContentType = source.mContentType;
		this.mReferItemId = source.mReferItemId;
		this.mFlagLoaded = source.mFlagLoaded;
		
		this.mNHToken = (TextUtils.isEmpty(mReferItemId)) ? mServerId : mReferItemId;
		
		this.mIsSave = true;

		sortAttachment();
	}

	public void addMessage(ShortMessage sms, boolean isNew) {
		assert (sms != null);
		synchronized (mMessageMap) {
			// 移除已存在的同一serverId的消息
			boolean hasmsg = mMessageMap.containsKey(sms.mServerId);
			if (hasmsg) {
				ShortMessage orgMsg = mMessageMap.remove(sms.mServerId);
				if (orgMsg != null) {
					mMsgList.remove(orgMsg);
				}
			}

			// 移除已经存在的客户端消息（referid没有）
			if (isNew && !hasmsg && mMessageMap.containsKey(sms.mMessageId)) {
				ShortMessage orgMsg = mMessageMap.remove(sms.mMessageId);
				if (orgMsg != null) {
					mMsgList.remove(orgMsg);
				}
			}

			if (ModelUtil.getMessageAccountInfo(Email.instance, sms).isSender()) {
				sms.mOwner = 1;
			} else {
				sms.mOwner = 2;
			}

			mMessageMap.put(sms.mServerId, sms);
			mMsgList.add(sms);
		}// end synchronized

		sort();
	}

	public void removeMessage(ShortMessage orgMessage, boolean notifyServer) {
		if (orgMessage != null) {
			removeMessage(orgMessage.mServerId, notifyServer);
		}
	}

	public void removeMessage(String serverId, boolean notifyServer) {
		assert (serverId != null);
		synchronized (mMessageMap) {
			ShortMessage orgMsg = mMessageMap.remove(serverId);
			if (orgMsg == null) {
				Log.e(TAG, "no message found as serverId = " + serverId);
				return;
			}
			mMsgList.remove(orgMsg);
		}// end synchronized
		sort();
	}

	public String getNHToken() {
		return mNHToken;
	}

	public boolean isSaved() {
		return mIsSave;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}

	public boolean isVisible() {
		return mVisible;
	}

	public int getNewReply() {
		int count = 0;
		synchronized (mMessageMap) {
			int size = mMsgList.size();
			if (size > 0) {
				for (int i = size - 1; i >= 0; --i) {
					ShortMessage msg = mMsgList.get(i);
					// 不是自己发的并且未读
					if (((msg.mOwner & 1) == 0) && 0 == msg.mRead) {
						count++;
					}
					else {
						break;
					}
				}
			}
		}
		return count;
	}

	public List<ShortMessage> getReplys() {
		ArrayList<ShortMessage> rlist = new ArrayList<ShortMessage>();
		rlist.addAll(mMsgList);
		return rlist;
	}

	/**
	 * 清除回复标志(置为已读状态)
	 */
	public void clearReplyFlag() {
		ShortMessage msg = null;
		synchronized (mMessageMap) {
			int size = mMsgList.size();
			if (size > 0) {
				msg = mMsgList.get(size - 1);
				if ((msg.mOwner & 1) == 0) {
					if (1 != msg.mRead) {
						msg.mRead = 1;
					} else {
						return;
					}
				}
			}
			if (msg == null) {
				return;
			}
		}
		final ShortMessage updateMsg = msg;
		EmailAsyncTask<Void, Void, Void> acuiesceTask = new EmailAsyncTask<Void, Void, Void>(null) {
			@Override
			protected Void doInBackground(Void... params) {
				setMessageBooleanSync(updateMsg.mServerId, "flagRead", true);
				return null;
			}
		};
		acuiesceTask.executeParallel(null);
	}

	private Comparator<ShortMessage> mAscComparator = new Comparator<ShortMessage>() {

		@Override
		public int compare(ShortMessage object1, ShortMessage object2) {
			int diff = 0;
			if (object1.mTimeStamp < object2.mTimeStamp) {
				diff = -1;
			} else if (object1.mTimeStamp > object2.mTimeStamp) {
				diff = 1;
			}
			return diff;
		}
	};
	
	private Comparator<ShortMessageAttachment> mAttachmentAsc = new Comparator<ShortMessageAttachment>() {

                @Override
                public int compare(ShortMessageAttachment object1, ShortMessageAttachment object2) {
                        int diff = 1;
                        AttachmentOrder.OrderKey key1 = AttachmentOrder.parse(object1.mFileName);
                        AttachmentOrder.OrderKey key2 = AttachmentOrder.parse(object2.mFileName);
                        if (key1 != null) {
                                if (key2 == null) {
                                        diff = -1;
                                } else {
                                        if (key1.getIndex() <= key2.getIndex()) {
                                                diff = key1.getIndex() < key2.getIndex() ? -1 : 0;
                                        }
                                }
                        }
                        return diff;
                }
        };

	private void sort() {
		if (mMsgList.size() > 0) {
			Collections.sort(mMsgList, mAscComparator);
		}
	}

	protected void setMessageBooleanSync(String serverId, String columnName, boolean value) {
		ContentValues values = new ContentValues();
		values.put(columnName, value);

		updateMessageSync(serverId, values);
	}

	private void updateMessageSync(String serverId, ContentValues values) {
		Context context = Email.instance;
		EmailContent.EmailMessage message = EmailContent.EmailMessage.getByServerId(context, serverId);
		if (message == null) {
			ModelUtilities.log("updateMessageSync : message is null");
			return;
		}
		Uri uri = ContentUris.withAppendedId(EmailContent.EmailMessage.UPDATE_URI, message.mId);
		context.getContentResolver().update(uri, values, null, null);
	}

	public boolean syncUnreadPersons(boolean force) {
		boolean isSucc = false;

		Application context = Email.instance;
		String allRePersons = this.mToList;
		List<NoticeAddress> addrList = NoticeAddress.parse(this.mNoticeMask);
		String[] result = ModelUtil.computeReadAndUnreadPersons(this.mReadList, allRePersons, addrList);
		// 先在本地计算已读和未读人
		synchronized (mMessageMap) {
			mUnreadList = result[0];
			mUnreadCount = TextUtils.isEmpty(mUnreadList) ? UNLOAD_UNREAD_PERSONS
					: mUnreadList.split(",").length;
			mReadList = result[1];
			mTotalList = allRePersons;
			mTotalCount = TextUtils.isEmpty(mTotalList) ? UNLOAD_TOTAL_PERSONS
					: Address.parse(mTotalList).length;

			long currentTime = System.currentTimeMillis();
			long deltaTime = currentTime - mSyncReadTime;
			if (deltaTime < INTERVAL_SYNCRADPESON_TIME && deltaTime > 0 && !force) {// 两次同步未读人小于120s，不再同步
				return isSucc;
			}
		}// end synchronized

		if (mUnreadCount != 0) {
			String results = OpenApiUtil.getNotificationReadList(context, mServerId);
			if (!"error".equals(results)) {
				String[] result2 = ModelUtil.computeReadAndUnreadPersons(results, allRePersons,
						addrList);
				synchronized (mMessageMap) {
					mSyncReadTime = System.currentTimeMillis();
					mUnreadList = result2[0];
					mUnreadCount = TextUtils.isEmpty(mUnreadList) ? UNLOAD_UNREAD_PERSONS
							: mUnreadList.split(",").length;
					mReadList = result2[1];
					mTotalList = allRePersons;
					mTotalCount = TextUtils.isEmpty(mTotalList) ? UNLOAD_TOTAL_PERSONS
							: Address.parse(mTotalList).length;
					isSucc = true;
				}// end synchronized
			}// endif no error
		}// endif need sync

		return isSucc;
	}

	public boolean syncTotalPersons() {
		boolean isSucc = false;
		return isSucc;
	}
	
	private void sortAttachment() {
		if (mAttachments != null && mAttachments.size() > 0) {
			Collections.sort(mAttachments, mAttachmentAsc);
		}
	}
}
