/*
 * Calendar item from sync data, made of an item id, a method, a sequence number and a list of
 * Event objects. dump logs the header fields, then each event, under the Calendar tag.
 * getMeetingInfo flattens the first event into a PackedString of keyed fields.
 */
package com.alibaba.aliedu.push.syncapi.entity.calendar;

import android.util.Log;

import com.alibaba.aliedu.push.syncapi.entity.Item;
import com.android.emailcommon.mail.PackedString;

import java.util.List;

public class CalendarItem extends Item {
	public static final String TAG = "Calendar";

	public String itemId;

	public String method;

	public int sequence;

	public List<Event> eventList;


	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public List<Event> getEvent() {
		return eventList;
	}

	public void setEvent(List<Event> eventList) {
		this.eventList = eventList;
	}

	public void dump() {
		Log.d(TAG, "itemId   = " + itemId);
		Log.d(TAG, "method   = " + method);
		Log.d(TAG, "sequence = " + sequence);
		for (Event event : eventList) {
			event.dump();
		}
		Log.d(TAG, "-------------");
	}

	/**
	 * Returns null when eventList is null or empty. Otherwise only the first event is encoded, and
	 * any later events are ignored.
	 */
	public String getMeetingInfo() {
		String res = null;
		if (eventList != null && eventList.size() != 0) {
			PackedString.Builder mi = new PackedString.Builder();
			Event e = eventList.get(0);
		    // Times are written as the decimal string of the numeric field, so a startTime of 1234
		    // becomes "1234".
		    mi.put("DTSTART", String.valueOf(e.startTime));
            mi.put("DTEND", String.valueOf(e.endTime));
            mi.put("ORGNAME", e.organizerName);
            mi.put("ORGMAIL", e.organizerEmail);
            mi.put("LOC", e.location);
            mi.put("TITLE", e.subject);
            mi.put("DESCRIPTION", e.body);
            // ALLDAY is added only for all-day events, so a missing ALLDAY key marks a timed
            // event.
            if (e.allDayEvent) {
                mi.put("ALLDAY", "1");
            }
            res = mi.toString();
        }
		
		return res;
	}

}
