/*
 * Sends a conversion report. The string given to the constructor is the request body, so
 * AsyncHttpRequest sends it as a POST, while the identifying values go in the query string.
 * buildParams builds a new map on every attempt, and failed attempts retry through the base class
 * while shouldRetry holds.
 */
package com.zaltavik.analysis.basicdata.conversion;

import com.zaltavik.analysis.network.urls.UrlConfig;
import com.zaltavik.analysis.basicdata.identity.AsyncHttpRequest;
import com.zaltavik.analysis.basicdata.BasicData;
import com.zaltavik.analysis.strings.ApiNames;
import com.zaltavik.analysis.controller.AnalyticsController;
import com.zaltavik.analysis.utils.DeviceInfo;
import com.zaltavik.analysis.utils.prefs.PrefsStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConversionRequest extends AsyncHttpRequest {
    private static String tokenKey = "token";
    private static String sdkVerKey = "sdk_ver";
    private static String productIdKey = "product_id";
    private static String pfKey = "pf";
    private String body;

    public ConversionRequest(String body) {
        this.body = body;
    }

    @Override
    public String getUrl() {
        return UrlConfig.getConversionUrl();
    }

    @Override
    public Map buildParams() {
        // This is a new map, not the inherited params field. Values the base class adds later with
        // addParam(key, value), such as the device uid or the user id token, go into that field
        // and not into this map.
        ConcurrentHashMap<String, String> params = new ConcurrentHashMap<>();
        addParam(params, "ab", BasicData.abValue);
        addParam(params, tokenKey, AnalyticsController.getInstance().getConfig().token);
        addParam(params, productIdKey, AnalyticsController.getInstance().getConfig().productId);
        addParam(params, ApiNames.PARAM_ID, PrefsStore.getString(ApiNames.PREF_KEY_ID));
        addParam(params, pfKey, ApiNames.PF_VALUE);
        addParam(params, sdkVerKey, String.valueOf(4112));
        addParam(params, ApiNames.PARAM_FLAG, String.valueOf(1));
        return params;
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public String getUserAgent() {
        return DeviceInfo.getUserAgent(AnalyticsController.getInstance().getContext());
    }

    @Override
    public boolean shouldRetry() {
        // retryCount starts at 0 and goes up before each retry. With the network up, counts 0, 1
        // and 2 allow a retry and 3 stops it, so there is one first attempt plus three retries.
        return getRetryCount() < 3 && AnalyticsController.getInstance().isNetworkAvailable();
    }

    @Override
    public boolean allowEmptyParams() {
        return false;
    }

}
