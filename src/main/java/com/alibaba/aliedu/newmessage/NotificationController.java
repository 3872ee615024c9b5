/*
 * Turns new-message flags written to the private "sp_new_msg" preferences into system
 * notifications. Other code sets a flag key to true, and this singleton is registered as a
 * listener on that file. In onSharedPreferenceChanged it parses the key, checks the user's
 * reminder settings and loads the chat or notice conversation from ModelManager. It then builds a
 * notification through createNewChatNotification or createNewNoticeNotification, posts it, and
 * writes the flag back to false. Sound, vibration and lights are added only when more than 15
 * seconds have passed since the last built notification and the clock is outside quiet hours;
 * mLastMessageNotifyTime holds that shared state for both paths.
 */
package com.alibaba.aliedu.newmessage;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.aliedu.Clock;
import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.Welcome;
import com.alibaba.aliedu.contacts.common.ContactsAccountManager;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.modle.model.ChatConversationModel;
import com.alibaba.aliedu.modle.model.HomeworkConversationModel;
import com.alibaba.aliedu.modle.model.NotificationConversationModel;
import com.alibaba.aliedu.modle.model.conversation.AbsConversation;
import com.alibaba.aliedu.modle.model.conversation.BaseNHConversation;
import com.alibaba.aliedu.modle.model.conversation.ChatConversation;
import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;
import com.alibaba.aliedu.util.LogUtil;
import com.android.emailcommon.provider.Account;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificationController implements
		SharedPreferences.OnSharedPreferenceChangeListener {

    private final Clock mClock;

	private final NotificationManager mNotificationManager;


	/**
	 * Minimum gap between two notifications that may make sound; a notification built sooner is
	 * posted silently.
	 */
	private static final long MIN_SOUND_INTERVAL_MS = 15 * 1000;
	public static final boolean DEBUG = true;
	public static final String TAG = "ALINotificationController";
	/**
	 * Time of the last chat or notice notification built, shared by both paths; it starts at 0, so
	 * the first notification always passes the interval test.
	 */
	private long mLastMessageNotifyTime;

	/**
	 * SharedPreferences keeps its listeners in a weak map, so this static reference is what keeps
	 * the registered listener alive.
	 */
	private static NotificationController mInstance;

	private Context mContext;


	/**
	 * Keeps the application context so the singleton does not hold the caller's context;
	 * registering here means each instance created after clear() listens again.
	 */
	private NotificationController(Context context) {
		mContext = context.getApplicationContext();
		
		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
        mClock = Clock.INSTANCE;
        
        SharedPreferences sp = mContext.getSharedPreferences(
                NotificationUtilities.NOTIFICATION_FLAG_SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        sp.registerOnSharedPreferenceChangeListener(this); 

	}

	/**
	 * Synchronized so two threads calling at the same moment share one instance and register only
	 * one listener.
	 */
	public static synchronized NotificationController getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new NotificationController(context);
		}
		return mInstance;
	}

	/**
	 * Drops the singleton and unregisters; the next getInstance builds a fresh instance that
	 * registers again, while this object stops receiving flag changes.
	 */
	public void clear() {
		mInstance = null;
		
		SharedPreferences sp = mContext.getSharedPreferences(
                NotificationUtilities.NOTIFICATION_FLAG_SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
		sp.unregisterOnSharedPreferenceChangeListener(this);
	}


	/**
	 * Records the current window as "<windownId>_<parentId>" and cancels its notification. Only
	 * the two suspend constants map to an id: "suspend_winddow_chat" with childId 5 cancels
	 * 1610612736 + 5, while any other windownId, null included, gives 0 and nothing is cancelled.
	 * childId is narrowed to int.
	 */
	public void suspendNotification(String parentId,long childId,String windownId) {

		if(windownId!=null){
			NotificationUtilities.setCurrentSuspendId(mContext,parentId,windownId);
		}
		int suspendId = NotificationUtilities.getSuspendNotificationIdByRoleId(windownId,(int)childId);
		if(suspendId > 0) {
			mNotificationManager.cancel(suspendId);
		}
	}


	private NotificationCompat.Builder createBaseAccountNotificationBuilder(Account account,
                                                                            String ticker,
																			CharSequence title,
                                                                            String content,
																			Intent actionIntent,
                                                                            Bitmap sender,
                                                                            int number,
                                                                            boolean notify,
                                                                            boolean onGoing) {
		// Request code 0 with FLAG_UPDATE_CURRENT means a later equal intent replaces the extras
		// of a PendingIntent already handed out.
		PendingIntent pendingIntent = (actionIntent != null) ? PendingIntent.getActivity(
				mContext, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT) : null;

		if(DEBUG) log("createBaseAccountNotificationBuilder");

		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
		.setContentTitle(title)
		.setContentText(content)
		.setContentIntent(pendingIntent)
        .setLargeIcon(sender)
        .setSmallIcon(R.drawable.stat_notify_email_generic)
        .setAutoCancel(true)
        .setWhen(mClock.getTime())
        .setTicker(ticker)
        .setOngoing(onGoing);


		// When notify is true the account's flags are read, so account must not be null on that
		// path.
		if (notify) {
            setupSoundAndVibration(builder, account);
        }

		return builder;
	}


	/**
	 * Bit 0x2 of account.mFlags turns on vibration as four 200 ms steps. Lights always blink
	 * green, one second on and one off. Sound is the account's ringtone URI, or none when that
	 * string is empty.
	 */
	void setupSoundAndVibration(NotificationCompat.Builder builder ,Account account) {
		final int flags = account.mFlags;
		final String ringToneUriStr = account.mRingtoneUri;
		boolean vibrate = false;
		if ((flags & 2) != 0) {
			vibrate = true;
		}
		Uri notificationUri = Settings.System.DEFAULT_NOTIFICATION_URI;
		if(DEBUG) log("defalut sound = " + notificationUri + ", vibrate = " + vibrate + ", ringtoneUri = " + ringToneUriStr);
		if (vibrate) {
			builder.setVibrate(new long[] { 200, 200, 200, 200 });
		}

		builder.setLights(Color.GREEN, 1000, 1000);
		builder.setSound(android.text.TextUtils.isEmpty(ringToneUriStr) ? null : Uri.parse(ringToneUriStr)); 
		if(DEBUG) log("vibrate = " + vibrate + ", ringtoneUri = " + ringToneUriStr);
	}

	/**
	 * Count 3 formats the plural string with 3; a count of 1, 0 or less returns the folder name
	 * unchanged. No spans are added.
	 */
	SpannableString getNewMessageTitle(String inboxFolderName, int unseenMessageCount) {
		String title;
		if (unseenMessageCount > 1) {
			title =
					String.format(mContext.getString(R.string.notification_multiple_new_messages_fmt),
                            unseenMessageCount);
		} else {
			title = inboxFolderName;
		}
		SpannableString titleSs = new SpannableString(title);

		return titleSs;
	}

	// Quiet hours run from 22:00 until 8:00.
	private boolean isDNDPeriod(Context context) {
		if(!ContactsAccountManager.isDndEnabled(context)) {
			return false;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		String currentDate = sdf.format(new Date(System.currentTimeMillis()));
		String[] times = currentDate.split(":");
		int hour = Integer.parseInt(times[0]);
		int minute = Integer.parseInt(times[1]);
		// Worked cases: 21:59 is daytime, so false is returned; 22:00, 03:00 and exactly 08:00
		// give true; 08:01 gives false. When the setting is off the method returns false before
		// reading the clock.
		boolean isDND = (hour > 8 && hour < 22) || (hour == 8 && minute > 0);
		return !isDND;
	}

	/**
	 * Runs a background thread with its own Looper. The constructor blocks until run() has
	 * published the Looper, so getLooper is never null once construction returns. The loop
	 * re-checks after each wake-up, and interrupts are ignored so the wait goes on.
	 */
	private static class NotificationThread implements Runnable {
		private final Object mLock = new Object();
		private Looper mLooper;

		NotificationThread () {
			(new Thread(null, this, "EmailNotification")).start();
			synchronized (mLock) {
				while (mLooper == null) {
					try {
						mLock.wait();
					} catch (InterruptedException ex) {
					}
				}
			}
		}

		public void run() {
			synchronized (mLock) {
				Looper.prepare();
				mLooper = Looper.myLooper();
				mLock.notifyAll();
			}
			// Priority is lowered only after the Looper is published, so the waiting constructor
			// is released first.
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			Looper.loop();
		}

		void quit() {
			mLooper.quit();
		}

		Looper getLooper() {
			return mLooper;
		}
	}

	/**
	 * Opens the service mailbox when the conversation is a ChatConversation whose message type
	 * equals 6, and the chat mailbox otherwise. A count of zero or less returns null before
	 * mLastMessageNotifyTime is touched.
	 */
	Notification createNewChatNotification(Account account,int unreadMessageCount,AbsConversation lastestMsg) {
		String fromemail = lastestMsg.getFromEmail();
		String toemail = lastestMsg.getToEmail();
		String fromdisp = lastestMsg.getFromName();
		String latestSubject = lastestMsg.getTitle();

		Intent intent = null ;
		if(lastestMsg instanceof ChatConversation){
			ChatConversation chat = (ChatConversation) lastestMsg;

			if(chat.getChatMessageType() == 6){
				intent = Welcome.buildMailboxIntent(fromdisp, fromemail, latestSubject, toemail, CommonInfo.TYPE_SERVICE);
			}
		}
		if(intent == null){
			intent = Welcome.buildMailboxIntent(fromdisp, fromemail, latestSubject, toemail, CommonInfo.TYPE_CHAT);
		}
		long now = mClock.getTime();
		// Example: last notification at 100,000 ms and now 110,000 gives a gap of 10,000, not
		// above 15,000, so it stays silent. The time is recorded even for silent notifications, so
		// messages arriving every 10 s stay silent after the first.
		boolean notify = now  - mLastMessageNotifyTime > MIN_SOUND_INTERVAL_MS && !isDNDPeriod(mContext);

		if (unreadMessageCount <= 0) {
			return null;
		}

		boolean showDetail = showDetail();
		String description = null ;
		// The description is both ticker and content text. With 3 unread: "[3条]:" plus the last
		// message's description when details are on, or just "[3条]" when they are off. With 1
		// unread and details off it is null, leaving only the title.
		if(unreadMessageCount > 1) {
			if(!showDetail){
				description = "[" + String.valueOf(unreadMessageCount) + "条]";
			}else{
				description = "[" + String.valueOf(unreadMessageCount) + "条]" + ':' + lastestMsg.getDescription();
			}
		}else if(unreadMessageCount == 1) {
			description = showDetail ? (lastestMsg.getDescription()) : null;
		}

		NotificationCompat.Builder builder = createBaseAccountNotificationBuilder(account,description, lastestMsg.getTitle() 
				, description,intent, null, unreadMessageCount, notify, false);

		mLastMessageNotifyTime = now;
		Notification mNotification = builder.getNotification();
		return mNotification;
	}

	/**
	 * Unlike the chat path, the count comes from the conversation itself. The text joins the
	 * "send" string, the count and the "new notice" string. System.currentTimeMillis is read
	 * instead of mClock, but the same field is written, so chats and notices share one 15-second
	 * window.
	 */
	Notification createNewNoticeNotification(Account account,String uid ,BaseNHConversation lastestMsg) {
		Intent intent = Welcome.buildMailboxIntentByType(uid, CommonInfo.TYPE_NOTICE);

		int unreadMessageCount = lastestMsg.getUnreadCount();
		if (unreadMessageCount <= 0) {
			return null;
		}

		String description = mContext.getResources().getString(R.string.send) + unreadMessageCount +  mContext.getResources().getString(R.string.new_notice_message);

		long now = System.currentTimeMillis();
		boolean notify = now  - mLastMessageNotifyTime > MIN_SOUND_INTERVAL_MS && !isDNDPeriod(mContext); 

		NotificationCompat.Builder builder = createBaseAccountNotificationBuilder(account,description, lastestMsg.getTitle()
				, description,intent, null, unreadMessageCount, notify, false);

		mLastMessageNotifyTime = now;
		return builder.getNotification();
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		log("onSharedPreferenceChanged: key = " + key);
		// Clearing a flag writes false, which calls this listener again. Returning on false keeps
		// that echo from posting a second notification. The suspend id in the same preferences is
		// a String, not a flag.
		boolean flag = !NotificationUtilities.NOTIFICATION_CURRENT_SUSPEND_ID.equals(key)
				&& sharedPreferences.getBoolean(key, false);
        LogUtil.log("MESSAGE_PUSH_NOTIFY_NotificationController", "onSharedPreferenceChanged change=" + flag);
		if(flag){
		    
			// Expected keys are "chat:<parentId>:<windownId>" and "notice:<uid>"; an empty
			// parentId leaves an empty middle part, so "chat::42" splits into three parts with
			// parentId "".
			String[] mKey = key.split(":");
		    LogUtil.log("MESSAGE_PUSH_NOTIFY_NotificationController", "onSharedPreferenceChanged key=" + key + " keySize=" + mKey.length);
			
			String type = mKey[0];
			if("chat".equals(type)){
				log("onSharedPreferenceChanged: chat");
				String parentId = mKey[1];
				String windownId = mKey[2];
				// Each exit inside this block writes the flag back to false, whether reminders are
				// off, the conversation is missing, nothing is unread or posting fails. This lets
				// the same key fire again for the next message.
				if(mKey.length == 3){
				    if(TextUtils.isEmpty(parentId)){
	                    parentId = null;
	                }
					// needRemind suppresses the notification entirely; isDNDPeriod, checked later,
					// only removes sound and vibration.
					boolean remind = needRemind();
					if(!remind){
						NotificationUtilities.clearNewChatFlag(mContext, parentId, windownId);
						log("need not remind: chat");
						return ;
					}

					AbsConversation entity = ((ChatConversationModel) ModelManager.getInstance(mContext)
							.getModel(ConversationType.Chat)).getConversation(parentId, windownId);
					if(entity == null){
						NotificationUtilities.clearNewChatFlag(mContext, parentId, windownId);
						return ;
					}
					int unreadCount = entity.getUnreadCount();
	                LogUtil.log("MESSAGE_PUSH_NOTIFY_NotificationController", "onSharedPreferenceChanged unreadCount=" + unreadCount);
					
					if(unreadCount <= 0){
						NotificationUtilities.clearNewChatFlag(mContext, parentId, windownId);
						return;
					}

					StringBuilder b = new StringBuilder();
					if(! TextUtils.isEmpty(parentId)){
						b.append(parentId);
					}
					b.append(windownId);

					// The id is a hash of parentId plus windownId, so each conversation keeps one
					// notification that later messages replace.
					int chatNote = NotificationUtilities.getChatNotificationId(parentId,windownId);
					Notification chatNotify = createNewChatNotification(ModelManager.getInstance(Email.instance).getAccountModel().getAccount(),unreadCount,entity);
					if(chatNotify == null) {
						if(DEBUG) {
							LogUtil.log("MESSAGE_PUSH_NOTIFY_NotificationController", "onSharedPreferenceChanged notification is null");
						}
						NotificationUtilities.clearNewChatFlag(mContext, parentId, windownId);
					} else {
						// If notify throws, the flag is cleared in the catch and again below; the
						// second false write changes nothing, and its listener call returns at
						// once.
						try {
							mNotificationManager.notify(chatNote, chatNotify);
						} catch (Exception e) {
							NotificationUtilities.clearNewChatFlag(mContext, parentId, windownId);
						}
						if(DEBUG) {
							LogUtil.log("MESSAGE_PUSH_NOTIFY_NotificationController", "onSharedPreferenceChanged chat notify call id=" + chatNote);
						}

						NotificationUtilities.clearNewChatFlag(mContext, parentId, windownId);
					}

				}
			}
			else if("notice".equals(type)){
				log("onSharedPreferenceChanged: notice ");
				// Same order as the chat branch: reminder check, conversation lookup, build, post,
				// then clear the flag on every exit.
				if(mKey.length == 2){
					boolean remind = needRemind();
					if(!remind){
						NotificationUtilities.clearNewNotificationFlag(mContext, mKey[1]);
						log("need not remind: notice");
						return ;
					}
					String uid = mKey[1];
					BaseNHConversation entity = ((NotificationConversationModel) ModelManager.getInstance(mContext)
							.getModel(ConversationType.Notification)).getConversation(uid);
					// a domain's homework raises the same flag
					if (entity == null) {
						entity = ((HomeworkConversationModel) ModelManager.getInstance(mContext)
								.getModel(ConversationType.HomeWork)).getConversation(uid);
					}
					assert(entity != null);
					if (entity == null) {
						NotificationUtilities.clearNewNotificationFlag(mContext, uid);
						return ;
					}

					Notification notifyNotice = createNewNoticeNotification(ModelManager.getInstance(Email.instance).getAccountModel().getAccount(),uid, entity);
					if(notifyNotice == null) {
						NotificationUtilities.clearNewNotificationFlag(mContext, uid);
						if(DEBUG) {
							LogUtil.log("MESSAGE_PUSH_NOTIFY_NotificationController", "onSharedPreferenceChanged notification is null");
						}
					} else {
						// The id is the absolute hash of uid, or 0 when uid is empty.
						int note = NotificationUtilities.getNoticeNotificationId(uid);
						try {
							mNotificationManager.notify(note, notifyNotice);
						} catch (Exception e) {
							NotificationUtilities.clearNewNotificationFlag(mContext, uid);
						}
						if(DEBUG) {
							LogUtil.log("MESSAGE_PUSH_NOTIFY_NotificationController", "onSharedPreferenceChanged notice notify call id=" + note);
						}
						NotificationUtilities.clearNewNotificationFlag(mContext, uid);
					}

				}
			}
			else {
			    // Keys with any other first part are only logged, and their flag stays true.
			    LogUtil.log("MESSAGE_PUSH_NOTIFY_NotificationController", "onSharedPreferenceChanged messageType is not notice or chat, messageType=" + type);
			}
		}
	}


	/**
	 * Cancels the suspend-range ids for accountId in both ranges: accountId 3 cancels 1610612739
	 * and 1879048195. These are a different id space from the hash ids used when posting in
	 * onSharedPreferenceChanged.
	 */
	public void clearNotificationByRoleId(int accountId){

		int id = NotificationUtilities.getSuspendNotificationIdByRoleId(NotificationUtilities.NOTIFICATION_SUSPEND_ID_CHAT,accountId);
		mNotificationManager.cancel(id);
		id = NotificationUtilities.getSuspendNotificationIdByRoleId(NotificationUtilities.NOTIFICATION_SUSPEND_ID_NOTICE,accountId);
		mNotificationManager.cancel(id);
	}

	/**
	 * Removes every notification this app has posted, whatever its id.
	 */
	public void clearAllRoleNotifications(){
		mNotificationManager.cancelAll();
	}


	void log(String message){
		Log.d(TAG, message);
	}

	/**
	 * True only when new-message notifications are enabled and ContactsAccountManager reports the
	 * time outside the do-not-disturb period; the second check is skipped when the first is false.
	 */
	private boolean needRemind(){
		boolean need = ContactsAccountManager.isNewNotificationEnabled(mContext);
		if(need){
			need = !ContactsAccountManager.isInDoNotDisturbPeriod(mContext);
		}
		return need;
	}

	/**
	 * When false, chat notifications leave out the message text and show only the title and, for
	 * several messages, the count.
	 */
	private boolean showDetail(){
		return ContactsAccountManager.isNotificationMsgDetailEnabled(mContext);
	}
}
