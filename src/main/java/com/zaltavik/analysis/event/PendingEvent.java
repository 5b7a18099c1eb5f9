package com.zaltavik.analysis.event;

import java.util.Map;

/**
 * A tracked event on its way to the event table, stamped with the time it was tracked.
 */
public class PendingEvent {

	private final String name;
	private final Map<String, String> params;
	private final long time;

	public PendingEvent(String name, Map<String, String> params) {
		this.name = name;
		this.params = params;
		this.time = System.currentTimeMillis();
	}

	public String getName() {
		return name;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public long getTime() {
		return time;
	}
}
