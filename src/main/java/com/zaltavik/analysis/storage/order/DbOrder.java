package com.zaltavik.analysis.storage.order;

/**
 * One piece of work for DbWriteQueue.
 */
public class DbOrder {
	public OrderType type;
	public String sql;
	/** The bind args of sql; null when sql takes none. */
	public Object[] args;
	/** The table written; DbWriteQueue tells the DispatchCallback registered under it after an insert. */
	public String key;
	public EventData callback;
	/** The caller's parameter, handed back through the order. */
	public Object obj;
}
