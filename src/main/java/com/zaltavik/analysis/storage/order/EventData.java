package com.zaltavik.analysis.storage.order;

import android.database.sqlite.SQLiteDatabase;

import com.zaltavik.analysis.storage.queue.CursorWrapper;

/**
 * The callback of a DbOrder. DbWriteQueue calls it on its database thread.
 */
public interface EventData {
	/** The rows of a query order. The callee owns the cursor and closes it. */
	void onResult(DbOrder order, CursorWrapper result);

	/** Runs the work of an ExeVoidCall order with the open database. */
	void execute(DbOrder order, SQLiteDatabase db);

	/** Whether the SQL of an ExeSql, ResetSendState or DeleteData order ran. */
	void onFinished(DbOrder order, boolean success);
}
