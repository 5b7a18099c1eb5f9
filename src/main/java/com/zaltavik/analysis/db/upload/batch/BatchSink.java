package com.zaltavik.analysis.db.upload.batch;

import com.zaltavik.analysis.db.batch.EventBatch;

/**
 * Hears how BatchManager's uploads end.
 */
public interface BatchSink {
	/**
	 * remove true: the current part of batch (its ids text) was uploaded. remove false: the
	 * upload of batch was given up; its current part and every row not yet taken stay stored.
	 */
	void sendBatch(EventBatch batch, boolean remove);

	boolean isNetworkAvailable();
}
