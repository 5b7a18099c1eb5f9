/*
 * Tests ZFLogReport's static report calls end to end: each report should reach the stub server's
 * report endpoint as a GET, and its outcome is heard through a Heard object registered as both
 * outer listener and report listener. The helpers fake connectivity changes with a broadcast
 * (network), hold back or release the user id (startWithoutUserId, awaitUserIdSettled), and read
 * LogReporter's private pending-request list by reflection (queued). network, startWithoutUserId,
 * awaitUserIdSettled and USER_ID are public because LoginManagerTest uses them too. Each test
 * starts with Sdk.reset and ends with Sdk.settle.
 */
package com.zaltavik.zflog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.zaltavik.analysis.basicdata.BaseRequest;
import com.zaltavik.analysis.controller.AnalyticsController;
import com.zaltavik.analysis.utils.DeviceExtras;
import com.zaltavik.ext.ZFReporterOuterListener;
import com.zaltavik.report.LogReporter;
import com.zaltavik.stubs.StubServer;
import com.zaltavik.stubs.StubServer.Request;
import com.zaltavik.testing.Sdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ZFLogReportTest {

	static final String REPORT = "https://ssl08.reports.example/p/ggdirect";
	public static final String USER_ID = "https://api.analysis.example/v1/user/id";

	/** What the outer listener heard ("ok" or "fail: " and the message) and the report notices ("tag: text"). */
	static final class Heard implements ZFReporterOuterListener, ZFReportListener {
		/**
		 * Blocking, so that next() can wait for a callback made on an SDK thread.
		 */
		final LinkedBlockingQueue<String> outcomes = new LinkedBlockingQueue<>();
		/**
		 * Copy-on-write, so count() can stream the notices while an SDK thread appends to them.
		 */
		final List<String> notices = new CopyOnWriteArrayList<>();

		public void onSuccess() {
			outcomes.add("ok");
		}

		public void onFail(String message) {
			outcomes.add("fail: " + message);
		}

		public void onReport(String tag, String message) {
			notices.add(tag + ": " + message);
		}

		String next() throws InterruptedException {
			// Returns null after 20 s without an outcome, so a missing outcome fails the
			// assertion.
			return outcomes.poll(20, TimeUnit.SECONDS);
		}

		long count(String prefix) {
			return notices.stream().filter(n -> n.startsWith(prefix)).count();
		}
	}

	@Before
	public void setUp() {
		Sdk.reset();
	}

	@After
	public void settle() {
		Sdk.settle();
	}

	private static Heard listen() {
		Heard heard = new Heard();
		// Both listeners are set again in each test, because Sdk.reset clears the outer listener.
		ZFLogReport.setOuterListener(heard);
		ZFLogReport.setReportListener(heard);
		return heard;
	}

	private static Request sent(int count) throws InterruptedException {
		List<Request> got = StubServer.await(REPORT, count, 20000);
		assertEquals(count, got.size());
		// Returns the latest request; e.g. sent(2) waits for two requests and returns the second.
		return got.get(count - 1);
	}

	/** The network goes down or comes back, as the system tells ComponentManager. */
	public static void network(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) Sdk.context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means offline; the broadcast is what tells ComponentManager of the
		// change.
		shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		Sdk.context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Runs the main looper so that receivers on it have seen the change before this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Object field(Object target, String name) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	/** Init as an app does, with the user id refused by the server until told otherwise. */
	public static AnalyticsController startWithoutUserId() {
		StubServer.setFailing(USER_ID, 500);
		AnalyticsController controller = AnalyticsController.getInstance();
		// Calls init directly rather than Sdk.start, which would wait for a user id that never
		// comes.
		controller.init(Sdk.context(), Sdk.APP_ID, Sdk.APP_KEY, false, null);
		awaitUserIdSettled(controller);
		return controller;
	}

	/** Waits until a user id request was answered and none is under way. */
	public static void awaitUserIdSettled(AnalyticsController controller) {
		// A timeout of 0 only checks for a user id request without waiting; the && order keeps
		// userIdRequestRunning from being read before userDataLayer exists.
		Sdk.await(() -> !StubServer.await(USER_ID, 1, 0).isEmpty() && field(controller, "userDataLayer") != null
				&& !(Boolean) field(field(controller, "userDataLayer"), "userIdRequestRunning"));
	}

	@SuppressWarnings("unchecked")
	private static List<BaseRequest> queued() throws Exception {
		// The live list, so later reads see requests being added and removed.
		return (List<BaseRequest>) field(LogReporter.getInstance(), "requests");
	}

	private static void awaitSendOver() throws Exception {
		// Reads the first queued request, so it is called only right after a report was queued and
		// is still pending.
		Sdk.await(() -> !queued().get(0).isRunning());
	}

	@Test
	public void reportReachesServerAndListenersHearTheOutcome() throws Exception {
		AnalyticsController controller = Sdk.start(null);
		Heard heard = listen();

		assertTrue(ZFLogReport.logReport("level", "start", "1"));
		Request report = sent(1);
		assertEquals("GET", report.method);
		assertEquals("level", report.param("category"));
		assertEquals(controller.getConfig().userId, report.param("user_id"));
		// The version sent is fixed.
		assertEquals("4.1.1.2", report.param("log_version"));
		assertEquals(Sdk.context().getPackageName(), report.param("package_name"));
		assertTrue(report.param("device_info").startsWith("{\"device_id\":"));
		// These keys must be present, though their values may be empty.
		assertTrue(report.params.containsKey("guid") && report.params.containsKey("referrer") && report.params.containsKey("drmid"));
		assertEquals("ok", heard.next());
		Sdk.await(() -> heard.count("report_result: ") == 1);
		// The first notice is a summary of the request count.
		assertTrue(heard.notices.get(0).startsWith("report_summary: requests :1;"));
		assertEquals(1, heard.count("report_start: logReportRequest() start"));
		// A request leaves the queue once it has been answered successfully.
		Sdk.await(() -> queued().isEmpty());

		// an answer whose message is not "ok" goes to onFail with the answer
		StubServer.failNext(REPORT, 1, 200);
		assertTrue(ZFLogReport.logReport("level", "end", "2"));
		sent(2);
		String failed = heard.next();
		assertTrue(failed, failed.startsWith("fail: {") && failed.contains("stub told to fail"));
	}

	@Test
	public void eachReporterPathSendsItsReportAndExtrasAsJson() throws Exception {
		Sdk.start(null);
		HashMap<String, String> extras = new HashMap<>();
		extras.put("level", "3");
		extras.put("coins", "120");

		// one overload for each LogReporter method that logReport(category, action, label) does not reach
		assertTrue(ZFLogReport.logReportWithServer("c2", "a2", "l2", "u2"));
		assertTrue(ZFLogReport.logReportWithExtraMap("c3", "a3", "l3", extras));
		assertTrue(ZFLogReport.logReportWithServerAndExtraMap("c4", "a4", "l4", "u4", extras));
		// the deprecated overloads leave the game id out
		assertTrue(ZFLogReport.logReportWithServer(Sdk.context(), "g5", "c5", "a5", "l5"));
		assertTrue(ZFLogReport.logReport(Sdk.context(), "g6", "c6", "a6"));

		HashMap<String, Request> byCategory = new HashMap<>();
		for (Request r : StubServer.await(REPORT, 5, 20000)) {
			assertEquals(r.toString(), 200, r.status);
			byCategory.put(r.param("category"), r);
		}
		assertEquals(5, byCategory.size());
		assertEquals("a2", byCategory.get("c2").param("action"));
		assertEquals("a5", byCategory.get("c5").param("action"));
		// For this overload the fourth argument arrives as app_id.
		assertEquals("a6", byCategory.get("c6").param("app_id"));
		assertEquals("a4", byCategory.get("c4").param("action"));
		JSONObject sentExtras = new JSONObject(byCategory.get("c3").param("extra"));
		assertEquals("3", sentExtras.getString("level"));
		assertEquals("120", sentExtras.getString("coins"));
		// Both extras entries are sent as JSON.
		assertEquals(2, new JSONObject(byCategory.get("c4").param("extra")).length());
	}

	@Test
	public void callsBeforeInitReturnFalse() {
		// Nothing was initialised in this test, so every call returns false and no notice is
		// heard.
		Heard heard = listen();
		assertFalse(ZFLogReport.logReport("c", "a", "l"));
		assertFalse(ZFLogReport.logReportWithServer("c", "a", "l", "u"));
		assertFalse(ZFLogReport.logReportWithExtraMap("c", "a", "l", new HashMap<>()));
		assertFalse(ZFLogReport.logReportWithServerAndExtraMap("c", "a", "l", "u", new HashMap<>()));
		// The Context overloads also return false with a null Context before init.
		assertFalse(ZFLogReport.logReport(null, "g", "c", "a", "l"));
		assertFalse(ZFLogReport.logReportWithServer(null, "g", "c", "a", "l"));
		assertFalse(ZFLogReport.logReport(null, "g", "c", "a"));
		assertTrue(heard.notices.isEmpty());
	}

	@Test
	public void reportWaitingForUserIdIsSentOnceItArrives() throws Exception {
		AnalyticsController controller = startWithoutUserId();
		StubServer.setFailing(USER_ID, 0);
		awaitUserIdSettled(controller);
		Heard heard = listen();

		assertTrue(ZFLogReport.logReport("level", "start", "1"));
		Request report = sent(1);
		// The user id is the one the stub server derives from the device uid.
		assertEquals(StubServer.userIdFor(DeviceExtras.getDeviceUid(Sdk.context())), report.param("user_id"));
		assertEquals(controller.getConfig().userId, report.param("user_id"));
		assertEquals("ok", heard.next());
	}

	@Test
	public void reportThatGotNoAnswerIsSentWhenNetworkComesBack() throws Exception {
		Sdk.start(null);
		Heard heard = listen();
		// Stopping the server leaves the report without an answer, so it stays queued.
		StubServer.stop();

		assertTrue(ZFLogReport.logReport("level", "start", "1"));
		awaitSendOver();
		assertEquals(1, queued().size());
		StubServer.start();
		// The network must go down and come back: the reconnect triggers the resend.
		network(false);
		network(true);
		assertEquals("level", sent(1).param("category"));
		assertEquals("ok", heard.next());
		Sdk.await(() -> queued().isEmpty());
	}

	@Test
	public void reportGivesUpAfterRetryLimit() throws Exception {
		Sdk.start(null);
		Heard heard = listen();
		StubServer.stop();

		assertTrue(ZFLogReport.logReport("level", "start", "1"));
		// Three reconnects plus the first attempt make four sends, each noticed by report_start.
		for (int resend = 1; resend <= 3; resend++) {
			awaitSendOver();
			network(false);
			network(true);
		}
		awaitSendOver();
		assertEquals(4, heard.count("report_start: logReportRequest() start"));
		assertEquals(1, queued().size());

		// The fourth reconnect hits the retry limit: the report fails with max retry without
		// another send.
		network(false);
		network(true);
		assertEquals("fail: {\"message\":\"max retry\"}", heard.next());
		assertTrue(queued().isEmpty());
		assertEquals(1, heard.count("report_result: result: {\"message\":\"max retry\"}"));
		StubServer.start();
		network(false);
		network(true);
		// After giving up, a running server and a reconnect bring no fifth send.
		assertEquals(4, heard.count("report_start: logReportRequest() start"));
	}
}
