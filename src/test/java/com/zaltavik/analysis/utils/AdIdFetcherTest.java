/*
 * Tests AdIdFetcher.fetchAdInfo against AdIdService and the readers built on it:
 * DeviceInfo.getLimitAdTracking, DeviceExtras.getAdId and getOpenId, and GaidHelper.fetchGaid.
 * fetchAdInfo throws IllegalStateException on the main thread, so calls meant to succeed go
 * through offMain on a fresh thread. The second test covers each way of getting no ad info: the
 * main thread, no Play services, and a service that cannot be bound.
 */
package com.zaltavik.analysis.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import com.zaltavik.analysis.strings.ApiNames;
import com.zaltavik.analysis.utils.prefs.PrefsStore;
import com.zaltavik.stubs.AdIdService;
import com.zaltavik.testing.Sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The advertising id: AdIdFetcher against the stand-in service, and what reads it. */
@RunWith(RobolectricTestRunner.class)
public class AdIdFetcherTest {

	private Context context;

	@Before
	public void setUp() {
		Sdk.reset();
		context = Sdk.context();
		PrefsStore.init(context);
	}

	@After
	public void settle() {
		Sdk.settle();
	}

	/**
	 * Runs call on a new thread and waits at most 10 s. The ExecutionException is unwrapped so a
	 * test can catch the IOException or IllegalStateException that was thrown; a hang surfaces as
	 * TimeoutException.
	 */
	private static <T> T offMain(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		new Thread(task).start();
		try {
			return task.get(10, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			throw (Exception) e.getCause();
		}
	}

	@Test
	public void fetchAdInfoReadsIdAndLimitFlagFromTheService() throws Exception {
		AdIdFetcher.AdInfo info = offMain(() -> AdIdFetcher.fetchAdInfo(context));
		assertEquals(AdIdService.DEFAULT_ID, info.getId());
		assertFalse(info.isLimitAdTrackingEnabled());
		// The limit flag is reported as 0 when off and 1 when on; -1 means no ad info could be
		// read.
		assertEquals(0, (int) offMain(() -> DeviceInfo.getLimitAdTracking(context)));

		// getAdId starts the read in the background; the id it keeps is the open id from then on
		assertEquals("", DeviceExtras.getAdId(context));
		// The id is saved as the open id only when the background read finishes.
		Sdk.await(() -> AdIdService.DEFAULT_ID.equals(DeviceExtras.getOpenId()));
		assertEquals(AdIdService.DEFAULT_ID, DeviceExtras.getAdId(context));

		// This replaces the id the service returns and turns the limit flag on for the reads
		// below.
		AdIdService.register("limited-id", true);
		info = offMain(() -> AdIdFetcher.fetchAdInfo(context));
		assertEquals("limited-id", info.getId());
		assertTrue(info.isLimitAdTrackingEnabled());
		assertEquals(1, (int) offMain(() -> DeviceInfo.getLimitAdTracking(context)));
	}

	@Test
	public void mainThreadNoPlayServicesAndNoBindingGiveNoAdInfo() throws Exception {
		try {
			AdIdFetcher.fetchAdInfo(context);
			fail("ran on the main thread");
		} catch (IllegalStateException expected) {
		}
		// On the main thread, getLimitAdTracking returns -1, while fetchAdInfo throws.
		assertEquals(-1, DeviceInfo.getLimitAdTracking(context));
		// the real AdvertisingIdClient finds no Play services, stand-in binder or not
		assertEquals("", offMain(() -> GaidHelper.fetchGaid(context)));

		// This makes binding to SERVICE_ACTION fail, so fetchAdInfo throws IOException with
		// BINDING_FAILED_MESSAGE.
		shadowOf((Application) context).declareActionUnbindable(ApiNames.SERVICE_ACTION);
		try {
			offMain(() -> AdIdFetcher.fetchAdInfo(context));
			fail("no service bound");
		} catch (IOException expected) {
			assertEquals(ApiNames.BINDING_FAILED_MESSAGE, expected.getMessage());
		}
		// A failed binding also gives -1 and not an exception.
		assertEquals(-1, (int) offMain(() -> DeviceInfo.getLimitAdTracking(context)));
	}
}
