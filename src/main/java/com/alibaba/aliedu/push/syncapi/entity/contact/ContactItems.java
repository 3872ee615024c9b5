/*
 * Plain holder for a batch of contact items together with the sync key, folder type and a more
 * flag.
 */
package com.alibaba.aliedu.push.syncapi.entity.contact;

import java.util.ArrayList;

public class ContactItems {
	/**
	 * Unlike the sync response lists, this field has no default, so getItems returns null until
	 * setItems is called.
	 */
	private ArrayList<ContactItem> items;
	private String syncKey;
	private int folderType;
	private boolean more;
	
	public ArrayList<ContactItem> getItems() {
		return items;
	}
	public void setItems(ArrayList<ContactItem> items) {
		this.items = items;
	}
	public String getSyncKey() {
		return syncKey;
	}
	public void setSyncKey(String syncKey) {
		this.syncKey = syncKey;
	}
	public int getFolderType() {
		return folderType;
	}
	public void setFolderType(int folderType) {
		this.folderType = folderType;
	}
	public boolean isMore() {
		return more;
	}
	public void setMore(boolean more) {
		this.more = more;
	}
	
}
