/*
 * Plain data holder for one contact record, filled only through setters because it has no
 * constructor and reads no cursor itself. Until set, ids and counters are 0, flags false and
 * strings null, so a caller can't tell an unset field from a stored zero.
 */
package com.alibaba.aliedu.contacts.model;

public class Contact {

	/**
	 * Row id of the contact, held as a long, while nameRawContactId below is held as an int.
	 */
	private long id;
	private String displayName;
	private long lastStatusUpdateId;
	/**
	 * Kept as a raw long; no unit or conversion is applied here.
	 */
	private long lastTimeContacted;
	private boolean hasPhoneNumber;
	private boolean hasEmailAddress;
	private boolean isInGroupVisible;

	private int nameRawContactId;
	private long photoFileId;
	private boolean starred;
	/**
	 * Count stored as given; nothing here increments it or guards against negative values.
	 */
	private int timesContacted;

	private String customRingtone;

	/**
	 * Held as an int rather than a boolean, so any value passed to the setter is kept as is.
	 */
	private int sendToVoiceMail;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public int getNameRawContactId() {
		return nameRawContactId;
	}

	public void setNameRawContactId(int nameRawContactId) {
		this.nameRawContactId = nameRawContactId;
	}

	public int getTimesContacted() {
		return timesContacted;
	}

	public void setTimesContacted(int timesContacted) {
		this.timesContacted = timesContacted;
	}

	public long getPhotoFileId() {
		return photoFileId;
	}

	public void setPhotoFileId(long photoFileId) {
		this.photoFileId = photoFileId;
	}

	public String getCustomRingtone() {
		return customRingtone;
	}

	public void setCustomRingtone(String customRingtone) {
		this.customRingtone = customRingtone;
	}

	public boolean isStarred() {
		return starred;
	}

	public void setStarred(boolean starred) {
		this.starred = starred;
	}

	public long getLastStatusUpdateId() {
		return lastStatusUpdateId;
	}

	public void setLastStatusUpdateId(long lastStatusUpdateId) {
		this.lastStatusUpdateId = lastStatusUpdateId;
	}

	public int getSendToVoiceMail() {
		return sendToVoiceMail;
	}

	public void setSendToVoiceMail(int sendToVoiceMail) {
		this.sendToVoiceMail = sendToVoiceMail;
	}

	public long getLastTimeContacted() {
		return lastTimeContacted;
	}

	public void setLastTimeContacted(long lastTimeContacted) {
		this.lastTimeContacted = lastTimeContacted;
	}

	public boolean isInGroupVisible() {
		return isInGroupVisible;
	}

	public void setInGroupVisible(boolean isInGroupVisible) {
		this.isInGroupVisible = isInGroupVisible;
	}

	/**
	 * Boolean getters put the is prefix in front of the field name, giving names such as
	 * isHasPhoneNumber.
	 */
	public boolean isHasPhoneNumber() {
		return hasPhoneNumber;
	}

	public void setHasPhoneNumber(boolean hasPhoneNumber) {
		this.hasPhoneNumber = hasPhoneNumber;
	}

	public boolean isHasEmailAddress() {
		return hasEmailAddress;
	}

	public void setHasEmailAddress(boolean hasEmailAddress) {
		this.hasEmailAddress = hasEmailAddress;
	}

}
