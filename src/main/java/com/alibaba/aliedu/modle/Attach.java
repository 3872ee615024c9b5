/*
 * A mutable data holder for one message attachment: its local id, server id, temporary file
 * location, content id, file name, size, image height and width, voice duration and volumes. Each
 * constructor sets only a subset of these fields, and the rest keep their default of 0 or null.
 * The copy constructor takes only the file and media fields from a ShortMessageAttachment, so its
 * ids stay unset.
 */
package com.alibaba.aliedu.modle;

public class Attach {
	public long local_Id;
	public String id;
	public String tempLocation;
	public String contentId;
	public String name;
	public String volumes;
	public long size;
	public int height;
	public int width;
	public int duration;
	
	/**
	 * Copies name, location, size, image size and voice data; local_Id, id and contentId stay 0 or
	 * null.
	 */
	public Attach(ShortMessageAttachment sma) {
		this.tempLocation = sma.mTempLocation;
		this.name = sma.mFileName;
		this.size = sma.mSize;
		this.height = sma.mImageHeight;
		this.width = sma.mImageWidth;
		this.duration = sma.mVoiceDuration;
		this.volumes = sma.mVoiceVolumes;
	}
	
	public Attach() {

	}

	public Attach(String name, String tempLocation) {
		this.name = name;
		this.tempLocation = tempLocation;
	}

	public Attach(long local_Id, String name,String tempLocation) {
		this.local_Id = local_Id;
		this.name = name;
		this.tempLocation=tempLocation;
	}
	

	public Attach(long local_Id, String id) {
		this.local_Id = local_Id;
		this.id = id;
	}

	public Attach(long local_Id, String name, String tempLocation,
			String contentId, String id) {
		this.local_Id = local_Id;
		this.name = name;
		this.tempLocation = tempLocation;
		this.contentId = contentId;
		this.id = id;
	}

	public long getLocal_Id() {
		return local_Id;
	}

	public void setLocal_Id(long local_Id) {
		this.local_Id = local_Id;
	}

	public String getTempLocation() {
		return tempLocation;
	}

	public void setTempLocation(String tempLocation) {
		this.tempLocation = tempLocation;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * The int field is boxed here, so callers get an Integer that is never null.
	 */
	public Integer getDuration() {
		return duration;
	}

	/**
	 * Unboxes into the int field, so passing null throws NullPointerException.
	 */
	public void setDuration(Integer duration) {
		this.duration = duration;
	}

	public String getVolumes() {
		return volumes;
	}

	public void setVolumes(String volumes) {
		this.volumes = volumes;
	}
}
