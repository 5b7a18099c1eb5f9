/*
 * Keeps one process-wide view of whether the device is connected and whether that connection is
 * wifi, and tells registered ComponentCallbacks when it changes. init takes effect once: it keeps
 * the application context, reads the state, then listens for CONNECTIVITY_ACTION. Each broadcast
 * re-reads the state and calls every callback only if either flag moved.
 */
package com.zaltavik.analysis.component.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the network: init reads the current state and listens for CONNECTIVITY_ACTION; every
 * registered ComponentCallback hears each change of state.
 */
public class ComponentManager {

	private static final ComponentManager INSTANCE = new ComponentManager();

	private final CopyOnWriteArrayList<ComponentCallback> callbacks = new CopyOnWriteArrayList<ComponentCallback>();
	private Context context;
	private volatile boolean ready = false;
	private volatile boolean connected = false;
	private volatile boolean wifi = false;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				refresh();
			}
		}
	};

	private ComponentManager() {
	}

	public static ComponentManager getInstance() {
		return INSTANCE;
	}

	public synchronized void init(Context ctx) {
		// A repeat call or a null context does nothing. ready is set even when registering the
		// receiver throws, which leaves the flags as first read.
		if (ready || ctx == null) {
			return;
		}
		context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		readState();
		try {
			context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		} catch (Throwable e) {
			e.printStackTrace();
		}
		ready = true;
	}

	public boolean isReady() {
		return ready;
	}

	public void register(ComponentCallback callback) {
		if (callback != null) {
			callbacks.addIfAbsent(callback);
		}
	}

	public void unregister(ComponentCallback callback) {
		callbacks.remove(callback);
	}

	private void refresh() {
		boolean wasConnected = connected;
		boolean wasWifi = wifi;
		readState();
		// Example: going from mobile to wifi keeps connected true but flips wifi, so the callbacks
		// fire; a repeated broadcast with no change fires none.
		if (wasConnected != connected || wasWifi != wifi) {
			for (ComponentCallback callback : callbacks) {
				try {
					callback.onNetworkChanged(connected, wifi);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void readState() {
		NetworkInfo info = null;
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			info = cm.getActiveNetworkInfo();
		} catch (Throwable e) {
		}
		// A failed service lookup leaves info null, which reads as disconnected; wifi is never
		// true unless connected is.
		connected = info != null && info.isConnected();
		wifi = connected && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
