package com.zaltavik.analysis.storage.order;

/**
 * What DbWriteQueue does with an order.
 */
public enum OrderType {
	/** Runs order.sql with its bind args; consecutive inserts share one transaction. */
	ALYDBOrderTypeInsertData,
	/** Runs order.sql as a query and hands the rows to callback.onResult. */
	ALYDBOrderTypeQueryData,
	/** Hands the open database to callback.execute. */
	ALYDBOrderTypeExeVoidCall,
	/** Runs order.sql; callback.onFinished hears whether it succeeded. */
	ALYDBOrderTypeExeSql,
	ALYDBOrderTypeResetSendState,
	ALYDBOrderTypeDeleteData
}
