/*
 * Splits the contacts in a sync response into added, deleted and changed lists. Each callback
 * casts straight to ContactItem with no type check, unlike the chat responses, which filter with
 * instanceof, so a non-contact item throws ClassCastException. Setters replace whole lists.
 */
package com.alibaba.aliedu.push.syncapi.entity.contact;

import com.alibaba.aliedu.push.syncapi.entity.Item;
import com.alibaba.aliedu.push.syncapi.entity.SyncBaseResponseEntity;

import java.util.ArrayList;

public class SyncContactResponseEntity extends SyncBaseResponseEntity {
	/**
	 * The lists start empty, so getters return an empty list rather than null when a response has
	 * no changes of that kind.
	 */
	private ArrayList<ContactItem> addContacts = new ArrayList<ContactItem>();
	private ArrayList<ContactItem> deleteContacts = new ArrayList<ContactItem>();
	private ArrayList<ContactItem> changeContacts = new ArrayList<ContactItem>();

	public ArrayList<ContactItem> getAddContacts() {
		return addContacts;
	}

	public void setAddContacts(ArrayList<ContactItem> addContacts) {
		this.addContacts = addContacts;
	}

	public ArrayList<ContactItem> getDeleteContacts() {
		return deleteContacts;
	}

	public void setDeleteContacts(ArrayList<ContactItem> deleteContacts) {
		this.deleteContacts = deleteContacts;
	}

	public ArrayList<ContactItem> getChangeContacts() {
		return changeContacts;
	}

	public void setChangeContacts(ArrayList<ContactItem> changeContacts) {
		this.changeContacts = changeContacts;
	}

	@Override
	public void addAddedItem(Item item) {
		addContacts.add((ContactItem) item);
	}

	@Override
	public void addDeletedItem(Item item) {
		deleteContacts.add((ContactItem) item);
	}

	@Override
	public void addChangedItem(Item item) {
		changeContacts.add((ContactItem) item);
	}
}
