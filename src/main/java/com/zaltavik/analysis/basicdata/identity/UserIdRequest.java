package com.zaltavik.analysis.basicdata.identity;

import android.content.Context;

import com.zaltavik.analysis.controller.AnalyticsController;
import com.zaltavik.analysis.network.urls.UrlConfig;
import com.zaltavik.analysis.strings.ApiNames;
import com.zaltavik.analysis.utils.DeviceInfo;
import com.zaltavik.analysis.utils.QueryStringBuilder;

import java.util.Map;

/**
 * Asks for the user id: posts the device's common parameters, and the customer id when one is
 * set, as a form body. It goes out at once, since the id it asks for is what the other requests
 * wait for.
 */
public class UserIdRequest extends AsyncHttpRequest {

    @Override
    public String getUrl() {
        return UrlConfig.getUserIdUrl();
    }

    @Override
    public Map buildParams() {
        addBaseParams();
        return params;
    }

    @Override
    public String getBody() {
        Context context = AnalyticsController.getInstance().getContext();
        Map<String, String> body = DeviceInfo.getCommonParams(context);
        String customerId = AnalyticsController.getInstance().getConfig().customerId;
        if (customerId != null) {
            body.put(ApiNames.KEY_CUSTOMER_ID, customerId);
        }
        return QueryStringBuilder.toEncodedQueryString(body);
    }

    @Override
    public boolean waitsForUserId() {
        return false;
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
