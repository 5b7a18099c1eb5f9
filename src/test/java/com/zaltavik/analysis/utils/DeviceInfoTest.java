/*
 * setUp fixes every device reading through Robolectric shadows: build fields, locale and screen
 * qualifiers, time zone, telephony, a connected wifi, the package version and signature, and a
 * saved GAID. Each test then checks the values read back from DeviceInfo, DeviceExtras and
 * com.zaltavik.report.DeviceInfo. The default TimeZone is JVM-wide, so the value held in zone is
 * restored in tearDown. Sdk.reset and Sdk.settle bracket each test.
 */
package com.zaltavik.analysis.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.zaltavik.analysis.basicdata.BasicData;
import com.zaltavik.analysis.controller.AnalyticsController;
import com.zaltavik.analysis.strings.ApiNames;
import com.zaltavik.analysis.utils.prefs.PrefsStore;
import com.zaltavik.testing.Sdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebSettings;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/** utils.DeviceInfo, DeviceExtras and report.DeviceInfo give what the shadows were set to. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

	/**
	 * This is read when the test instance is built, which is before setUp changes the default, so
	 * it keeps the zone to restore.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private Context context;
	private String pkg;

	@Before
	public void setUp() throws Exception {
		Sdk.reset();
		context = Sdk.context();
		pkg = context.getPackageName();
		PrefsStore.init(context);
		// The saved GAID is what appears as open_id in the common params and as gaid and openId in
		// the header.
		PrefsStore.putString(ApiNames.PREF_GAID, "gaid-1");
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		// 360x640 dp at xhdpi (density 2.0) gives 720x1280 pixels, the expected screen_width,
		// screen_height and screen size.
		RuntimeEnvironment.setQualifiers("en-rGB-w360dp-h640dp-xhdpi");
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		// "Acme Corp" comes back as "Acme_Corp" in manufacturer and brand, with the space replaced
		// by an underscore.
		ShadowBuild.setManufacturer("Acme Corp");
		ShadowBuild.setBrand("acme");
		ShadowBuild.setModel("X1");
		ShadowBuild.setVersionRelease("15");
		ShadowBuild.setVersionIncremental("inc42");
		ShadowBuild.setId("BP1A");
		TelephonyManager tm = context.getSystemService(TelephonyManager.class);
		shadowOf(tm).setNetworkOperatorName("Carrier X");
		shadowOf(tm).setSimCountryIso("jp");
		shadowOf(tm).setImei("353456789012345");
		wifi(true);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("02:11:22:33:44:55");
		shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
		// This changes the package info that the package manager returns, so version code, name
		// and signature are read from these values.
		PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(pkg);
		info.versionCode = 234;
		info.versionName = "2.3.4";
		info.signatures = new Signature[] {new Signature("abcd")};
	}

	@After
	public void tearDown() {
		Sdk.settle();
		TimeZone.setDefault(zone);
	}

	/**
	 * Connects or clears an active wifi network. mTypeName is set because the connection type is
	 * read as the type name "WIFI". With false, the connection type becomes "", the network status
	 * false and the report's net_status null.
	 */
	private void wifi(boolean on) {
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
				0, true, true);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(on ? wifi : null);
	}

	@Test
	public void readingsAndCommonParamsFollowTheDevice() throws Exception {
		shadowOf(context.getSystemService(PowerManager.class)).setIsInteractive(false);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 3758096384 / 2^30 = 3.5 and 1610612736 / 2^30 = 1.5, the GB values expected below.
		memory.totalMem = 3758096384L;
		memory.availMem = 1610612736L;
		shadowOf(context.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
		shadowOf(context.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 16 GiB in all, 1.6 GiB free (rounded to 2), in 4 KiB blocks
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4194304, 419430, 419430);
		ShadowWebSettings.setDefaultUserAgent("UA/1.0");
		// The user agent is cached in this field. Setting it to "" makes getUserAgent read the
		// shadowed default "UA/1.0".
		ReflectionHelpers.setStaticField(DeviceInfo.class, "cachedUserAgent", "");

		Map<String, String> expected = new HashMap<>();
		// time_zone_name is JST for Asia/Tokyo, language and locale are en_GB from the qualifiers,
		// and build_id is "Build/" plus the build id.
		String[] pairs = {"android_id", "a1b2c3", "open_id", "gaid-1", "extra_id", DeviceExtras.getDeviceUid(context),
				"os_version", "15", "system_version", "inc42", "manufacturer", "Acme_Corp", "device_state", "0",
				"model", "X1", "version_code", "234", "version_name", "2.3.4", "screen_width", "720",
				"screen_height", "1280", "package_name", pkg, "language", "en_GB", "app_package", pkg,
				"attribution_id", "", "locale", "en_GB", "time_zone_name", "JST", "time_zone_id", "Asia/Tokyo",
				"carrier", "Carrier X", "screen_density", "2.0", "cpu_count", Runtime.getRuntime().availableProcessors() + "",
				"total_storage", "16", "available_storage", "2", "build_id", "Build/BP1A", "reserved", "",
				"sdk_version", "4112"};
		for (int i = 0; i < pairs.length; i += 2) {
			expected.put(pairs[i], pairs[i + 1]);
		}
		// The map must match exactly, so a key added to or dropped from getCommonParams fails
		// here.
		assertEquals(expected, DeviceInfo.getCommonParams(context));

		assertEquals("GB", DeviceInfo.getCountry());
		assertEquals("3.5", DeviceInfo.getTotalMemoryGb(context));
		assertEquals("1.5", DeviceInfo.getAvailableMemoryGb(context));
		assertEquals(57, DeviceInfo.getBatteryLevel(context));
		assertEquals("WIFI", DeviceInfo.getConnectionType(context));
		assertTrue(DeviceInfo.getNetworkStatus(context));
		assertEquals("7838496fd0586421bbb500bb6f472f13", DeviceInfo.getSignature(context));
		assertEquals("UA/1.0", DeviceInfo.getUserAgent(context));

		shadowOf(context.getSystemService(TelephonyManager.class)).setNetworkOperatorName("");
		// An empty operator name is reported as "NoCarrier".
		assertEquals("NoCarrier", DeviceInfo.getCarrierName(context));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// With the storage unmounted, the total storage is 0 and not the registered 16.
		assertEquals(0, DeviceInfo.getTotalStorageGb());
		wifi(false);
		assertEquals("", DeviceInfo.getConnectionType(context));
		assertFalse(DeviceInfo.getNetworkStatus(context));
	}

	@Test
	public void headerParamsCarryConfigAbValueAndOrientation() {
		// pid and token come from the controller config, and ab comes from BasicData.abValue
		// URL-encoded: a space becomes + and & becomes %26.
		AnalyticsController.getInstance().getConfig().productId = "p9";
		AnalyticsController.getInstance().getConfig().token = "t9";
		BasicData.abValue = "a b&c";
		Map<String, String> header = DeviceInfo.getHeaderParams(context);
		// the readings shared with getCommonParams are checked there
		String[] pairs = {"os", "android", "androidId", "a1b2c3", "brand", "Acme_Corp", "width", "720", "country", "GB",
				"gaid", "gaid-1", "pid", "p9", "token", "t9", "openId", "gaid-1", "platform", "android",
				"drmid", "" /* no Widevine */, "orieatation", "p", "ab", "a+b%26c"};
		for (int i = 0; i < pairs.length; i += 2) {
			assertEquals(pairs[i], pairs[i + 1], header.get(pairs[i]));
		}
		// 13 keys are checked here out of 21.
		assertEquals(21, header.size());

		// "+land" turns the screen to landscape, so orieatation becomes "l" and width takes the
		// longer side, 1280.
		RuntimeEnvironment.setQualifiers("+land");
		header = DeviceInfo.getHeaderParams(context);
		assertEquals("l", header.get("orieatation"));
		assertEquals("1280", header.get("width"));
	}

	@Test
	public void privacyOptOutEmptiesPersonalIdentifiersOnly() {
		// Once disabled, the android id, open id and extra id in both maps are empty, as are the
		// IMEI, MAC and IP, while non-personal readings such as model remain.
		AnalyticsController.getInstance().disableAccessPrivacyInformation();
		Map<String, String> params = DeviceInfo.getCommonParams(context);
		assertEquals("", params.get("android_id"));
		assertEquals("", params.get("open_id"));
		assertEquals("", params.get("extra_id"));
		assertEquals("X1", params.get("model"));
		Map<String, String> header = DeviceInfo.getHeaderParams(context);
		assertEquals("", header.get("androidId"));
		assertEquals("", header.get("openId"));
		for (String id : new String[] {DeviceExtras.getImei(context), DeviceExtras.getMacAddress(context),
				DeviceExtras.getIpAddress(context)}) {
			assertEquals("", id);
		}
		// the install's uid names the event database and stays
		assertEquals(32, DeviceExtras.getDeviceUid(context).length());
	}

	@Test
	public void extrasReadIdsScreenAndPackage() throws Exception {
		assertEquals("720x1280", DeviceExtras.getScreenSize(context));

		// the uid made for this install comes back after a restart and can be replaced, not emptied
		String uid = DeviceExtras.getDeviceUid(context);
		assertTrue(uid, uid.matches("[0-9a-f]{32}"));
		// Clearing the in-memory uid makes the next call load it from storage; the same uid coming
		// back shows it was saved.
		ReflectionHelpers.setStaticField(DeviceExtras.class, "deviceUid", null);
		assertEquals(uid, DeviceExtras.getDeviceUid(context));
		// An empty uid does not replace the stored one: getPar1 still returns it.
		DeviceExtras.setDeviceUid("");
		assertEquals(uid, DeviceExtras.getPar1(context));
		// A non-empty uid replaces the stored one and survives clearing the in-memory copy.
		DeviceExtras.setDeviceUid("uid-9");
		ReflectionHelpers.setStaticField(DeviceExtras.class, "deviceUid", null);
		assertEquals("uid-9", DeviceExtras.getDeviceUid(context));
		assertEquals("uid-9", DeviceExtras.getExtraId(context));
	}

	@Test
	public void extrasCheckProcessAndNetwork() {
		// This is true while the bound application's processName is the package name; a ":remote"
		// suffix makes it false.
		assertTrue(DeviceExtras.isMainProcess(context));
		Object app = ReflectionHelpers.getField(ActivityThread.currentActivityThread(), "mBoundApplication");
		ReflectionHelpers.setField(app, "processName", pkg + ":remote");
		assertFalse(DeviceExtras.isMainProcess(context));
		assertTrue(DeviceExtras.isNetworkConnected(context));
		wifi(false);
		assertFalse(DeviceExtras.isNetworkConnected(context));
	}

	@Test
	public void reportDeviceInfoSnapshot() throws Exception {
		com.zaltavik.report.DeviceInfo info = new com.zaltavik.report.DeviceInfo(context);
		// toString joins the readings with "|" in a fixed order and has three empty fields after
		// the android id. The values are taken when the object is built.
		assertEquals("a1b2c3|||15:35|X1|acme|WIFI|jp|720x1280|en|TimeZone JST Timezone id Asia/Tokyo", info.toString());
		JSONObject json = new JSONObject(info.toJson());
		// toJson has 11 keys. imei is empty even though the shadow has an IMEI.
		assertEquals(11, json.length());
		assertEquals("a1b2c3", json.getString("device_id"));
		assertEquals("", json.getString("imei"));
		assertEquals("15:35", json.getString("system_os"));
		assertEquals("720x1280", json.getString("resolution"));
		assertEquals("TimeZone JST Timezone id Asia/Tokyo", json.getString("timezone"));
		wifi(false);
		// A new snapshot is needed because the one built above keeps the wifi reading taken at
		// construction.
		info = new com.zaltavik.report.DeviceInfo(context);
		// With no active network, toString prints null for the connection field and toJson stores
		// a JSON null for net_status.
		assertTrue(info.toString().contains("|acme|null|jp|"));
		assertTrue(new JSONObject(info.toJson()).isNull("net_status"));
	}
}
