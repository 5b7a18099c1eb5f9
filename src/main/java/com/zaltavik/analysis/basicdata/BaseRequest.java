package com.zaltavik.analysis.basicdata;

import android.text.TextUtils;

import com.zaltavik.analysis.strings.ApiNames;
import com.zaltavik.analysis.utils.LogUtil;
import com.zaltavik.analysis.utils.QueryStringBuilder;
import com.zaltavik.analysis.utils.tools.CryptoUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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

                Answer answer = exchange(url, !isGetRequest(), shouldCache(), getUserAgent(),
                        shouldEncrypt() ? "text/plain; charset=UTF-8" : "application/x-www-form-urlencoded",
                        payload);
                code = answer.code;
                response = answer.text;
            } catch (Throwable e) {
                error = String.valueOf(e);
            }

            if (!isSilent()) {
                LogUtil.debug("BaseRequest answer " + code + ": " + (error != null ? error : response));
            }
            // Cleared before the callback, so the callback may send again.
            running = false;
            deliver(callback, response, error, code);
        }
    }

    /**
     * One HTTP exchange, for this class and BaseDataRequest: 25 s to connect, 15 s to read, the
     * user agent sent when not empty; a POST writes the body as UTF-8 with the given content type.
     * Whatever its status, the answer is read as UTF-8 text (from the error stream from 400 on). A
     * send that gets no answer throws. The connection is closed either way.
     */
    static Answer exchange(String url, boolean post, boolean useCaches, String userAgent,
            String contentType, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(25000);
            connection.setReadTimeout(15000);
            connection.setUseCaches(useCaches);
            connection.setRequestMethod(post ? "POST" : "GET");
            if (!TextUtils.isEmpty(userAgent)) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (post) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                OutputStream output = connection.getOutputStream();
                output.write(body.getBytes(StandardCharsets.UTF_8));
                output.close();
            }

            int code = connection.getResponseCode();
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
            return new Answer(code, new String(result.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The text of an HTTP answer goes to onResponse, the error of a send that got none to onError;
     * nothing happens without a callback. Also used by BaseDataRequest.
     */
    static void deliver(ResponseCallback callback, String response, String error, int code) {
        if (callback != null) {
            if (error == null) {
                callback.onResponse(response, code);
            } else {
                callback.onError(error, code);
            }
        }
    }

    /**
     * What exchange read: the HTTP status code and the answer text.
     */
    static final class Answer {
        final int code;
        final String text;

        Answer(int code, String text) {
            this.code = code;
            this.text = text;
        }
    }
}
