/*
 * Turns bridge calls into a date or string picker shown in an action sheet, and reports the
 * confirmed choice through the stored callback. showPicker parses params into PickerColumns: named
 * columns taken from the "data" keys for "datePicker" (config mode 0), or positional value lists
 * for "stringPicker" (mode 1). onClick then reads the picker back according to that mode. The
 * callback, dialog and picker fields are replaced on each call, so a confirm always answers the
 * most recent execute.
 */
package com.alibaba.aliedu.windvane.plugin;

import android.graphics.Color;
import android.taobao.windvane.jsbridge.WVApiPlugin;
import android.taobao.windvane.jsbridge.WVCallBackContext;
import android.taobao.windvane.jsbridge.WVResult;
import android.taobao.windvane.util.TaoLog;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;

import com.alibaba.aliedu.view.ActionSheet;
import com.alibaba.aliedu.view.DatePickerView;
import com.alibaba.aliedu.view.DatePickerView.PickerColumn;
import com.alibaba.aliedu.view.DatePickerView.PickerConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickerPlugin extends WVApiPlugin implements OnClickListener {
	
	private static final String PICKER_TAG = "WVUIPicker";

	WVCallBackContext callback;
	
	ActionSheet dialog;
	
	DatePickerView picker;
	
	
	@Override
	public boolean execute(String action, String params, WVCallBackContext callback) {
		
		boolean result;
		
		// Stored before validation, so even a rejected call replaces the callback that an open
		// picker would answer.
		this.callback = callback;
		
		if(TextUtils.isEmpty(params) || TextUtils.isEmpty(action)) {
			TaoLog.e(PICKER_TAG, "invalidate params");
			result = false;
		} else {
			result = showPicker(action, params);
		}

		return result;
	}
	
	
	private boolean showPicker(String type, String params) {
		picker = new DatePickerView(mContext);
		picker.setOnClickListener(this);
		
		try {
			
			JSONObject paramsObject = new JSONObject(params);
			
			// Stays null when "currentValue" is absent, and is passed to setValues as null.
			String[] currentValue = null;
			if(paramsObject.has("currentValue")) {
				JSONArray currentValueArray = paramsObject.getJSONArray("currentValue");
				currentValue = new String[currentValueArray.length()];
				for(int i = 0; i < currentValueArray.length(); i++) {
					currentValue[i] = currentValueArray.getString(i);
				}
			}
					
			// "data" is required for every type; without it the call fails through the catch.
			JSONObject config = paramsObject.getJSONObject("data");
			
			PickerConfig pickerConfig = null;
			
			List<PickerColumn> columns = new ArrayList<DatePickerView.PickerColumn>();
			// Columns are added in a fixed order (year, month, day, halfDay, hour, minute)
			// whatever the JSON order, and absent keys are skipped; {"day":[...],"year":[...]}
			// yields a year column, then a day column.
			if(type.equals("datePicker")) {
					
				if(config.has("year")) {
					columns.add(buildColumn("year", config.getJSONArray("year")));
				}
				
				if(config.has("month")) {
					columns.add(buildColumn("month", config.getJSONArray("month")));
				}
				
				if(config.has("day")) {
					columns.add(buildColumn("day", config.getJSONArray("day")));
				}
				
				if(config.has("halfDay")) {
					columns.add(buildColumn("halfDay", config.getJSONArray("halfDay")));
				}
				
				if(config.has("hour")) {
					columns.add(buildColumn("hour", config.getJSONArray("hour")));
				}
				
				if(config.has("minute")) {
					columns.add(buildColumn("minute", config.getJSONArray("minute")));
				}
				
				pickerConfig = new PickerConfig(0, columns); 
				
			} else if(type.equals("stringPicker")) {
				
				// Each inner array becomes one column, in array order: [["a","b"],["x"]] gives two
				// columns, the first with values a and b.
				JSONArray stringList = config.getJSONArray("stringList");
				for(int i = 0; i < stringList.length(); i++) {
					JSONArray column = stringList.getJSONArray(i);
					PickerColumn pickerColumn = new PickerColumn();
					List<String> values = new ArrayList<String>();
					for(int j = 0; j < column.length(); j++) {
						values.add(column.getString(j));
					}
					pickerColumn.values = values;
					columns.add(pickerColumn);
					
				}
				
				pickerConfig = new PickerConfig(1, columns);
				
			} else if(type.equals("relationPicker")) {
				// relation picker has no configuration; setPickerConfig fails and the call is reported as failed
			} else {
				// Unknown types fail before any view is shown.
				return false;
			}
			
			picker.setPickerConfig(pickerConfig);			
			picker.setValues(currentValue);
			picker.setBackgroundColor(Color.WHITE);
		} catch(Exception e){
			e.printStackTrace();
			return false;
		}
		
		// Reached only when parsing and configuration succeeded, so a failed call never opens a
		// sheet.
		dialog = new ActionSheet(mContext, mWebView, picker, null, null, null);
		dialog.show();
		
		return true;
	}
	
	/**
	 * Wraps the values in a one-entry optionsMap keyed by the label, such as "year" mapped to
	 * ["2014","2015"].
	 */
	private PickerColumn buildColumn(String label, JSONArray values) throws JSONException {
		List<String> dataList = new ArrayList<String>();
		for(int i = 0; i < values.length(); i++) {
			String value = values.getString(i);
			dataList.add(value);
		}
		
		PickerColumn column = new PickerColumn();
		column.optionsMap = new HashMap<String, List<String>>();
		column.optionsMap.put(label, dataList); 
		
		return column;
	}
	

	@Override
	public void onClick(View view) {
		// 1000: confirm button, 1001: cancel button
		if(view.getId() == 1000) {
			dialog.dismiss();
			
			WVResult result = new WVResult();
			
			// Mode 0 copies every key/value pair from getValues into the result as a separate
			// field; mode 1 returns the displayed values as one "stringList" array.
			if(picker.getConfigMode() == 0) {
				
				Map<String, String> values = picker.getValues();
				Set<String> keySet = values.keySet();
				Iterator<String> iterator = keySet.iterator();
				while(iterator.hasNext()) {
					String key = (String) iterator.next();
					String value = values.get(key);
					result.addData(key, value);
				}
				
			} else if(picker.getConfigMode() == 1) {
				
				List<String> displayValues = picker.getDisplayValues();
				JSONArray array = new JSONArray();
				for(String value: displayValues) {
					array.put(value);
				}
				result.addData("stringList", array);
			}
			
			// Success is reported even when the mode matches neither branch and no data was added.
			result.setSuccess();
			callback.success(result);
		} else if(view.getId() == 1001) {
			// Cancel only closes the sheet; the callback is never called, so the page gets no
			// reply.
			dialog.dismiss();
		}

	}

}
