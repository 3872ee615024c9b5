/*
 * A vertical panel holding one NumberPicker per configured column above a row with OK and Cancel
 * buttons, built entirely by setPickerConfig. In display mode, each column is a date or time part
 * chosen by its option key; shown strings are the value plus a localized label, and parseValue
 * strips the label back off. Changing a year or month rebuilds the dependent columns, so the day
 * count fits the chosen month. In value and text modes, options appear as given. getValues returns
 * the selections keyed by column type.
 */
package com.alibaba.aliedu.view;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

import com.alibaba.aliedu.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 日期控件（可根据内容适应屏幕）。
 * 
 */
public class DatePickerView extends LinearLayout implements NumberPicker.OnValueChangeListener {

	/** picker显示日期时间。 */
	public static final int MODE_DISPLAY = 0;
	/** picker用于输入数值。 */
	public static final int MODE_VALUES = 1;
	/** picker用于输入文字。 */
	public static final int MODE_TEXT = 2;
	/** 确认按钮ID。 */
	public static final int BUTTON_OK_ID = 1000;
	/** 取消按钮ID。 */
	public static final int BUTTON_CANCEL_ID = 1001;

	/** 日期控件配置。 */
	private PickerConfig config;
	/** 上下文Context。 */
	private Context context;
	/** 用户指定的日期值。 */
	private String[] selectedValues;
	/** 确认及取消按钮监听器。 */
	private OnClickListener clickListener;
	/** numberpicker列表。 */
	private List<NumberPicker> pickers = new ArrayList<NumberPicker>();
	/** 日期选择控件中年标识。 */
	public final String yearLabel;
	/** 日期选择控件中月标识。 */
	public final String monthLabel;
	/** 日期选择控件中日标识。 */
	public final String dayLabel;
	/** 日期选择控件中上午标识。 */
	public final String amLabel;
	/** 日期选择控件中下午标识。 */
	public final String pmLabel;
	/** 日期选择控件中时标识。 */
	public final String hourLabel;
	/** 日期选择控件中分标识。 */
	public final String minuteLabel;

	/**
	 * DatePickerView构造函数。
	 * 
	 * @param context
	 *            context
	 */
	public DatePickerView(Context context) {
		// The labels are read once here; formatValue and parseValue depend on them matching what
		// the pickers display.
		super(context);
		this.context = context;

		yearLabel = context.getString(R.string.picker_year);
		monthLabel = context.getString(R.string.picker_month);
		dayLabel = context.getString(R.string.picker_day);
		amLabel = context.getString(R.string.picker_am);
		pmLabel = context.getString(R.string.picker_pm);
		hourLabel = context.getString(R.string.picker_hour);
		minuteLabel = context.getString(R.string.picker_minute);
	}

	/**
	 * 设置PickerConfig。
	 * 
	 * @param picker
	 *            picker配置
	 */
	public void setPickerConfig(PickerConfig picker) {
		// config is stored before the build because onValueChange and setValues read its mode.
		this.config = picker;
		buildPickers(config.getMode(), config.getItems());
	}

	/**
	 * 设置onClickListener。
	 * @param listener 确认及取消按钮监听器
	 * @see android.view.View#setOnClickListener(android.view.View.OnClickListener)
	 */
	@Override
	public void setOnClickListener(OnClickListener listener) {
		// The listener is not attached to this view. buildPickers gives it to the OK and Cancel
		// buttons only, so it must be set before setPickerConfig, and it can tell the two buttons
		// apart by BUTTON_OK_ID and BUTTON_CANCEL_ID.
		this.clickListener = listener;
	}

	/**
	 * 根据配置生成DatePickerView。
	 * 
	 * @param mode
	 *            mode
	 * @param items
	 *            items
	 */
	private void buildPickers(int mode, List<PickerColumn> items) {
		// 最外层控件
		android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		setLayoutParams(params);
		setOrientation(android.widget.LinearLayout.VERTICAL);
		setGravity(android.view.Gravity.CENTER_HORIZONTAL);
		setBackgroundColor(android.graphics.Color.GRAY);
		// numberpicker层
		LinearLayout pickerLayout = new LinearLayout(context);
		pickerLayout.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		pickerLayout.setOrientation(HORIZONTAL);
		// 生成numberpickers
		for (int i = 0; i < items.size(); i++) {
			LayoutParams item_params = new LinearLayout.LayoutParams(0,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			item_params.weight = 1;
			item_params.leftMargin = dpToPx(5);
			item_params.rightMargin = dpToPx(5);

			NumberPicker item_np = new NumberPicker(context);
			// This call also tags the picker with its column and sets the column's type. A day
			// column reads the year and month pickers already in the list, so those columns must
			// come before it in items to affect it.
			String[] values = getPickerValues(mode, items.get(i), item_np);
			// The id equals the column's index in items.
			item_np.setId(i);
			item_np.setWrapSelectorWheel(false);
			item_np.setMinValue(0);
			// Indices run from 0 to count-1, and each index maps to one displayed string.
			item_np.setMaxValue(values.length - 1);
			item_np.setOnValueChangedListener(this);
			item_np.setDisplayedValues(values);
			pickerLayout.addView(item_np, item_params);
			pickers.add(item_np);
		}
		addView(pickerLayout);

		// 按钮层
		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		buttonLayout.setOrientation(android.widget.LinearLayout.HORIZONTAL);
		buttonLayout.setBackgroundResource(R.drawable.picker_button_layout_background);
		buttonLayout.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10));
		// 确定按钮
		LayoutParams button_ok_params = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(45));
		button_ok_params.weight = 1;
		button_ok_params.rightMargin = dpToPx(5);
		Button button_ok = new Button(context);
		button_ok.setId(BUTTON_OK_ID);
		button_ok.setText(context.getResources().getString(R.string.picker_ok));
		button_ok.setTextColor(android.graphics.Color.WHITE);
		button_ok.setBackgroundResource(R.drawable.picker_button_ok_background);
		button_ok.setOnClickListener(clickListener);
		buttonLayout.addView(button_ok, button_ok_params);
		// 取消按钮
		LayoutParams button_cancel_params = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(45));
		button_cancel_params.weight = 1;
		button_cancel_params.leftMargin = dpToPx(5);
		Button button_cancel = new Button(context);
		button_cancel.setId(BUTTON_CANCEL_ID);
		button_cancel.setText(context.getResources().getString(R.string.picker_cancel));
		button_cancel.setTextColor(android.graphics.Color.BLACK);
		button_cancel.setBackgroundResource(R.drawable.picker_button_cancel_background);
		button_cancel.setOnClickListener(clickListener);
		buttonLayout.addView(button_cancel, button_cancel_params);
		addView(buttonLayout);
	}

	/**
	 * 展示numberpicker数据。
	 * 
	 * @param mode
	 *            模式
	 * @param field
	 *            字段
	 * @param picker
	 *            数值控件
	 * @return 内容
	 */
	private String[] getPickerValues(int mode, PickerColumn field, NumberPicker picker) {
		// In display mode, the first key found in the fixed order year, month, day, halfDay, hour,
		// minute decides the column's type.
		if (mode == MODE_DISPLAY) {
			if (field.optionsMap.containsKey("year")) {
				List<String> opts = field.optionsMap.get("year");
				field.type = "year";
				picker.setTag(field);
				return formatValues(opts, "year");
			} else if (field.optionsMap.containsKey("month")) {
				List<String> opts = field.optionsMap.get("month");
				field.type = "month";
				picker.setTag(field);
				// A first option of "all" expands to months 1 to 12; any other option list is used
				// as given.
				if (opts.get(0).equals("all")) {
					List<String> monthList = new ArrayList<String>();
					for (int i = 1; i <= 12; i++) {
						monthList.add(i + "");
					}
					return formatValues(monthList, "month");
				} else {
					return formatValues(opts, "month");
				}
			} else if (field.optionsMap.containsKey("day")) {
				List<String> opts = field.optionsMap.get("day");
				field.type = "day";
				picker.setTag(field);
				// With "all", the day range depends on the year and month currently shown by
				// earlier pickers.
				if (opts.get(0).equals("all")) {
					Calendar c = Calendar.getInstance();
					int selectedYear = -1;
					int selectedMonth = -1;
					for (int i = 0; i < pickers.size(); i++) {
						String type = ((PickerColumn) pickers.get(i).getTag()).type;
						if (type.equals("year")) {
							// For example, a picker showing 2016 plus the year label parses back
							// to 2016.
							selectedYear = Integer.valueOf(parseValue(pickers.get(i).getSelectedText(), type));
						} else if (type.equals("month")) {
							selectedMonth = Integer.valueOf(parseValue(pickers.get(i).getSelectedText(), type));
						}
					}
					// Any missing year or month column falls back to today's.
					if (selectedYear == -1) {
						selectedYear = c.get(Calendar.YEAR);
					}
					if (selectedMonth == -1) {
						// 月份按1起计
						selectedMonth = c.get(Calendar.MONTH) + 1;
					}
					// 先置为1号，避免月末日期滚入下一个月
					c.set(Calendar.DAY_OF_MONTH, 1);
					c.set(Calendar.YEAR, selectedYear);
					c.set(Calendar.MONTH, selectedMonth - 1);
					// For example, year 2016 and month 2 give 29 days, while year 2015 and month 2
					// give 28.
					int maxDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);

					List<String> dayList = new ArrayList<String>();
					for (int i = 1; i <= maxDay; i++) {
						dayList.add(i + "");
					}
					return formatValues(dayList, "day");
				} else {
					return formatValues(opts, "day");
				}
			} else if (field.optionsMap.containsKey("halfDay")) {
				List<String> opts = field.optionsMap.get("halfDay");
				field.type = "halfDay";
				picker.setTag(field);
				// halfDay has no "all" expansion; formatValue turns "0" into the am label and any
				// other value into the pm label.
				return formatValues(opts, "halfDay");
			} else if (field.optionsMap.containsKey("hour")) {
				List<String> opts = field.optionsMap.get("hour");
				field.type = "hour";
				picker.setTag(field);
				if (opts.get(0).equals("all")) {
					List<String> hourList = new ArrayList<String>();
					// Hours run 0 to 23 and, below, minutes run 0 to 59.
					for (int i = 0; i < 24; i++) {
						hourList.add(i + "");
					}
					return formatValues(hourList, "hour");
				} else {
					return formatValues(opts, "hour");
				}
			} else if (field.optionsMap.containsKey("minute")) {
				List<String> opts = field.optionsMap.get("minute");
				field.type = "minute";
				picker.setTag(field);
				if (opts.get(0).equals("all")) {
					List<String> minuteList = new ArrayList<String>();
					for (int i = 0; i < 60; i++) {
						minuteList.add(i + "");
					}
					return formatValues(minuteList, "minute");
				} else {
					return formatValues(opts, "minute");
				}
			}
		} else if (mode == MODE_VALUES || mode == MODE_TEXT) {
			// Values and texts are shown as given, with no label.
			picker.setTag(field);
			return field.values.toArray(new String[0]);
		}

		// This is reached for a display column with none of the known keys.
		return null;
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		// Cascading refreshes happen only in display mode and only for year and month changes.
		if (config.getMode() == MODE_DISPLAY) {
			String type = ((PickerColumn) picker.getTag()).type;
			List<NumberPicker> pickers_ = new ArrayList<NumberPicker>();
			// A year change refreshes both month and day, while a month change refreshes only day;
			// other columns change nothing.
			if (type.equals("year")) {
				if (findPickerByType("month") != null) {
					pickers_.add(findPickerByType("month"));
				}
				if (findPickerByType("day") != null) {
					pickers_.add(findPickerByType("day"));
				}
			} else if (type.equals("month")) {
				if (findPickerByType("day") != null) {
					pickers_.add(findPickerByType("day"));
				}
			}
			for (NumberPicker np : pickers_) {
				// Recomputing reads the new selections, so a day list follows the year and month
				// just picked.
				String[] values_ = getPickerValues(config.getMode(), (PickerColumn) np.getTag(), np);
				np.setMinValue(0);
				np.setMaxValue(values_.length - 1);
				np.setDisplayedValues(values_);
			}
		}
	}

	private NumberPicker findPickerByType(String type) {
		// Returns the first picker whose column has the type, or null when none does.
		NumberPicker picker = null;
		for (NumberPicker np : pickers) {
			if (((PickerColumn) np.getTag()).type.equals(type)) {
				picker = np;
				break;
			}
		}
		return picker;
	}

	/**
	 * An unknown type yields "", and for halfDay any value other than "0" shows as pm.
	 */
	private String formatValue(String value, String type) {
		String result = "";
		if (type.equals("year")) {
			result = value + yearLabel;
		} else if (type.equals("month")) {
			result = value + monthLabel;
		} else if (type.equals("day")) {
			result = value + dayLabel;
		} else if (type.equals("halfDay")) {
			result = value.equals("0") ? amLabel : pmLabel;
		} else if (type.equals("hour")) {
			result = value + hourLabel;
		} else if (type.equals("minute")) {
			result = value + minuteLabel;
		}
		return result;
	}

	private String[] formatValues(List<String> values, String type) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < values.size(); i++) {
			list.add(formatValue(values.get(i), type));
		}
		return list.toArray(new String[0]);
	}

	/**
	 * This is the inverse of formatValue. For halfDay, anything other than the am label maps to
	 * "1", and an unknown type returns the text unchanged.
	 */
	private String parseValue(String value, String type) {
		String result = value;
		if (type.equals("year")) {
			result = value.replace(yearLabel, "");
		} else if (type.equals("month")) {
			result = value.replace(monthLabel, "");
		} else if (type.equals("day")) {
			result = value.replace(dayLabel, "");
		} else if (type.equals("halfDay")) {
			result = value.equals(amLabel) ? "0" : "1";
		} else if (type.equals("hour")) {
			result = value.replace(hourLabel, "");
		} else if (type.equals("minute")) {
			result = value.replace(minuteLabel, "");
		}
		return result;
	}

	/**
	 * 获取选择的结果。
	 * 
	 * @return the values 用户设置的值
	 */
	public Map<String, String> getValues() {
		// The keys are column types, so two columns with the same type keep only the later one.
		Map<String, String> values = new HashMap<String, String>();
		for (int i = 0; i < pickers.size(); i++) {
			PickerColumn pcl = (PickerColumn) pickers.get(i).getTag();
			String value = pickers.get(i).getSelectedText();
			values.put(pcl.type, parseValue(value, pcl.type));
		}
		return values;
	}

	/**
	 * 获取显示值（带“年”、“月”等字符）。
	 * 
	 * @return 显示值list
	 */
	public List<String> getDisplayValues() {
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < pickers.size(); i++) {
			// These strings still carry their labels, unlike getValues.
			values.add(pickers.get(i).getSelectedText());
		}
		return values;
	}

	/**
	 * 设置组件显示值。
	 * 
	 * @param vals
	 *            the vals to set
	 */
	public void setValues(String[] vals) {
		// Values apply only when their count equals the picker count; otherwise they are stored
		// but nothing changes.
		if (vals != null && vals.length > 0) {
			this.selectedValues = vals;
			if (this.selectedValues != null && this.selectedValues.length == pickers.size()) {
				for (int i = 0; i < pickers.size(); i++) {
					if (config.getMode() == MODE_DISPLAY) {
						PickerColumn pcl = (PickerColumn) pickers.get(i).getTag();
						// Raw values are formatted first, so for example "3" in a month column is
						// matched against 3 plus the month label.
						pickers.get(i).setSelectedText(formatValue(this.selectedValues[i], pcl.type));
					} else {
						pickers.get(i).setSelectedText(this.selectedValues[i]);
					}
				}
			}
		}
	}

	/**
	 * 获取PickerConfig的模式。
	 * 
	 * @return the mode
	 */
	public int getConfigMode() {
		// Valid only after setPickerConfig has set config.
		return config.mode;
	}

	/**
	 * DP[dp]转换为像素[px]。
	 * @param dp DP
	 * @return 像素
	 */
	public int dpToPx(float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel; 5 dp at density 1.5 gives 7.5
		// + 0.5 = 8 px.
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * 像素[px]转换为DP[dp]。
	 * @param px 像素
	 * @return DP
	 */
	public int pxToDp(float px) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Uses the same rounding in reverse; 8 px at density 1.5 gives 5.33 + 0.5, truncated to 5
		// dp.
		return (int) (px / scale + 0.5f);
	}

	/**
	 * 日期选择插件配置模型。
	 * 
	 */
	public static class PickerConfig {
		/** 模型。 */
		private int mode = -1;
		/** 待选列表。 */
		private List<PickerColumn> items = null;

		/**
		 * PickerConfig构造函数。
		 * 
		 * @param mode
		 *            模型
		 * @param items
		 *            待选列表
		 */
		public PickerConfig(int mode, List<PickerColumn> items) {
			// mode is one of the MODE_ constants, and items lists the columns left to right.
			this.mode = mode;
			this.items = items;
		}

		/**
		 * 获取模型。
		 * 
		 * @return
		 */
		public int getMode() {
			return mode;
		}

		/**
		 * 获取待选列表。
		 * 
		 * @return
		 */
		public List<PickerColumn> getItems() {
			return items;
		}
	}

	/**
	 * 日期选择插件模型。
	 * 
	 */
	public static class PickerColumn {
		/** type 类型。 */
		public String type = "";
		/** name 名称。 */
		public String name = "";
		/** values 待选值。 */
		public List<String> values;
		/** optionsMap 供picker使用。 */
		public Map<String, List<String>> optionsMap;
	}

}
