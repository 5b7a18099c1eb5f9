/*
 * Robolectric tests of the SDK's user-data requests, each run against the stub server after
 * Sdk.reset and ending with Sdk.settle. A test starts the SDK with a fixed product id and triggers
 * a request through an AnalyticsController setter or a request object. It then checks both what
 * the stub server received (method, params, body, status) and what the app's listener heard, in
 * order, through the Heard queue. The tests cover conversion data, the pay, ad and dl layers, A/B
 * tests, device and extra info, identifiers, retries, and the wait for the user id.
 */
package com.zaltavik.analysis.basicdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import com.zaltavik.analysis.basicdata.abtest.AbParamsTask;
import com.zaltavik.analysis.basicdata.abtest.UserAbTestDataListener;
import com.zaltavik.analysis.basicdata.conversion.AFConversionDataResultListener;
import com.zaltavik.analysis.basicdata.payuserlayer.PayUserLayerDataListener;
import com.zaltavik.analysis.basicdata.payuserlayer.PayUserLayerRequest;
import com.zaltavik.analysis.basicdata.request.AfidRequest;
import com.zaltavik.analysis.basicdata.useradlayer.UserAdLayerDataListener;
import com.zaltavik.analysis.basicdata.userdllayer.UserDlLayerDataListener;
import com.zaltavik.analysis.controller.AnalyticsController;
import com.zaltavik.analysis.network.urls.UrlConfig;
import com.zaltavik.analysis.strings.ApiNames;
import com.zaltavik.analysis.utils.DeviceExtras;
import com.zaltavik.analysis.utils.prefs.PrefsStore;
import com.zaltavik.stubs.StubServer;
import com.zaltavik.stubs.StubServer.Request;
import com.zaltavik.testing.Sdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class UserDataLayerTest {

	private static final String PRODUCT_ID = "1001";
	/**
	 * Read once when the class loads; every test compares the stub server's records against these
	 * same strings.
	 */
	private static final String CONVERSION = UrlConfig.getConversionUrl();
	private static final String PAY = UrlConfig.getPayUserLayerUrl();
	private static final String AD = UrlConfig.getUserAdLayerUrl();
	private static final String DL = UrlConfig.getUserDlLayerUrl();
	private static final String AB = UrlConfig.getAbTestUrl();
	private static final String DEVICE = UrlConfig.getDeviceInfoUrl();
	private static final String EXTRA = UrlConfig.getExtraInfoUrl();
	private static final String AFID = UrlConfig.getAfidUrl();

	/** What the app's listeners heard, in order: the answer, or "fail: " and the message. */
	private static final class Heard implements AFConversionDataResultListener, PayUserLayerDataListener,
			UserAdLayerDataListener, UserDlLayerDataListener, UserAbTestDataListener {
		/**
		 * A thread-safe queue, so answers added by the SDK's callbacks and read by the test thread
		 * need no extra locking; next waits until one is queued and takes the oldest.
		 */
		final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();

		public void onSuccess(String json) {
			answers.add(json);
		}

		public void onFail(String error) {
			// The prefix lets a test tell a failure from a JSON answer by the string alone, e.g.
			// "fail: code 500".
			answers.add("fail: " + error);
		}

		String next() {
			Sdk.await(() -> !answers.isEmpty());
			return answers.poll();
		}

		JSONObject data() throws Exception {
			// Throws if the answer was a failure string, since "fail: ..." is not JSON, so a
			// failed request fails the test right here.
			return new JSONObject(next()).getJSONObject("data");
		}
	}

	private final Heard heard = new Heard();

	@Before
	public void setUp() {
		Sdk.reset();
	}

	@After
	public void settle() {
		Sdk.settle();
	}

	private static AnalyticsController start() {
		// Set before Sdk.start so the config holds it for every request the start triggers; the
		// conversion and afid requests are checked to carry it.
		AnalyticsController.getInstance().getConfig().productId = PRODUCT_ID;
		return Sdk.start(null);
	}

	private static Request one(String url) throws Exception {
		// Returns the first recorded request to url once at least one is there, waiting as long as
		// 20000 allows.
		return StubServer.await(url, 1, 20000).get(0);
	}

	/** Waits for count answered requests to url that carry this test's user id (an earlier test's may still arrive). */
	private static List<Request> mine(String url, int count) throws Exception {
		// Read when called, after start, so the filter uses the user id this test's SDK got;
		// r.answer != null keeps only requests the stub server has already answered.
		String userId = AnalyticsController.getInstance().getConfig().userId;
		Callable<List<Request>> list = () -> StubServer.received(url).stream()
				.filter(r -> r.answer != null && userId.equals(r.param("token"))).collect(Collectors.toList());
		// The list is rebuilt on each poll, because new requests keep arriving.
		Sdk.await(() -> list.call().size() >= count);
		return list.call();
	}

	@Test
	public void conversionDataIsSentAsBodyAndAnswered() throws Exception {
		AnalyticsController sdk = start();
		// Calls with an empty map first, so the empty map and a later valid map are both checked
		// in one run.
		sdk.setConversionData(new HashMap<>(), heard);
		Map<String, Object> data = new HashMap<>();
		data.put("media_source", "net_a");
		data.put("campaign", "c1");
		sdk.setConversionData(data, heard);
		// The first answer heard must be the JSON one for the second call; a failure string heard
		// first would make data() throw.
		JSONObject answer = heard.data();
		assertEquals("Non-organic", answer.getString("af_status"));
		assertEquals("c1", answer.getString("campaign"));

		List<Request> sent = StubServer.received(CONVERSION);
		assertEquals("the empty map is refused", 1, sent.size());
		assertEquals("POST", sent.get(0).method);
		// The conversion map travels as the JSON request body, while the product id and token
		// travel as URL params.
		assertEquals("net_a", new JSONObject(sent.get(0).body).getString("media_source"));
		assertEquals(PRODUCT_ID, sent.get(0).param("product_id"));
		assertEquals(sdk.getConfig().token, sent.get(0).param("token"));
	}

	@Test
	public void userLayersAreAskedAndAnswered() throws Exception {
		AnalyticsController sdk = start();
		sdk.setPayUserLayerDataListener(heard);
		assertTrue(heard.data().has("PAY_USER_LAYER_OUT_V1"));
		assertEquals("the server accepted the sign", 200, StubServer.received(PAY).get(0).status);

		sdk.setUserAdLayerDataListener(heard);
		assertTrue(heard.data().has("adLayer"));
		Request ad = StubServer.received(AD).get(0);
		assertEquals(sdk.getConfig().userId, ad.param("token"));
		assertEquals(DeviceExtras.getDeviceUid(Sdk.context()), ad.param("device_uid"));

		sdk.setUserDlLayerData(Collections.singletonMap("level", 12), heard);
		assertEquals(1, heard.data().getInt("keys"));
		assertEquals(12, new JSONObject(StubServer.received(DL).get(0).body).getInt("level"));
	}

	@Test
	public void abTestAnswersListenerAndBecomesTheAbOfLaterRequests() throws Exception {
		// Listeners set before init are answered once the SDK can, not thrown at the app.
		Heard early = new Heard();
		AnalyticsController.getInstance().setUserAbTestDataListener(early);
		AnalyticsController.getInstance().setConversionDataJson("{}", early);
		AnalyticsController.getInstance().setUserDlLayerDataJson("{}", early);
		AnalyticsController sdk = start();
		// One answer for each of the three listeners given before init; their order is not
		// checked.
		for (int i = 0; i < 3; i++) {
			early.next();
		}
		sdk.setUserAbTestDataListener(heard);
		String ab = new JSONObject(heard.next()).getString("ab");
		assertTrue(ab.matches("[AB]"));
		// The A/B answer is also kept in BasicData.abValue, which later requests send as their ab
		// param.
		assertEquals(ab, BasicData.abValue);

		sdk.setUserAdLayerDataListener(heard);
		heard.next();
		assertEquals(ab, StubServer.received(AD).get(0).param("ab"));
	}

	@Test
	public void loadSendsDeviceAndExtraInfoOnceUserIdIsKnown() throws Exception {
		start();
		// Both carry the user id as their token: sent once it was known.
		Request device = mine(DEVICE, 1).get(0);
		Request extra = mine(EXTRA, 1).get(0);
		assertEquals("the server decrypted the device block", 200, device.status);
		// decrypted holds the block the stub server decrypted from the request; its keys are the
		// ApiNames constants.
		JSONObject block = new JSONObject(device.decrypted);
		assertEquals(Build.BRAND, block.getString(ApiNames.KEY_BRAND));
		assertEquals(DeviceExtras.getAndroidId(), block.getString(ApiNames.KEY_ANDROID_ID));

		assertEquals(Sdk.APP_KEY, extra.param("app_key"));
	}

	@Test
	public void identifiersReachTheServer() throws Exception {
		AnalyticsController sdk = start();
		sdk.setDeviceUid("app-device-uid");
		sdk.setFirebaseId("fb-1");
		Request firebase = one(UrlConfig.getFirebaseIdUrl());
		assertEquals(200, firebase.status);
		assertEquals("fb-1", firebase.param("firebaseId"));
		assertEquals("app-device-uid", firebase.param("device_uid"));
		assertEquals(sdk.getConfig().userId, firebase.param("token"));

		sdk.setAFid("af-1");
		Request afid = one(AFID);
		assertEquals(200, afid.status);
		assertEquals("af-1", afid.param("afid"));
		assertEquals(PRODUCT_ID, afid.param("pid"));
		// stored once answered
		Sdk.await(() -> "af-1".equals(PrefsStore.getString(ApiNames.PREF_AFID)));
	}

	@Test
	public void afidIsSentOnlyWhenItDiffersFromTheStoredOne() throws Exception {
		PrefsStore.init(Sdk.context());
		PrefsStore.putString(ApiNames.PREF_AFID, "af-0");
		AnalyticsController sdk = start();
		// af-0 equals the stored afid and "" is empty; the count of 4 below expects neither of
		// these two calls to send anything.
		sdk.setAFid("af-0");
		sdk.setAFid("");
		// An afid the server never took is still new.
		StubServer.failNext(AFID, 4, 500);
		sdk.setAFid("af-1");
		assertEquals(4, StubServer.await(AFID, 4, 20000).size());
		// Sent again because the stored afid is still af-0; this fifth request succeeds and stores
		// af-1.
		sdk.setAFid("af-1");
		assertEquals("af-1", StubServer.await(AFID, 5, 20000).get(4).param("afid"));
		Sdk.await(() -> "af-1".equals(PrefsStore.getString(ApiNames.PREF_AFID)));
		sdk.setAFid("af-1");
		sdk.setAFid("af-2");
		// Waits up to 2000 for a seventh request that must not come: the repeated af-1 matches the
		// stored value, so only af-2 is sent, as the sixth.
		List<Request> sent = StubServer.await(AFID, 7, 2000);
		assertEquals(6, sent.size());
		assertEquals("af-2", sent.get(5).param("afid"));
		Sdk.await(() -> "af-2".equals(PrefsStore.getString(ApiNames.PREF_AFID)));
	}

	@Test
	public void failedRequestsRetryThenGiveUpToTheListener() throws Exception {
		// A failing status answers every request to that URL with 500 until it is set back to 0,
		// as is done for AB below.
		StubServer.setFailing(DEVICE, 500);
		StubServer.setFailing(AD, 500);
		StubServer.setFailing(AB, 500);
		AnalyticsController sdk = start();
		mine(DEVICE, 7);

		sdk.setUserAdLayerDataListener(heard);
		assertEquals("fail: code 500", heard.next());
		assertEquals("first try and three retries", 4, StubServer.received(AD).size());
		assertEquals("first try and six retries", 7, mine(DEVICE, 7).size());

		// A failed A/B request fails its listener and does not block the next one.
		sdk.setUserAbTestDataListener(heard);
		assertEquals("fail: code 500", heard.next());
		StubServer.setFailing(AB, 0);
		sdk.setUserAbTestDataListener(heard);
		assertTrue(new JSONObject(heard.next()).getString("ab").matches("[AB]"));

		// No retry while the network is down.
		ConnectivityManager cm = (ConnectivityManager) Sdk.context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clears the active network in Robolectric's ConnectivityManager shadow, so
		// getActiveNetworkInfo returns null from here on.
		shadowOf(cm).setActiveNetworkInfo(null);
		StubServer.setFailing(CONVERSION, 500);
		sdk.setConversionDataJson("{\"campaign\":\"c\"}", heard);
		assertEquals("fail: code 500", heard.next());
		assertEquals(1, StubServer.received(CONVERSION).size());
	}

	@Test
	public void aRetrySignsAfreshButResendsTheFirstDeviceInfo() throws Exception {
		// Only the first pay request and the first device request fail, so each succeeds on its
		// first retry.
		StubServer.failNext(PAY, 1, 500);
		StubServer.failNext(DEVICE, 1, 500);
		start().setPayUserLayerDataListener(heard);
		assertTrue(heard.data().has("PAY_USER_LAYER_OUT_V1"));
		List<Request> pay = StubServer.received(PAY);
		assertEquals(2, pay.size());
		assertEquals("the server accepted the new sign", 200, pay.get(1).status);
		// The nonce and sign differ between the two pay tries, which shows the retry built new
		// signing params instead of resending the first ones.
		assertNotEquals(pay.get(0).param("nonce"), pay.get(1).param("nonce"));
		assertNotEquals(pay.get(0).param("sign"), pay.get(1).param("sign"));

		List<Request> device = mine(DEVICE, 2);
		assertEquals(200, device.get(1).status);
		// Collected on the first build only: a new encryption would have a new IV.
		assertTrue("collected again", device.get(0).params.equals(device.get(1).params));
		// isDeviceInfoSaved checks PrefsStore's saved device info key, which saveDeviceInfo
		// writes.
		assertTrue(PrefsStore.isDeviceInfoSaved());
	}

	@Test
	public void requestsWaitForTheUserIdAndFailWithoutIt() throws Exception {
		// The user id URL fails from the start, so no user id is obtained anywhere in the first
		// half of the test.
		StubServer.setFailing(UrlConfig.getUserIdUrl(), 500);
		AnalyticsController sdk = AnalyticsController.getInstance();
		sdk.getConfig().productId = PRODUCT_ID;
		// Calls init directly with no SdkCallback; the wait below is on the user id request, not
		// on init finishing.
		sdk.init(Sdk.context(), Sdk.APP_ID, Sdk.APP_KEY, false, null);
		// The user data layer is made by refreshValues, which sends the first user id request.
		String uid = DeviceExtras.getDeviceUid(Sdk.context());
		Sdk.await(() -> StubServer.received(UrlConfig.getUserIdUrl()).stream().anyMatch(r -> uid.equals(r.param("device_uid"))));
		sdk.setConversionDataJson("{\"campaign\":\"c\"}", heard);
		// Code 99999 is what the listener gets when the user id request failed, and the conversion
		// request itself is never sent.
		assertTrue(heard.next().startsWith("fail: code 99999: get userid has error"));
		assertTrue(StubServer.received(CONVERSION).isEmpty());

		// Each kind of request whose user id failed can start again.
		AbParamsTask ab = new AbParamsTask();
		AfidRequest afid = new AfidRequest("af-2");
		PayUserLayerRequest pay = new PayUserLayerRequest();
		ResponseCallback told = new ResponseCallback() {
			public void onResponse(String response, int code) {
				heard.onSuccess(response);
			}

			public void onError(String error, int code) {
				heard.onFail("code " + code);
			}
		};
		ab.setListener(told);
		afid.setCallback(told);
		pay.setListener(told);
		ab.startRequest();
		afid.start();
		pay.start();
		// One failure for each request object; all three read the same string, so their order does
		// not matter.
		for (int i = 0; i < 3; i++) {
			assertEquals("fail: code 99999", heard.next());
		}
		// Lets the failed user id work finish before the server is set back to 0.
		Sdk.settle();

		StubServer.setFailing(UrlConfig.getUserIdUrl(), 0);
		sdk.setConversionDataJson("{\"campaign\":\"c\"}", heard);
		assertEquals("Organic", heard.data().getString("af_status"));
		ab.startRequest();
		afid.start();
		pay.start();
		for (int i = 0; i < 3; i++) {
			// Code 200 is read from each raw response passed to onResponse.
			assertEquals(200, new JSONObject(heard.next()).getInt("code"));
		}
		// The conversion request's time is compared below to show that a successful user id
		// request came no later than it.
		long sent = StubServer.received(CONVERSION).get(0).time;
		assertTrue(StubServer.received(UrlConfig.getUserIdUrl()).stream()
				.anyMatch(r -> r.status == 200 && uid.equals(r.param("device_uid")) && r.time <= sent));
	}
}
