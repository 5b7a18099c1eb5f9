/*
 * Runs the SDK end to end against StubServer and checks what the server receives and what is left
 * in the SQLite event table. Each test starts the SDK through start, which waits for the three
 * start-up requests to be answered, then tracks events and polls with Sdk.await until both the
 * received events and the table's row count reach the expected state. The table is read straight
 * from the database file named after the device uid. Between them, the tests cover uploads, events
 * disabled by the server config and the cached config after a restart, the enable rules, and
 * keeping and retrying rows after repeated upload failures.
 */
package com.zaltavik.analysis.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.zaltavik.analysis.controller.AnalyticsController;
import com.zaltavik.analysis.sdk.api.SdkRegistry;
import com.zaltavik.analysis.strings.ApiNames;
import com.zaltavik.analysis.utils.DeviceExtras;
import com.zaltavik.analysis.utils.prefs.PrefsStore;
import com.zaltavik.sdk.ALYAnalysis;
import com.zaltavik.stubs.StubServer;
import com.zaltavik.testing.Sdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventTrackingTest {

	private static final String EVENTS = "/v1/events";

	@Before
	public void setUp() {
		Sdk.reset();
		// The install was sent before: the install flow stays out of these tests.
		PrefsStore.init(Sdk.context());
		PrefsStore.putString(ApiNames.KEY_SEND_INSTALL_FLAG, "1");
	}

	@After
	public void settle() {
		Sdk.settle();
	}

	@Test
	public void trackedEventsAreUploadedAndTheirRowsDeleted() throws Exception {
		AnalyticsController controller = start();
		// The key containing a tab never reaches the server: the expected names hold only the two
		// later events.
		SdkRegistry.trackEvent("bad\tkey", null);
		SdkRegistry.trackEvent("level_up", Collections.singletonMap("lv", "3"));
		ALYAnalysis.log("purchase", "9.99");

		// rows returns -1 until the table exists, so this waits for an existing, emptied table and
		// not a missing one.
		Sdk.await(() -> StubServer.events().size() >= 2 && rows("") == 0);
		List<JSONObject> events = StubServer.events();
		assertEquals("[level_up, purchase]", names(events).toString());
		assertEquals("3", events.get(0).getJSONObject("params").getString("lv"));
		assertEquals("9.99", events.get(1).getJSONObject("params").getString("value"));
		assertEquals(controller.getConfig().userId, events.get(0).getString("userId"));
		assertEquals(Sdk.APP_KEY, events.get(1).getString("appKey"));
	}

	@Test
	public void serverConfigDropsDisabledEventsAndIsReloadedAtNextInit() throws Exception {
		// This is set before start, so the config fetched at start-up already lists "off" as
		// disabled.
		StubServer.disableEvents("off");
		AnalyticsController controller = start();
		// Tracking waits for eventConfig; without that wait, "off" could be tracked before any
		// config applies.
		Sdk.await(() -> controller.getConfig().eventConfig != null);
		SdkRegistry.trackEvent("off", null);
		SdkRegistry.trackEvent("on", null);
		Sdk.await(() -> StubServer.events().size() >= 1 && rows("") == 0);
		assertEquals("[on]", names(StubServer.events()).toString());

		// An app restart whose fresh config does not arrive: the cached one applies.
		Sdk.reset();
		StubServer.setFailing("/v1/user/extra", 500);
		AnalyticsController restarted = start();
		// eventConfig becomes non-null even though /v1/user/extra answers 500, so it is filled
		// from the config saved by the first run.
		Sdk.await(() -> restarted.getConfig().eventConfig != null);
		assertFalse(restarted.isEventEnabled("off"));
		assertTrue(restarted.isEventEnabled("on"));
	}

	@Test
	public void isEventEnabledFollowsTheParsedConfig() {
		// With /v1/user/extra failing, the config parsed below is the only one that sets
		// eventConfig.
		StubServer.setFailing("/v1/user/extra", 500);
		AnalyticsController controller = start();
		// The cases are: enabled "1" gives true, "0" gives false, an object without the field
		// gives false, a non-object entry gives true, and an unlisted name gives true.
		controller.parseAndSaveConfig("{\"type_config\":\"v2\",\"events\":{\"on\":{\"enabled\":\"1\"},"
				+ "\"off\":{\"enabled\":\"0\"},\"bare\":{},\"odd\":\"x\"}}");
		assertEquals("v2", controller.getConfig().eventConfig.get(ApiNames.CONFIG_KEY_VERSION));
		assertTrue(controller.isEventEnabled("on"));
		assertFalse(controller.isEventEnabled("off"));
		assertFalse("a listed event without the field", controller.isEventEnabled("bare"));
		assertTrue("an entry that is not an object", controller.isEventEnabled("odd"));
		assertTrue("an unlisted event", controller.isEventEnabled("other"));
	}

	@Test
	public void failedUploadsPastTheLimitKeepRowsThatAreSentOnceTheServerIsBack() throws Exception {
		StubServer.setFailing(EVENTS, 500);
		start();
		long before = System.currentTimeMillis();
		SdkRegistry.trackEvent("first", null);

		// One failed send makes three posts but raises extra_int only to 1.
		Sdk.await(() -> rows(" WHERE extra_int=1") == 1);
		assertEquals(3, StubServer.received(EVENTS).size());
		try (SQLiteDatabase db = db(); Cursor c = db.rawQuery("SELECT sendState, failtime FROM events", null)) {
			assertTrue(c.moveToFirst());
			assertEquals("1", c.getString(0));
			// After the failure, the row returns to sendState '1' and failtime is stamped with the
			// failure time.
			assertTrue(c.getLong(1) >= before && c.getLong(1) <= System.currentTimeMillis());
			assertEquals(1, c.getCount());
		}
		// Five more events fail the same way: 18 failed posts in a row, past the limit of 16.
		for (int i = 2; i <= 6; i++) {
			// Each tracked event starts one send of three posts, so after the i-th event 3*i posts
			// have arrived; sendState '2' at zero means no send is still running.
			int posts = 3 * i;
			SdkRegistry.trackEvent("failed", null);
			Sdk.await(() -> StubServer.received(EVENTS).size() >= posts && rows(" WHERE sendState='2'") == 0);
		}
		assertTrue(StubServer.events().isEmpty());

		// The server is back: the next event is sent at once, the failed rows 20 s after they failed.
		StubServer.setFailing(EVENTS, 0);
		SdkRegistry.trackEvent("second", null);
		// Only "second" is deleted. The six rows that failed within the last 20 s are kept and not
		// sent.
		Sdk.await(() -> StubServer.events().size() >= 1 && rows("") == 6);
		assertEquals("[second]", names(StubServer.events()).toString());
		try (SQLiteDatabase db = db()) {
			// Moving every failtime back 21 s puts all six failed rows past the 20 s wait, so the
			// next send includes them.
			db.execSQL("UPDATE events SET failtime=failtime-21000");
		}
		SdkRegistry.trackEvent("third", null);
		// The 8 events are "second", the six earlier rows and "third".
		Sdk.await(() -> StubServer.events().size() >= 8 && rows("") == 0);
		assertEquals(8, StubServer.events().size());
	}

	/**
	 * Sdk.start, then waits until the start-up's requests were answered: the sends they start are
	 * over before a test tracks, and their threads do not reach into the next test.
	 */
	private static AnalyticsController start() {
		AnalyticsController controller = Sdk.start(null);
		Sdk.await(() -> {
			for (String path : new String[] {"/v1/user/device", "/v1/user/ab", "/v1/user/extra"}) {
				List<StubServer.Request> sent = StubServer.received(path);
				// A path counts as done only when it has been requested and its latest request has
				// an answer.
				if (sent.isEmpty() || sent.get(sent.size() - 1).answer == null) {
					return false;
				}
			}
			return true;
		});
		return controller;
	}

	private static List<String> names(List<JSONObject> events) throws Exception {
		List<String> names = new ArrayList<>();
		for (JSONObject event : events) {
			names.add(event.getString("event"));
		}
		return names;
	}

	private static File file() {
		Context context = Sdk.context();
		// The file name is DB_PATH_PREFIX plus the device uid, so it matches only while
		// getDeviceUid returns the same uid the SDK used.
		return context.getDatabasePath(ApiNames.DB_PATH_PREFIX + DeviceExtras.getDeviceUid(context) + ".db");
	}

	private static SQLiteDatabase db() {
		return SQLiteDatabase.openDatabase(file().getPath(), null, SQLiteDatabase.OPEN_READWRITE);
	}

	/** The rows of the event table, -1 before it exists. */
	private static long rows(String where) {
		if (!file().exists()) {
			return -1;
		}
		try (SQLiteDatabase db = db()) {
			return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM events" + where, null);
		} catch (SQLiteException noTableYet) {
			return -1;
		}
	}
}
