package com.zaltavik.sdk;

import com.zaltavik.analysis.sdk.api.SdkRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * Public event logging.
 */
public class ALYAnalysis {

	/**
	 * Tracks eventName with value as its one parameter, under the key "value".
	 */
	public static void log(String eventName, String value) {
		Map<String, String> params = new HashMap<>(1);
		params.put("value", value);
		SdkRegistry.trackEvent(eventName, params);
	}
}
