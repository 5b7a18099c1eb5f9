package com.zaltavik.analysis.db.upload;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A queue drained on a background thread of its own. Subclasses add entries under lockQueue, post
 * their run on mHandler when neither running nor scheduled is set, and take entries under lock.
 * Both lock pairs hold the same lock.
 */
public abstract class AbstractSender<T> {

	protected List<T> queue;
	protected volatile boolean running;
	protected volatile boolean scheduled;
	protected Handler mHandler;
	private final ReentrantLock queueLock = new ReentrantLock();

	public AbstractSender() {
		queue = new ArrayList<>();
		HandlerThread handlerThread = new HandlerThread(getClass().getSimpleName());
		handlerThread.start();
		mHandler = new Handler(handlerThread.getLooper());
	}

	protected void lock() {
		queueLock.lock();
	}

	protected void unlock() {
		queueLock.unlock();
	}

	protected void lockQueue() {
		queueLock.lock();
	}

	protected void unlockQueue() {
		queueLock.unlock();
	}
}
