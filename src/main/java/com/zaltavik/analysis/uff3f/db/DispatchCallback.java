package com.zaltavik.analysis.uff3f.db;

/**
 * Hears that rows were committed to a table.
 */
public interface DispatchCallback {
	void onDataInserted(String table);
}
