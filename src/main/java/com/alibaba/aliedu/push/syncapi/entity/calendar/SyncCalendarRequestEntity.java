/*
 * Builds the items-sync request for calendar folders. The constructor is private, so instances
 * come from the nested Builder. Its getRequestEntity copies the builder's sync key, folder id,
 * filter, window and summary settings into one SyncMailboxBaseRequest and places it in the folders
 * list. checkType throws IllegalStateException for folder types that share no bits with 0xd.
 */
package com.alibaba.aliedu.push.syncapi.entity.calendar;

import com.alibaba.aliedu.push.syncapi.config.ApiEndpoints;
import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;
import com.alibaba.aliedu.push.syncapi.entity.SyncMailboxBaseRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 同步日历请求参数封装
 *
 */
public class SyncCalendarRequestEntity extends BaseRequestJsonEntity {
	
	private List<SyncMailboxBaseRequest> folders;
	
	private SyncCalendarRequestEntity() {
		if (folders == null) {
			folders = new ArrayList<SyncMailboxBaseRequest>();
		}
	}

	@Override
	public String getBaseUri() {
		return ApiEndpoints.getItemsSyncUrl();
	}
	
	/**
	 * Example: the Builder default of 8 gives 8 & 0xd = 8, which passes, while a type of 2 gives 0
	 * and throws.
	 */
	private static void checkType(int type) {
		if ((type & 0xd) == 0) {
			throw new IllegalStateException("bad calendar request for error folder type, folderType = " + type);
		}
	}
	
	/**
	 * Null requests are ignored. The list is created on demand, and the type is checked before
	 * adding, so a rejected request leaves folders unchanged.
	 */
	private void addFolderRequest(SyncMailboxBaseRequest request) {
		if (request != null) {
			if (folders == null) {
				folders = new ArrayList<SyncMailboxBaseRequest>();
			}
			checkType(request.getFolderType());
			folders.add(request);
		}
	}
	
	public static class Builder extends BaseRequestJsonEntity.Builder<SyncCalendarRequestEntity> {
		public Builder() {
			// Defaults are folder type 8, sync key "0" and folder id "1". The base Builder's
			// setters can change these before getRequestEntity is called.
			this.folderType = 8;
			setSyncKey("0");
			setFolderId("1");
		}
		
		@Override
		protected void checkType(int type) {
			SyncCalendarRequestEntity.checkType(type);
		}

		/**
		 * Each call makes a fresh entity holding exactly one folder request. It writes into
		 * folders directly, so the check inside addFolderRequest is not applied on this path.
		 */
		@Override
		public SyncCalendarRequestEntity getRequestEntity() {
			SyncCalendarRequestEntity entity = new SyncCalendarRequestEntity();
			SyncMailboxBaseRequest request = new SyncMailboxBaseRequest(folderType);
			request.setSyncKey(syncKey);
			request.setFolderId(folderId);
			request.setFilterType(filterType);
			request.setFilterAccount(filterAccount);
			request.setOldestItemId(oldestItemId);
			request.setWindowSize(windowSize);
			request.setSupport(support);
			request.setSummarySize(summarySize);
			entity.folders.add(request);
			return entity;
		}
	}
}
