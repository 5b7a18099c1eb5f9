package com.zaltavik.analysis.db;

import com.zaltavik.analysis.storage.order.EventData;

/**
 * What the send loop asks of the controller: a database task to run, and whether sending may go on.
 */
public interface SessionCallback {
	void query(EventData eventData, Object userParams);

	boolean isUserReady();

	boolean isNetworkAvailable();
}
