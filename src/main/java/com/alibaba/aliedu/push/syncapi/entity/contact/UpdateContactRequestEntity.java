/*
 * Builds a contact update request for the items update endpoint, holding a list of
 * ContactRequestItem entries. Each constructor starts a fresh list.
 */
package com.alibaba.aliedu.push.syncapi.entity.contact;

import com.alibaba.aliedu.push.syncapi.config.ApiEndpoints;
import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;

import java.util.ArrayList;

public class UpdateContactRequestEntity extends BaseRequestJsonEntity {

	private ArrayList<ContactRequestItem> contacts;

	public UpdateContactRequestEntity(ArrayList<String> emailList, int action,
			int folderType) {
		contacts = new ArrayList<ContactRequestItem>();
		// Each email serves as both item id and email. For example, two addresses yield two
		// entries whose itemId equals their email, and an empty list yields none.
		for (String email : emailList) {
			contacts.add(new ContactRequestItem(action, folderType, email,
					email));
		}
	}

	public UpdateContactRequestEntity(int action, int folderType, String emptyFolderId) {
		contacts = new ArrayList<ContactRequestItem>();
		// emptyFolderId goes into the name-only constructor, so it is sent as the entry's name.
		contacts.add(new ContactRequestItem(action, folderType, emptyFolderId));
	}

	/**
	 * Starts empty; entries are added through the list from getContacts or replaced with
	 * setContacts.
	 */
	public UpdateContactRequestEntity() {
		contacts = new ArrayList<ContactRequestItem>();
	}

	@Override
	public String getBaseUri() {
		return ApiEndpoints.getItemsUpdateUrl();
	}

	public ArrayList<ContactRequestItem> getContacts() {
		return contacts;
	}

	public void setContacts(ArrayList<ContactRequestItem> contacts) {
		this.contacts = contacts;
	}
}
