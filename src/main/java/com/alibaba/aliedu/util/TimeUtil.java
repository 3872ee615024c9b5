/*
 * Formats timestamps as display strings. formatRelativeTime returns the first case that matches,
 * in this order: null, "just now", a relative span, time of day, "yesterday" with time, weekday
 * with time, then a DateUtils date that includes the year for other years. formatDateYmd returns a
 * fixed year-month-day string.
 */
package com.alibaba.aliedu.util;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.alibaba.aliedu.R;

import java.text.SimpleDateFormat;

public class TimeUtil {
	
	/** Same value as DateUtils.FORMAT_SHOW_TIME. */
    public static final int FLAG_DATE_ONLY = 1;
    /** Same value as DateUtils.FORMAT_SHOW_DATE. */
    public static final int FLAG_DATE_TIME = 16;
    
    private static final long MINUTE_MILLIS = 60 * 1000;
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000;
    private static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final String TAG = "TimeUtil";
    
    /*
	 * 时间显示格式如下： 
	 * 1.距离现在 1分钟以内的则显示：“刚刚”；
	 * 2.距离现在 1小时以内的显示相对时间；
	 * 3.今天之内的则显示时间：16:21；
	 * 4.昨天的则显示：昨天 16:21；
	 * 5.本星期内的则显示：星期二 16:21；
	 * 6.其余按flags格式化，非今年的加上年份。
	 */
	public static String formatRelativeTime(Context context, long currentTimestamp, long timestamp, int flags) {
		// 与currentTimestamp相差不足1分钟时不显示
		if (timestamp - currentTimestamp < MINUTE_MILLIS) {
			// Returns null whenever timestamp is less than a minute after currentTimestamp, which
			// includes every earlier timestamp.
			return null;
		}
		
		Time currentTime = new Time();
		currentTime.setToNow();
		// normalize(true) returns the current time in milliseconds and is called again for each
		// comparison.
		if (currentTime.normalize(true) - timestamp < MINUTE_MILLIS) {
			return context.getString(R.string.just_now);
		} else if (currentTime.normalize(true) - timestamp < HOUR_MILLIS) {
			return DateUtils.getRelativeTimeSpanString(timestamp, currentTime.normalize(true), 
					MINUTE_MILLIS).toString();
		}
		
		// 下面的格式，我们都格式到分钟
		Time currentThen = new Time();
		currentThen.set(timestamp);
		
		// 同年同月
		if (currentTime.year == currentThen.year 
				&& currentTime.month == currentThen.month) {
			// Yesterday is detected only within the same month, so on the 1st the previous month's
			// last day falls through to the weekday check.
			if (currentTime.monthDay == currentThen.monthDay) {
				// today
				return DateUtils.formatDateRange(context, timestamp, timestamp, FLAG_DATE_ONLY);
			} else if ((currentTime.monthDay - 1) == currentThen.monthDay) {
				// yesterday
				return context.getResources().getString(R.string.yesterday) + " "
						+ DateUtils.formatDateRange(context, timestamp, timestamp, FLAG_DATE_ONLY);
			}
		}
		
		// The same week number and less than 7 days old selects a weekday label, indexed by
		// Time.weekDay with 0 as Sunday.
		if (currentTime.getWeekNumber() == currentThen.getWeekNumber()
				&& currentTime.normalize(true) - timestamp < 7 * DAY_MILLIS) {
			String weekDayArray[]={"星期日","星期一","星期二","星期三","星期四","星期五","星期六","星期日","星期一","星期二"};
			Log.d("aliedu","xianzaishi ::: " + currentThen.weekDay);
			return new StringBuilder().append(weekDayArray[currentThen.weekDay])
					.append(" ")
					.append(DateUtils.formatDateRange(context, timestamp, timestamp, FLAG_DATE_ONLY))
					.toString();
		}
		
		// 如果不是今年的就需要显示年份
		if (currentTime.year != currentThen.year) {
			// FLAG_DATE_TIME equals FORMAT_SHOW_DATE, so other years get the date and year added,
			// and other days this year get the date added to the caller's flags.
			flags = flags | DateUtils.FORMAT_SHOW_YEAR | FLAG_DATE_TIME;
		} else if (currentTime.yearDay != currentThen.yearDay) {
			flags = flags | FLAG_DATE_TIME;
		}
		
		return DateUtils.formatDateTime(context, timestamp, flags);
	}
	
	/**
	 * 显示 年 月 日
	 * @param context Context
	 * @param time 时戳
	 * @return yyyy-MM-dd 格式为2013-09-10
	 */
	public static String formatDateYmd(Context context, long time){
		// The format is built on each call and uses the device's default time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		return format.format(time);
	}


}
