package com.ralsatix.coach.utils;

import android.util.Log;

import com.ralsatix.coach.Constants;

/**
 * 调试Log的类
 * 
 */
public class L {

	/**
	 * 最低权重
	 * 
	 * @param tag
	 * @param msg
	 */
	public static void v(String tag, String msg) {
		// In non-debug mode the message is dropped, but callers still pay for building msg.
		if (Constants.isDebugMode()) {
			Log.v(tag, msg);
		}
	}

	/**
	 * 较低权重
	 * 
	 * @param tag
	 * @param msg
	 */
	public static void d(String tag, String msg) {
		if (Constants.isDebugMode()) {
			Log.d(tag, msg);
		}
	}

	/**
	 * 普通权重
	 * 
	 * @param tag
	 * @param msg
	 */
	public static void i(String tag, String msg) {
		if (Constants.isDebugMode()) {
			Log.i(tag, msg);
		}
	}

	/**
	 * 较高权重
	 * 
	 * @param tag
	 * @param msg
	 */
	public static void w(String tag, String msg) {
		if (Constants.isDebugMode()) {
			Log.w(tag, msg);
		}
	}

	/**
	 * 最高权重
	 * 
	 * @param tag
	 * @param msg
	 */
	public static void e(String tag, String msg) {
		if (Constants.isDebugMode()) {
			Log.e(tag, msg);
		}
	}
}
