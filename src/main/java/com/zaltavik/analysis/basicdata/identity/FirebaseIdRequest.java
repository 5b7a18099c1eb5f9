/*
 * Reports the Firebase id given at construction, together with the product id and the ab value.
 * buildParams puts them in the inherited params map and returns that map, so the device uid and
 * user id token that AsyncHttpRequest adds later are sent with them. Failures retry up to three
 * times while the network is available.
 */
package com.zaltavik.analysis.basicdata.identity;

import com.zaltavik.analysis.controller.AnalyticsController;
import com.zaltavik.analysis.network.urls.UrlConfig;
import com.zaltavik.analysis.utils.DeviceInfo;
import com.zaltavik.analysis.utils.LogUtil;

import java.util.Map;

public class FirebaseIdRequest extends AsyncHttpRequest {

    private static String firebaseIdKey = "firebaseId";
    private static String tokenKey = "token";
    private static String pidKey = "pid";
    private String firebaseId = "";
    private String idParamName = "firebaseId";

    public FirebaseIdRequest(String firebaseId) {
        this.firebaseId = firebaseId;
    }

    @Override
    public String getUrl() {
        return UrlConfig.getFirebaseIdUrl();
    }

    @Override
    public Map buildParams() {
        // Before initialization, the null map ends the request with only this warning and no
        // listener callback.
        if (!AnalyticsController.getInstance().isInitialized()) {
            LogUtil.warn(" please call setFirebaseId after initializing TASDK");
            return null;
        }
        addBaseParams();
        // A null id is left out by addParam rather than sent as empty.
        addParam(firebaseIdKey, firebaseId);
        addParam(pidKey, AnalyticsController.getInstance().getConfig().productId);
        return params;
    }

    @Override
    public String getUserAgent() {
        return DeviceInfo.getUserAgent(AnalyticsController.getInstance().getContext());
    }

    @Override
    public boolean shouldRetry() {
        return getRetryCount() < 3 && AnalyticsController.getInstance().isNetworkAvailable();
    }

    private boolean isValidFirebaseId(String id) {
        return false;
    }

    @Override
    public boolean allowEmptyParams() {
        return false;
    }


}
