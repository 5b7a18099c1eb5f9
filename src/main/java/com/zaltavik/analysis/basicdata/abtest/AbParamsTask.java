/*
 * Requests A/B test parameters. buildParams copies the device header parameters into the inherited
 * params map, and BaseHttpTask sends them as a query string to the A/B test URL. The user agent
 * goes in the token header and the alternate auth header value is used.
 */
package com.zaltavik.analysis.basicdata.abtest;

import com.zaltavik.analysis.controller.AnalyticsController;
import com.zaltavik.analysis.network.urls.UrlConfig;
import com.zaltavik.analysis.utils.DeviceInfo;

import java.util.Map;

public class AbParamsTask extends BaseHttpTask {

    @Override
    public String getUrl() {
        return UrlConfig.getAbTestUrl();
    }

    @Override
    public Map buildParams() {
        // This runs on every attempt, retries included. Entries overwrite earlier values by key,
        // and putParam drops null values and empty keys.
        for (Map.Entry<String, String> entry : DeviceInfo.getHeaderParams(AnalyticsController.getInstance().getContext()).entrySet()){
            putParam(entry.getKey(), entry.getValue());
        }
        return params;
    }

    @Override
    public String getAuthValue() {
        return DeviceInfo.getUserAgent(AnalyticsController.getInstance().getContext());
    }

    @Override
    public boolean shouldRetry() {
        // The count starts at 0 and only grows, so this allows three retries (four attempts in
        // all), and none while the network is reported unavailable.
        return getRetryCount() < 3 && AnalyticsController.getInstance().isNetworkAvailable();
    }

    @Override
    public boolean allowEmptyParams() {
        return false;
    }

    @Override
    public boolean useAltAuth() {
        return true;
    }
}
