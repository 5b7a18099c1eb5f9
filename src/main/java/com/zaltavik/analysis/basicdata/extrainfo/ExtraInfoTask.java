/*
 * Sends the configured channel, version code, a fixed app type and the app key to the extra info
 * URL. It reuses the BaseHttpTask flow with the user agent as token header and up to three retries
 * while the network is available.
 */
package com.zaltavik.analysis.basicdata.extrainfo;

import com.zaltavik.analysis.network.urls.UrlConfig;
import com.zaltavik.analysis.basicdata.abtest.BaseHttpTask;
import com.zaltavik.analysis.strings.ApiNames;
import com.zaltavik.analysis.controller.AnalyticsController;
import com.zaltavik.analysis.utils.DeviceInfo;

import java.util.Map;

/**
 * Sends the channel, version, app type and app key.
 */
public class ExtraInfoTask extends BaseHttpTask {

    @Override
    public String getUrl() {
        return UrlConfig.getExtraInfoUrl();
    }

    @Override
    public Map buildParams() {
        // Values are rewritten on every attempt. A throw partway through leaves the earlier
        // entries in place, and the map is still returned, so the request goes out with whatever
        // was collected.
        try {
            putParam(ApiNames.KEY_CHANNEL, AnalyticsController.getInstance().getConfig().channel);
            int versionCode = AnalyticsController.getInstance().getConfig().versionCode;
            putParam(ApiNames.KEY_VERSION, String.valueOf(versionCode));
            // The same fixed value DeviceInfoTask sends as its SDK type.
            putParam(ApiNames.KEY_APP_TYPE, String.valueOf(4112));
            putParam(ApiNames.KEY_APP_KEY, AnalyticsController.getInstance().getConfig().appKey);
        } catch (Throwable t) {
            //ignore
        }
        return params;
    }

    @Override
    public String getAuthValue() {
        return DeviceInfo.getUserAgent(AnalyticsController.getInstance().getContext());
    }

    @Override
    public boolean shouldRetry() {
        return getRetryCount() < 3 && AnalyticsController.getInstance().isNetworkAvailable();
    }

    @Override
    public boolean allowEmptyParams() {
        return false;
    }
}
