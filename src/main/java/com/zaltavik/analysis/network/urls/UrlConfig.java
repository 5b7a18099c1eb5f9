/*
 * Builds each endpoint by appending a fixed path to one of two HTTPS hosts. Every user, device and
 * layer request uses the user host, and only the event upload uses the log host.
 */
package com.zaltavik.analysis.network.urls;

/**
 * The SDK's server addresses: the user data service and the event log service.
 */
public class UrlConfig {

	private static final String USER_HOST = "https://api.analysis.example";
	private static final String LOG_HOST = "https://log.analysis.example";

	public static String getUserIdUrl() {
		return USER_HOST + "/v1/user/id";
	}

	public static String getDeviceInfoUrl() {
		return USER_HOST + "/v1/user/device";
	}

	public static String getExtraInfoUrl() {
		return USER_HOST + "/v1/user/extra";
	}

	public static String getAbTestUrl() {
		return USER_HOST + "/v1/user/ab";
	}

	public static String getAfidUrl() {
		return USER_HOST + "/v1/user/afid";
	}

	public static String getFirebaseIdUrl() {
		return USER_HOST + "/v1/user/firebase";
	}

	public static String getConversionUrl() {
		return USER_HOST + "/v1/user/conversion";
	}

	public static String getPayUserLayerUrl() {
		return USER_HOST + "/v1/layer/pay";
	}

	public static String getUserAdLayerUrl() {
		return USER_HOST + "/v1/layer/ad";
	}

	public static String getUserDlLayerUrl() {
		return USER_HOST + "/v1/layer/dl";
	}

	/**
	 * BatchManager.post casts this URL's connection to HttpsURLConnection, so the log host must
	 * keep the https scheme.
	 */
	public static String getEventUrl() {
		return LOG_HOST + "/v1/events";
	}
}
