/*
 * Feeds stored events to an uploader in rounds. scheduleSend queues a request and posts
 * queryRunnable on the handler unless a run is already pending or active. The runnable drains the
 * queue and asks the session callback to run a database task that prunes the table, selects up to
 * 200 rows that are eligible to send, marks them as sending and hands them to the BatchManager.
 * The BatchManager reports back through sendBatch, which deletes the sent rows or stamps a fail
 * time, then may start another round. The queue and the running and scheduled flags are read and
 * written under the inherited locks.
 */
package com.zaltavik.analysis.db.send;

import android.database.sqlite.SQLiteDatabase;

import com.zaltavik.analysis.db.SessionCallback;
import com.zaltavik.analysis.db.SessionManager;
import com.zaltavik.analysis.db.upload.AbstractSender;
import com.zaltavik.analysis.db.upload.batch.BatchManager;
import com.zaltavik.analysis.db.upload.batch.BatchSink;
import com.zaltavik.analysis.db.batch.EventBatch;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.storage.queue.CursorWrapper;
import com.zaltavik.analysis.storage.order.DbOrder;
import com.zaltavik.analysis.storage.order.EventData;
import com.zaltavik.analysis.strings.ApiNames;
import com.zaltavik.analysis.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionManagerImpl extends AbstractSender<QueuedEvent> implements BatchSink, SessionManager {
	private BatchManager batchManager;
	private boolean hasMoreData;
	private boolean userReady;
	private boolean waitingForUser;
	private int queryCount;
	private SessionCallback sessionCallback;
	private long lastQueryTime;

	public SessionManagerImpl() {
		super();
		batchManager = new BatchManager();
		batchManager.setSender(this);
	}

	@Override
	public void scheduleSend() {
		// Sends are dropped while the batch manager reports more than 16 retries.
		if(batchManager != null &&  batchManager.getRetryCount() > 16){
			 // 超过上限，放弃本次发送
			return;
		}
		lockQueue();
		queue.add(QueuedEvent.create());
		// The flags are copied under the queue lock so the decision to post a new run sees the
		// same state the queue was updated in.
		boolean runningCopy = this.running;
		boolean scheduledCopy = this.scheduled;
		unlockQueue();
		if (!runningCopy && !scheduledCopy) {
			this.scheduled = true;
			mHandler.postDelayed(queryRunnable, 10L);
		}
	}

	private Runnable queryRunnable = new Runnable() {
		@Override
		public void run() {
			lock();
			scheduled = false;
			running = true;
			unlock();

			boolean draining = true;
			// If the user is not ready, the queue is left undrained and waitingForUser is set.
			// Later runs then skip the readiness check until onUserReady clears the flag and
			// schedules again.
			if(sessionCallback != null && !userReady) {
				if(!waitingForUser) {
					userReady = sessionCallback.isUserReady();
				}
				if(!userReady){
					waitingForUser = true;
					draining = false;
					if (ALYSDKConstant.sLogEnabled) {
						LogUtil.d("tryExeQueryRequest, userid，未获取");
					}
				}
			}
			while (draining){
				lock();
				QueuedEvent entry = null;
				if(queue.size() > 0){
					entry = queue.remove(0);
					draining = true;
				}else {
					draining = false;
					// Cleared under the lock, so a send queued from now on posts a new run.
					running = false;
				}
				unlock();

				// A queued entry triggers a query only if there is no earlier query time, the
				// entry has no time, or the two differ by at least 20 in the units of
				// System.currentTimeMillis. Closer entries are removed without querying.
				if (entry != null && (lastQueryTime <= 0 || entry.time <= 0 || ( lastQueryTime > 0 && entry.time > 0 && Math.abs(entry.time - lastQueryTime) >= 20L ))) {
					if (sessionCallback != null){
						lastQueryTime = System.currentTimeMillis();
						sessionCallback.query(new EventData() {
							@Override
							public void onResult(DbOrder order, CursorWrapper result) {

							}

							@Override
							public void execute(DbOrder order, SQLiteDatabase db) {
								try {
									gcAndQuery(db);
								} catch (Throwable e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFinished(DbOrder order, boolean success) {

							}
						}, null);
					} else {
						if (ALYSDKConstant.sLogEnabled) {
							LogUtil.d("tryExeQueryRequest, 未设置_dbSessionCallback，无法查询发送数据");
						}
					}
				}
			}
			lock();
			running = false;
			unlock();
		}
	};

	void gcAndQuery(SQLiteDatabase db) {
		if(null == db) return;
		// Both tests use queryCount before it is incremented, so the first call prunes and may
		// trim. After that, rows with extra_int above 16 are deleted every 5th call and the row
		// cap is checked every 10th.
		boolean needGc = queryCount % 10 ==0;
		if(queryCount % 5 ==0){
			String deleteErrorSql = ApiNames.DELETE_FROM+ApiNames.TABLE_NAME+" WHERE extra_int > "+16;
			db.execSQL(deleteErrorSql);
		}
		// Eligible rows are those whose failtime is more than 20 seconds before now, which lets
		// rows marked failed by markFailed come back after that delay.
		String where = ApiNames.FAIL_TIME_PREFIX+System.currentTimeMillis()+ "-failtime>20*1000)";
		int count = 0;
		String countSql = ApiNames.SELECT_COUNT_FROM + ApiNames.TABLE_NAME + where;
		CursorWrapper countCursor = new CursorWrapper();
		countCursor.setCursor(db.rawQuery(countSql, null));
		if (countCursor.hasNext()) {
			countCursor.moveToFirst();
			count = countCursor.getInt(0,0);
		}
		countCursor.close();

		queryCount ++;
		if(needGc && count > 6000) {
			// Keeps at most 6000 eligible rows by deleting the lowest level and then the oldest
			// first. Example: 6500 eligible rows means 500 are deleted.
			int needDeleteCount =count - 6000;
			String deleteCondition = where + " ORDER  BY level ASC, date ASC LIMIT " + needDeleteCount + " OFFSET 0 ";
			String idSql = "SELECT id FROM " + ApiNames.TABLE_NAME + deleteCondition;
			String deleteSql = ApiNames.DELETE_FROM + ApiNames.TABLE_NAME + " WHERE ID in (" + idSql + ")";
			db.execSQL(deleteSql);
			String totalCountSql = ApiNames.SELECT_COUNT_FROM + ApiNames.TABLE_NAME;
			CursorWrapper totalCountCursor = new CursorWrapper();
			totalCountCursor.setCursor(db.rawQuery(totalCountSql,null));
			if (totalCountCursor.hasNext()) {
				totalCountCursor.moveToFirst();
				// After trimming, count is taken over the whole table rather than only the
				// eligible rows.
				count = totalCountCursor.getInt(0,0);
				totalCountCursor.close();
			}
		}
		if(count > 0) {
			//查询条件
			String whereSql = where + ApiNames.LIMIT_CLAUSE + "200  OFFSET 0 ";
			String selectSql = "SELECT ID,key,value FROM " + ApiNames.TABLE_NAME + whereSql;
			CursorWrapper cursorWrapper = new CursorWrapper();
			cursorWrapper.setCursor(db.rawQuery(selectSql, null));
			if (cursorWrapper.hasNext()) {
				cursorWrapper.moveToFirst();
				List<Map<String, Object>> allrows = new ArrayList<>();
				cursorWrapper.moveToFirst();
				StringBuilder builder = new StringBuilder();
				builder.append(" ( ");
				while (cursorWrapper.hasNext()) {
					Map<String, Object> item = new HashMap<>();
					item.put(ApiNames.COLUMN_ID, cursorWrapper.getInt(ApiNames.COLUMN_ID));
					item.put(ApiNames.COLUMN_KEY, cursorWrapper.getString(ApiNames.COLUMN_KEY));
					item.put(ApiNames.COLUMN_VALUE, cursorWrapper.getString(ApiNames.COLUMN_VALUE));
					allrows.add(item);
					builder.append(cursorWrapper.getInt(ApiNames.COLUMN_ID));
					builder.append(",");
					cursorWrapper.moveToNext();
				}
				cursorWrapper.close();
				if (allrows.size() > 0) {
					// Removes the trailing comma so the id list reads, for example, ( 3,7,9 ).
					builder.deleteCharAt(builder.length() - 1 );
					builder.append(" ) ");
					// Rows are marked with sendState 2 before being handed to the batch manager.
					String markSendingSql = "UPDATE " + ApiNames.TABLE_NAME + " set sendState='2' WHERE ID IN " + builder.toString();
					db.execSQL(markSendingSql);
					// Example: with 450 eligible rows and 200 fetched, 250 remain, so hasMoreData
					// is set and another round may be posted.
					count -= allrows.size();
					batchManager.addSent(allrows);
				} else {
					if (ALYSDKConstant.sDebugLog) {
						LogUtil.d("doQueryEventInDBGcd, 当前表中没有符合条件的数据: ");
					}
				}
				if (count > 0) {
					hasMoreData = true;
					if (!batchManager.hasBatch()) {
						// Another round is posted after 10 ms only when no batch is in progress
						// and the network is available.
						if (sessionCallback.isNetworkAvailable()) {
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									scheduleSend();
								}
							}, 10L);
						} else {
							if (ALYSDKConstant.sLogEnabled) {
								LogUtil.d("网络未连接，放弃本次数据库轮循");
							}
						}
					}
				} else {
					hasMoreData = false;
				}
			}
		}
	}

	@Override
	public void onUserReady() {
		if(waitingForUser) {
			waitingForUser = false;
			scheduleSend();
		}
	}

	@Override
	public void setSessionCallback(SessionCallback callback) {
		this.sessionCallback = callback;
	}

	/**
	 * 发送的回调函数
	 */
	@Override
	public void sendBatch(final EventBatch batch, final boolean remove) {
		if(sessionCallback != null){
			sessionCallback.query(new EventData() {
				@Override
				public void onResult(DbOrder order, CursorWrapper result) {

				}

				@Override
				public void execute(DbOrder order, SQLiteDatabase db) {
					// Without remove, the ids come from buildIds instead, so the current batch and
					// every unread row of the batch get a fail time.
					String ids = (String) order.obj;
					if(batch != null && ids != null){
						if(!remove){
							ids = batch.buildIds();
						}
						// The trailing comma is stripped so the list fits inside IN (...).
						String idList = ids.endsWith(",") ? ids.substring(0,ids.length() -1) : ids;
						String where = " WHERE ID IN ("+idList+")";
						if(!remove) {
							markFailed(db, where);
						}else {
							deleteRows(db,where);
						}
					}
					// A new round starts when more rows are waiting and no batch is active, or
					// when nothing is pending.
					if((hasMoreData && !batchManager.hasBatch()) || batchManager.getPendingCount() == 0){
						scheduleSend();
					}
				}

				@Override
				public void onFinished(DbOrder order, boolean success) {

				}
			},batch.getIdsText());
		}
	}

	private void markFailed(SQLiteDatabase db, String where){
			// The guard skips empty or very short clauses so the UPDATE is never run without a
			// condition.
			if(where != null && where.length()>=3) {
				long failTime = System.currentTimeMillis();
				String sql = "UPDATE  " + ApiNames.TABLE_NAME + ApiNames.SET_SEND_STATE + failTime + where;
				db.execSQL(sql);
		}
	}

	private void deleteRows(SQLiteDatabase db, String where){
		String sql = ApiNames.DELETE_FROM + ApiNames.TABLE_NAME + where;
		db.execSQL(sql);
	}


	@Override
	public boolean isNetworkAvailable(){
		return sessionCallback.isNetworkAvailable();
	}
}
