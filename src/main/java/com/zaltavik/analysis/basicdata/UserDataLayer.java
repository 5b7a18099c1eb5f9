package com.zaltavik.analysis.basicdata;

import android.text.TextUtils;

import com.zaltavik.analysis.basicdata.abtest.AbParamsTask;
import com.zaltavik.analysis.basicdata.abtest.UserAbTestDataListener;
import com.zaltavik.analysis.basicdata.conversion.AFConversionDataResultListener;
import com.zaltavik.analysis.basicdata.conversion.ConversionRequest;
import com.zaltavik.analysis.basicdata.deviceinfo.DeviceInfoTask;
import com.zaltavik.analysis.basicdata.extrainfo.ExtraInfoTask;
import com.zaltavik.analysis.basicdata.identity.FirebaseIdRequest;
import com.zaltavik.analysis.basicdata.identity.UserIdRequest;
import com.zaltavik.analysis.basicdata.payuserlayer.PayUserLayerDataListener;
import com.zaltavik.analysis.basicdata.payuserlayer.PayUserLayerRequest;
import com.zaltavik.analysis.basicdata.request.AfidRequest;
import com.zaltavik.analysis.basicdata.useradlayer.UserAdLayerDataListener;
import com.zaltavik.analysis.basicdata.useradlayer.UserAdLayerRequest;
import com.zaltavik.analysis.basicdata.userdllayer.UserDlLayerDataListener;
import com.zaltavik.analysis.basicdata.userdllayer.UserDlLayerRequest;
import com.zaltavik.analysis.controller.AnalyticsController;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.strings.ApiNames;
import com.zaltavik.analysis.utils.DeviceExtras;
import com.zaltavik.analysis.utils.LogUtil;
import com.zaltavik.analysis.utils.prefs.PrefsStore;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The controller's user data: the user id, the device, extra and A/B data sent once the id is
 * known, and the requests the app starts through the controller's setters, each answered to its
 * listener on a request thread.
 */
public class UserDataLayer {

	// Listeners the controller queued while no user id was known.
	private final List<GetUerIdListener> userIdListeners = new CopyOnWriteArrayList<>();
	private boolean userIdRequestRunning;
	private volatile boolean deliveringUserId;
	private UserAbTestDataListener abTestListener;
	private AbParamsTask abParamsTask;

	/**
	 * Asks for the user id unless a request for it is under way; nothing is sent before init gives
	 * a context. The request does not wait for a user id. Its id (and token, if the answer has one)
	 * goes to the controller, which answers the listeners waiting for it; a failure fails them.
	 */
	public void refresh() {
		synchronized (this) {
			if (userIdRequestRunning || AnalyticsController.getInstance().getContext() == null) {
				return;
			}
			userIdRequestRunning = true;
		}
		UserIdRequest request = new UserIdRequest();
		request.setListener(new ResponseCallback() {
			@Override
			public void onResponse(String response, int code) {
				String userId = "";
				try {
					JSONObject json = new JSONObject(response);
					userId = json.optString("userId");
					String token = json.optString("token");
					if (!TextUtils.isEmpty(token)) {
						AnalyticsController.getInstance().getConfig().token = token;
					}
				} catch (Exception e) {
					LogUtil.logError("user id answer has error " + e.getMessage());
				}
				if (TextUtils.isEmpty(userId)) {
					deliverUserId(null, "no user id in answer: " + response);
				} else {
					deliverUserId(userId, null);
				}
			}

			@Override
			public void onError(String error, int code) {
				deliverUserId(null, "user id request failed, " + failMessage(error, code));
			}
		});
		request.start();
	}

	private void deliverUserId(String userId, String failure) {
		deliveringUserId = true;
		try {
			if (userId != null) {
				AnalyticsController.getInstance().setUserId(userId);
			} else {
				AnalyticsController.getInstance().setUserIdIfValid(failure);
			}
		} finally {
			// The controller has answered every listener it queued, so the ones held here too.
			userIdListeners.clear();
			deliveringUserId = false;
			synchronized (this) {
				userIdRequestRunning = false;
			}
		}
	}

	/**
	 * The controller hands over each listener it queues while no user id is known. It is held
	 * until the user id request answers, and that request is started if none is under way (an
	 * earlier one may have failed).
	 */
	public void addUserIdListener(GetUerIdListener listener) {
		if (listener == null) {
			return;
		}
		if (!userIdListeners.contains(listener)) {
			userIdListeners.add(listener);
		}
		refresh();
	}

	/**
	 * The controller calls this after a listener left its queue. Once the user id is known, the
	 * listeners still held here (handed over after the controller answered its queue) get it, each
	 * removed before it is answered so that none hears it twice.
	 */
	public void notifyListeners() {
		if (deliveringUserId) {
			return;
		}
		String userId = AnalyticsController.getInstance().getConfig().userId;
		if (TextUtils.isEmpty(userId)) {
			return;
		}
		for (GetUerIdListener listener : userIdListeners) {
			if (userIdListeners.remove(listener)) {
				listener.onSuccess(userId);
			}
		}
	}

	/**
	 * Starts the requests that wait for the user id: device info, extra info (its answer is the
	 * event config) and the A/B parameters.
	 */
	public void load() {
		DeviceInfoTask deviceInfoTask = new DeviceInfoTask();
		deviceInfoTask.setListener(logCallback("device info"));
		deviceInfoTask.startRequest();

		ExtraInfoTask extraInfoTask = new ExtraInfoTask();
		extraInfoTask.setListener(new ResponseCallback() {
			@Override
			public void onResponse(String response, int code) {
				AnalyticsController.getInstance().parseAndSaveConfig(response);
			}

			@Override
			public void onError(String error, int code) {
				LogUtil.logError("extra info request failed, " + failMessage(error, code));
			}
		});
		extraInfoTask.startRequest();

		requestAbParams();
	}

	public void registerUserAbTestListener(UserAbTestDataListener listener) {
		synchronized (this) {
			abTestListener = listener;
		}
		requestAbParams();
	}

	/**
	 * One A/B request at a time: one under way answers the listener registered by the time it
	 * ends. Its "ab" value becomes BasicData.abValue.
	 */
	private void requestAbParams() {
		AbParamsTask task;
		synchronized (this) {
			if (abParamsTask != null) {
				return;
			}
			task = abParamsTask = new AbParamsTask();
		}
		task.setListener(new ResponseCallback() {
			@Override
			public void onResponse(String response, int code) {
				try {
					String ab = new JSONObject(response).optString("ab");
					if (!TextUtils.isEmpty(ab)) {
						BasicData.abValue = ab;
					}
				} catch (Exception e) {
					LogUtil.logError("ab answer has error " + e.getMessage());
				}
				UserAbTestDataListener listener = finishAbParams();
				if (listener != null) {
					listener.onSuccess(response);
				}
			}

			@Override
			public void onError(String error, int code) {
				UserAbTestDataListener listener = finishAbParams();
				if (listener != null) {
					listener.onFail(failMessage(error, code));
				}
			}
		});
		task.startRequest();
	}

	private synchronized UserAbTestDataListener finishAbParams() {
		abParamsTask = null;
		return abTestListener;
	}

	public void setConversionData(String data, final AFConversionDataResultListener listener) {
		ConversionRequest request = new ConversionRequest(data);
		request.setListener(answerCallback(listener::onSuccess, listener::onFail));
		request.start();
	}

	public void registerPayUserLayerListener(final PayUserLayerDataListener listener) {
		PayUserLayerRequest request = new PayUserLayerRequest();
		request.setListener(answerCallback(listener::onSuccess, listener::onFail));
		request.start();
	}

	public void registerUserAdLayerListener(final UserAdLayerDataListener listener) {
		UserAdLayerRequest request = new UserAdLayerRequest();
		request.setListener(answerCallback(listener::onSuccess, listener::onFail));
		request.start();
	}

	public void registerUserDlLayerListener(String data, final UserDlLayerDataListener listener) {
		UserDlLayerRequest request = new UserDlLayerRequest(data);
		request.setListener(answerCallback(listener::onSuccess, listener::onFail));
		request.start();
	}

	/**
	 * The device uid the app gives replaces the one made for this install: the requests send it as
	 * their device uid (DeviceExtras.getDeviceUid).
	 */
	public void setDeviceUid(String deviceUid) {
		DeviceExtras.setDeviceUid(deviceUid);
	}

	public void setFirebaseId(String firebaseId) {
		FirebaseIdRequest request = new FirebaseIdRequest(firebaseId);
		request.setListener(logCallback("firebase id"));
		request.start();
	}

	/**
	 * An empty afid, or the one already stored (the afid the server has answered), sends nothing.
	 */
	public void setAFid(final String afid) {
		if (TextUtils.isEmpty(afid) || afid.equals(PrefsStore.getString(ApiNames.PREF_AFID))) {
			return;
		}
		AfidRequest request = new AfidRequest(afid);
		final ResponseCallback log = logCallback("afid");
		request.setCallback(new ResponseCallback() {
			@Override
			public void onResponse(String response, int code) {
				PrefsStore.putString(ApiNames.PREF_AFID, afid);
				log.onResponse(response, code);
			}

			@Override
			public void onError(String error, int code) {
				log.onError(error, code);
			}
		});
		request.start();
	}

	// What a conversion or layer listener does with the answer text or the failure message.
	private interface TextAction {
		void run(String text);
	}

	/**
	 * The answer text goes to onSuccess; a failure goes to onFail as its code and message.
	 */
	private static ResponseCallback answerCallback(final TextAction onSuccess, final TextAction onFail) {
		return new ResponseCallback() {
			@Override
			public void onResponse(String response, int code) {
				onSuccess.run(response);
			}

			@Override
			public void onError(String error, int code) {
				onFail.run(failMessage(error, code));
			}
		};
	}

	private static ResponseCallback logCallback(final String name) {
		return new ResponseCallback() {
			@Override
			public void onResponse(String response, int code) {
				LogUtil.debug(name + " answer: " + response);
			}

			@Override
			public void onError(String error, int code) {
				LogUtil.logError(name + " request failed, " + failMessage(error, code));
			}
		};
	}

	// The bases report an HTTP failure with an empty message; the code says what happened.
	private static String failMessage(String error, int code) {
		return "code " + code + (TextUtils.isEmpty(error) ? "" : ": " + error);
	}
}
