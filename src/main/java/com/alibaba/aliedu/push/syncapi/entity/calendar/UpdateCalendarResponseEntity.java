/*
 * Collects calendar update results from the UpdateBaseResponseEntity callbacks into success,
 * failure and response-order lists. Getters expose these lists directly rather than as copies.
 */
package com.alibaba.aliedu.push.syncapi.entity.calendar;

import com.alibaba.aliedu.push.syncapi.entity.UpdateBaseResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.UpdateItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 封装更新指令响应的结果
 * 
 *
 */
public class UpdateCalendarResponseEntity extends UpdateBaseResponseEntity {
	
	/**
	 * successList:成功处理的列表
	 */
	private List<UpdateCalendarItem> successList = new ArrayList<UpdateCalendarItem>();
	/**
	 * failedList:失败处理的列表
	 */
	private List<UpdateCalendarItem> failedList = new ArrayList<UpdateCalendarItem>();
	/**
	 * responseOrderList:response中的列表
	 */
	private List<UpdateCalendarItem> responseOrderList = new ArrayList<UpdateCalendarItem>();

	/**
	 * This casts without a type test, so an UpdateItem that is not an UpdateCalendarItem throws
	 * ClassCastException rather than being skipped as in the mail response.
	 */
	@Override
	public void addSucceededUpdateItem(UpdateItem item) {
		successList.add((UpdateCalendarItem)item);
	}

	@Override
	public void addFailedUpdateItem(UpdateItem item) {
		failedList.add((UpdateCalendarItem)item);
	}

    /**
     * Items are kept in the order this callback receives them. They are not checked against, or
     * removed from, the success and failure lists.
     */
    @Override
    public void addOrderUpdateItem(UpdateItem item) {
    	responseOrderList.add((UpdateCalendarItem)item);
    }

	public List<UpdateCalendarItem> getSuccessList() {
		return successList;
	}

	public List<UpdateCalendarItem> getFailedList() {
		return failedList;
	}

	public List<UpdateCalendarItem> getOrderUpdateList() {
		return responseOrderList;
	}
}
