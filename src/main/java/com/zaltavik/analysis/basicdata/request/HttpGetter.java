/*
 * Runs one HTTP GET or POST request in the background and reports the outcome through a
 * ResponseCallback, with subclasses supplying the url, parameters, user agent and retry policy.
 * start() marks the request running and queues a RequestTask on a static thread pool shared by
 * every instance. The task builds the parameters, waits for a user id from AnalyticsController,
 * adds it as the token, then sendRequest turns the parameters into a query string, opens the
 * connection and reads the body. Success, an accepted empty 200, a retry through start() or an
 * error callback ends each attempt. The params map, the running flag and retryCount persist on the
 * instance across retries.
 */
package com.zaltavik.analysis.basicdata.request;

import android.text.TextUtils;

import com.zaltavik.analysis.basicdata.BasicData;
import com.zaltavik.analysis.basicdata.ResponseCallback;
import com.zaltavik.analysis.controller.AnalyticsController;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.strings.ApiNames;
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
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class HttpGetter {
    // Request parameters, sent as the url query
    protected  Map<String, String> params = new ConcurrentHashMap<>();
    private ResponseCallback callback;
    /**
     * Stops start() from queuing a second task while one is in flight. Every exit path of
     * RequestTask clears it through setIdle.
     */
    private boolean running;
    /**
     * Shared by all requests and created lazily on the first start().
     */
    private static ExecutorService executor;
    /**
     * Within this class only incrementRetry changes it, so the count keeps growing across attempts
     * of the same instance.
     */
    private int retryCount;

    // Default parameters to include to instantiated object
    public void addDefaultParams() {
        // Reads BasicData.abValue at call time, so each buildParams that calls this picks up the
        // current value.
        params.put("ab", BasicData.abValue);
    }

    /**
     * Set Network response callback
     * @param callback
     */
    public void setCallback(ResponseCallback callback) {
        this.callback = callback;
    }

    /**
     * Increments the number of retry attempts
     */
    public void incrementRetry() {
        retryCount++;
    }

    /**
     * Returns the current number of retry attempts performed
     */
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Set the request state to "not running"
     */
    private void setIdle() {
        running = false;
    }

    /**
     * @return the current run state
     */
    public boolean isRunning() {
        return running;
    }


    /**
     * A call while running does nothing, so calling twice queues only one task. The retry path
     * clears the flag first so its own start() gets past this check.
     */
    public void start() {
        if (isRunning()) {
            return;
        }

        running = true;

        // Double-checked locking, so concurrent first calls create only one pool.
        if (executor == null) {
            synchronized (HttpGetter.class) {
                if (executor == null) {
                    executor = Executors.newCachedThreadPool();
                }
            }
        }
        // Returns before any network work; results arrive only through the callback.
        executor.execute(new RequestTask());
        if (ALYSDKConstant.sDebugLog){
            LogUtil.debug("startRequest...");
        }
    }

    public abstract Map buildParams();

    /**
     * An empty key or null value is skipped without an error.
     */
    public void putParam(String key, String value) {
        if (!TextUtils.isEmpty(key) && value != null)
            params.put(key, value);
    }

    /**
     * Augment the passed URL string using any passed params
     *
     * @param map - parameter map
     * @param urlStr - url string
     * @return - String url
     */
    private String buildUrl(Map map, String urlStr) {

        if (map == null)
            return urlStr;

        String query = null;

        if (map != null) {

            StringBuilder sb = new StringBuilder();

            for (Iterator<String> it = map.keySet().iterator(); it.hasNext(); ) {
                String key = it.next();
                String val = (String)map.get(key);

                if (sb.length() > 0)
                    sb.append('&');

                if (val == null)
                    val = "";

                try {
                    sb.append(URLEncoder.encode(key, "UTF-8"));
                    sb.append('=');
                    sb.append(URLEncoder.encode(val, "UTF-8"));
                }
                catch (UnsupportedEncodingException uee) {
                    // Every Java platform must support UTF-8, so this branch is not expected to
                    // run.
                    continue;
                }
            }

            query = sb.toString();
        }

        // Append the query to the url
        StringBuilder s = new StringBuilder(urlStr);

        // A url that already has a query gets the new pairs joined with '&' instead of a second
        // '?'.
        if (!urlStr.isEmpty()) {
            // Add the query onto the end
            if (urlStr.contains("?")) {
                s.append("&").append(query);
            }
            else {
                s.append("?").append(query);
            }
        }
        else {
            // Empty url; the query alone is returned
            return query;
        }

        return s.toString();
    }


    public abstract String getUrl();

    public abstract String getUserAgent();

    public abstract boolean allowNullParams();

    /**
     * Defaults for the hooks: the default user agent, GET, and an empty body counts as failure.
     */
    public boolean useAltUserAgent() {
        return false;
    }
    public boolean usesPost() {
        return false;
    }
    public boolean acceptsEmptyBody() {
        return false;
    }

    /**
     * Determines whether the request should be retried upon failure
     *
     * @return boolean for performing a retry
     */
    public abstract boolean shouldRetry();

    private class RequestTask implements Runnable {

        @Override
        public void run() {

            final String url = getUrl();
            // An empty url fails at once with code -400, before any parameters are built.
            if (TextUtils.isEmpty(url)) {
                setIdle();
                if (callback != null)
                    callback.onError("url is null", -400);
                return;

            } else {
                // Error code 99999: getting the user id failed
                try {
                    // A null result means the subclass declined to send, as AfidRequest does
                    // before initialization. The request goes idle with no callback.
                    Map requestParams = buildParams();
                    if (requestParams == null) {
                        setIdle();
                        return;
                    } else {
                        // When buildParams returns the params field, as AfidRequest does, putParam
                        // writes straight into requestParams, so the device id reaches the query.
                        if (!requestParams.containsKey(ApiNames.KEY_DEVICE_ID)) {
                            putParam(ApiNames.KEY_DEVICE_ID, DeviceExtras.getDeviceId(AnalyticsController.getInstance().getContext()));
                        }
                        // Sending waits for the user id, then runs on whichever thread calls
                        // onSuccess. The token is the user id from that callback.
                        AnalyticsController.getInstance().registGetUserIdListener(new GetUerIdListener() {
                            @Override
                            public void onSuccess(String userId) {
                                // With an empty user id, no request is sent: it fails as a failed
                                // lookup does, and the listener is still removed.
                                if (!TextUtils.isEmpty(userId)) {
                                    // Like the device id, the token reaches the query only when
                                    // requestParams is the params map itself.
                                    putParam("token", userId);
                                    sendRequest(requestParams, url);
                                } else {
                                    // onFail also removes the listener, so the removal below runs
                                    // a second time on this path.
                                    onFail(userId);
                                }
                                AnalyticsController.getInstance().unregistGetUserIdListener(this);
                            }

                            @Override
                            public void onFail(String message) {
                                setIdle();
                                if (callback != null) {
                                    callback.onError("get userid has error " + message, 99999);
                                }
                                AnalyticsController.getInstance().unregistGetUserIdListener(this);
                            }
                        });
                    }
                } catch (Throwable e) {
                    // Any Throwable from building parameters or registering the listener becomes
                    // an error with code 0.
                    e.printStackTrace();
                    setIdle();
                    if (callback != null)
                        callback.onError(String.valueOf(e), 0);
                }
            }
        }

        private void sendRequest(Map requestParams, String url) {
            // Null parameters go ahead only when the subclass allows it, and buildUrl then returns
            // the bare url.
            if ((requestParams == null) && !allowNullParams()) {
                setIdle();
                if (ALYSDKConstant.sDebugHttp) {
                    LogUtil.debug("GetterTask fail: map is null");
                }
                return;
            }

            // Assemble url from the base url and the params
            final String urlStr = buildUrl(requestParams, url);

            if (ALYSDKConstant.sDebugHttp){
                LogUtil.debug("GetterTask urlStr: " + urlStr);
                LogUtil.debug("GetterTask param: " + MapUtil.mapToLogString(requestParams));
            }


            // Convert string into java URL
            URL requestUrl = null;
            try {
                // A malformed url ends the attempt idle with no callback and no retry.
                requestUrl = new URL(urlStr);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            if (requestUrl == null) {
                setIdle();
                if (ALYSDKConstant.sDebugHttp){
                    LogUtil.debug("GetterTask fail: url is null");
                }
                return;
            }

            int responseCode = 0;
            String responseBody = "";

            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) requestUrl.openConnection();
                // Timeouts are 25 s to connect and 15 s to read. Because redirects are not
                // followed, a 3xx response leaves the body empty and goes to the retry-or-error
                // path.
                connection.setConnectTimeout(25000);
                connection.setReadTimeout(15000);
                connection.setUseCaches(false);
                connection.setRequestMethod(usesPost() ? "POST" : "GET");
                connection.setInstanceFollowRedirects(false);
                connection.setDoOutput(false);

                if (useAltUserAgent())
                    connection.setRequestProperty(ApiNames.HEADER_USER_AGENT, ApiNames.USER_AGENT_ALT);
                else
                    connection.setRequestProperty(ApiNames.HEADER_USER_AGENT, ApiNames.USER_AGENT_DEFAULT);

                connection.setRequestProperty(ApiNames.HEADER_ACCEPT, ApiNames.ACCEPT_VALUE);
                connection.setRequestProperty(ApiNames.HEADER_ENCODING, ApiNames.ENCODING_VALUE);

                String appInfo = getUserAgent();

                if (ALYSDKConstant.sDebugHttp) {
                    LogUtil.debug(ApiNames.HEADER_APP_INFO + ": " + appInfo);
                }
                if (!TextUtils.isEmpty(appInfo)) {
                    connection.setRequestProperty(ApiNames.HEADER_APP_INFO, appInfo);
                }


                // This call sends the request and blocks until the status line arrives or a
                // timeout throws.
                responseCode = connection.getResponseCode();

                if (ALYSDKConstant.sDebugHttp) {
                    LogUtil.debug("GetterTask http code: " + responseCode);
                }

                // Only a 200 body is read, so any other code leaves responseBody empty. toString()
                // decodes with the platform default charset.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = connection.getInputStream();
                    ByteArrayOutputStream os = new ByteArrayOutputStream();

                    byte[] buffer = new byte[4096];
                    int len = 0;

                    while ((len = is.read(buffer)) != -1)
                        os.write(buffer, 0, len);

                    responseBody = os.toString();

                    is.close();
                    os.close();
                }
            } catch (Exception e) {
                // A failure here leaves the code and body as they were. For example, a connect
                // timeout keeps code 0 and an empty body, which then reaches shouldRetry.
                LogUtil.debug("GetterTask exception: " + e);
                e.printStackTrace();
            } finally {
                try {
                    if (connection != null)
                        connection.disconnect();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // Only the 200 branch fills the body, so a non-empty body always comes with code 200.
            if (!responseBody.isEmpty()) {
                // Success; call callback if there is one
                if (callback != null)
                    callback.onResponse(responseBody, responseCode);

                setIdle();
                return;

            }

            // Empty body with code 200 counts as success if the request accepts it
            if ((responseCode == HttpURLConnection.HTTP_OK) && acceptsEmptyBody()) {
                if (callback != null)
                    callback.onResponse(responseBody, responseCode);

                setIdle();
                return;

            }

            // Empty response body
            if (shouldRetry()) {
                incrementRetry();
                setIdle();
                start();
            }
            else {
                setIdle();

                // The body passed here is always empty; the code is 0 when no status line was
                // received.
                if (callback != null)
                    callback.onError(responseBody, responseCode);
            }
        }
    }
}
