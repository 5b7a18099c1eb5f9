package com.zaltavik.analysis.uff3f.queue;

import android.content.Context;

import com.zaltavik.analysis.storage.order.DbOrder;
import com.zaltavik.analysis.uff3f.db.DispatchCallback;

/**
 * A queue of database orders run on one background thread.
 */
public interface DbQueue {
	void init(Context context, String name, int version);

	void addOrder(DbOrder order);

	void registerCallback(String table, DispatchCallback callback);
}
