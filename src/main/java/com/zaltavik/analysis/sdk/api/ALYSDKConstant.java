package com.zaltavik.analysis.sdk.api;

/**
 * The SDK's debug and log switches. isDebugMode comes from init's isDebug and the log flags follow
 * it through syncLogFlags(); isDebugEnabled comes from the debug marker file on external storage.
 */
public class ALYSDKConstant {

	public static boolean isDebugMode;
	public static boolean isDebugEnabled;

	public static boolean DEBUG;
	public static boolean ALY_LOG;
	public static boolean sLogEnabled;
	public static boolean sDebugLog;
	public static boolean sVerboseLog;
	public static boolean sDebugNet;
	public static boolean sDebugHttp;

	/**
	 * Sets every log flag to isDebugMode.
	 */
	public static void syncLogFlags() {
		DEBUG = isDebugMode;
		ALY_LOG = isDebugMode;
		sLogEnabled = isDebugMode;
		sDebugLog = isDebugMode;
		sVerboseLog = isDebugMode;
		sDebugNet = isDebugMode;
		sDebugHttp = isDebugMode;
	}
}
