package com.zaltavik.analysis.basicdata;

import android.text.TextUtils;

import com.zaltavik.analysis.controller.AnalyticsController;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.utils.LogUtil;
import com.zaltavik.analysis.utils.QueryStringBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base for a data request that is started by restart and answered through the callback given to
 * setCallback. A run waits for the user id, builds the params (before the wait when preload is
 * enabled, after it otherwise) and sends them once, as a POST form or a GET query. Every HTTP
 * answer goes to onResponse with its code; a send that gets no answer, or a failed user id, goes
 * to onError. Nothing is retried here; the owner calls restart again.
 */
public abstract class BaseDataRequest {
    private static ExecutorService executor;
    /**
     * ConcurrentHashMap rejects null keys and values, which is why putParam skips them. The map
     * lives as long as the request, so values of one run are still there in the next.
     */
    protected Map<String, String> params = new ConcurrentHashMap<>();
    private ResponseCallback callback;
    private int sendCount;
    private boolean running;

    public abstract Map buildParams();

    public abstract String getUrl();

    public abstract String getKey();

    public boolean isAvailable() {
        return true;
    }

    public boolean isPreloadEnabled() {
        return true;
    }

    public boolean isPostRequest() {
        return false;
    }

    /**
     * An empty key or a null value is skipped; an empty string value is kept.
     */
    public void putParam(String key, String value) {
        if (TextUtils.isEmpty(key) || value == null) {
            return;
        }
        params.put(key, value);
    }

    public int getSendCount() {
        return sendCount;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Sets the callback that hears the answer of each run. It does not start a run.
     */
    public void setCallback(ResponseCallback callback) {
        this.callback = callback;
    }

    /**
     * Starts a run unless one is running or the request is no longer available.
     */
    public void restart() {
        if (isRunning() || !isAvailable()) {
            return;
        }
        running = true;
        if (executor == null) {
            synchronized (BaseDataRequest.class) {
                if (executor == null) {
                    executor = Executors.newCachedThreadPool();
                }
            }
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Map preloaded = isPreloadEnabled() ? buildParams() : null;
                AnalyticsController.getInstance().registGetUserIdListener(new GetUerIdListener() {
                    @Override
                    public void onSuccess(String userId) {
                        AnalyticsController.getInstance().unregistGetUserIdListener(this);
                        // The user id may arrive on any thread; the send runs on the pool.
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                send(isPreloadEnabled() ? preloaded : buildParams());
                            }
                        });
                    }

                    @Override
                    public void onFail(String message) {
                        AnalyticsController.getInstance().unregistGetUserIdListener(this);
                        running = false;
                        if (callback != null) {
                            callback.onError("get userid has error " + message, 99999);
                        }
                    }
                });
            }
        });
    }

    /**
     * Null params (the request lacks what it needs) send nothing and call no callback.
     */
    private void send(Map requestParams) {
        if (requestParams == null) {
            running = false;
            if (ALYSDKConstant.sDebugLog) {
                LogUtil.debug("===> " + getKey() + " not sent: params are missing");
            }
            return;
        }
        sendCount++;
        String response = null;
        String error = null;
        int code = 0;
        try {
            String query = QueryStringBuilder.toEncodedQueryString(requestParams);
            String url = getUrl();
            if (!isPostRequest() && !TextUtils.isEmpty(query)) {
                url = url + (url.contains("?") ? "&" : "?") + query;
            }
            if (ALYSDKConstant.sDebugLog) {
                LogUtil.debug("===> " + getKey() + " send " + sendCount + ": " + url + " " + query);
            }
            BaseRequest.Answer answer = BaseRequest.exchange(url, isPostRequest(), false, null,
                    "application/x-www-form-urlencoded", query);
            code = answer.code;
            response = answer.text;
        } catch (Throwable e) {
            error = String.valueOf(e);
        }

        if (ALYSDKConstant.sDebugLog) {
            LogUtil.debug("===> " + getKey() + " answer " + code + ": " + (error != null ? error : response));
        }
        running = false;
        BaseRequest.deliver(callback, response, error, code);
    }
}
