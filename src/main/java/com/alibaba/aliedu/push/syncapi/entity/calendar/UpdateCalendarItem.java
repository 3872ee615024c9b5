package com.alibaba.aliedu.push.syncapi.entity.calendar;

import com.alibaba.aliedu.push.syncapi.entity.UpdateItem;

/**
 * 
 * 提供更新指令具体response信息封装
 * 
 * 
 */
public class UpdateCalendarItem extends UpdateItem {

}
