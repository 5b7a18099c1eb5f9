package com.zaltavik.analysis.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.provider.Settings;

import com.zaltavik.analysis.event.PendingEvent;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.sdk.api.SdkCallback;
import com.zaltavik.analysis.sdk.api.SdkRegistry;
import com.zaltavik.analysis.strings.ApiNames;
import com.zaltavik.analysis.utils.DeviceExtras;
import com.zaltavik.analysis.utils.prefs.PrefsStore;
import com.zaltavik.stubs.StubServer;
import com.zaltavik.testing.Sdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsControllerTest {

	private static final String USER_ID_URL = "https://api.analysis.example/v1/user/id";

	@Before
	public void setUp() {
		Sdk.reset();
	}

	@After
	public void settle() {
		Sdk.settle();
	}

	/** The app's side: what its init callback and its user id listeners got. */
	static class App implements SdkCallback, GetUerIdListener {
		final List<String> inits = Collections.synchronizedList(new ArrayList<>());
		final List<String> answers = Collections.synchronizedList(new ArrayList<>());

		public void doBackgroundOnInting(String promotionData, String userId) {
			inits.add(userId);
		}

		public boolean isApkPromotion() {
			return false;
		}

		public void doSomethingAfterInit() {
		}

		public void onSuccess(String userId) {
			answers.add("ok:" + userId);
		}

		public void onFail(String message) {
			answers.add("fail:" + message);
		}
	}

	/** Sdk.start, then waits for the app's callback (refreshValues' last steps but two). */
	private static AnalyticsController start(App app) {
		AnalyticsController controller = Sdk.start(app);
		Sdk.await(() -> !app.inits.isEmpty());
		return controller;
	}

	private static AnalyticsController restart(App app) {
		Sdk.reset();
		return start(app);
	}

	private static JSONObject awaitEvents(int count) {
		Sdk.await(() -> StubServer.events().size() >= count);
		return StubServer.events().get(0);
	}

	@Test
	public void initStartsTheSdkOnceAndReplaysEarlierEvents() throws Exception {
		SdkRegistry.trackEvent("app_open", Collections.singletonMap("from", "test"));
		AnalyticsController controller = AnalyticsController.getInstance();
		controller.getConfig().productId = "p-1";
		App app = new App();
		start(app);
		String uid = DeviceExtras.getDeviceUid(Sdk.context());
		assertEquals(uid, StubServer.received(USER_ID_URL).get(0).param("device_uid"));
		assertEquals(StubServer.userIdFor(uid), controller.getConfig().userId);

		// A send asked for within 20 ms of a query is dropped (a burst is one query), so the replayed
		// row may wait for the next event's send: it goes up first either way.
		Sdk.settle();
		SdkRegistry.trackEvent("later", null);
		JSONObject event = awaitEvents(2);
		assertEquals("app_open", event.getString("event"));
		assertEquals("test", event.getJSONObject("params").getString("from"));
		assertEquals(controller.getConfig().userId, event.getString("userId"));
		assertTrue(Sdk.context().getDatabasePath(ApiNames.DB_PATH_PREFIX + uid + ".db").exists());

		// A second init changes nothing and calls nobody.
		App second = new App();
		Handler handler = controller.getHandler();
		controller.init(Sdk.context(), "other", "other", true, second);
		assertSame(handler, controller.getHandler());
		assertEquals(Sdk.APP_ID, controller.getConfig().appId);
		Sdk.settle();
		assertTrue(second.inits.isEmpty());
		assertEquals(1, app.inits.size());
		assertEquals(1, StubServer.received(USER_ID_URL).size());
	}

	@Test
	public void userIdListenersAreAnsweredOnceAndTheIdSurvivesARestart() throws Exception {
		// One listener before anything; one after the app gave its device uid, which makes the
		// user data layer hold it too.
		App early = new App();
		SdkRegistry.registGetUserIdListener(early);
		AnalyticsController controller = AnalyticsController.getInstance();
		controller.setDeviceUid("dev-42");
		App held = new App();
		SdkRegistry.registGetUserIdListener(held);
		assertTrue(early.answers.isEmpty() && held.answers.isEmpty());
		controller.init(Sdk.context(), Sdk.APP_ID, Sdk.APP_KEY, false, new App());
		Sdk.await(() -> !early.answers.isEmpty() && !held.answers.isEmpty());
		String userId = StubServer.userIdFor("dev-42");
		assertEquals(userId, controller.getConfig().userId);

		// Known id: answered at once; unregistering asks the layer, which answers nobody again.
		App late = new App();
		SdkRegistry.registGetUserIdListener(late);
		SdkRegistry.unregistGetUserIdListener(late);
		Sdk.settle();
		SdkRegistry.unregistGetUserIdListener(late);
		for (App listener : new App[] {early, held, late}) {
			assertEquals(Collections.singletonList("ok:" + userId), listener.answers);
		}

		// Restart: the stored id is used and nothing is asked; the app's own id replaces it.
		App app = new App();
		controller = restart(app);
		assertEquals(Collections.singletonList(userId), app.inits);
		controller.setUserId("app-user");
		App after = new App();
		SdkRegistry.registGetUserIdListener(after);
		assertEquals(Collections.singletonList("ok:app-user"), after.answers);
		controller = restart(new App());
		assertEquals("app-user", controller.getConfig().userId);
		Sdk.settle();
		assertTrue(StubServer.received(USER_ID_URL).isEmpty());
	}

	@Test
	public void aFailedUserIdRequestFailsTheWaitingListenersOnce() throws Exception {
		StubServer.setFailing(USER_ID_URL, 500);
		// The tries counted when the failure is delivered: a listener registering after it (load()'s
		// tasks may) starts a new request.
		List<Integer> triesWhenFailed = Collections.synchronizedList(new ArrayList<>());
		App waiting = new App() {
			@Override
			public void onFail(String message) {
				triesWhenFailed.add(StubServer.received(USER_ID_URL).size());
				super.onFail(message);
			}
		};
		SdkRegistry.registGetUserIdListener(waiting);
		AnalyticsController controller = AnalyticsController.getInstance();
		controller.init(Sdk.context(), Sdk.APP_ID, Sdk.APP_KEY, false, new App());
		Sdk.await(() -> !waiting.answers.isEmpty());
		assertTrue(waiting.answers.get(0), waiting.answers.get(0).matches("fail:.*500.*"));
		assertEquals(Collections.singletonList(4), triesWhenFailed); // the first try and three retries
		assertTrue(PrefsStore.getString(ApiNames.KEY_USER_ID).isEmpty());

		// The server is back (once such a new request has failed too): a new listener starts a new
		// request; the failed one hears no more.
		Sdk.settle();
		StubServer.setFailing(USER_ID_URL, 0);
		App next = new App();
		SdkRegistry.registGetUserIdListener(next);
		Sdk.await(() -> !next.answers.isEmpty());
		assertEquals("ok:" + StubServer.userIdFor(DeviceExtras.getDeviceUid(Sdk.context())), next.answers.get(0));
		Sdk.settle();
		assertEquals(1, waiting.answers.size());
		assertEquals(1, next.answers.size());
	}

	@Test
	public void customerIdIsSentKeptAndReconciledWithTheStoredOne() throws Exception {
		// Nothing stored: the id set before init is stored and sent with the user id request.
		AnalyticsController.getInstance().setCustomerId("A");
		AnalyticsController controller = start(new App());
		assertEquals("A", StubServer.received(USER_ID_URL).get(0).param(ApiNames.KEY_CUSTOMER_ID));
		assertEquals("A", PrefsStore.getString(ApiNames.KEY_CUSTOMER_ID));

		// None set in memory: the stored one comes back.
		controller = restart(new App());
		assertEquals("A", controller.getCustomerId());
		assertEquals("A", controller.getConfig().customerId);

		// Another one set before init replaces the stored one.
		Sdk.settle();
		Sdk.reset();
		AnalyticsController.getInstance().setCustomerId("B");
		controller = start(new App());
		assertEquals("B", controller.getConfig().customerId);
		assertEquals("B", PrefsStore.getString(ApiNames.KEY_CUSTOMER_ID));

		// A new one after init is stored and the user id is asked for again, carrying it.
		controller.setCustomerId("C");
		assertEquals("C", controller.getCustomerId());
		assertEquals("C", PrefsStore.getString(ApiNames.KEY_CUSTOMER_ID));
		assertEquals("C", StubServer.await(USER_ID_URL, 1, 20000).get(0).param(ApiNames.KEY_CUSTOMER_ID));
	}

	@Test
	public void privacyOptOutIsStickyAndEmptiesPersonalIds() throws Exception {
		Settings.Secure.putString(Sdk.context().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		AnalyticsController controller = AnalyticsController.getInstance();
		assertFalse(controller.getAccessPrivacyInformation());
		assertEquals("a1b2c3d4", DeviceExtras.getAndroidId(Sdk.context()));

		controller.disableAccessPrivacyInformation();
		assertTrue(controller.getAccessPrivacyInformation());
		start(new App());
		StubServer.Request asked = StubServer.received(USER_ID_URL).get(0);
		assertEquals("", asked.param(ApiNames.KEY_EXTRA_ID));
		assertFalse(asked.body.contains("a1b2c3d4"));

		// Restarted without the call, the opt-out still holds.
		controller = restart(new App());
		assertTrue(controller.getAccessPrivacyInformation());
		assertTrue(controller.getConfig().disablePrivacy);
		assertEquals("", DeviceExtras.getAndroidId(Sdk.context()));
		assertEquals("", DeviceExtras.getExtraId(Sdk.context()));
		assertEquals("", DeviceExtras.getAdId(Sdk.context()));
		assertEquals("", DeviceExtras.getOpenId());
	}

	@Test
	public void beforeInitAtMost513EventsAreHeldAndTheSevenOldestMakeRoom() throws Exception {
		// As written: with 513 held, the next one first drops the 7 oldest.
		for (int i = 0; i < 520; i++) {
			AnalyticsController.getInstance().enqueueEvent(new PendingEvent("e" + i, Collections.singletonMap("i", "" + i)));
		}
		start(new App());
		awaitEvents(513);
		Sdk.settle();
		List<Integer> sent = new ArrayList<>();
		for (JSONObject event : StubServer.events()) {
			sent.add(event.getJSONObject("params").getInt("i"));
		}
		Collections.sort(sent);
		assertEquals(513, sent.size());
		assertEquals(7, (int) sent.get(0));
		assertEquals(519, (int) sent.get(512));
	}

	@Test
	public void eventKeysAre1To128PrintableAsciiChars() {
		AnalyticsController controller = AnalyticsController.getInstance();
		String max = new String(new char[128]).replace('\0', 'k');
		assertTrue(controller.isEventEnabled(" level_up~"));
		assertTrue(controller.isEventEnabled(max));
		assertFalse(controller.isEventEnabled(max + "k"));
		assertFalse(controller.isEventEnabled(""));
		assertFalse(controller.isEventEnabled(null));
		assertFalse(controller.isEventEnabled("level\tup"));
		assertFalse(controller.isEventEnabled("del\u007f"));
		assertFalse(controller.isEventEnabled("caf\u00e9"));
	}

	@Test
	public void needsRefreshAfter5h59m55s() {
		AnalyticsController controller = AnalyticsController.getInstance();
		assertFalse(controller.needsRefresh()); // before init
		controller = start(new App());
		// No time stored: true, and now is stored.
		controller.getConfig().lastSessionTime = 0;
		assertTrue(controller.needsRefresh());
		assertEquals(System.currentTimeMillis(), PrefsStore.getLong(ApiNames.KEY_LAST_SESSION_TIME), 1000);
		assertFalse(controller.needsRefresh());

		controller.getConfig().lastSessionTime = System.currentTimeMillis() - 21595000L + 2000;
		assertFalse(controller.needsRefresh());
		controller.getConfig().lastSessionTime = System.currentTimeMillis() - 21595000L - 2000;
		assertTrue(controller.needsRefresh());
	}
}
