/*
 * Keeps SDK values in one private SharedPreferences file that is reached only through static
 * methods, and each of them first checks the shared prefs field that init sets. Writes go through
 * apply, so a read right after a write sees the new value while the disk write happens in the
 * background. saveDeviceInfo and isDeviceInfoSaved share one key: the first stores a JSON object
 * there, and the second reports whether any text is stored under it.
 */
package com.zaltavik.analysis.utils.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONObject;

/**
 * The SDK's key-value store on SharedPreferences. Until init is called every read gives the empty
 * value and every write is dropped.
 */
public class PrefsStore {

	private static final String PREFS_NAME = "aly_analysis_prefs";
	private static final String KEY_SAVED_DEVICE_INFO = "saved_device_info";
	private static SharedPreferences prefs;

	public static synchronized void init(Context context) {
		// Uses the application context, so the stored reference does not hold on to an Activity
		// that was passed in; a second call replaces prefs with the same named file.
		prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static boolean isInitialized() {
		return prefs != null;
	}

	public static String getString(String key) {
		return prefs == null ? "" : prefs.getString(key, "");
	}

	public static void putString(String key, String value) {
		if (prefs != null) prefs.edit().putString(key, value).apply();
	}

	public static int getInt(String key) {
		return prefs == null ? 0 : prefs.getInt(key, 0);
	}

	public static void putInt(String key, int value) {
		if (prefs != null) prefs.edit().putInt(key, value).apply();
	}

	public static long getLong(String key) {
		return prefs == null ? 0L : prefs.getLong(key, 0L);
	}

	public static void putLong(String key, long value) {
		if (prefs != null) prefs.edit().putLong(key, value).apply();
	}

	public static boolean isDeviceInfoSaved() {
		return !getString(KEY_SAVED_DEVICE_INFO).isEmpty();
	}

	/**
	 * Keeps the device's build readings, the first ones the SDK sent, as JSON.
	 */
	public static void saveDeviceInfo(Context context) {
		try {
			JSONObject info = new JSONObject();
			info.put("brand", Build.BRAND);
			info.put("model", Build.MODEL);
			info.put("os", Build.VERSION.RELEASE);
			info.put("sdk", Build.VERSION.SDK_INT);
			info.put("package", context.getPackageName());
			// Before init this write is dropped, so isDeviceInfoSaved stays false.
			putString(KEY_SAVED_DEVICE_INFO, info.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
