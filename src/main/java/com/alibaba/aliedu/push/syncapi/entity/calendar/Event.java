/*
 * Plain value for one calendar event, whose dump method writes subject, time range, organizer and
 * location to the debug log under CalendarItem's tag, one line each.
 */
package com.alibaba.aliedu.push.syncapi.entity.calendar;

import android.util.Log;

/**
 * 日历邀请中的一个事件。Times are epoch milliseconds.
 */
public class Event {
    public long startTime;
    public long endTime;
    public String organizerName;
    public String organizerEmail;
    public String location;
    public String subject;
    public String body;
    public boolean allDayEvent;

    /**
     * The body is never logged, and the all-day flag only appends a marker to the time line.
     */
    public void dump() {
        Log.d(CalendarItem.TAG, "subject   = " + subject);
        Log.d(CalendarItem.TAG, "start/end = " + startTime + "/" + endTime + (allDayEvent ? " all day" : ""));
        Log.d(CalendarItem.TAG, "organizer = " + organizerName + " <" + organizerEmail + ">");
        Log.d(CalendarItem.TAG, "location  = " + location);
    }
}
