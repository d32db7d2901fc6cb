/*
 * Thin wrappers over android.util.Log: print logs at info level under the fixed tag XyLog, and i
 * and d log under the caller's own tag.
 */
package net.fenvofen.middleschool.utils;

import android.util.Log;

/**
 * 调试日志
 */
public class XyLog {
	private static final String TAG = "XyLog";

	public static void print(String msg) {
		Log.i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
