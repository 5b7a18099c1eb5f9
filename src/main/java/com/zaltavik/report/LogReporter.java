/*
 * Builds analytics report requests from app, config and device data, queues them and sends each
 * one through the BaseRequest machinery to a fixed endpoint. Each public logReport method fills a
 * parameter map, wraps it in a ReportRequest, appends it to the shared requests list, emits a
 * summary to the optional ZFReportListener and then calls sendRequest. Sending waits until a user
 * id is present and the AnalyticsController is initialized. Network-connected and user-id
 * callbacks re-enter sendRequest later. The singleton holds the list and both listeners, and every
 * change to the list synchronizes on the list itself.
 */
package com.zaltavik.report;

import android.content.Context;
import android.text.TextUtils;

import com.zaltavik.analysis.basicdata.BaseRequest;
import com.zaltavik.analysis.basicdata.ResponseCallback;
import com.zaltavik.analysis.component.monitor.ComponentCallback;
import com.zaltavik.analysis.component.monitor.ComponentManager;
import com.zaltavik.analysis.controller.AnalyticsController;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.sdk.api.SdkRegistry;
import com.zaltavik.analysis.strings.ApiNames;
import com.zaltavik.analysis.utils.DeviceExtras;
import com.zaltavik.analysis.utils.LogUtil;
import com.zaltavik.analysis.utils.prefs.PrefsStore;
import com.zaltavik.ext.ZFReporterOuterListener;
import com.zaltavik.zflog.ZFReportListener;
import com.calsario.install.ReferrerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LogReporter {

	/**
	 * Holds queued reports that have not finished. Adds and removes lock this list, but
	 * reportSummary reads its size without the lock.
	 */
	private ArrayList<ReportRequest> requests = new ArrayList<ReportRequest>();

	private static volatile LogReporter instance = null;

	/**
	 * Double-checked locking. The volatile field makes the instance built inside the lock visible
	 * to threads that skip the lock.
	 */
	public static LogReporter getInstance() {
		if (instance == null) {
			synchronized (LogReporter.class) {
				if (instance == null) {
					instance = new LogReporter();
				}
			}
		}
		return instance;
	}

	/**
	 * outerListener receives the parsed success or failure in onResponse. reportListener receives
	 * free-text progress notices through reportEvent and reportSummary.
	 */
	private ZFReporterOuterListener outerListener = null;
	private ZFReportListener reportListener = null;


	public void setOuterListener(ZFReporterOuterListener outerListener) {
		this.outerListener = outerListener;
	}

	/**
	 * set ZFReportListener to get report progress notices through its onReport method
	 * 
	 * @param listener
	 */
	public void setReportListener(ZFReportListener listener) {
		this.reportListener = listener;
	}

	private void reportEvent(String tag, String message) {
		if (this.reportListener != null) {
			reportListener.onReport(tag, message);
		}
	}

	/**
	 * Produces semicolon-separated "key :value;" pairs after a prefix holding the current queue
	 * size. It runs after the new request is added, so the first report shows 1. Keys absent from
	 * the map, such as action for basic reports, print as "null". The log version is printed from
	 * a literal, not from the map.
	 */
	private void reportSummary(Map<String, String> summaryMap) {
		if (this.reportListener != null) {
			StringBuffer value = new StringBuffer();
			value.append(ApiNames.SUMMARY_PREFIX + requests.size()).append(";");
			value.append(ApiNames.KEY_UID).append(" :").append(summaryMap.get(ApiNames.KEY_UID)).append(";");
			value.append(ApiNames.KEY_GUID).append(" :").append(summaryMap.get(ApiNames.KEY_GUID)).append(";");
			value.append(ApiNames.KEY_CHANNEL).append(" :").append(summaryMap.get(ApiNames.KEY_CHANNEL)).append(";");
			value.append(ApiNames.KEY_APP_KEY).append(" :").append(summaryMap.get(ApiNames.KEY_APP_KEY)).append(";");
			value.append(ApiNames.KEY_APP_ID).append(" :").append(summaryMap.get(ApiNames.KEY_APP_ID)).append(";");
			value.append(ApiNames.KEY_REFERRER).append(" :").append(summaryMap.get(ApiNames.KEY_REFERRER)).append(";");
			value.append(ApiNames.KEY_REFERRER_SOURCE).append(" :").append(summaryMap.get(ApiNames.KEY_REFERRER_SOURCE)).append(";");
			value.append(ApiNames.KEY_ACTION).append(" :").append(summaryMap.get(ApiNames.KEY_ACTION)).append(";");
			value.append(ApiNames.KEY_LOG_VERSION).append(" :").append("4.1.1.2").append(";");
			reportListener.onReport(ApiNames.TAG_REPORT_SUMMARY, value.toString());
		}
	}

	/**
	 * The isRunning check comes first because both the network and the user-id callbacks can call
	 * in here for the same request. Without a user id the request stays queued until onSuccess. If
	 * the controller is not initialized, nothing happens and the request waits for a network
	 * callback.
	 */
	protected void sendRequest(ReportRequest request) {
		if (request.isRunning()) {
			return;
		}

		if (!request.hasUserId()) {
			request.registerUserIdListener();
			LogUtil.debug("logReportRequest() The userId is not exist, wait to send after got it");
			reportEvent(ApiNames.TAG_REPORT_START, "logReportRequest() The userId is not exist, wait to send after got it.");
			return;
		}

		if (AnalyticsController.getInstance().isInitialized()) {
			// canRetry also requires initialization, so inside this branch a false result means
			// the retry count exceeded 3.
			if (request.canRetry()) {
				reportEvent(ApiNames.TAG_REPORT_START, "logReportRequest() start, left retry times: " + request.getRetryTimes());
				request.execute();
			} else {
				reportEvent(ApiNames.TAG_REPORT_GIVE_UP, "logReportRequest() give up after max retry times.");
				// Only this give-up branch and onResponse drop a request from the queue.
				removeRequest(request);
				ComponentManager.getInstance().unregister(request);
			}
		}
	}

	protected void removeRequest(ReportRequest request) {
		synchronized (requests) {
			// Removing a request that is already gone does nothing, so the response and give-up
			// paths can both reach here.
			if (requests.contains(request)) {
				requests.remove(request);
			}
		}
	}

	public boolean logReport(Context context, String category, String action, String appId, String appKey) {
		return logReportWithExtras(context, category, action, appId, appKey, null);
	}
	
	/**
	 * @param extraMap extra map will be converted to a json string and uploaded to server.
	 * @return boolean - always true once the request is queued.
	 */
	public boolean logReportWithExtras(Context context, String category, String action, String appId, String appKey, HashMap<String, String> extraMap) {
		/* Step1 - Fill all params. */
		Map<String, String> params = new HashMap<String, String>(14);
		fillCommonParams(params, context, appId, appKey);
		
		// Put after the common parameters, so these values replace any common entry that uses the
		// same key.
		params.put(ApiNames.KEY_CATEGORY, category);
		params.put(ApiNames.KEY_ACTION, action);
		// A null or empty extras map adds no extra key at all.
		if(extraMap != null && extraMap.size() > 0){
			String extraContent = DeviceExtras.mapToJson(extraMap);
			params.put(ApiNames.KEY_EXTRA, extraContent);
		}
		
		
		/* Step2 - Create request object and wrap with params. */
		ReportRequest request = new ReportRequest(params.hashCode(), params, 0);
		/* Step3 - Add to request list. */
		synchronized (requests) {
			// Queued before sendRequest so that any later response or give-up can find and remove
			// it.
			requests.add(request);
		}
		/* Step4 - Report summary when start. */
		reportSummary(params);
		/* Step5 - Send request and send. */
		sendRequest(request);
		return true;
	}
	
	/**
	 * The action argument is not forwarded. The request is built exactly like logReportBasic, with
	 * no action key.
	 */
	public boolean logReportWithGameId(Context context, String category, String action, String appId, String appKey) {
		if(ALYSDKConstant.sVerboseLog){
			LogUtil.debug("Method deprecated, gameId is not necessary any more, use logReportRequest method without gameId");
		}
		return logReportBasic(context, category, appId, appKey);
	}

	
	public boolean logReportBasic(Context context, String category, String appId, String appKey) {
		return logReportBasicWithExtras(context, category, appId, appKey, null);
	}

	/**
	 * @param extraMap extra map will be converted to a json string and uploaded to server.
	 * @return boolean - always true once the request is queued.
	 */
	public boolean logReportBasicWithExtras(Context context, String category, String appId, String appKey, HashMap<String, String> extraMap) {
		/* Step1 - Fill params. */
		Map<String, String> params = new HashMap<String, String>(14);
		// Same flow as logReportWithExtras but with no action key. The summary therefore prints
		// the action as null.
		fillCommonParams(params, context, appId, appKey);
		params.put(ApiNames.KEY_CATEGORY, category);
		
		if(extraMap != null && extraMap.size() > 0){
			String extraContent =  DeviceExtras.mapToJson(extraMap);
			params.put(ApiNames.KEY_EXTRA, extraContent);
		}
		/* Step2 - Create request object and wrap with params. */
		ReportRequest request = new ReportRequest(params.hashCode(), params, 0);
		/* Step3 - Add to request list. */
		synchronized (requests) {
			requests.add(request);
		}
		/* Step4 - Report summary when start. */
		reportSummary(params);
		/* Step5 - Send request and send. */
		sendRequest(request);
		return true;
	}

	private void fillCommonParams(Map<String, String> params, Context context, String appId, String appKey) {
		// Header parameters go in first, so any key that fillDeviceParams also sets ends up with
		// the device value.
		params.putAll(com.zaltavik.analysis.utils.DeviceInfo.getHeaderParams(context));
		fillDeviceParams(context, params, appId, appKey);
	}

	private void fillDeviceParams(Context context, Map<String, String> params, String appId, String appKey) {
		String uid = PrefsStore.getString(ApiNames.PREF_UID);
		// A missing stored uid or guid is sent as an empty string, not null.
		uid = uid == null ? "" : uid;
		params.put(ApiNames.KEY_UID, uid);

		String guid = PrefsStore.getString(ApiNames.PREF_GUID);
		guid = guid == null ? "" : guid;

		params.put(ApiNames.KEY_DEVICE_ID, DeviceExtras.getDeviceId(context));
		
		params.put(ApiNames.KEY_CHANNEL, AnalyticsController.getInstance().getConfig().channel);
	
		params.put(ApiNames.KEY_APP_ID_NUMBER, String.valueOf(AnalyticsController.getInstance().getConfig().appIdNumber));

		// A fresh DeviceInfo is built for every report, so network state and locale reflect the
		// moment of the call. It is stored as JSON text under one key.
		DeviceInfo deviceInfo = new DeviceInfo(context);
		params.put(ApiNames.KEY_DEVICE_INFO, deviceInfo.toJson());
		params.put(ApiNames.KEY_PACKAGE_NAME, context.getPackageName());
		// hasUserId checks this entry. If the configured gameCode is empty, sending waits until
		// onSuccess replaces the value.
		params.put(ApiNames.KEY_USER_ID, AnalyticsController.getInstance().getConfig().gameCode);
		params.put(ApiNames.KEY_REFERRER, ReferrerManager.getReferrer());
		params.put(ApiNames.KEY_REFERRER_SOURCE, ReferrerManager.getReferrerAd());
		// Defaults to "" when no charge SDK version is registered. Otherwise the registered value
		// is cast to String.
		String chargeSdkVer = "";
		if(SdkRegistry.getExtraMap().containsKey(ApiNames.EXTRA_CHARGE_SDK_VERSION)){
			chargeSdkVer = (String) SdkRegistry.getExtraMap().get(ApiNames.EXTRA_CHARGE_SDK_VERSION);
		}
		params.put(ApiNames.KEY_CHARGE_SDK_VERSION, chargeSdkVer);
		
		params.put(ApiNames.KEY_GUID, guid);
		params.put(ApiNames.KEY_APP_KEY, appKey);
		params.put(ApiNames.KEY_APP_ID, appId);
		params.put(ApiNames.KEY_LOG_VERSION, "4.1.1.2");
		params.put("drmid", com.zaltavik.analysis.utils.DeviceInfo.getDrmId());
	}

	/**
	 * One queued report. It serves as the BaseRequest payload, its own response callback, a
	 * ComponentManager network listener and a user-id listener.
	 */
	private class ReportRequest extends BaseRequest implements ComponentCallback, ResponseCallback, GetUerIdListener {
		public Map<String, String> params;
		/**
		 * Derived from the parameter hash at creation. It is not recomputed when onSuccess later
		 * changes the user id.
		 */
		public int key;
		public int retryTimes;

		public ReportRequest(int key, Map<String, String> params, int retryTimes) {
			this.key = key;
			this.params = params;
			this.retryTimes = retryTimes;
			// Registered for network callbacks from creation onward. The registration is removed
			// in onResponse or when sendRequest gives up.
			ComponentManager.getInstance().register(this);
			// Routes the BaseRequest outcome to this object's onResponse and onError.
			setCallback(this);
		}

		/**
		 * A user id counts only if the key is present and non-empty. Null params also give false.
		 */
		boolean hasUserId() {
			if (null != params && params.containsKey(ApiNames.KEY_USER_ID)) {
				return !TextUtils.isEmpty(params.get(ApiNames.KEY_USER_ID));
			}
			return false;
		}

		void registerUserIdListener() {
			SdkRegistry.registGetUserIdListener(this);
		}

		@Override
		public String getUrl() {
			return "https://ssl08.reports.example/p/ggdirect";
		}			

		@Override
		public Map getParams() {
			// Returns the live map, so a user id stored by onSuccess is sent on the next attempt.
			return this.params;
		}

		@Override
		public String getUserAgent() {
			// Computed on each call from the controller's context, not cached.
			return com.zaltavik.analysis.utils.DeviceInfo.getUserAgent(AnalyticsController.getInstance().getContext());
		}

		@Override
		public boolean canRetry() {
			// Also false while the controller is not ready; the network callback then leaves the
			// request queued.
			return getRetryTimes() <= 3 && AnalyticsController.getInstance().isInitialized();
		}

		@Override
		public void onError(String error, int errorCode) {
		}

		@Override
		public void onResponse(String result, int retCode) {

			if (ALYSDKConstant.sVerboseLog) {
				LogUtil.debug("ZFLogReport complete: " + result);
			}		
			// An "ok" message, case-insensitive, reports success. Any other non-empty message
			// passes the whole result to onFail. An unparsable result throws, is caught, and fires
			// neither callback.
			if(outerListener!= null){
				try {
					JSONObject jsonObj = new JSONObject(result);
					String msg = jsonObj.optString("message", "");
					if (TextUtils.isEmpty(msg)) {
						outerListener.onFail("inner error");
						// This return leaves onResponse entirely, so in this case the result
						// event, queue removal and unregistering below do not run.
						return;
					}
					if (msg.toLowerCase().equals("ok")) {						
						outerListener.onSuccess();
					} 
					else {
						outerListener.onFail(result);
					}			
				} catch (Throwable e) {
					if(ALYSDKConstant.sVerboseLog){
						e.printStackTrace();
					}
				}
				
			}
			
			// Runs for every response once outerListener handling has not returned early. It drops
			// the request from the queue and from both listener registries.
			reportEvent(ApiNames.TAG_REPORT_RESULT, "result: " + result);
			removeRequest(this);
			ComponentManager.getInstance().unregister(this);
			SdkRegistry.unregistGetUserIdListener(this);
		}

		@Override
		public boolean isSilent() {
			return false;
		}

		@Override
		public void onNetworkChanged(boolean isNetworkConnected, boolean isWifi) {
			// Acts only on connection and only when idle. A retryable request is resent. An
			// exhausted one gets a synthesized response that finishes it. An uninitialized
			// controller means nothing happens.
			if (isNetworkConnected) {
				if (!isRunning()) {
					// retry this request now that the network is back
					if (ALYSDKConstant.sDebugLog) {
						LogUtil.debug("ZFLogReport after network ok, request again!");
					}
					if (canRetry()) {
						sendRequest(this);
					} else if (AnalyticsController.getInstance().isInitialized()) {
						onResponse(ApiNames.RESULT_MAX_RETRY, 0);
					}
				}
			}
		}

		@Override
		public boolean shouldCache() {
			return true;
		}

		@Override
		public void onSuccess(String uid) {
			// Example: an empty gameCode fails hasUserId, so the listener is registered.
			// onSuccess("abc") then stores "abc", and the following sendRequest passes the user-id
			// check.
			params.put(ApiNames.KEY_USER_ID, uid);
			if (ALYSDKConstant.sDebugLog) {
				LogUtil.debug("ZFLogReport getUserid: " + uid);
			}
			SdkRegistry.unregistGetUserIdListener(this);
			// Skips the resend if a network callback already started this request.
			if (!isRunning()) { // if not run by network changed
				// retry this request now that the user id is known
				if (ALYSDKConstant.sDebugLog) {
					LogUtil.debug("ZFLogReport after getuser, request again!");
				}
				sendRequest(this);
			}
		}

		@Override
		public void onFail(String error) {
			// Only logs. The request stays queued and the listener stays registered, so a later
			// onSuccess can still send it.
			LogUtil.error("getuserId fail:" + error);
		}

	}

}
