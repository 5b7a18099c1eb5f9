package com.zaltavik.analysis.basicdata.useradlayer;

import com.zaltavik.analysis.basicdata.identity.AsyncHttpRequest;
import com.zaltavik.analysis.controller.AnalyticsController;
import com.zaltavik.analysis.network.urls.UrlConfig;
import com.zaltavik.analysis.strings.ApiNames;
import com.zaltavik.analysis.utils.DeviceInfo;
import com.zaltavik.analysis.utils.prefs.PrefsStore;

import java.util.Map;

/**
 * Asks for the user's ad layer. The parameters go in the query string, with the device uid and
 * the user id as "token" that the base adds.
 */
public class UserAdLayerRequest extends AsyncHttpRequest {
    private static String sdkVerKey = "sdk_ver";
    private static String productIdKey = "product_id";
    private static String pfKey = "pf";

    @Override
    public String getUrl() {
        return UrlConfig.getUserAdLayerUrl();
    }

    @Override
    public Map buildParams() {
        addBaseParams();
        addParam(productIdKey, AnalyticsController.getInstance().getConfig().productId);
        addParam(ApiNames.PARAM_ID, PrefsStore.getString(ApiNames.PREF_KEY_ID));
        addParam(pfKey, ApiNames.PF_VALUE);
        addParam(sdkVerKey, String.valueOf(4112));
        return params;
    }

    @Override
    public String getUserAgent() {
        return DeviceInfo.getUserAgent(AnalyticsController.getInstance().getContext());
    }

    @Override
    public boolean shouldRetry() {
        // At most three retries, and none while the network is not available.
        return getRetryCount() < 3 && AnalyticsController.getInstance().isNetworkAvailable();
    }

    @Override
    public boolean allowEmptyParams() {
        return false;
    }
}
