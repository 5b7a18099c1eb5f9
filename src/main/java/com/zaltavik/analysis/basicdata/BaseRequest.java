package com.zaltavik.analysis.basicdata;

import android.text.TextUtils;

import com.zaltavik.analysis.strings.ApiNames;
import com.zaltavik.analysis.utils.LogUtil;
import com.zaltavik.analysis.utils.QueryStringBuilder;
import com.zaltavik.analysis.utils.tools.CryptoUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base for the report and login requests. The subclass decides when to send (it waits for the
 * user id and for the network itself); execute runs one send on a shared cached thread pool and
 * hands the answer to the callback. Every HTTP answer, whatever its status, goes to onResponse
 * with its body; a send that gets no answer goes to onError with code 0.
 */
public abstract class BaseRequest {
    private static ExecutorService executor;
    private ResponseCallback callback;
    private int retryCount;
    private boolean running;

    public abstract String getUrl();

    public abstract Map getParams();

    public abstract boolean canRetry();

    public void setCallback(ResponseCallback callback) {
        this.callback = callback;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The number of sends started so far.
     */
    public int getRetryTimes() {
        return retryCount;
    }

    public String getUserAgent() {
        return null;
    }

    /**
     * A GET sends the params as the url query; otherwise they are the POST body.
     */
    public boolean isGetRequest() {
        return true;
    }

    /**
     * When not empty, sent as the sign param along with the other params.
     */
    public String getSignature() {
        return null;
    }

    /**
     * When true, the encoded params are encrypted with CryptoUtil before they are sent.
     */
    public boolean shouldEncrypt() {
        return false;
    }

    /**
     * A silent request logs nothing about its url, params and answer.
     */
    public boolean isSilent() {
        return true;
    }

    public boolean shouldCache() {
        return false;
    }

    /**
     * A call made while a send is running is ignored. Each send counts one in getRetryTimes.
     */
    public void execute() {
        if (isRunning()) {
            return;
        }
        running = true;
        retryCount++;
        if (executor == null) {
            synchronized (BaseRequest.class) {
                if (executor == null) {
                    executor = Executors.newCachedThreadPool();
                }
            }
        }
        executor.execute(new SendTask());
    }

    private class SendTask implements Runnable {

        @Override
        public void run() {
            String response = null;
            int code = 0;
            String error = null;
            HttpURLConnection connection = null;
            try {
                Map<String, String> params = new HashMap<String, String>();
                if (getParams() != null) {
                    params.putAll(getParams());
                }
                String signature = getSignature();
                if (!TextUtils.isEmpty(signature)) {
                    params.put(ApiNames.KEY_SIGN, signature);
                }
                String payload = QueryStringBuilder.toEncodedQueryString(params);
                if (shouldEncrypt()) {
                    payload = CryptoUtil.encrypt(payload);
                }
                String url = getUrl();
                if (isGetRequest() && !TextUtils.isEmpty(payload)) {
                    url = url + (url.contains("?") ? "&" : "?") + payload;
                }
                if (!isSilent()) {
                    LogUtil.debug("BaseRequest url: " + url);
                    LogUtil.debug("BaseRequest params: " + params);
                }

                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(25000);
                connection.setReadTimeout(15000);
                connection.setUseCaches(shouldCache());
                connection.setRequestMethod(isGetRequest() ? "GET" : "POST");
                String userAgent = getUserAgent();
                if (!TextUtils.isEmpty(userAgent)) {
                    connection.setRequestProperty("User-Agent", userAgent);
                }
                if (!isGetRequest()) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", shouldEncrypt()
                            ? "text/plain; charset=UTF-8" : "application/x-www-form-urlencoded");
                    OutputStream output = connection.getOutputStream();
                    output.write(payload.getBytes(StandardCharsets.UTF_8));
                    output.close();
                }

                code = connection.getResponseCode();
                InputStream input = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                if (input != null) {
                    byte[] buffer = new byte[4096];
                    int length;
                    while ((length = input.read(buffer)) != -1) {
                        result.write(buffer, 0, length);
                    }
                    input.close();
                }
                response = new String(result.toByteArray(), StandardCharsets.UTF_8);
            } catch (Throwable e) {
                error = String.valueOf(e);
                code = 0;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            if (!isSilent()) {
                LogUtil.debug("BaseRequest answer " + code + ": " + (error != null ? error : response));
            }
            // Cleared before the callback, so the callback may send again.
            running = false;
            if (callback != null) {
                if (error == null) {
                    callback.onResponse(response, code);
                } else {
                    callback.onError(error, code);
                }
            }
        }
    }
}
