package com.zaltavik.analysis.utils;

import android.util.Log;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;

/**
 * Log output of the SDK: android.util.Log underneath. Debug, info and warning lines print while
 * debug mode or the debug marker file is on; errors always print.
 */
public class LogUtil {

	private static final String TAG = "ALYAnalysis";

	private static boolean enabled() {
		return ALYSDKConstant.isDebugMode || ALYSDKConstant.isDebugEnabled;
	}

	public static void d(String msg) {
		if (enabled()) Log.d(TAG, String.valueOf(msg));
	}

	public static void debug(String msg) {
		d(msg);
	}

	public static void log(String msg) {
		d(msg);
	}

	public static void i(String msg) {
		if (enabled()) Log.i(TAG, String.valueOf(msg));
	}

	public static void w(String msg) {
		if (enabled()) Log.w(TAG, String.valueOf(msg));
	}

	public static void warn(String msg) {
		w(msg);
	}

	public static void error(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void logError(String msg) {
		error(msg);
	}
}
