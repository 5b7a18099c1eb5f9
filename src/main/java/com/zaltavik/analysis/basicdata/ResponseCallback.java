package com.zaltavik.analysis.basicdata;

/**
 * The answer of a request: the response text and the HTTP code, or an error text and code.
 */
public interface ResponseCallback {
	void onResponse(String response, int code);

	void onError(String error, int code);
}
