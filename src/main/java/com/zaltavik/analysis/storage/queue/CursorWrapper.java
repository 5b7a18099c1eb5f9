package com.zaltavik.analysis.storage.queue;

import android.database.Cursor;

/**
 * Reads a query's rows. hasNext is true while the cursor stands on a row, or before the first of
 * one or more rows; moveToNext past the last row makes it false.
 */
public class CursorWrapper {

	private Cursor cursor;

	public void setCursor(Cursor cursor) {
		this.cursor = cursor;
	}

	public boolean hasNext() {
		return cursor != null && cursor.getCount() > 0 && !cursor.isAfterLast();
	}

	public boolean moveToFirst() {
		return cursor != null && cursor.moveToFirst();
	}

	public boolean moveToNext() {
		return cursor != null && cursor.moveToNext();
	}

	/**
	 * The int in column index of the current row, or defaultValue when there is none.
	 */
	public int getInt(int index, int defaultValue) {
		if (cursor == null || index < 0 || index >= cursor.getColumnCount() || cursor.isNull(index)) {
			return defaultValue;
		}
		return cursor.getInt(index);
	}

	public int getInt(String column) {
		return getInt(indexOf(column), 0);
	}

	public String getString(String column) {
		int index = indexOf(column);
		if (cursor == null || index < 0) {
			return null;
		}
		return cursor.getString(index);
	}

	public void close() {
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Column names match without regard to case, as in SQL ("SELECT ID" is read as "id").
	 */
	private int indexOf(String column) {
		if (cursor == null || column == null) {
			return -1;
		}
		String[] names = cursor.getColumnNames();
		for (int i = 0; i < names.length; i++) {
			if (column.equalsIgnoreCase(names[i])) {
				return i;
			}
		}
		return -1;
	}
}
