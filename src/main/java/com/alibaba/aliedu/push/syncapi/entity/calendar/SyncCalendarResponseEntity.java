/*
 * Sorts calendar items delivered through the SyncBaseResponseEntity callbacks into separate add,
 * change and delete lists. This lets the caller apply each kind of operation differently. Getters
 * return the live lists.
 */
package com.alibaba.aliedu.push.syncapi.entity.calendar;

import com.alibaba.aliedu.push.syncapi.entity.Item;
import com.alibaba.aliedu.push.syncapi.entity.SyncBaseResponseEntity;

import java.util.ArrayList;
import java.util.List;

public class SyncCalendarResponseEntity extends SyncBaseResponseEntity {
	private List<CalendarItem> addList = new ArrayList<CalendarItem>();
	private List<CalendarItem> changedList = new ArrayList<CalendarItem>();
	private List<CalendarItem> deleteList = new ArrayList<CalendarItem>();

	/*
	 * 需要考虑增，删，改不同列表，同步时需要区分操作
	 * */
	@Override
	public void addAddedItem(Item item) {
		// Each callback casts to CalendarItem, so passing any other Item subtype throws
		// ClassCastException instead of skipping the item.
		addList.add((CalendarItem) item);
	}
	
	@Override
	public void addDeletedItem(Item item) {
		deleteList.add((CalendarItem) item);
	}
	
	@Override
	public void addChangedItem(Item item) {
		changedList.add((CalendarItem) item);
	}

	public List<CalendarItem> getChangedList() {
		return changedList;
	}

	public List<CalendarItem> getAddList() {
		return addList;
	}

	public List<CalendarItem> getDeleteList() {
		return deleteList;
	}

}
