/*
 * Runs one HTTP request per task on a thread pool shared by all tasks and reports the outcome to a
 * ResponseCallback. startRequest marks the task running and queues a RequestRunnable. Its run()
 * checks the URL, takes the subclass's parameters, adds a MAC address and waits for a user id
 * before sendRequest builds the query URL, connects and reads the body. Subclasses supply the URL,
 * parameters, token header value and retry policy, and may pick POST, the alternate auth value or
 * accept an empty 200 body. Every exit path of an attempt clears the running flag so the task can
 * start again.
 */
package com.zaltavik.analysis.basicdata.abtest;

import android.text.TextUtils;

import com.zaltavik.analysis.basicdata.BasicData;
import com.zaltavik.analysis.basicdata.ResponseCallback;
import com.zaltavik.analysis.strings.ApiNames;
import com.zaltavik.analysis.controller.AnalyticsController;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.utils.DeviceExtras;
import com.zaltavik.analysis.utils.LogUtil;
import com.zaltavik.analysis.utils.maps.MapUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseHttpTask {
    /**
     * Receives onResponse or onError. Every call site checks it for null, so a task without a
     * listener runs silently.
     */
    private ResponseCallback listener;

    /**
     * This is private and only incrementRetry changes it, so it counts retries over the task's
     * whole lifetime; subclasses read it through getRetryCount in shouldRetry.
     */
    private int retryCount;

    /**
     * startRequest sets this and stopRunning clears it on each exit of an attempt. While it is
     * true, startRequest does nothing.
     */
    private boolean running;

    /**
     * Shared by every task and created lazily in startRequest.
     */
    private static ExecutorService executor;

    /**
     * Filled by buildParams, putParam and addAbVersion and reused across attempts.
     * ConcurrentHashMap rejects null keys and values, which putParam filters out.
     */
    protected Map<String, String> params = new ConcurrentHashMap<>();

    public void addAbVersion() {
        params.put("ab", BasicData.abValue);
    }

    public void setListener(ResponseCallback listener) {
        this.listener = listener;
    }

    public void incrementRetry() {
        retryCount++;
    }

    public int getRetryCount() {
        return retryCount;
    }

    private void stopRunning() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * get url
     *
     * @return 域名地址
     */
    public abstract String getUrl();


    public abstract String getAuthValue();

    public boolean usePost() {
        return false;
    }

    public abstract boolean shouldRetry();

    /**
     * A call made while an attempt is in flight returns without queuing anything.
     */
    public void startRequest() {
        if (isRunning()) {
            return;
        }
        running = true;
        // Double-checked creation of the shared pool; the class lock makes the second null check
        // and the assignment happen one thread at a time.
        if (null == executor) {
            synchronized (BaseHttpTask.class) {
                if (null == executor) {
                    executor = Executors.newCachedThreadPool();
                }
            }
        }
        executor.execute(new RequestRunnable());
        if (ALYSDKConstant.sDebugLog) {
            LogUtil.log("startRequest...");
        }
    }

    public void putParam(String key, String value) {
        // Empty keys and null values are dropped, so a lookup that returns null leaves the key
        // absent. An empty string value is still stored.
        if (TextUtils.isEmpty(key) || value == null) {
            return;
        }
        params.put(key, value);
    }

    private String buildUrl(Map map, String originUrl) {
        if (map == null) {
            return originUrl;
        }

        if (null != map) {
            StringBuilder query = new StringBuilder();
            for (Object o : map.keySet()) {
                String key = (String) o;
                String value = (String) map.get(key);
                if (query.length() > 0) {
                    query.append('&');
                }
                // A null value is sent as an empty string, e.g. "k=".
                if (value == null) {
                    value = "";
                }
                try {
                    query.append(URLEncoder.encode(key, "UTF-8"));
                    query.append('=');
                    query.append(URLEncoder.encode(value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // should never happen
                }
            }

            if (originUrl.isEmpty()) {
                return query.toString();
            } else if (originUrl.contains("?")) {
                return originUrl + "&" + query.toString();
            } else {
                return originUrl + "?" + query.toString();
            }
        }
        return originUrl;
    }

    public abstract Map buildParams();

    public boolean allowEmptyResponse() {
        return false;
    }

    public abstract boolean allowEmptyParams();

    public boolean useAltAuth() {
        return false;
    }

    /**
     * Each attempt is a new instance queued on the shared pool; a retry queues another one through
     * startRequest.
     */
    private class RequestRunnable implements Runnable {
        @Override
        public void run() {

            final String url = getUrl();

            // Reports code -400 when the subclass has no URL.
            if (TextUtils.isEmpty(url)) {
                stopRunning();
                if (listener != null) {
                    listener.onError("url is null", -400);
                }
                return;
            }

            try {
                final Map totalParams = buildParams();
                // A null map ends the attempt without calling the listener.
                if (totalParams == null) {
                    stopRunning();
                    return;
                }

                // Adds the MAC only when buildParams did not supply one. This writes to params, so
                // it reaches the request only when buildParams returned that same map, as
                // AbParamsTask, DeviceInfoTask and ExtraInfoTask do.
                if (!totalParams.containsKey(ApiNames.KEY_DEVICE_MAC)) {
                    String mac = DeviceExtras.getMacAddress(AnalyticsController.getInstance().getContext());
                    putParam(ApiNames.KEY_DEVICE_MAC, mac);
                }
                //获取uid后再发送请求
                AnalyticsController.getInstance().registGetUserIdListener(new GetUerIdListener() {
                    @Override
                    public void onSuccess(String userId) {
                        // The request is sent only from this callback, after the token parameter
                        // holds the user id. An empty id takes the failure path and reports code
                        // 99999.
                        if (!TextUtils.isEmpty(userId)) {
                            putParam("token", userId);
                            sendRequest(totalParams, url);
                        } else {
                            // an empty id fails the request as a failed lookup does
                            onFail(userId);
                        }
                        // Each attempt registers its own listener and removes it here after one
                        // result.
                        AnalyticsController.getInstance().unregistGetUserIdListener(this);
                    }

                    @Override
                    public void onFail(String message) {
                        // Running is cleared before the listener is told, so a listener may call
                        // startRequest again from onError.
                        stopRunning();
                        if (listener != null) {
                            listener.onError("get userid has error " + message, 99999);
                        }
                        AnalyticsController.getInstance().unregistGetUserIdListener(this);
                    }
                });
            } catch (Throwable t) {
                // Any throwable from buildParams or the registration ends the attempt with code 0
                // and the throwable's text as the message.
                t.printStackTrace();
                stopRunning();
                if (listener != null) {
                    listener.onError(String.valueOf(t), 0);
                }
            }
        }

        private void sendRequest(Map totalParams, String url) {
            try {
                if (totalParams == null && !allowEmptyParams()) {
                    stopRunning(); //必须要置为停止，以便再次执行时正常运行
                    if (ALYSDKConstant.sVerboseLog) LogUtil.log("GetterTask fail: map is null");
                    return;
                }

                String urlStr = buildUrl(totalParams, url);
                if (ALYSDKConstant.sVerboseLog) LogUtil.log("GetterTask urlStr: " + urlStr);
                if (ALYSDKConstant.sVerboseLog)
                    LogUtil.log("GetterTask param: " + MapUtil.mapToLogString(totalParams));

                URL requestUrl = null;
                try {
                    requestUrl = new URL(urlStr);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                // A malformed URL is only printed by the catch above; this check turns it into a
                // stop with no listener call.
                if (requestUrl == null) {
                    stopRunning(); //必须要置为停止，以便再次执行时正常运行
                    if (ALYSDKConstant.sVerboseLog) LogUtil.log("GetterTask fail: url is null");
                    return;
                }

                // This stays 0 when the connection throws before a status is read. That 0 is the
                // code passed to onError.
                int responseCode = 0;
                HttpURLConnection urlConnection = null;
                InputStream in = null;
                ByteArrayOutputStream out = null;
                String result = "";
                try {
                    urlConnection = (HttpURLConnection) requestUrl.openConnection();

                    // Connect and read timeouts are two seconds each. A timeout throws into the
                    // catch below and leaves result empty, which leads to the retry or error
                    // branch.
                    urlConnection.setConnectTimeout(2000);
                    urlConnection.setReadTimeout(2000);
                    urlConnection.setUseCaches(false);

                    urlConnection.setRequestMethod(usePost() ? "POST" : "GET");
                    // Redirects are not followed, so a 3xx status counts as a failed attempt like
                    // any other status other than 200.
                    urlConnection.setInstanceFollowRedirects(false);
                    // No body is written even for POST; the parameters travel only in the query
                    // string.
                    urlConnection.setDoOutput(false);

                    // set headers
                    if (useAltAuth()) {
                        urlConnection.setRequestProperty(ApiNames.HEADER_AUTH_KEY, ApiNames.HEADER_AUTH_VALUE_ALT);
                    } else {
                        urlConnection.setRequestProperty(ApiNames.HEADER_AUTH_KEY, ApiNames.HEADER_AUTH_VALUE);
                    }
                    urlConnection.setRequestProperty(ApiNames.HEADER_CONTENT_TYPE_KEY, ApiNames.HEADER_CONTENT_TYPE_VALUE);
                    urlConnection.setRequestProperty(ApiNames.HEADER_ACCEPT_KEY, ApiNames.HEADER_ACCEPT_VALUE);
                    String authValue = getAuthValue();
                    if (ALYSDKConstant.sVerboseLog) {
                        LogUtil.log(ApiNames.HEADER_TOKEN_KEY + ": " + authValue);
                    }
                    if (!TextUtils.isEmpty(authValue)) {//如果authValue为空，则不带上签名了
                        urlConnection.setRequestProperty(ApiNames.HEADER_TOKEN_KEY, authValue);
                    }

                    // get HTTP response code
                    responseCode = urlConnection.getResponseCode();

                    if (ALYSDKConstant.sVerboseLog)
                        LogUtil.log("GetterTask http code: " + responseCode);

                    // Only a 200 body is read; any other status leaves result empty.
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        result = "";
                    } else {
                        // read response
                        in = urlConnection.getInputStream();
                        out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];

                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }

                        // Decodes the bytes with the platform default charset.
                        result = out.toString();

                        in.close();
                        out.close();
                    }
                } catch (Exception e) {
                    LogUtil.log("GetterTask exception: " + e);
                    e.printStackTrace();
                } finally {
                    if (urlConnection != null) {
                        try {
                            urlConnection.disconnect();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }

                // A non-empty body is a success whatever allowEmptyResponse returns. An empty 200
                // body succeeds only when allowEmptyResponse is true. Everything else retries or
                // fails.
                if (!TextUtils.isEmpty(result)) {
                    if (listener != null) {
                        listener.onResponse(result, responseCode);
                    }
                    stopRunning();
                } else if (responseCode == HttpURLConnection.HTTP_OK && allowEmptyResponse()) {
                    if (listener != null) {
                        listener.onResponse(result, responseCode);
                    }
                    stopRunning();
                } else {
                    // stopRunning must come before startRequest, which would otherwise see the
                    // task running and return without queuing the retry. A retry runs run() again,
                    // so buildParams and the user id lookup repeat. Example with a limit of 3:
                    // failures at counts 0, 1 and 2 retry, and the failure at count 3 calls
                    // onError.
                    if (shouldRetry()) {
                        incrementRetry();
                        stopRunning();
                        startRequest();
                    } else {
                        stopRunning();
                        if (listener != null) {
                            // The message is empty. The code is the HTTP status, or 0 when no
                            // status was read.
                            listener.onError("", responseCode);
                        }
                    }
                }
            } catch (Throwable t) {
                throw t;
            }
        }
    }

}
