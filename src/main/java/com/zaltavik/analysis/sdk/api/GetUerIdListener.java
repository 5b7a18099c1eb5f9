package com.zaltavik.analysis.sdk.api;

/**
 * Hears the user id once it is known, or the failure message.
 */
public interface GetUerIdListener {
	void onSuccess(String userId);

	void onFail(String message);
}
