package com.zaltavik.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.zaltavik.analysis.controller.AnalyticsController;
import com.zaltavik.analysis.sdk.api.SdkCallback;
import com.zaltavik.stubs.AdIdService;
import com.zaltavik.stubs.StubServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test support: a fresh SDK (the process-wide state of the last test forgotten, as after an app
 * restart), the stand-in server, and waiting for what the SDK does on its own threads.
 */
public final class Sdk {

	public static final String APP_ID = "app-1";
	public static final String APP_KEY = "key-1";

	private Sdk() {
	}

	/** Forgets every singleton and cache of the SDK and starts the stand-in server afresh. */
	public static void reset() {
		// An advertising-id read the last test left running binds to this test's service, and is
		// waited for, so that it neither fails this test nor blocks its reads.
		AdIdService.register();
		settle();
		long end = System.currentTimeMillis() + 3000;
		while (Boolean.TRUE.equals(get("com.zaltavik.analysis.utils.DeviceExtras", "adIdFetching", null))
				&& System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep();
		}
		set("com.zaltavik.analysis.utils.DeviceExtras", "adIdFetching", false);
		set("com.zaltavik.analysis.controller.AnalyticsController", "instance", null);
		set("com.zaltavik.analysis.utils.prefs.PrefsStore", "prefs", null);
		set("com.zaltavik.analysis.utils.DeviceExtras", "deviceUid", null);
		set("com.zaltavik.analysis.basicdata.BasicData", "abValue", "");
		set("com.zaltavik.report.LogReporter", "instance", null);
		set("com.zaltavik.login.LoginManager", "instance", null);
		set("com.zaltavik.account.ALYLogin", "loginListener", null);
		set("com.zaltavik.zflog.ZFLogReport", "outerListener", null);
		for (String name : new String[] {"cachedReferrer", "cachedInstallData", "cachedReferrerAd", "installTask"}) {
			set("com.calsario.install.ReferrerManager", name, null);
		}
		set("com.calsario.install.ReferrerManager", "apkPromotion", false);
		Object monitor = get("com.zaltavik.analysis.component.monitor.ComponentManager", "INSTANCE", null);
		set(monitor, "ready", false);
		((CopyOnWriteArrayList<?>) get(null, "callbacks", monitor)).clear();
		((Map<?, ?>) get("com.zaltavik.analysis.sdk.api.SdkRegistry", "extraMap", null)).clear();
		StubServer.start();
		StubServer.reset();
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** init as an app calls it, then waits until the stand-in server's user id has arrived. */
	public static AnalyticsController start(SdkCallback callback) {
		AnalyticsController controller = AnalyticsController.getInstance();
		controller.init(context(), APP_ID, APP_KEY, false, callback);
		await(() -> controller.getConfig().userId != null && !controller.getConfig().userId.isEmpty());
		return controller;
	}

	/**
	 * Waits up to 20 s for the condition, running the main looper and moving Robolectric's clock
	 * on meanwhile: the SDK's delayed posts (DbWriteQueue 50 ms, SessionManagerImpl 10 ms) run only
	 * as that clock passes their time.
	 */
	public static void await(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!Boolean.TRUE.equals(condition.call())) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting");
				}
				ShadowSystemClock.advanceBy(Duration.ofMillis(50));
				shadowOf(Looper.getMainLooper()).idle();
				sleep();
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Waits (at most 10 s) until for five polls no other thread runs or sleeps in SDK code: nothing
	 * left of a run then reaches the next run's controller.
	 */
	public static void settle() {
		long end = System.currentTimeMillis() + 10000;
		int[] quietPolls = {0};
		await(() -> {
			quietPolls[0] = quiet() ? quietPolls[0] + 1 : 0;
			return quietPolls[0] >= 5 || System.currentTimeMillis() > end;
		});
	}

	private static boolean quiet() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			boolean idle = e.getKey() == Thread.currentThread() || e.getKey().getState() == Thread.State.WAITING;
			for (StackTraceElement frame : idle ? new StackTraceElement[0] : e.getValue()) {
				if (frame.getClassName().matches("com\\.(calsario|zaltavik\\.(?!stubs)).*")) {
					return false;
				}
			}
		}
		return true;
	}

	private static void sleep() {
		try {
			Thread.sleep(30);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private static void set(String className, String field, Object value) {
		try {
			set(Class.forName(className), field, value);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static void set(Object target, String name, Object value) {
		try {
			Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(target instanceof Class ? null : target, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Object get(String className, String name, Object target) {
		try {
			Class<?> type = className != null ? Class.forName(className) : target.getClass();
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
