package com.zaltavik.analysis.db;

/**
 * The send loop: reads stored events and uploads them.
 */
public interface SessionManager {
	void setSessionCallback(SessionCallback callback);

	void scheduleSend();

	void onUserReady();

	boolean isNetworkAvailable();
}
