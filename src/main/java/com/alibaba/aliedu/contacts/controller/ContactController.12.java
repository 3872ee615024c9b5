package com.alibaba.aliedu.contacts.controller;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.contacts.model.GroupViewModel;
import com.alibaba.aliedu.contacts.model.RoleModel;
import com.alibaba.aliedu.util.LogUtil;
import com.novoda.imageloader.core.ImageManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ContactController implements Runnable {
	static AtomicInteger sequence = new AtomicInteger(0);
	private final ExecutorService executor = Executors.newCachedThreadPool();
	public static final int MAX_BATCH_SIZE = 40;
	public static final int MAX_RETRY_COUNT = 5;

	private Uri accountUri;
	private Uri groupUri;
	private Context context;
	private ImageManager imageManager;
	private ArrayList<Long> groupIds;

	static class PrioritizedTask implements Comparable {
		public Runnable task;
		public ContactControllerCallback parent;
		public String key;
		boolean highPriority;
		/**
		 * Drawn from the shared static counter, so order holds across every task instance.
		 */
		int sequence = ContactController.sequence.getAndIncrement();

		@Override
		public int compareTo(Object another) {
			return comparePriority((PrioritizedTask) another);
		}

		/**
		 * Negative means this task sorts first: high priority wins, then the lower sequence, i.e.
		 * the earlier-created task.
		 */
		public int comparePriority(PrioritizedTask another) {
			if (another.highPriority && !this.highPriority) {
				return 1;
			}
			if (!another.highPriority && this.highPriority) {
				return -1;
			}
			// Same priority. judge by sequence
			return this.sequence - another.sequence;
		}
	}
	
	private boolean isRetryStatus(int excuteCode) {
        // Only 421 and 422 count as retryable.
        return excuteCode == 421 || excuteCode == 422;
    }
	
	private HashMap<String, String> accountNameByEmail;
	private HashMap<Long, String> accountNameById;
	private HashMap<String, RoleModel> roleByEmail;
	private HashMap<String, String> accountIdsByEmail;
	private HashMap<String, GroupViewModel> groupByKey;
	private HashMap<String, Account> accounts;
	
	/**
	 * Synchronized with the group rebuild so the two caches are never rebuilt at the same time.
	 */
	private synchronized void buildRoleCache(boolean isClear) {
		// Unlike the group cache, these maps are cleared before the query, so a null cursor leaves
		// them empty.
		if (isClear) {
			accountNameByEmail.clear();
			accountNameById.clear();
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(accountUri, null,
					"account_deleted=0", null, null);
			if (null == cursor) {
				return;
			}
			Account account = null;
			while (cursor.moveToNext()) {
				account = Account.getAccountByCursor(cursor);
				if (null != account) {
					accountNameByEmail.put(account.getAccountName(),
							account.getAccountName());
					accountNameById.put(account.getId(),
							account.getAccountName());
					RoleModel roleModel = new RoleModel(account);
					roleByEmail.put(account.getAccountName(), roleModel);
					accounts.put(account.getAccountName(), account);
					// account type 2 marks a group account
					if(account.getAccountType() == 2){
						groupIds.add(account.getId());
					}
				}
			}
		} catch (Exception e) {
			// Errors are logged and swallowed, so the maps may hold only the rows read before the
			// failure.
			LogUtil.log("ContactController","buildRoleCache exception=" + e.toString());
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
	}

	private synchronized void buildGroupCache(boolean isClear) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(groupUri, null, null,
					null, null);
			if (null == cursor) {
				return;
			}
			// Clearing happens only after a cursor is obtained, so a null cursor leaves the old
			// group cache in place.
			if(isClear){
				groupByKey.clear();
				accountIdsByEmail.clear();
			}
			GroupViewModel grpVmd = null;
			while (cursor.moveToNext()) {
				grpVmd = GroupViewModel.getGroupViewModelByCursor(cursor);
				// 以邮箱为地址，缓存 该群的 所有account id
				boolean isContain = accountIdsByEmail.containsKey(grpVmd
						.getGroupMail());
				if (isContain) {
					String sVal = accountIdsByEmail.get(grpVmd.getGroupMail());
					String[] ids = sVal.split(";");
					boolean hasContaion = false;
					if (ids != null && ids.length > 0) {
						for (String id : ids) {
							if (id.equals(grpVmd.getAccountId())) {
								hasContaion = true;
								break;
							}
						}
					}
					if (!hasContaion) {
						sVal += ";";
						sVal += grpVmd.getAccountId();
						accountIdsByEmail.remove(grpVmd.getGroupMail());
						accountIdsByEmail.put(grpVmd.getGroupMail(), sVal);
					}
				} else {
					accountIdsByEmail.put(grpVmd.getGroupMail(),
							grpVmd.getAccountId());
				}
				
				// One entry per group mail and account id pair, keyed by plain concatenation.
				groupByKey.put(grpVmd.getGroupMail() + grpVmd.getAccountId(), grpVmd);
			}
		} catch (Exception e) {
			LogUtil.log("ContactController","buildGroupCache exception=" + e.toString());
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
	}
	

	public interface RefreshTokenListener {
		void onTokenRefreshed(boolean isOk);
	}
	
}
