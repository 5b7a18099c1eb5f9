/*
 * Checks that the connectivity monitor reports each change of network to registered callbacks as a
 * pair of connected and wifi flags. The test drives each change by setting Robolectric's active
 * network and sending the connectivity broadcast. It then idles the main looper, so the receiver
 * runs before the next step.
 */
package com.zaltavik.analysis.component.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.zaltavik.testing.Sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ComponentManagerTest {

	private Context context;

	@Before
	public void setUp() {
		Sdk.reset();
		context = Sdk.context();
	}

	@After
	public void settle() {
		Sdk.settle();
	}

	/** Sets the active network (type -1: none) and sends the broadcast the system sends. */
	private void network(int type) {
		// Type -1 clears the network; any other type becomes a connected network of that type.
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true));
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling runs the queued broadcast, so its callbacks happen before network returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void callbacksHearEachChangeOfNetwork() {
		ComponentManager monitor = ComponentManager.getInstance();
		network(ConnectivityManager.TYPE_MOBILE);
		monitor.init(context);
		assertTrue(monitor.isReady());
		List<String> heard = new ArrayList<>();
		ComponentCallback callback = (connected, wifi) -> heard.add(connected + "/" + wifi);
		// Registering adds nothing to heard; the list starts with the first change after it.
		monitor.register(callback);

		network(-1);
		network(ConnectivityManager.TYPE_WIFI);
		// the same state again is no change
		network(ConnectivityManager.TYPE_WIFI);
		network(ConnectivityManager.TYPE_MOBILE);
		monitor.unregister(callback);
		// This change comes after unregister and is not heard, so the list ends at true/false.
		network(-1);
		assertEquals(Arrays.asList("false/false", "true/true", "true/false"), heard);
	}
}
