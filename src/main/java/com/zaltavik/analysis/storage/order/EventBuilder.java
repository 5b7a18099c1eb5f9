package com.zaltavik.analysis.storage.order;

/**
 * Builds the orders the controller puts on the database queue.
 */
public class EventBuilder {

	public static DbOrder buildSqlOrder(String sql, OrderType type) {
		DbOrder order = new DbOrder();
		order.type = type;
		order.sql = sql;
		return order;
	}

	/**
	 * An ExeVoidCall order: eventData.execute runs with the open database, and userParams comes
	 * back as order.obj.
	 */
	public static DbOrder buildOrder(EventData eventData, Object userParams) {
		DbOrder order = new DbOrder();
		order.type = OrderType.ALYDBOrderTypeExeVoidCall;
		order.callback = eventData;
		order.obj = userParams;
		return order;
	}
}
