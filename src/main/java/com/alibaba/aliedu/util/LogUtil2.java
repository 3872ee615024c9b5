/*
 * Sends each log call to up to two sinks: logcat when logcatEnabled is set, and the file log
 * through LogUtil when fileLogEnabled is set. Both flags are public statics read on every call, so
 * changing one at run time affects the next message. The level only selects the logcat method,
 * while the file entry is written the same way for every level. Overloads with a Throwable give it
 * to logcat with the message, and for the file log write the message first and then the throwable
 * through a separate writeThrowable call.
 */
package com.alibaba.aliedu.util;

import android.util.Log;

public class LogUtil2 {
	
	// The log is switcher.
	public static boolean logcatEnabled = false;
	
	/**
	 * With the defaults, messages reach only the LogUtil file and nothing goes to logcat.
	 */
	public static boolean fileLogEnabled = true;

	/**
	 * Debug log.
	 * 
	 * @param msg
	 */
	public static void debug(String tag, String msg) {
		if (logcatEnabled) {
			Log.d(tag, msg);
		}
		
		if (fileLogEnabled) {
			LogUtil.writeLog(tag, msg);
		}
	}

	/**
	 * Info log.
	 * 
	 * @param msg
	 */
	public static void info(String tag, String msg) {
		if (logcatEnabled) {
			Log.i(tag, msg);
		}
		
		if (fileLogEnabled) {
			LogUtil.writeLog(tag, msg);
		}
	}

	/**
	 * Warn log.
	 * 
	 * @param msg
	 */
	public static void warn(String tag, String msg) {
		if (logcatEnabled) {
			Log.w(tag, msg);
		}
		
		if (fileLogEnabled) {
			LogUtil.writeLog(tag, msg);
		}
	}

	/**
	 * Error log.
	 * 
	 * @param msg
	 */
	public static void error(String tag, String msg) {
		if (logcatEnabled) {
			Log.e(tag, msg);
		}
		
		if (fileLogEnabled) {
			LogUtil.writeLog(tag, msg);
		}
	}

	/**
	 * Verbose log.
	 * 
	 * @param msg
	 */
	public static void verbose(String tag, String msg) {
		if (logcatEnabled) {
			Log.v(tag, msg);
		}
		
		if (fileLogEnabled) {
			LogUtil.writeLog(tag, msg);
		}
	}

	/**
	 * Debug log.
	 * 
	 * @param msg
	 */
	public static void debug(String tag, String msg, Throwable t) {
		if (logcatEnabled) {
			Log.d(tag, msg, t);
		}
		
		if (fileLogEnabled) {
			LogUtil.writeLog(tag, msg);
			LogUtil.writeThrowable(t);
		}
	}

	/**
	 * Error log.
	 * 
	 * @param msg
	 */
	public static void error(String tag, String msg, Throwable t) {
		if (logcatEnabled) {
			Log.e(tag, msg, t);
		}
		
		if (fileLogEnabled) {
			LogUtil.writeLog(tag, msg);
			LogUtil.writeThrowable(t);
		}
	}

	/**
	 * Info log.
	 * 
	 * @param msg
	 */
	public static void info(String tag, String msg, Throwable t) {
		if (logcatEnabled) {
			Log.i(tag, msg, t);
		}
		
		if (fileLogEnabled) {
			LogUtil.writeLog(tag, msg);
			LogUtil.writeThrowable(t);
		}
	}

	/**
	 * Warn log.
	 * 
	 * @param msg
	 */
	public static void warn(String tag, String msg, Throwable t) {
		if (logcatEnabled) {
			Log.w(tag, msg, t);
		}
		
		if (fileLogEnabled) {
			LogUtil.writeLog(tag, msg);
			LogUtil.writeThrowable(t);
		}
	}

	/**
	 * Verbose log.
	 * 
	 * @param msg
	 */
	public static void verbose(String tag, String msg, Throwable t) {
		if (logcatEnabled) {
			Log.v(tag, msg, t);
		}
		
		if (fileLogEnabled) {
			LogUtil.writeLog(tag, msg);
			LogUtil.writeThrowable(t);
		}
	}

}
