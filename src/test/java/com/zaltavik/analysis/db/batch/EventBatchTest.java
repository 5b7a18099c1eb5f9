package com.zaltavik.analysis.db.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class EventBatchTest {

	@Test
	public void batchesStayUnderTheLengthLimits() {
		// 1000-character values: the 50th row would reach 50000 >= 49152, so it opens the next batch.
		EventBatch batch = new EventBatch(rows(60, 1000));
		assertEquals(49000, batch.fillBatch().length());
		assertEquals(49, batch.getBatchSize());
		assertEquals(ids(49) + ",", batch.getIdsText());
		// A given-up batch names its current part and every row not yet taken.
		assertEquals(ids(60), batch.buildIds());
		assertEquals(11, batch.fillBatch().length() / 1000);
		assertFalse(batch.hasNext());

		// Past 100 rows the limit is 16384: 100-character values fit 163 rows, then 37.
		batch = new EventBatch(rows(200, 100));
		assertEquals(16300, batch.fillBatch().length());
		assertEquals(37, batch.fillBatch().length() / 100);

		// A row over the limit still goes, alone.
		List<Map<String, Object>> rows = rows(2, 60000);
		batch = new EventBatch(rows);
		assertEquals(60000, batch.fillBatch().length());
		assertEquals("1,", batch.getIdsText());
		assertEquals("1,2", batch.buildIds());
		// before any batch was filled: every row
		assertEquals("1,2", new EventBatch(rows).buildIds());
	}

	private static String ids(int last) {
		return IntStream.rangeClosed(1, last).mapToObj(String::valueOf).collect(Collectors.joining(","));
	}

	private static List<Map<String, Object>> rows(int count, int length) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (int i = 1; i <= count; i++) {
			Map<String, Object> row = new HashMap<>();
			row.put("id", i);
			row.put("value", new String(new char[length]).replace('\0', 'x'));
			rows.add(row);
		}
		return rows;
	}
}
