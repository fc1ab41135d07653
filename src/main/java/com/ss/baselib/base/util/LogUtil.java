/*
 * Wraps android.util.Log behind one static switch, sLogEnable, which every method checks before
 * writing. The overloads without a tag use the app's label as the tag, and setLogEnable changes
 * the switch for all callers at once.
 */
package com.ss.baselib.base.util;

import android.text.TextUtils;
import android.util.Log;

public class LogUtil {
	/**
	 * Computed once when the class loads, from the label of the application context, so that
	 * context must be available before LogUtil is first used. If the label lookup fails, the tag
	 * is null.
	 */
	public final static String APP_NAME = AppUtils.getAppName(AppUtils.getAppContext());
	public final static String APP_TAG = APP_NAME;
	private static boolean sLogEnable = true;

	public static void d(String msg) {
		d(APP_TAG, msg);
	}

	public static void e(String msg) {
		if (sLogEnable) {
			Log.e(APP_TAG, msg);
		}
	}

	public static void i(String msg) {
		if (sLogEnable) {
			Log.i(APP_TAG, msg);
		}
	}

	public static boolean isLogEnable() {
		return sLogEnable;
	}

	public static void setLogEnable(boolean logEnable) {
		sLogEnable = logEnable;
	}

	public static void w(String msg) {
		if (sLogEnable) {
			Log.w(APP_TAG, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (sLogEnable) {
			Log.d(tag, msg);
		}
	}

	public static void e(String msg, Throwable tr) {
		if (sLogEnable) {
			Log.e(APP_TAG, msg, tr);
		}
	}

	public static void i(String tag, String msg) {
		if (sLogEnable) {
			Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (sLogEnable) {
			Log.w(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (sLogEnable) {
			// Only this overload drops null or empty messages before logging.
			if (TextUtils.isEmpty(msg)) {
				return;
			}
			Log.e(tag, msg);
		}
	}

	/**
	 * Send an (error) message
	 * @param tag    用于标识表示调试消息来源。包的名称和类的名称应该。
	 * @param msg    msg消息
	 * @param t    Throwable是可抛出的内容。
	 */
	public static void e(String tag, String msg, Throwable t) {
		if (sLogEnable) {
			Log.e(tag, msg, t);
		}
	}
}
