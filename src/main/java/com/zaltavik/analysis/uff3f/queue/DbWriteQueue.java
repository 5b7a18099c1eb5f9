/*
 * Queues database orders from any thread and runs them in turn on one background HandlerThread.
 * addOrder appends an order and, if no pass is running or scheduled, posts the writer 50 ms later.
 * The writer opens the database on first use, then drains the queue from its head. Runs of
 * consecutive insert orders share one transaction; query, void-call and exec-type orders run alone
 * and report through their own callbacks. After an insert batch commits, listeners added with
 * registerCallback are told once per distinct key. init must come first, since it creates the
 * locks, the queue and the handler.
 */
package com.zaltavik.analysis.uff3f.queue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.zaltavik.analysis.uff3f.db.DatabaseHelper;
import com.zaltavik.analysis.uff3f.db.DispatchCallback;
import com.zaltavik.analysis.storage.order.DbOrder;
import com.zaltavik.analysis.storage.order.OrderType;
import com.zaltavik.analysis.storage.queue.CursorWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DbWriteQueue implements DbQueue {

	private SQLiteDatabase database;
	private DatabaseHelper dbHelper;
	/**
	 * Set only by the writer after getWritableDatabase returns an open database; nothing here
	 * resets it, so the database is opened at most once.
	 */
	private boolean databaseOpen;
	/**
	 * True while a writer pass is draining the queue; while it is set, addOrder only enqueues.
	 */
	private volatile boolean running;
	/**
	 * Set by addOrder when it posts and cleared when the writer starts, so several quick addOrder
	 * calls post just one pass.
	 */
	private volatile boolean scheduled;
	private ReadWriteLock rwLock;
	private Lock readLock;
	private Lock writeLock;
	/**
	 * Pending orders in arrival order; addOrder drops an order the list already contains by
	 * equals.
	 */
	private List<DbOrder> queue;
	private Handler mHandler;
	/**
	 * Per-key insert listeners, null until the first registerCallback; while null, the writer
	 * collects no keys.
	 */
	private Map<String, DispatchCallback> callbacks;

	@Override
	public void init(Context context, String name, int version) {
		dbHelper = new DatabaseHelper(context, name, null, version);
		// A fair lock, so waiting threads acquire it roughly in arrival order.
		rwLock = new ReentrantReadWriteLock(true);
		readLock = rwLock.readLock();
		writeLock = rwLock.writeLock();
		queue = new ArrayList<>();
		// Only the writer is posted to this handler, so passes run one at a time on this single
		// thread.
		HandlerThread handlerThread = new HandlerThread("channelSDK");
		handlerThread.start();
		mHandler = new Handler(handlerThread.getLooper());
	}

	@Override
	public void addOrder(DbOrder dbOrder) {
		writeLock.lock();
		if (!queue.contains(dbOrder)) {
			queue.add(dbOrder);
		}
		boolean isRunning = running;
		boolean isScheduled = scheduled;
		writeLock.unlock();
		// Example: three addOrder calls within 50 ms. The first posts the writer; the next two see
		// scheduled set and only enqueue, so one pass handles all three.
		if (!isRunning && !isScheduled) {
			scheduled = true;
			mHandler.postDelayed(writer, 50);
		}
	}

	private Runnable writer = new Runnable() {
		@Override
		public void run() {
			// If the database cannot be opened, the pass returns with orders still queued, and the
			// next addOrder posts a new attempt.
			scheduled = false;
			if (!databaseOpen) {
				try {
					// getWritableDatabase runs DatabaseHelper.onCreate or onUpgrade when the file
					// is new or its version is older.
					database = dbHelper.getWritableDatabase();
					databaseOpen = database != null && database.isOpen();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (!databaseOpen) return;
			DbOrder currentOrder = null;
			ArrayList<DbOrder> dbOrderArray = new ArrayList<>();
			running = true;
			boolean orderFound = true;
			while (orderFound) {
				dbOrderArray.clear();
				currentOrder = null;
				readLock.lock();
				// Consecutive inserts at the head of the queue are batched into one transaction;
				// any other order is taken alone.
				if (queue.size() > 0) {
					currentOrder = queue.get(0);
					// Example: with a queue of insert, insert, query, insert, this loop batches
					// both inserts and stops at the query. The next loop takes the query alone,
					// then the last insert as a batch of one.
					while (currentOrder.type == OrderType.ALYDBOrderTypeInsertData) {
						dbOrderArray.add(currentOrder);
						queue.remove(currentOrder);
						if (queue.size() > 0) {
							currentOrder = queue.get(0);
						} else {
							currentOrder = null;
							break;
						}
					}
					// When a batch was taken, the non-insert head stays queued for the next loop;
					// otherwise the head is removed and handled alone below.
					if (dbOrderArray.size() == 0) {
						queue.remove(currentOrder);
					}
				} else {
					orderFound = false;
					// Cleared under the lock, so an order added from now on posts a new pass.
					running = false;
				}
				readLock.unlock();
				if (!orderFound) break;
				try {
					if (dbOrderArray.size() > 0) {
						ArrayList<String> insertedTables = null;
						if (callbacks != null) {
							insertedTables = new ArrayList<>();
						}
						database.beginTransaction();
						boolean transactionOpen = true;
						try {
							for (DbOrder order : dbOrderArray) {
								if (!TextUtils.isEmpty(order.sql)) {
									if (order.args != null) {
										database.execSQL(order.sql, order.args);
									} else {
										database.execSQL(order.sql);
									}
								}
								// Keys are recorded once each, so five inserts sharing one key
								// lead to a single onDataInserted call.
								if (callbacks != null && !TextUtils.isEmpty(order.key)) {
									if (insertedTables != null && !insertedTables.contains(order.key)) {
										insertedTables.add(order.key);
									}
								}
							}
							// Listeners run only after the commit. If a statement throws, the
							// finally block ends the transaction unmarked, so the batch rolls
							// back, no listener runs, and the batch is already off the queue.
							database.setTransactionSuccessful();
							database.endTransaction();
							transactionOpen = false;
							if (insertedTables != null && insertedTables.size() > 0) {
								for (String key : insertedTables) {
									DispatchCallback callback = callbacks.get(key);
									if (callback != null) callback.onDataInserted(key);
								}
							}
						} finally {
							if (transactionOpen) {
								try {
									database.endTransaction();
								} catch (Throwable ignored) {
								}
							}
							dbOrderArray.clear();
						}
					} else {
						if (currentOrder != null) {
							if (!TextUtils.isEmpty(currentOrder.sql) &&
								(currentOrder.type == OrderType.ALYDBOrderTypeQueryData)) {
								Cursor cursor = null;
								try {
									// No selection arguments are bound, so order.args is not used
									// on the query path.
									cursor = database.rawQuery(currentOrder.sql, null);
									CursorWrapper baseResult = new CursorWrapper();
									baseResult.setCursor(cursor);
									// The callback receives the cursor inside the wrapper. The
									// cursor is closed here only when there is no callback or the
									// query throws.
									if (currentOrder.callback != null) {
										currentOrder.callback.onResult(currentOrder, baseResult);
									} else if (cursor != null) {
										cursor.close();
									}
								} catch (Exception e) {
									e.printStackTrace();
									if (cursor != null) {
										cursor.close();
									}
								}
							} else if (currentOrder.type == OrderType.ALYDBOrderTypeExeVoidCall) {
								if (currentOrder.callback != null) {
									currentOrder.callback.execute(
										currentOrder,
										database
									);
								}
							} else if (!TextUtils.isEmpty(currentOrder.sql) &&
								       (currentOrder.type == OrderType.ALYDBOrderTypeExeSql ||
										currentOrder.type == OrderType.ALYDBOrderTypeResetSendState ||
										currentOrder.type == OrderType.ALYDBOrderTypeDeleteData)) {
								// Exec-type orders report failure as false through onFinished
								// rather than throwing. An order whose type matches no branch, or
								// whose sql is empty, is dropped with no callback.
								boolean result = false;
								try {
									database.execSQL(currentOrder.sql);
									result = true;
								} catch (Exception ex) {
								}
								if (currentOrder.callback != null) {
									currentOrder.callback.onFinished(currentOrder, result);
								}
							}
						}
					}
				} catch (Throwable t) {
					// The error is printed and the loop continues with the next order.
					t.printStackTrace();
				}
			}
		}
	};

	@Override
	public void registerCallback(String table, DispatchCallback callback) {
		// A null table or callback is ignored, and a second registration for the same table
		// replaces the first.
		if (!(table == null || callback == null)) {
			if (callbacks == null) {
				callbacks = new ConcurrentHashMap<>();
			}
			callbacks.put(table, callback);
		}
	}
}
