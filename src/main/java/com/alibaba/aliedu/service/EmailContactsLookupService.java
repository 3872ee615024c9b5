/*
 * Builds a contact lookup table from the addresses in stored email messages, one batch per worker
 * run. A content observer on the message URI passes change events to a ThrottledNotifier, which is
 * given LookupWorker and a Handler on a dedicated HandlerThread. Each run loads existing lookup
 * rows into cachedEntries, reads only messages whose _id exceeds the index saved in
 * SharedPreferences, and keeps addresses not yet pending or cached. It builds a search string for
 * each kept address, then inserts them through LookupProvider and saves the last message id read.
 * On destroy the service tears down its thread and observer and starts itself again.
 */
package com.alibaba.aliedu.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.aliedu.ThrottledNotifier;
import com.android.emailcommon.DebugConfig;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.LookupProvider;
import com.android.emailcommon.utility.NameIndexer;
import com.android.emailcommon.utility.NameIndexer.IndexEntry;
import com.android.emailcommon.utility.TextChecks;
import com.android.emailcommon.utility.TextSpelling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmailContactsLookupService extends Service {
	private HandlerThread lookupThread = null;
	private LookupWorker lookupWorker = null;
	private ThrottledNotifier scheduler;
	private MessageObserver messageObserver;

	public static class ContactEntry {
		public String displayName;
		public String emailAddress;
		public String lookupValue;
	    public String contactKey;
	}
	
	public static final int statusUnknown = -1;
	public static final int statusIdle = 0;
	public static final int statusPending = 1;
	
	public static final String taskExtra = "task";

	public static final String PREFS_NAME = "EmailContactsLookup";
	public static final String PREF_LAST_INDEX = "lastIndex";

	public static final String TAG = "EmailContactsLookupService";
	/**
	 * Holds addresses found in the current run but not yet inserted, keyed by the trimmed address
	 * token; it is cleared after each flush.
	 */
	private Map<String,ContactEntry> pendingEntries;
	/**
	 * Holds the keys already in the lookup table as far as this service knows; it is filled from
	 * the provider on the first run and grows with each successful insert.
	 */
	private Map<String, ContactEntry> cachedEntries;
	
	/**
	 * Holds the id of the last message row read in the current run; saveLastIndex persists it and
	 * the next query compares against it.
	 */
	private int currentIndex = 0;
	
	@Override
    public IBinder onBind(Intent intent) {
	    return null;
    }
	@Override
	public void onCreate() {
		if (DebugConfig.enabled) {
	        Log.d(TAG, "Service onCreate()");		
		}
		pendingEntries = new HashMap<String,ContactEntry>();
		cachedEntries= new HashMap<String,ContactEntry>();
		
		lookupWorker = new LookupWorker(this);
		lookupThread = new HandlerThread(TAG);
		lookupThread.start();
		// The handler is bound to lookupThread's looper, so work posted through it runs on that
		// thread rather than the main thread.
		Handler handler = new Handler(lookupThread.getLooper());	
		scheduler = new ThrottledNotifier(TAG, lookupWorker, handler);
		
		registerMessageObserver();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Delegates to onStart; START_STICKY asks the system to recreate the service after it is
		// killed.
		onStart(intent, startId);	 
		if (DebugConfig.enabled) {
		    Log.d(TAG, "Service onStartCommand()");		
		}

        return START_STICKY;	
	}

	@Override
	public void onDestroy() {
		if (DebugConfig.enabled) {
		    Log.d(TAG, "Service onDestory()");		 
		}
		stopWorker();
		// Starting the service right after teardown brings up a new instance, which rebuilds the
		// thread, scheduler and observer in onCreate.
		restartSelf();
	}
	
	private void stopWorker() {
		// The observer is unregistered before scheduler is shut down and nulled, because onChange
		// calls scheduler.onEvent().
		unregisterMessageObserver();
		scheduler.shutdown();
		scheduler = null;
		// Quitting the looper ends the thread, and messages still queued on it are discarded.
		lookupThread.quit();
		lookupThread = null;
	}

	private void restartSelf() {
		if (DebugConfig.enabled) {
		    Log.d(TAG, "Service startMySelf()");	
		}
		Intent intent = new Intent(this,EmailContactsLookupService.class) ;  
	    startService(intent);  
	}

	private void registerMessageObserver() {
	    if (DebugConfig.enabled) {
	        Log.d(TAG, "registerMessageTableObserver() ");
	    } 
	    // With a null handler, onChange is called directly on the binder thread that delivers the
	    // notification.
	    messageObserver = new MessageObserver(null);
	    // notifyForDescendants is true, so changes to any URI under the message notify URI also
	    // trigger the observer.
	    getContentResolver().registerContentObserver(
                EmailContent.EmailMessage.notifyUri, true,
                messageObserver);
	}

	private void unregisterMessageObserver() {
	    if (DebugConfig.enabled) {
	        Log.d(TAG, "unregisterMessageTableObserver() ");	    	
	    }
	    ContentResolver cr = getContentResolver();
	    if (messageObserver != null) {
	        cr.unregisterContentObserver(messageObserver);
	        messageObserver = null;	    	
        }
	}

	private class MessageObserver extends ContentObserver {
		public MessageObserver(Handler handler) {
		    super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
		    if (DebugConfig.enabled) {
		    	Log.e(TAG,"insert() ");
		    }
 	    	// onChange only forwards the event; LookupWorker does the scan when the notifier
 	    	// schedules it.
 	    	scheduler.onEvent();
		}
	}

	private class LookupWorker implements Runnable {
		private Context context;

		public LookupWorker(Context context) {
			this.context = context;
		}

		// Fills the in-memory cache from the lookup table when it is still empty
		private void loadLookupCache() {
			// Loads only while the cache is empty, so the provider is read once per service
			// instance unless it returned no rows. Rows are keyed by the "key" column, the same
			// key flushPendingEntries writes.
			if (cachedEntries != null && cachedEntries.size() == 0) {
				if (DebugConfig.enabled) {
					Log.e(TAG, "getLookupCache() ");
				}
				ContentResolver cr = context.getContentResolver();
				Cursor cursor = null;
				try {
					cursor = cr.query(LookupProvider.CONTENT_URI, null, null, null, null);
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						ContactEntry contactEntry = new ContactEntry();
						contactEntry.contactKey = cursor.getString(cursor
								.getColumnIndex("key"));
						contactEntry.displayName = cursor.getString(cursor
								.getColumnIndex("name"));
						contactEntry.emailAddress = cursor.getString(cursor
								.getColumnIndex("email"));
						contactEntry.lookupValue = cursor.getString(cursor
								.getColumnIndex("lookup"));
						cachedEntries.put(contactEntry.contactKey, contactEntry);
						cursor.moveToNext();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null)
						cursor.close();
				}
			}
		}

		@Override
		public void run() {
			if (DebugConfig.enabled) {
				Log.e(TAG, "Thread id is : "+ Thread.currentThread().getId());
			}

			// The cache must be loaded before filtering; otherwise addresses already in the table
			// would be inserted again.
			loadLookupCache();
			Cursor cursor = null;
			try {
				// Example: with 120 saved, only messages whose _id is above 120 are read.
				String[] selectionArgs = { loadLastIndex() + "" };
				cursor = context.getContentResolver().query(EmailContent.EmailMessage.contentUri,
				        null, "_id > ?", selectionArgs, null);
				if (DebugConfig.enabled) {
					Log.e(TAG, "current index is = "+selectionArgs[0] + " cursor count is " + cursor.getCount());
				}
				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {
					// Column 0 is read as the message id; after the loop it holds the id of the
					// last row read, which becomes the next starting point.
					currentIndex = cursor.getInt(0);
					String fromList = cursor.getString(cursor
							.getColumnIndex("fromList"));
					String toList = cursor.getString(cursor
							.getColumnIndex("toList"));
					String ccList = cursor.getString(cursor
							.getColumnIndex("ccList"));
					String bccList = cursor.getString(cursor
							.getColumnIndex("bccList"));

					// Filtering first drops tokens that are already known, so only new tokens are
					// parsed and cached.
					fromList = filterNewAddresses(fromList);
					toList = filterNewAddresses(toList);
					ccList = filterNewAddresses(ccList);
					bccList = filterNewAddresses(bccList);

					Address[] fromAddresses = Address
							.parse(fromList);
					Address[] toAddresses = Address
							.parse(toList);
					Address[] ccAddresses = Address
							.parse(ccList);
					Address[] bccAddresses = Address
							.parse(bccList);

					cacheAddresses(fromAddresses,fromList);
					cacheAddresses(toAddresses,toList);
					cacheAddresses(ccAddresses,ccList);
					cacheAddresses(bccAddresses,bccList);

					cursor.moveToNext();
				}
				// Inserts run once after the whole batch. An exception in the loop skips this
				// flush, leaves the saved index unchanged and keeps the pending entries in memory
				// for the next run.
				flushPendingEntries();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}

		private void flushPendingEntries() {
			// With nothing pending the saved index is not updated either, so the next run queries
			// from the same index again.
			if (pendingEntries.size() == 0) {
				Log.d(TAG, "data size is 0, return");
				return;

			} else {
				Log.d(TAG, "will insert count is : " + pendingEntries.size());

				ContentResolver cr = context.getContentResolver();

				ContentValues contentValues = new ContentValues();
				List<String> contactKeys = new ArrayList<String>();
				for (String key : pendingEntries.keySet()) {
					ContactEntry contactEntry = pendingEntries.get(key);
					// One ContentValues is reused for every row, so it is cleared first to avoid
					// carrying values over from the previous entry.
					contentValues.clear();
					contentValues.put("key",
					        contactEntry.contactKey);
					contentValues.put("name",
					        contactEntry.displayName);
					contentValues.put("email",
					        contactEntry.emailAddress);
					contentValues.put("lookup",
					        contactEntry.lookupValue);

					if (cr.insert(LookupProvider.CONTENT_URI, contentValues) != null) {
						// Only successful inserts join the cache; a failed entry is logged and
						// then dropped when the pending entries are cleared below.
						cachedEntries.put(key, contactEntry);
						if (DebugConfig.enabled) {
							Log.d(TAG, "insert success data is : "
							        + contentValues.toString());
						}
					} else {
						if (DebugConfig.enabled) {
							Log.e(TAG, "insert failed");
						}
					}
				}
				pendingEntries.clear();
				// The index is saved after the inserts, so the messages in this batch are not read
				// again on the next run.
				saveLastIndex();
			}
		}

		private int loadLastIndex() {
			SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
			int lastIndex = prefs.getInt(PREF_LAST_INDEX, 0);
			return lastIndex;
		}

		private void saveLastIndex() {
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(PREF_LAST_INDEX, currentIndex);
			// commit writes synchronously, here on the worker thread.
			editor.commit();
		}

		private String filterNewAddresses(String addresses) {
			if (addresses == null) {
				return null;
			}

			String[] addrs = splitAddressList(addresses);
			StringBuilder sb = new StringBuilder();
			boolean isFirst = true;
			for (int i = 0; i < addrs.length; i++) {
				addrs[i] = addrs[i].trim();
				if (!pendingEntries.containsKey(addrs[i])
				        && !cachedEntries.containsKey(addrs[i])) {
					if (isFirst) {
						sb.append(addrs[i]);
						isFirst = false;
					} else {
						sb.append(", ").append(addrs[i]);
					}
				} else {
					if (DebugConfig.enabled) {
						Log.d(TAG, "find the same key");
					}
				}
			}
			return sb.toString();
		}

		// Splits on commas outside double quotes and skips blank tokens.
		private String[] splitAddressList(String addresses) {
			List<String> tokens = new ArrayList<String>();
			boolean inQuotes = false;
			int start = 0;
			for (int i = 0; i <= addresses.length(); i++) {
				char c = i < addresses.length() ? addresses.charAt(i) : ',';
				// A backslash inside quotes skips the next character, so an escaped quote does not
				// end the quoted part.
				if (c == '\\' && inQuotes) {
					i++;
				} else if (c == '"') {
					inQuotes = !inQuotes;
				} else if (c == ',' && (!inQuotes || i == addresses.length())) {
					// Tokens keep their surrounding spaces; callers trim them.
					String token = addresses.substring(start, Math.min(i, addresses.length()));
					if (token.trim().length() > 0) {
						tokens.add(token);
					}
					start = i + 1;
				}
			}
			return tokens.toArray(new String[tokens.size()]);
		}

		/**
		 * Builds a lookup entry for each parsed address and adds it to pendingEntries under the
		 * matching trimmed token.
		 */
		private void cacheAddresses(Address[] emailAddresses, String addresses) {
			if (emailAddresses == null || TextUtils.isEmpty(addresses))
				return;

			String[] addrs = splitAddressList(addresses);
			// Parsed addresses are paired with tokens by position to get their keys, so a count
			// mismatch drops the whole list instead of pairing them wrongly.
			if (emailAddresses.length != addrs.length) {
				Log.e(TAG, "There is wrong size!");
				return;
			}

			for (int i = 0; i < emailAddresses.length; i++) {
				ContactEntry contactEntry = new ContactEntry();
				contactEntry.displayName = emailAddresses[i].getPersonal();
				contactEntry.emailAddress = emailAddresses[i].getAddress();

				if (TextUtils.isEmpty(contactEntry.emailAddress)) {
					continue;
				}

				if (TextUtils.isEmpty(contactEntry.displayName)) {
					contactEntry.displayName = contactEntry.emailAddress
					        .split("@")[0];
				}

				if (DebugConfig.enabled) {
					Log.d(TAG, "not find the same key");
				}

				StringBuilder tmpValue = new StringBuilder();
				// For a name containing Han characters, each space-separated part adds its pinyin.
				// It then adds the pinyin of the first letters and of the full text of its
				// NameIndexer entries whose matchType is 2, each followed by a space. Other names
				// add only their toPinyin result.
				if (TextChecks.containsHanCharacters(contactEntry.displayName)) {
					String[] names = contactEntry.displayName.split(" ");
					for (int k = 0; k < names.length; k++) {
						String oriName = names[k];
						tmpValue.append(TextSpelling.toPinyin(oriName));
						tmpValue.append(" ");
						ArrayList<IndexEntry> entries = NameIndexer
						        .getInstance().lookup(oriName);

						StringBuilder sbShortCut = new StringBuilder();
						StringBuilder sbFullName = new StringBuilder();
						for (int j = 0; j < entries.size(); j++) {
							IndexEntry entry = entries.get(j);
							if (entry.matchType == 2) {
								String pinyin = entry.pinyin;
								String text = entry.text.toLowerCase();
								sbShortCut.append(text.charAt(0));
								sbFullName.append(text);
							}
						}
						tmpValue.append(TextSpelling.toPinyin(sbShortCut.toString()));
						tmpValue.append(" ");
						tmpValue.append(TextSpelling.toPinyin(sbFullName.toString()));
						tmpValue.append(" ");
					}
				} else {
					tmpValue.append(TextSpelling.toPinyin(contactEntry.displayName));
				}

                if (!TextUtils.isEmpty(tmpValue.toString())) {
                    String contactKey = addrs[i].trim();
                    // The first entry stored for a key wins, and an entry whose lookup value is
                    // empty is never stored.
                    if (!pendingEntries.containsKey(contactKey)) {
                        contactEntry.lookupValue = tmpValue.toString();
                        contactEntry.contactKey = contactKey;
                        pendingEntries.put(contactKey, contactEntry);
                    }
                }
            }
		}
	}
}
