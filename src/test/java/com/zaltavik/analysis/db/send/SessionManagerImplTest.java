/*
 * Builds an in-memory event table holding rows of each kind that gcAndQuery treats differently,
 * runs gcAndQuery once, and checks which rows were deleted and which were taken by counting rows
 * per key and sendState. The callback reports a ready user and no network, and it ignores the
 * query it receives.
 */
package com.zaltavik.analysis.db.send;

import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zaltavik.analysis.db.SessionCallback;
import com.zaltavik.analysis.storage.order.EventData;
import com.zaltavik.analysis.strings.ApiNames;
import com.zaltavik.testing.Sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerImplTest {

	@Before
	public void setUp() {
		Sdk.reset();
	}

	@After
	public void settle() {
		Sdk.settle();
	}

	@Test
	public void firstQueryDropsFailedRowsTrimsTo6000AndTakes200EligibleRows() {
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL(ApiNames.CREATE_TABLE_SQL);
		long now = System.currentTimeMillis();
		SQLiteStatement insert = db.compileStatement(
				"INSERT INTO events (key,value,level,date,sendState,failtime,extra_int) VALUES (?,'{},',?,?,?,?,?)");
		db.beginTransaction();
		// There are 6013 rows: 10 at level 0, 6000 plain rows at extra_int 16, one at extra_int
		// 17, one whose failtime is now, and one already at sendState '2'.
		for (int i = 0; i < 6013; i++) {
			// 10 low-level rows, 6000 plain ones, then: failed 17 times, failed just now, being sent
			String key = i < 10 ? "low" : i < 6010 ? "e" : i == 6010 ? "failed" : i == 6011 ? "recent" : "taken";
			insert.bindString(1, key);
			insert.bindLong(2, i < 10 ? 0 : 1);
			insert.bindLong(3, i);
			insert.bindString(4, key.equals("taken") ? "2" : "1");
			insert.bindLong(5, key.equals("recent") ? now : 0);
			insert.bindLong(6, key.equals("failed") ? 17 : key.equals("e") ? 16 : 0);
			insert.executeInsert();
		}
		db.setTransactionSuccessful();
		db.endTransaction();

		SessionManagerImpl manager = new SessionManagerImpl();
		manager.setSessionCallback(new SessionCallback() {
			@Override
			public void query(EventData eventData, Object userParams) {
			}

			@Override
			public boolean isUserReady() {
				return true;
			}

			@Override
			public boolean isNetworkAvailable() {
				return false;
			}
		});
		manager.gcAndQuery(db);

		// Of 6013 rows, the 10 level-0 rows and the one at extra_int 17 are deleted, which leaves
		// 6002; rows at extra_int 16 are kept.
		assertEquals(6002, count(db, ""));
		assertEquals(0, count(db, " WHERE key IN ('failed','low')"));
		assertEquals(1, count(db, " WHERE key='recent' AND sendState='1'"));
		// This is the row that was already at '2' plus 200 newly taken rows. The row that failed
		// just now stays at '1' and is not taken.
		assertEquals(201, count(db, " WHERE sendState='2'"));
	}

	private static long count(SQLiteDatabase db, String where) {
		return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM events" + where, null);
	}
}
