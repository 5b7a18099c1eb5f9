package com.zaltavik.analysis.sdk.api;

import com.calsario.install.ReferrerManager;
import com.zaltavik.analysis.controller.AnalyticsController;
import com.zaltavik.analysis.event.PendingEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's static entry points for the other modules: the start of the install flow, event
 * tracking, user id listeners and the extra values other SDKs register.
 */
public class SdkRegistry {

	private static final Map<String, Object> extraMap = new ConcurrentHashMap<>();

	/**
	 * Called once the controller has restored its state: starts the install flow.
	 */
	public static void notifyInited() {
		ReferrerManager.loadConfig();
		ReferrerManager.sendInstall();
	}

	/**
	 * Events with an invalid name or disabled by the event config are dropped.
	 */
	public static void trackEvent(String name, Map<String, String> params) {
		AnalyticsController controller = AnalyticsController.getInstance();
		if (controller.isEventEnabled(name)) {
			controller.enqueueEvent(new PendingEvent(name, params));
		}
	}

	public static void registGetUserIdListener(GetUerIdListener listener) {
		AnalyticsController.getInstance().registGetUserIdListener(listener);
	}

	public static void unregistGetUserIdListener(GetUerIdListener listener) {
		AnalyticsController.getInstance().unregistGetUserIdListener(listener);
	}

	public static Map<String, Object> getExtraMap() {
		return extraMap;
	}
}
