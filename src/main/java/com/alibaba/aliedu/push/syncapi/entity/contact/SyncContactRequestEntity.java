/*
 * Builds a contact sync request for the items sync endpoint, holding the single mailbox request
 * that the constructor adds to its folder list.
 */
package com.alibaba.aliedu.push.syncapi.entity.contact;

import com.alibaba.aliedu.push.syncapi.config.ApiEndpoints;
import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;
import com.alibaba.aliedu.push.syncapi.entity.SyncMailboxBaseRequest;

import java.util.ArrayList;

public class SyncContactRequestEntity extends BaseRequestJsonEntity {

	public SyncContactRequestEntity(SyncMailboxBaseRequest request) {
		addFolder(request);
	}

	@Override
	public String getBaseUri() {
		return ApiEndpoints.getItemsSyncUrl();
	}

	/**
	 * Creates the list on first use; the constructor is its only caller.
	 */
	private void addFolder(SyncMailboxBaseRequest request) {
		if (this.folders == null) {
			this.folders = new ArrayList<SyncMailboxBaseRequest>();
		}
		folders.add(request);
	}

	private ArrayList<SyncMailboxBaseRequest> folders;
}
