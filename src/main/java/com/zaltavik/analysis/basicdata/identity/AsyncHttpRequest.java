/*
 * Runs one HTTP request per instance on a shared cached thread pool and reports the outcome to a
 * ResponseCallback. start() marks the instance running and submits a FetchTask. The task takes the
 * URL and parameters from the subclass, adds a device uid, and waits for a user id token from
 * AnalyticsController unless waitsForUserId is false; then fetch makes the call. fetch puts the
 * parameters in the query string, writes any body and reads a 200 response, then calls the
 * listener or, while shouldRetry holds, counts a retry and calls start() again. setListener has to
 * be called before start() for the outcome to be reported.
 */
package com.zaltavik.analysis.basicdata.identity;

import android.text.TextUtils;

import com.zaltavik.analysis.basicdata.BasicData;
import com.zaltavik.analysis.basicdata.ResponseCallback;
import com.zaltavik.analysis.strings.ApiNames;
import com.zaltavik.analysis.controller.AnalyticsController;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.utils.maps.MapUtil;
import com.zaltavik.analysis.utils.DeviceExtras;
import com.zaltavik.analysis.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AsyncHttpRequest {
    /**
     * One pool for every subclass and instance, created by the first start() and not shut down
     * anywhere in this class.
     */
    private static ExecutorService executor;
    /**
     * FetchTask adds the device uid and the user id token to this map. It is kept across retries,
     * so a later put overwrites the earlier value under the same key.
     */
    protected Map<String, String> params = new ConcurrentHashMap<>();
    private ResponseCallback listener;
    private int retryCount;
    /**
     * start() checks this flag, so a start() while a request is in flight is ignored. It is
     * cleared when a task finishes or fails, and just before a retry.
     */
    private boolean running;

    /**
     * ConcurrentHashMap.put throws on a null value, so this needs BasicData.abValue to be
     * non-null.
     */
    public void addBaseParams() {
        params.put("ab", BasicData.abValue);
    }

    public abstract Map buildParams();

    public abstract String getUserAgent();

    public abstract boolean shouldRetry();

    public abstract boolean allowEmptyParams();


    public void setListener(ResponseCallback listener) {
        this.listener = listener;
    }

    public abstract String getUrl();

    /**
     * POST is also chosen whenever getBody is non-null. allowEmptyBody lets a 200 with no content
     * count as success, and usesJsonContent replaces the form content type with JSON.
     */
    public boolean usesPost() {
        return false;
    }

    public boolean allowEmptyBody() {
        return false;
    }

    public boolean usesJsonContent() {
        return false;
    }

    /**
     * The request body; null (the default) writes none.
     */
    public String getBody() {
        return null;
    }

    /**
     * False for a request that must go out before any user id is known: it is sent at once,
     * without waiting for one.
     */
    public boolean waitsForUserId() {
        return true;
    }

    public void incrementRetry() {
        this.retryCount++;
    }

    public int getRetryCount() {
        return retryCount;
    }

    private void clearRunning() {
        this.running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The pool is created under a class lock, and the null check is repeated inside the lock so
     * that a thread which waited for the lock does not create a second pool.
     */
    public void start() {
        if (isRunning()) {
            return;
        }
        running = true;
        if (executor == null) {
            synchronized (AsyncHttpRequest.class) {
                if (executor == null) {
                    executor = Executors.newCachedThreadPool();
                }
            }
        }
        executor.execute(new FetchTask());
        if (ALYSDKConstant.sDebugLog) {
            LogUtil.debug("startRequest...");
        }
    }

    /**
     * A null or empty key and a null value are skipped, since ConcurrentHashMap rejects nulls. An
     * empty-string value is kept.
     */
    public void addParam(String key, String value) {
        if (!TextUtils.isEmpty(key)) {
            if (value != null) {
                params.put(key, value);
            }
        }
    }

    /**
     * The same rules as addParam(key, value), for a map the subclass builds itself.
     */
    public void addParam(Map<String, String> map, String key, String value) {
        if (!TextUtils.isEmpty(key)) {
            if (value != null) {
                map.put(key, value);
            }
        }
    }

    /**
     * The pairs are URL-encoded in the map's iteration order, and a null value is sent as empty.
     * For url "u" and params a=1, b="x y" the result is "u?a=1&b=x+y". If url already contains
     * "?", the pairs follow "&" instead.
     */
    private String buildUrl(Map<String, String> params, String url) {
        if (params == null) {
            return url;
        }
        if (params != null) {
            StringBuilder sb = new StringBuilder();
            Set<String> keys = params.keySet();
            for (String key : keys) {
                String val = params.get(key);
                if (sb.length() > 0) {
                    sb.append('&');
                }
                if (val == null) {
                    val = "";
                }
                try {
                    sb.append(URLEncoder.encode(key, "UTF-8"));
                    sb.append('=');
                    sb.append(URLEncoder.encode(val, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                }
            }
            if (url.isEmpty()) {
                return sb.toString();
            } else if (url.contains("?")) {
                return url + "&" + sb.toString();
            } else {
                return url + "?" + sb.toString();
            }
        } else {
            return url;
        }
    }

    private class FetchTask implements Runnable {

        @Override
        public void run() {
            final String url = AsyncHttpRequest.this.getUrl();
            if (TextUtils.isEmpty(url)) {
                AsyncHttpRequest.this.clearRunning();
                // Error codes given to onError: -400 for an empty URL, 99999 for a failed user id
                // lookup, 0 for an exception while preparing the request, and otherwise the HTTP
                // status, or 0 if no status was read.
                if (listener != null) listener.onError("url is null", -400);
            } else {
                try {
                    final Map requestParams = buildParams();
                    // A null map, as FirebaseIdRequest returns before initialization, ends the
                    // request without any listener callback.
                    if (requestParams == null) {
                        AsyncHttpRequest.this.clearRunning();
                        return;
                    }
                    // The check looks at the returned map, but addParam writes to the inherited
                    // params field. The uid, and likewise the token below, is sent only when
                    // buildParams returned that field itself.
                    if (!requestParams.containsKey(ApiNames.PARAM_DEVICE_UID)) {
                        addParam(ApiNames.PARAM_DEVICE_UID, DeviceExtras.getDeviceUid(AnalyticsController.getInstance().getContext()));
                    }
                    if (!waitsForUserId()) {
                        fetch(requestParams, url);
                        return;
                    }
                    // The request is sent only after a user id token arrives. An empty token sends
                    // nothing and fails as a failed lookup does; a non-empty one replaces any
                    // earlier "token" param.
                    AnalyticsController.getInstance().registGetUserIdListener(new GetUerIdListener() {
                        @Override
                        public void onSuccess(String token) {
                            if (!TextUtils.isEmpty(token)) {
                                addParam("token", token);
                                fetch(requestParams, url);
                            } else {
                                onFail(token);
                            }
                            AnalyticsController.getInstance().unregistGetUserIdListener(this);
                        }

                        @Override
                        public void onFail(String msg) {
                            AsyncHttpRequest.this.clearRunning();
                            if (listener != null) {
                                listener.onError("get userid has error " + msg, 99999);
                            }
                            AnalyticsController.getInstance().unregistGetUserIdListener(this);
                        }
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                    AsyncHttpRequest.this.clearRunning();
                    // Any Throwable from buildParams or from the registration ends the request
                    // with code 0, so running does not stay set.
                    if (listener != null) listener.onError(String.valueOf(e), 0);
                }
            }
        }

        private void fetch(final Map requestParams, final String url) {
            if (requestParams != null || allowEmptyParams()) {
                HttpURLConnection connection = null;
                String response = "";
                int code = 0;
                String urlStr = AsyncHttpRequest.this.buildUrl(requestParams, url);
                if (ALYSDKConstant.sDebugNet) {
                    LogUtil.debug("GetterTask urlStr: " + urlStr);
                    LogUtil.debug("GetterTask param: " + MapUtil.mapToLogString(requestParams));
                }
                URL requestUrl = null;
                try {
                    requestUrl = new URL(urlStr);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                if (requestUrl == null) {
                    AsyncHttpRequest.this.clearRunning();
                    if (ALYSDKConstant.sDebugNet) {
                        LogUtil.debug("GetterTask fail: url is null");
                    }
                    return;
                }

                try {
                    connection = (HttpURLConnection) requestUrl.openConnection();
                    // A connect timeout leaves code at 0. A read timeout after a 200 status leaves
                    // code 200 with an empty response, and both cases go on to a retry or to
                    // onError.
                    connection.setConnectTimeout(25000);
                    connection.setReadTimeout(15000);
                    connection.setUseCaches(false);
                    String body = getBody();
                    // ConversionRequest's non-null body makes this a POST. PayUserLayerRequest has
                    // no body and usesPost is false, so it goes as a GET.
                    connection.setRequestMethod(usesPost() || body != null ? "POST" : "GET");
                    // A 3xx status is not followed. It skips the read below and goes to a retry or
                    // to onError.
                    connection.setInstanceFollowRedirects(false);
                    // The parameters travel in the query string; a body, when getBody gives one, is
                    // written after the headers.
                    connection.setDoOutput(body != null);
                    if (usesJsonContent()) {
                        connection.setRequestProperty(ApiNames.HEADER_CONTENT_TYPE, ApiNames.CONTENT_TYPE_JSON);
                    } else {
                        connection.setRequestProperty(ApiNames.HEADER_CONTENT_TYPE, ApiNames.CONTENT_TYPE_FORM);
                    }
                    connection.setRequestProperty(ApiNames.HEADER_ACCEPT, ApiNames.ACCEPT_VALUE);
                    connection.setRequestProperty(ApiNames.HEADER_ENCODING, ApiNames.ENCODING_VALUE);
                    String userAgent = AsyncHttpRequest.this.getUserAgent();
                    if (ALYSDKConstant.sDebugNet) {
                        LogUtil.debug(ApiNames.HEADER_USER_AGENT + ": " + userAgent);
                    }
                    if (!TextUtils.isEmpty(userAgent)) {
                        connection.setRequestProperty(ApiNames.HEADER_USER_AGENT, userAgent);
                    }
                    // The body has to be written before getResponseCode, because reading the
                    // status sends the request and the output stream cannot be used after that.
                    if (body != null) {
                        OutputStream output = connection.getOutputStream();
                        output.write(body.getBytes("UTF-8"));
                        output.close();
                    }
                    code = connection.getResponseCode();
                    if (ALYSDKConstant.sDebugNet) {
                        LogUtil.debug("GetterTask http code: " + code);
                    }
                    // Only a 200 is read; any other status leaves response empty. toString()
                    // decodes the bytes with the platform default charset.
                    if (code == HttpURLConnection.HTTP_OK) {
                        InputStream input = connection.getInputStream();
                        ByteArrayOutputStream result = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        while (true) {
                            int length = input.read(buffer);
                            if (length == -1) {
                                break;
                            }
                            result.write(buffer, 0, length);
                        }
                        response = result.toString();
                        input.close();
                        result.close();
                    }
                } catch (Exception e) {
                    LogUtil.debug("GetterTask exception: " + e);
                    e.printStackTrace();
                } finally {
                    try {
                        // Whatever disconnect throws is caught here, including the case where
                        // openConnection failed and connection is still null.
                        connection.disconnect();
                    } catch (Throwable disconnectError) {
                        disconnectError.printStackTrace();
                    }
                }

                // Non-empty content goes to onResponse, always with code 200 since only a 200 is
                // read. running is cleared after the callback, so a start() made from inside
                // onResponse is ignored.
                if (!TextUtils.isEmpty(response)) {
                    if (AsyncHttpRequest.this.listener != null) {
                        AsyncHttpRequest.this.listener.onResponse(response, code);
                    }
                    AsyncHttpRequest.this.clearRunning();
                } else if (code == HttpURLConnection.HTTP_OK && AsyncHttpRequest.this.allowEmptyBody()) {
                    if (AsyncHttpRequest.this.listener != null) {
                        AsyncHttpRequest.this.listener.onResponse(response, code);
                    }
                    AsyncHttpRequest.this.clearRunning();
                } else if (AsyncHttpRequest.this.shouldRetry()) {
                    AsyncHttpRequest.this.incrementRetry();
                    // running is cleared first because start() would otherwise return at once. The
                    // new FetchTask rebuilds the params and waits for the user id again.
                    AsyncHttpRequest.this.clearRunning();
                    AsyncHttpRequest.this.start();
                } else {
                    AsyncHttpRequest.this.clearRunning();
                    if (AsyncHttpRequest.this.listener != null) {
                        AsyncHttpRequest.this.listener.onError("", code);
                    }
                }
            } else {
                AsyncHttpRequest.this.clearRunning();
                if (ALYSDKConstant.sDebugNet) {
                    LogUtil.debug("GetterTask fail: map is null");
                }
            }
        }
    }
}
