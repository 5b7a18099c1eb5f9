/*
 * Packs a list of row maps into successive text batches for upload, each holding the rows'
 * concatenated value strings and their ids joined by commas. A cursor, rowIndex, marks how far the
 * list has been consumed, so repeated fillBatch calls walk it batch by batch until hasNext turns
 * false. buildIds gives the ids of the current batch plus every row not yet reached. Failure and
 * retry counters sit alongside for the caller to track attempts on this batch.
 */
package com.zaltavik.analysis.db.batch;

import com.zaltavik.analysis.strings.ApiNames;

import java.util.List;
import java.util.Map;

public class EventBatch {

	public List rows;

	/**
	 * Size caps in characters: the first 100 rows of a batch use the larger cap, later rows the
	 * smaller one. appendRows halves a cap when appending runs out of memory, and the lowered cap
	 * persists for later batches.
	 */
	private int maxLengthLarge = 49152;
	private int maxLength = 16384;
	private int failCount;
	private int retries;
	private int rowsInBatch;
	private int dataSize;
	private int batchCount;
	private int batchSize;
	private String idsText;
	private String valuesText;
	private int rowIndex;
	public int pendingRows;
	private boolean full;

	public EventBatch(List rows) {
		this.rows = rows;
	}

	/**
	 * 当前批是否已满
	 */
	public boolean isFull() {
		return full;
	}

	/**
	 * 获取失败的次数
	 */
	public int getFailCount() {
		return failCount;
	}

	/**
	 * 重置失败的次数
	 */
	public void resetFailCount() {
		failCount = 0;
	}

	/**
	 * 能否再重试
	 */
	public boolean canRetry() {
		// Allows up to three failures: counts 0, 1 and 2 still permit a retry.
		return failCount < 3;
	}

	/**
	 * 记录失败的次数
	 */
	public void incrementFailCount() {
		failCount += 1;
	}

	public void incrementRetry() {
		retries += 1;
	}

	/**
	 * 判断重试的次数是否超过上限
	 */
	public boolean exceedsRetryLimit() {
		return retries > 128;
	}

	public String getValuesText() {
		return valuesText;
	}

	public String getIdsText() {
		return idsText;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public int getDataSize() {
		return dataSize;
	}

	/**
	 * 获取行的id
	 */
	private int getRowId(Map<String, Object> item) {
		// Returns -1 when the id is missing or is neither Integer nor Long; a Long is narrowed to
		// int.
		if (item != null && item.containsKey(ApiNames.COLUMN_ID)) {
			Object column = item.get(ApiNames.COLUMN_ID);
			if (column instanceof Integer) {
				return (Integer) column;
			} else if (column instanceof Long) {
				return (int) ((Long) column).longValue();
			}
		}
		return -1;
	}

	/**
	 * 获取value的值
	 */
	private String getStringValue(Map<String, Object> item) {
		if (item != null && item.containsKey(ApiNames.COLUMN_VALUE)) {
			Object column = item.get(ApiNames.COLUMN_VALUE);
			if (column instanceof String) {
				return (String) column;
			}
		}
		return null;
	}

	/**
	 * 返回true表示还有数据
	 */
	public boolean hasNext() {
		return rows != null && rowIndex < rows.size();
	}

	public int getBatchCount() {
		return batchCount;
	}

	public int getBatchSize() {
		return batchSize;
	}

	private void reset() {
		rowsInBatch = 0;
		dataSize = 0;
		batchSize = 0;
		idsText = null;
		valuesText = null;
	}

	/**
	 * 填充当前批，返回value值
	 */
	public String fillBatch() {
		reset();
		try {
			return appendRows();
		} catch (OutOfMemoryError e) {
			// On memory exhaustion the whole row list is dropped, so hasNext becomes false and
			// null is returned.
			e.printStackTrace();
			reset();
			rows.clear();
			System.gc();
		}
		return null;
	}

	private String appendRows() {
		if (hasNext()) {
			int index = rowIndex;
			int count = 0;
			boolean success = false;
			full = false;

			int size = 0;
			int rowSize = dataSize;
			StringBuilder values = new StringBuilder();
			StringBuilder ids = new StringBuilder();
			if (idsText != null) {
				ids.append(idsText);
				idsText = null;
			}
			if(valuesText != null){
				values.append(valuesText);
				valuesText = null;
			}
			for (int i = index; i < rows.size(); i += 1) {
				Object object = rows.get(i);
				if (object instanceof Map) {
					Map<String, Object> map = (Map<String, Object>) object;
					String value = getStringValue(map);
					if (value != null) {
						// The post-increment compares the count before this row, so rows 1 to 100
						// go through the large-cap branch.
						if (rowsInBatch++ < 100) {
							// maxLengthLarge
							size = rowSize + value.length();
							// Requiring two rows means the first row is always taken even if it
							// alone passes the cap. Example: values of 30000 and 30000 characters
							// give 60000 >= 49152 on the second row, so only the first is kept.
							if (size >= maxLengthLarge && rowsInBatch >= 2) {
								full = true;
								break;
							}
						} else {
							// maxLength
							size = rowSize + value.length();
							if (size >= maxLength) {
								full = true;
								break;
							}
						}
						success = false;
						try {
							values.append(value);
							success = true;
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
							System.gc();
							if (rowsInBatch <= 100) {
								maxLengthLarge /= 2;
							} else {
								maxLength /= 2;
							}
						}
						if (!success) {
							rowsInBatch -= 1;
							full = true;
							break;
						}
						rowSize += value.length();
						ids.append(getRowId(map));
						ids.append(",");
					}
				}
				// Counts every row visited, including non-map rows and rows without a value, so
				// these are consumed and never revisited.
				count += 1;
			}
			batchCount += 1;
			rowIndex += count;
			dataSize = rowSize;
			batchSize = count;
			idsText = ids.toString();
			valuesText = values.toString();
		}
		return valuesText;
	}

	public String buildIds() {
		StringBuilder ids = new StringBuilder();
		if (rows != null && idsText != null) {
			ids.append(idsText);
			if (!idsText.endsWith(",")) {
				ids.append(",");
			}
			idsText = null;
		}
		// Runs from rowIndex, so it picks up rows after the current batch that fillBatch has not
		// reached yet.
		for (int i = rowIndex; i < rows.size(); i += 1) {
			Object object = rows.get(i);
			if (object instanceof Map) {
				ids.append(getRowId((Map<String, Object>) object));
				if (i < (rows.size() - 1)) {
					ids.append(",");
				}
			}
		}
		return ids.toString();
	}

}
