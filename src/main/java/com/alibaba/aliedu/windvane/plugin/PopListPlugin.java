/*
 * Shows a list of strings in an action sheet for single or multiple choice and returns the choice
 * to the page. showList reads "type", "list" and "selected" from the "data" object, builds a
 * ListView backed by a PopListAdapter, and adds OK and Cancel buttons only for the "multiple"
 * type. In single mode a row tap closes the sheet and returns that item at once. In multiple mode
 * taps toggle entries in the adapter's selected list, and OK returns that list. The callback,
 * dialog and listView fields hold the latest call's state, which the click handlers read.
 */
package com.alibaba.aliedu.windvane.plugin;

import android.graphics.Color;
import android.taobao.windvane.jsbridge.WVApiPlugin;
import android.taobao.windvane.jsbridge.WVCallBackContext;
import android.taobao.windvane.jsbridge.WVResult;
import android.taobao.windvane.util.TaoLog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.view.ActionSheet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopListPlugin extends WVApiPlugin implements OnClickListener, OnItemClickListener {
	
	/**
	 * Assigned to the two buttons and compared against in onClick to tell them apart.
	 */
	public static final int BUTTON_OK_ID = 1000;
	public static final int BUTTON_CANCEL_ID = 1001;

	private static final String POP_LIST_TAG = "WVUIPopList";

	private static final String TYPE_SINGLE = "single";
	private static final String TYPE_MULTIPLE = "multiple";
	
	private WVCallBackContext callback;
	
	private ActionSheet dialog;
	
	private ListView listView;
	
	@Override
	public boolean execute(String action, String params, WVCallBackContext callback) {
		boolean result;
		
		// Replaced before validation, so a rejected call still redirects replies from an open
		// list.
		this.callback = callback;
		
		if(TextUtils.isEmpty(params) || TextUtils.isEmpty(action)) {
			TaoLog.e(POP_LIST_TAG, "invalidate params");
			result = false;
		} else {
			result = showList(params);
		}
		
		return result;
	}
	
	private boolean showList(String params) {
		try {
			JSONObject jsonObject = new JSONObject(params);
			JSONObject data = jsonObject.getJSONObject("data");
			
			// Missing "type" means single choice. Any value other than "single" or "multiple"
			// gives rows with only a label and no buttons, and row taps then fall through to
			// toggling.
			String type = TYPE_SINGLE;
			if(data.has("type")) {
				type = data.getString("type");
			}
			
			List<String> items = new ArrayList<String>();
			// Without "list" the adapter is empty.
			if(data.has("list")) {
				JSONArray listArray = data.getJSONArray("list");
				for(int i = 0; i < listArray.length(); i++) {
					String item = listArray.getString(i);
					items.add(item);
				}
			}
			
			// Entries are matched to items by string equality. Entries that match no item are
			// still kept, and OK returns them.
			List<String> selected = new ArrayList<String>();
			if(data.has("selected")) {
				JSONArray selectedArray = data.getJSONArray("selected");
				for(int i = 0; i < selectedArray.length(); i++) {
					String item = selectedArray.getString(i);
					selected.add(item);
				}
			}
			
			LayoutParams rootParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			LinearLayout root = new LinearLayout(mContext);
			root.setOrientation(LinearLayout.VERTICAL);
			root.setLayoutParams(rootParams);
			root.setBackgroundColor(Color.WHITE);
			
			// long lists are limited to a fixed height
			LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 
					items.size() > 5 ? dpToPx(300) : LayoutParams.WRAP_CONTENT);
			
			// With six or more items the list is 300 dp tall, for example 600 px at density 2.0;
			// otherwise it wraps its rows.
			listView = new ListView(mContext);
			// The adapter keeps this same selected list and changes it in toggleItem; onClick
			// later reads it back through the adapter.
			PopListAdapter adapter = new PopListAdapter(type, items, selected);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			root.addView(listView, listParams);
			
			if(type.equals(TYPE_MULTIPLE)) {
				LinearLayout buttonLayout = new LinearLayout(mContext);
				buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
				buttonLayout.setBackgroundResource(R.drawable.picker_button_layout_background);
				buttonLayout.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10));
				
				// Both buttons carry weight 1, so they split the row's spare width, with 5 dp
				// margins on their facing sides.
				LinearLayout.LayoutParams buttonOkParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dpToPx(45));
				buttonOkParams.weight = 1;
				buttonOkParams.rightMargin = dpToPx(5);
				
				Button buttonOk = new Button(mContext);
				buttonOk.setId(BUTTON_OK_ID);
				buttonOk.setText(mContext.getResources().getString(R.string.picker_ok));
				buttonOk.setTextColor(Color.WHITE);
				buttonOk.setBackgroundResource(R.drawable.picker_button_ok_background);
				buttonOk.setOnClickListener(this);
				buttonLayout.addView(buttonOk, buttonOkParams);
				
				LinearLayout.LayoutParams buttonCancelParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dpToPx(45));
				buttonCancelParams.weight = 1;
				buttonCancelParams.leftMargin = dpToPx(5);
				
				Button buttonCancel = new Button(mContext);
				buttonCancel.setId(BUTTON_CANCEL_ID);
				buttonCancel.setText(mContext.getResources().getString(R.string.picker_cancel));
				buttonCancel.setTextColor(Color.BLACK);
				buttonCancel.setBackgroundResource(R.drawable.picker_button_cancel_background);
				buttonCancel.setOnClickListener(this);
				buttonLayout.addView(buttonCancel, buttonCancelParams);
				
				root.addView(buttonLayout);
				
			}
			
			dialog = new ActionSheet(mContext, mWebView, root, null, null, null);
			dialog.show();
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Rounds to the nearest pixel: 45 dp at density 1.5 is 67.5 + 0.5, truncated to 68.
	 */
	public int dpToPx(float dp) {
        return (int) (dp * mContext.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Inverse of dpToPx with the same rounding: 100 px at density 1.5 is 66.67 + 0.5, truncated to
     * 67.
     */
    public int pxToDp(float px) {
        return (int) (px / mContext.getResources().getDisplayMetrics().density + 0.5f);
    }
	
	/**
	 * Widgets not built for the list type stay null: checkBox exists only in multiple mode, icon
	 * only in single mode.
	 */
	private static class ListItemHolder {
		public ImageView icon;
		
		public TextView label;
		
		public CheckBox checkBox;
	}
	
	/**
	 * Feeds the rows from items and marks those whose string is in selected. In multiple mode it
	 * also owns the selection that toggleItem changes.
	 */
	private class PopListAdapter extends BaseAdapter {
		
		private List<String> items;
		
		private List<String> selected;
		
		private String type;
		
		public PopListAdapter(String type, List<String> items, List<String> selected) {
			this.items = items;
			this.selected = selected;
			this.type = type;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public String getType() {
			return type;
		}
		
		public List<String> getSelected() {
			return selected;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ListItemHolder holder;
			// A row is built once and reused through its tag; all rows belong to one list of one
			// type, so the holder always has the widgets that type needs.
			if(convertView == null) {
				holder = new ListItemHolder();
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, dpToPx(50));
				LinearLayout itemLayout = new LinearLayout(mContext);
				itemLayout.setPadding(dpToPx(10), 0, dpToPx(10), 0);
				itemLayout.setOrientation(LinearLayout.HORIZONTAL);
				itemLayout.setLayoutParams(layoutParams);
				
				if(type.equals(TYPE_MULTIPLE)) {
					LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					checkBoxParams.gravity = Gravity.CENTER_VERTICAL;
					checkBoxParams.rightMargin = dpToPx(10);
					
					CheckBox checkBox = new CheckBox(mContext);
					// The checkbox ignores touches so the tap reaches onItemClick, and its checked
					// state comes only from the selected list.
					checkBox.setFocusable(false);
					checkBox.setClickable(false);
					holder.checkBox = checkBox;
					itemLayout.addView(checkBox, checkBoxParams);
				} 
				
				LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				textParams.weight = 1;
				textParams.gravity = Gravity.CENTER_VERTICAL;
				
				TextView label = new TextView(mContext);
				label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				holder.label = label;
				itemLayout.addView(label, textParams);
				
				// The icon always shows the selected drawable; binding below shows it only for
				// selected items.
				if(type.equals(TYPE_SINGLE)) {
					ImageView icon = new ImageView(mContext);
					LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dpToPx(30), dpToPx(30));
					iconParams.gravity = Gravity.CENTER_VERTICAL;
					iconParams.rightMargin = dpToPx(10);
					icon.setImageResource(R.drawable.edu_file_selected);
					holder.icon = icon;
					itemLayout.addView(icon, iconParams);
				} 
				
				
				itemLayout.setTag(holder);
				convertView = itemLayout;
			} else {
				holder = (ListItemHolder) convertView.getTag();
			}
			
			holder.label.setText((String)getItem(position));
			
			if(type.equals(TYPE_MULTIPLE)) {
				// Since contains compares strings, duplicate labels in the list are all checked or
				// unchecked together.
				boolean isSelected = selected.contains((String)getItem(position));
				holder.checkBox.setChecked(isSelected);
			} else if(type.equals(TYPE_SINGLE)) {
				boolean isSelected = selected.contains((String)getItem(position));
				holder.icon.setVisibility(isSelected ? View.VISIBLE : View.GONE);
			}

			return convertView;
		}
		
		/**
		 * Removes the first equal entry or appends the item, so the returned order follows the tap
		 * order after the initial entries: with selected ["b"], tapping "a" gives ["b","a"].
		 * notifyDataSetChanged redraws the checkboxes.
		 */
		public void toggleItem(int position) {
			String item = items.get(position);
			if(selected.contains(item)) {
				selected.remove(item);
			} else {
				selected.add(item);
			}
			notifyDataSetChanged();
		}
		
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == BUTTON_OK_ID) {
			// Returns the adapter's selected list as-is, including initial entries that match no
			// item.
			PopListAdapter adapter = (PopListAdapter) ((ListView)listView).getAdapter();
			List<String> list = adapter.getSelected();
			
			JSONArray array = new JSONArray();
			for(int i = 0; i < list.size(); i++) {
				array.put(list.get(i));
			}
			
			WVResult result = new WVResult();
			result.setSuccess();
			result.addData("stringList", array);
			
			callback.success(result);
			dialog.dismiss();
		} else if(v.getId() == BUTTON_CANCEL_ID) {
			// Cancel closes the sheet without any reply to the callback.
			dialog.dismiss();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parentView, View itemView, int position,
			long rowId) {
		
		// Single-choice lists reply at once with the tapped item under "string"; every other type
		// only toggles the item.
		PopListAdapter adapter = (PopListAdapter) ((ListView)parentView).getAdapter();
		
		if(adapter.getType().equals(TYPE_SINGLE)) {
			dialog.dismiss();
			
			WVResult result = new WVResult();
			result.setSuccess();
			
			String item = (String) adapter.getItem(position);
			
			result.addData("string", item);
			callback.success(result);
		} else {
			adapter.toggleItem(position);
		}

	}

}
