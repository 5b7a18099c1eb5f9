/*
 * Drives LoginManager's login calls against StubServer's login endpoint and checks both the form
 * the server decrypted and what the app's ALYLogin listener was told. setUp clears SDK state with
 * Sdk.reset and installs a listener that turns each callback into a string in the heard queue,
 * which tests read in arrival order with next(). The helpers wait on the stub server (byType), on
 * the controller's handler (awaitHandler) and on uploaded analytics events (events). After each
 * test, settle waits for SDK threads to go quiet so nothing reaches the next test.
 */
package com.zaltavik.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zaltavik.account.ALYLogin;
import com.zaltavik.account.ALYLoginListener;
import com.zaltavik.analysis.component.monitor.ComponentManager;
import com.zaltavik.analysis.controller.AnalyticsController;
import com.zaltavik.stubs.StubServer;
import com.zaltavik.stubs.StubServer.Request;
import com.zaltavik.testing.Sdk;
import com.zaltavik.zflog.ZFLogReportTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {

	private static final String TRACE = "https://account.example/v1.0/account/trace";

	/** What the app's login listener heard: "ok type" or "fail type message". */
	private final LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<>();

	@Before
	public void setUp() {
		// Must come before the listener is set, because reset clears ALYLogin's loginListener
		// field.
		Sdk.reset();
		ALYLogin.setLoginListener(new ALYLoginListener() {
			public void onSuccess(String type) {
				heard.add("ok " + type);
			}

			public void onFail(String type, String message) {
				heard.add("fail " + type + " " + message);
			}
		});
	}

	@After
	public void settle() {
		Sdk.settle();
	}

	private String next() throws InterruptedException {
		// Returns null after 20 s without a callback, so a missing callback fails the assertion
		// instead of hanging the test.
		return heard.poll(20, TimeUnit.SECONDS);
	}

	/** The logins sent so far, by type; each login's form is the decrypted body. */
	private static Map<String, Request> byType(int count) throws InterruptedException {
		List<Request> got = StubServer.await(TRACE, count, 20000);
		assertEquals(count, got.size());
		Map<String, Request> map = new HashMap<>();
		for (Request r : got) {
			assertEquals("POST", r.method);
			// Keyed by the form's "type", so two logins of one type would collapse into one entry;
			// each test sends at most one login per type.
			map.put(r.param("type"), r);
		}
		return map;
	}

	private static void awaitHandler(AnalyticsController controller) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The latch counts down only once every task posted earlier to this handler has run, so
		// the preceding login call has been handled.
		controller.getHandler().post(done::countDown);
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}

	private static Object field(Object target, String name) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	private static long events(String type, String result) {
		// Every stored event has params, because the events endpoint rejects a batch with any
		// event lacking them; result "1" marks a successful login and "0" a failed send.
		return StubServer.events().stream().filter(e -> "account_login".equals(e.optString("event"))
				&& type.equals(e.optJSONObject("params").optString("name"))
				&& result.equals(e.optJSONObject("params").optString("result"))).count();
	}

	@Test
	public void everyLoginKindReachesServerWithItsSlots() throws Exception {
		AnalyticsController controller = Sdk.start(null);
		LoginManager manager = LoginManager.getInstance();
		Map<String, String> extra = new HashMap<>();
		extra.put("level", "7");
		// The entry with an empty key must not reach the server, as asserted below.
		extra.put("", "dropped");

		// A login with an empty type is expected to send nothing: seven calls, but only six
		// requests are awaited.
		manager.commonLogin("", "acc-0", "tok-0");
		manager.guestLogin("guest-1");
		manager.commonLogin("twitch", "acc-2", "tok-2");
		manager.loginWithParams("wechat", "acc-3", "open-3", "union-3", extra);
		manager.facebookLogin("fbtoken-4", "open-4", "fbkey-4");
		manager.loginByType("steam", "acc-5");
		manager.portalLogin("portal-6", "tok-6");

		Map<String, Request> sent = byType(6);
		// Each row gives the type, the expected account and the expected extra; e.g.
		// loginByType("steam", "acc-5") arrives as type custom with account "steam" and extra
		// "acc-5", and a guest login has an empty extra.
		String[][] slots = {{"guest", "guest-1", ""}, {"twitch", "acc-2", "tok-2"}, {"wechat", "acc-3", "union-3"},
				{"facebook", "fbtoken-4", "fbkey-4"}, {"custom", "steam", "acc-5"}, {"portal", "portal-6", "tok-6"}};
		for (String[] slot : slots) {
			Request r = sent.get(slot[0]);
			assertEquals(r.toString(), 200, r.status);
			assertEquals(slot[1], r.param("account"));
			assertEquals(slot[2], r.param("extra"));
			assertEquals(controller.getConfig().userId, r.param("user_id"));
			assertEquals("0.0", r.param("location"));
		}
		assertEquals("open-3", sent.get("wechat").param("account_id"));
		assertEquals("7", sent.get("wechat").param("level"));
		assertNull(sent.get("wechat").param(""));

		HashSet<String> ok = new HashSet<>();
		for (int i = 0; i < 6; i++) {
			// Callbacks may arrive in any order, so they are compared as a set.
			ok.add(next());
		}
		assertEquals(Set.of("ok guest", "ok twitch", "ok wechat", "ok facebook", "ok custom", "ok portal"), ok);
		// the login results reach the event table and its upload
		for (String[] slot : slots) {
			// Sdk.await moves the clock on so the batched event upload can run.
			Sdk.await(() -> events(slot[0], "1") == 1);
		}
		// Exactly six requests: no login was retried or sent twice.
		assertEquals(6, StubServer.received(TRACE).size());
	}

	@Test
	public void errorAnswerIsRetried() throws Exception {
		Sdk.start(null);
		// Only the first two posts are answered with 500; the third succeeds.
		StubServer.failNext(TRACE, 2, 500);

		LoginManager.getInstance().portalLogin("portal-1", "tok-1");
		// The failure message starts with the HTTP status, a colon and the JSON answer.
		assertTrue(next().startsWith("fail portal 500:{"));
		assertTrue(next().startsWith("fail portal 500:{"));
		assertEquals("ok portal", next());
		assertEquals(3, StubServer.received(TRACE).size());
		assertEquals("portal-1", StubServer.received(TRACE).get(2).param("account"));
	}

	@Test
	public void loginGivesUpAfterRetryLimit() throws Exception {
		Sdk.start(null);
		// Every login request is answered with 500 from here on.
		StubServer.setFailing(TRACE, 500);

		LoginManager.getInstance().guestLogin("guest-1");
		// Five sends fail, and each failure reaches the listener.
		for (int i = 0; i < 5; i++) {
			assertTrue(next().startsWith("fail guest 500:{"));
		}
		// given up: it no longer waits for the network either
		List<?> callbacks = (List<?>) field(ComponentManager.getInstance(), "callbacks");
		Sdk.await(() -> callbacks.stream().noneMatch(c -> c.getClass().getName().contains("LoginRequest")));
		assertEquals(5, StubServer.received(TRACE).size());
		assertNull(heard.poll());
		// one failure event for each failed send, the last one for giving up
		Sdk.await(() -> events("guest", "0") == 5);
		assertEquals(0, events("guest", "1"));
	}

	@Test
	public void loginReplacedWhileOfflineIsNotSentOnReconnect() throws Exception {
		AnalyticsController controller = Sdk.start(null);
		ZFLogReportTest.network(false);
		LoginManager.getInstance().portalLogin("portal-1", "tok-1");
		// Waiting for the handler makes sure the first login is queued before the second one
		// replaces it.
		awaitHandler(controller);
		LoginManager.getInstance().portalLogin("portal-2", "tok-2");
		awaitHandler(controller);
		ZFLogReportTest.network(true);
		assertEquals("ok portal", next());
		// Waits up to 1.5 s for a second request; only the replacing login may arrive.
		assertEquals(1, StubServer.await(TRACE, 2, 1500).size());
		assertEquals("portal-2", StubServer.received(TRACE).get(0).param("account"));
	}

	@Test
	public void pendingLoginWaitsForUserIdAndKeepsItsCredentials() throws Exception {
		// The user id endpoint refuses requests, so the login cannot be sent yet.
		AnalyticsController controller = ZFLogReportTest.startWithoutUserId();
		LoginManager manager = LoginManager.getInstance();

		manager.portalLogin("portal-1", "tok-1");
		awaitHandler(controller);
		ZFLogReportTest.awaitUserIdSettled(controller);
		// Status 0 lets the user id endpoint answer again; the next settle waits for the retried
		// request.
		StubServer.setFailing(ZFLogReportTest.USER_ID, 0);
		ZFLogReportTest.awaitUserIdSettled(controller);
		// The user id has now arrived, but the waiting login is still not sent.
		assertTrue(StubServer.received(TRACE).isEmpty());

		// a second portal login while the first waits re-sends the first one
		manager.portalLogin("portal-2", "tok-2");
		assertEquals("ok portal", next());
		Request login = byType(1).get("portal");
		// The request carries the first login's credentials, not the second's.
		assertEquals("portal-1", login.param("account"));
		assertEquals("tok-1", login.param("extra"));
		assertEquals(controller.getConfig().userId, login.param("user_id"));
		assertEquals(1, StubServer.received(TRACE).size());
	}
}
