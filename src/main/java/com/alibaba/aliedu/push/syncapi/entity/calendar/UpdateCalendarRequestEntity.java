/*
 * Request for the items-update endpoint that holds a list of CalendarItems, appended one at a time
 * through addCalendarItem.
 */
package com.alibaba.aliedu.push.syncapi.entity.calendar;

import com.alibaba.aliedu.push.syncapi.config.ApiEndpoints;
import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 提供更新指令请求的参数的封装方法
 * 
 *
 */
public class UpdateCalendarRequestEntity extends BaseRequestJsonEntity{
	
	/**
	 * list of calendar
	 */
	private List<CalendarItem> calendars;

	/**
	 * The field has no initializer, so it is always null at this point, and each new instance gets
	 * its own empty list.
	 */
	public UpdateCalendarRequestEntity(){
		if(calendars == null){
			calendars = new ArrayList<CalendarItem>();
		}
	}
	
	@Override
	public String getBaseUri() {
		return ApiEndpoints.getItemsUpdateUrl();
	}
	
	/**
	 * There is no null check, so a null item is stored in the list as is.
	 */
	public void addCalendarItem(CalendarItem rq){
		calendars.add(rq);
	}

}
