package com.calsario.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.zaltavik.analysis.basicdata.ResponseCallback;
import com.zaltavik.analysis.controller.AnalyticsConfig;
import com.zaltavik.analysis.controller.AnalyticsController;
import com.zaltavik.analysis.sdk.api.SdkRegistry;
import com.zaltavik.analysis.strings.ApiNames;
import com.zaltavik.analysis.utils.prefs.PrefsStore;
import com.zaltavik.stubs.StubServer;
import com.zaltavik.testing.Sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ReferrerManagerTest {

	private static final String INSTALL = "https://stat.vendor.example/install";
	// example/assets/install_config.json, which the Robolectric app ships as its asset
	private static final String CONFIG_REFERRER = "utm_source=example_app&utm_medium=banner&referrer_extra=launch";

	@Before
	public void setUp() {
		Sdk.reset();
	}

	@After
	public void settle() {
		Sdk.settle();
	}

	/** The settings the app makes before init (as the example app does). */
	private static void appConfig() {
		AnalyticsConfig config = AnalyticsController.getInstance().getConfig();
		config.productId = "1001";
		config.channel = "google_play";
		config.platformId = 2;
	}

	private static boolean sent() {
		return "1".equals(PrefsStore.getString(ApiNames.KEY_SEND_INSTALL_FLAG));
	}

	/** Starts the SDK with the install already marked sent, so that init sends none of its own. */
	private static AnalyticsController startQuiet() {
		PrefsStore.init(Sdk.context());
		PrefsStore.putString(ApiNames.KEY_SEND_INSTALL_FLAG, "1");
		appConfig();
		return Sdk.start(null);
	}

	/** The params a fresh install request builds from the stored referrer and track flag. */
	private static Map<String, String> build(String referrer, String track) {
		PrefsStore.putString(ApiNames.PREF_REFERRER, referrer);
		PrefsStore.putString(ApiNames.PREF_TRACK, track);
		return new InstallParams().buildParams();
	}

	@Test
	public void initLoadsConfigAndSendsInstallOnce() throws Exception {
		appConfig();
		AnalyticsController controller = Sdk.start(null);
		List<StubServer.Request> got = StubServer.await(INSTALL, 1, 20000);
		assertEquals(1, got.size());
		StubServer.Request install = got.get(0);
		assertEquals("POST", install.method);
		assertEquals(200, install.status);
		assertEquals("1001", install.param("pdtid"));
		assertEquals(controller.getConfig().userId, install.param("uid"));
		assertEquals("2", install.param("platid"));
		assertEquals("google_play", install.param("channel"));
		assertEquals("com.zaltavik.example", install.param("package_name"));
		// the referrer stored from the config's promotion entry, sent as its key/value pairs
		assertEquals("example_app", install.param("utm_source"));
		assertEquals("banner", install.param("utm_medium"));
		assertEquals("launch", install.param("referrer_extra"));
		assertEquals("unkown", install.param("source"));
		assertEquals("organic", install.param("source_type"));
		assertEquals(CONFIG_REFERRER, ReferrerManager.getReferrer());
		assertEquals("example_ad", ReferrerManager.getReferrerAd());
		assertTrue(ReferrerManager.isApkPromotion());
		Sdk.await(ReferrerManagerTest::sent);
		assertEquals("unkown,,launch", URLDecoder.decode(PrefsStore.getString(ApiNames.PREF_LAST_SOURCE), "UTF-8"));

		// once sent, loadConfig is skipped and a later start sends nothing more
		PrefsStore.putString(ApiNames.KEY_APK_PROMOTION, "0");
		SdkRegistry.notifyInited();
		assertFalse(ReferrerManager.isApkPromotion());
		assertEquals(1, StubServer.await(INSTALL, 2, 1500).size());
	}

	@Test
	public void failedAnswerLeavesInstallUnsent() throws Exception {
		StubServer.failNext(INSTALL, 1, 500);
		appConfig();
		Sdk.start(null);
		assertEquals(500, StubServer.await(INSTALL, 1, 20000).get(0).status);
		// nothing sends again by itself, and the flag stays unset
		assertEquals(1, StubServer.await(INSTALL, 2, 1000).size());
		assertFalse(sent());
		// the next start's send goes out again and its 200 marks the install sent
		ReferrerManager.sendInstall();
		assertEquals(200, StubServer.await(INSTALL, 2, 20000).get(1).status);
		Sdk.await(ReferrerManagerTest::sent);
	}

	@Test
	public void missingProductIdOrUserIdSendsNothing() throws Exception {
		AnalyticsController controller = startQuiet();
		AtomicInteger answers = new AtomicInteger();
		ResponseCallback callback = new ResponseCallback() {
			@Override
			public void onResponse(String response, int code) {
				answers.incrementAndGet();
			}

			@Override
			public void onError(String response, int code) {
				answers.incrementAndGet();
			}
		};
		controller.getConfig().productId = null;
		InstallParams noProduct = new InstallParams();
		noProduct.setCallback(callback);
		noProduct.restart();
		Sdk.await(() -> !noProduct.isRunning());

		controller.getConfig().productId = "1001";
		controller.getConfig().userId = null;
		InstallParams noUser = new InstallParams();
		noUser.setCallback(callback);
		noUser.restart();
		Sdk.await(() -> !noUser.isRunning());

		assertTrue(StubServer.received(INSTALL).isEmpty());
		assertEquals(0, answers.get());
	}

	@Test
	public void referrerListWithAndWithoutSourceKey() {
		startQuiet();
		// stored URL-encoded; an entry that is not key=value is left out
		Map<String, String> p = build("source%3Dfb%26utm_source%3Dads%26referrer_extra%3Dx%26bad", "");
		assertEquals("fb", p.get("source"));
		assertEquals("ads", p.get("utm_source"));
		assertEquals("organic", p.get("source_type"));
		assertFalse(p.containsKey("bad"));
		assertEquals("fb,,x", URLDecoder.decode(PrefsStore.getString(ApiNames.PREF_LAST_SOURCE)));

		p = build("utm_source=ads&utm_medium=cpc", "1");
		assertEquals("unkown", p.get("source"));
		assertEquals("track_promotion", p.get("source_type"));
		assertFalse(p.containsKey("referrer_extra"));
		assertEquals("unkown,,", URLDecoder.decode(PrefsStore.getString(ApiNames.PREF_LAST_SOURCE)));
	}

	@Test
	public void notSetSourceAndTagFollowTrackFlag() {
		startQuiet();
		// both unset (each spelling, after the referrer is URL-decoded): the track flag decides the source
		Map<String, String> p = build("source=fb&utm_source=(not%20set)&utm_medium=%2528not%2520set%2529", "");
		assertEquals("organic", p.get("source"));
		assertEquals("organic", p.get("source_type"));
		p = build("source=fb&utm_source=(not%2520set)&utm_medium=(not%2Bset)", "1");
		assertEquals("track", p.get("source"));
		assertEquals("track", p.get("source_type"));
		// only one of them unset: the referrer's own source stays
		p = build("source=fb&utm_source=(not set)&utm_medium=cpc", "1");
		assertEquals("fb", p.get("source"));
		assertEquals("track_promotion", p.get("source_type"));
	}

	@Test
	public void noReferrerTrackOnOffAndPromotion() {
		AnalyticsController controller = startQuiet();
		// an APK promotion with no source stored sends the default one, the channel and a token of
		// user id and channel that the codec key reverses
		PrefsStore.putString(ApiNames.KEY_APK_PROMOTION, "1");
		Map<String, String> p = build("", "1");
		assertEquals("promotion", p.get("source"));
		assertEquals("track_promotion", p.get("source_type"));
		assertEquals("google_play", p.get("promotion_channel"));
		byte[] token = Base64.decode(p.get("promotion_token"), Base64.NO_WRAP);
		byte[] key = ApiNames.CODEC_KEY.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < token.length; i++) {
			token[i] ^= key[i % key.length];
		}
		assertEquals(controller.getConfig().userId + "_google_play", new String(token, StandardCharsets.UTF_8));
		// a first send stores its source; a later one without a referrer sends it as the promotion's
		build("source=fb_ads&referrer_extra=z", "");
		p = build("", "");
		assertEquals("fb_ads", p.get("source"));
		assertEquals("organic", p.get("source_type"));
		assertEquals("fb_ads,google_play,", URLDecoder.decode(PrefsStore.getString(ApiNames.PREF_LAST_SOURCE)));

		PrefsStore.putString(ApiNames.KEY_APK_PROMOTION, "0");
		p = build("", "");
		assertEquals("organic", p.get("source"));
		assertEquals("organic", p.get("source_type"));
		assertFalse(p.containsKey("promotion_token"));
		p = build("", "1");
		assertEquals("track", p.get("source"));
		assertEquals("track", p.get("source_type"));
	}
}
