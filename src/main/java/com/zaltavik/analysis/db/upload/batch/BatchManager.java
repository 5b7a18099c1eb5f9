package com.zaltavik.analysis.db.upload.batch;

import com.zaltavik.analysis.controller.AnalyticsController;
import com.zaltavik.analysis.db.batch.EventBatch;
import com.zaltavik.analysis.db.upload.AbstractSender;
import com.zaltavik.analysis.network.urls.UrlConfig;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.strings.ApiNames;
import com.zaltavik.analysis.utils.LogUtil;

import org.json.JSONArray;

import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Uploads the rows SessionManagerImpl read, one EventBatch per addSent, on its own thread. Each
 * EventBatch is cut into parts by fillBatch; each part is POSTed to the event URL as a JSON array
 * of the rows' values. After a 2xx the sender hears sendBatch(batch, true) for the part. A failed
 * part is sent again while the batch can retry; when it cannot, or the network is down, the sender
 * hears sendBatch(batch, false) and the rest of the batch is left to it.
 */
public class BatchManager extends AbstractSender<EventBatch> {

	private static final long RETRY_DELAY = 1000L;

	private BatchSink sender;
	// Failed uploads in a row; a success sets it back to 0.
	private volatile int retryCount;

	public void setSender(BatchSink sender) {
		this.sender = sender;
	}

	public void addSent(List<Map<String, Object>> rows) {
		if (rows == null || rows.size() == 0) return;
		lockQueue();
		queue.add(new EventBatch(rows));
		boolean isRunning = running;
		boolean isScheduled = scheduled;
		if (!isRunning && !isScheduled) {
			scheduled = true;
		}
		unlockQueue();
		if (!isRunning && !isScheduled) {
			mHandler.post(uploader);
		}
	}

	/**
	 * True while a batch is being uploaded or waits for it.
	 */
	public boolean hasBatch() {
		return getPendingCount() > 0;
	}

	/**
	 * The batches not yet finished, the one being uploaded included.
	 */
	public int getPendingCount() {
		lock();
		int count = queue.size();
		unlock();
		return count;
	}

	/**
	 * The failed uploads in a row while a batch is pending; 0 once every batch has ended, so that
	 * the next send tries the server again.
	 */
	public int getRetryCount() {
		return hasBatch() ? retryCount : 0;
	}

	private Runnable uploader = new Runnable() {
		@Override
		public void run() {
			lock();
			scheduled = false;
			running = true;
			unlock();
			while (true) {
				lock();
				EventBatch batch = queue.size() > 0 ? queue.get(0) : null;
				if (batch == null) {
					running = false;
				}
				unlock();
				if (batch == null) break;
				try {
					upload(batch);
				} catch (Throwable t) {
					t.printStackTrace();
					finish(batch);
				}
			}
		}
	};

	/**
	 * The batch leaves the queue before the sender hears its last part, so the sender's
	 * hasBatch/getPendingCount already see it gone.
	 */
	private void upload(EventBatch batch) {
		while (batch.hasNext()) {
			String values = batch.fillBatch();
			boolean sent = false;
			while (!sent) {
				if (!sender.isNetworkAvailable()) {
					giveUp(batch);
					return;
				}
				// A part without values has nothing to post.
				sent = values == null || values.length() == 0 || post(values);
				if (!sent) {
					retryCount++;
					batch.incrementFailCount();
					batch.incrementRetry();
					if (!batch.canRetry() || batch.exceedsRetryLimit()) {
						giveUp(batch);
						return;
					}
					try {
						Thread.sleep(RETRY_DELAY);
					} catch (InterruptedException e) {
						giveUp(batch);
						return;
					}
				}
			}
			retryCount = 0;
			batch.resetFailCount();
			if (!batch.hasNext()) {
				finish(batch);
			}
			sender.sendBatch(batch, true);
		}
		finish(batch);
	}

	private void giveUp(EventBatch batch) {
		finish(batch);
		sender.sendBatch(batch, false);
	}

	private void finish(EventBatch batch) {
		lock();
		queue.remove(batch);
		unlock();
	}

	/**
	 * values is the rows' JSON objects, each followed by ","; the body is them as one JSON array,
	 * each with the user id known now (a row may have been stored before it arrived).
	 */
	private boolean post(String values) {
		HttpsURLConnection connection = null;
		int code = 0;
		try {
			String items = values.endsWith(",") ? values.substring(0, values.length() - 1) : values;
			JSONArray events = new JSONArray("[" + items + "]");
			String userId = AnalyticsController.getInstance().getConfig().userId;
			for (int i = 0; i < events.length(); i++) {
				events.getJSONObject(i).put("userId", userId);
			}
			byte[] body = events.toString().getBytes("UTF-8");
			connection = (HttpsURLConnection) new URL(UrlConfig.getEventUrl()).openConnection();
			connection.setConnectTimeout(25000);
			connection.setReadTimeout(15000);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty(ApiNames.HEADER_CONTENT_TYPE, ApiNames.CONTENT_TYPE_JSON);
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			code = connection.getResponseCode();
		} catch (Exception e) {
			LogUtil.debug("event upload exception: " + e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		if (ALYSDKConstant.sDebugNet) {
			LogUtil.debug("event upload http code: " + code);
		}
		return code >= 200 && code < 300;
	}
}
