/*
 * Reads the reply to a calendar update and sorts each returned calendar item into the response's
 * succeeded or failed list. Unlike the album, folder and mail parsers, it decodes into a separate
 * nested CalendarParser instead of restoring onto itself, and it does not match items against the
 * request.
 */
package com.alibaba.aliedu.push.syncapi.parser;

import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;
import com.alibaba.aliedu.push.syncapi.entity.UpdateBaseResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.calendar.UpdateCalendarItem;

import java.util.List;

public class UpdateCalendarParser extends UpdateBaseParser {
    
    @Override
    public void parse(String json, BaseRequestJsonEntity requestEntity, UpdateBaseResponseEntity response) {
        // A null result from toObject is tolerated by the check below and leaves the response
        // untouched.
        CalendarParser calendarParser = CalendarParser.toObject(json);
        // As in the other update parsers, only an overall 200 counts as done.
        if (calendarParser != null && calendarParser.resultCode == 200) {
            response.status = 1;
            CalendarParser.Data data = calendarParser.getData();
            if (data != null) {
                List<UpdateCalendarItem> calendars = data.getCalendars();
                if (calendars != null) {
                    for (UpdateCalendarItem item : calendars) {
                        if (item.getResultCode() == 200) {
                            response.addSucceededUpdateItem(item);
                        } else {
                            response.addFailedUpdateItem(item);
                        }
                        // Every item is also appended to the order list whatever its outcome,
                        // keeping the reply's order.
                        response.addOrderUpdateItem(item);
                    }
                }
            }
        }
    }

    /**
     * Minimal holder for the calendar reply that only exposes the data object; resultCode is
     * inherited.
     */
    public static class CalendarParser extends BaseJsonParser {
        public Data data;

        public static CalendarParser toObject(String json) {
            return toObject(json, CalendarParser.class);
        }

        public Data getData() {
            return data;
        }
         
        public static class Data {
            public List<UpdateCalendarItem> calendars;
        
            public List<UpdateCalendarItem> getCalendars() {
                return calendars;
            }
        
            public void setCalendars(List<UpdateCalendarItem> calendars) {
                this.calendars = calendars;
            }
        }
    }

}
