package com.zaltavik.analysis.db.send;

/**
 * One request to read and send stored events, stamped with the time it was made.
 */
public class QueuedEvent {

	public long time;

	public static QueuedEvent create() {
		QueuedEvent event = new QueuedEvent();
		event.time = System.currentTimeMillis();
		return event;
	}
}
