package com.zaltavik.analysis.basicdata.request;

import android.text.TextUtils;

import com.zaltavik.analysis.controller.AnalyticsController;
import com.zaltavik.analysis.strings.ApiNames;
import com.zaltavik.analysis.utils.DeviceInfo;
import com.zaltavik.analysis.utils.LogUtil;
import com.zaltavik.analysis.utils.prefs.PrefsStore;
import com.zaltavik.analysis.network.urls.UrlConfig;

import java.util.Map;

/**
 * Rules for the afid request: an afid is sent only when it differs from the stored one, and
 * retries are limited by count and by the controller.
 */
public class AfidRequest extends HttpGetter {
    private String afid = "";
    private static String TOKEN_KEY = "token";
    private static String AFID_KEY = "afid";
    private static String PID_KEY = "pid";

    public AfidRequest(String afid) {
        this.afid = afid;
    }

    @Override
    public String getUrl() {
        return UrlConfig.getAfidUrl();
    }

    @Override
    public Map buildParams() {
        if (!AnalyticsController.getInstance().isInitialized()) {
            LogUtil.warn(" please call setAFid after initializing TASDK");
            return null;
        }
        addDefaultParams();
        // An empty afid, or one equal to the stored value, adds no afid param. The new value is
        // stored once the server has answered (UserDataLayer.setAFid), so a failed send leaves it
        // new.
        if (isNewAfid(afid)) {
            putParam(AFID_KEY, afid);
        }
        putParam(PID_KEY, AnalyticsController.getInstance().getConfig().productId);
        return params;
    }

    // True when the afid is set and differs from the stored one
    private boolean isNewAfid(String afid) {
        if (!TextUtils.isEmpty(afid)) {
            String prefAfid = PrefsStore.getString(ApiNames.PREF_AFID);
            return prefAfid == null || !prefAfid.equals(afid);
        }
        return false;
    }


    @Override
    public String getUserAgent() {
        return DeviceInfo.getUserAgent(AnalyticsController.getInstance().getContext());
    }

    @Override
    public boolean shouldRetry() {
        // Counts 0, 1 and 2 allow a retry, so there are at most four attempts.
        return getRetryCount() < 3 && AnalyticsController.getInstance().isNetworkAvailable();
    }

    @Override
    public boolean allowNullParams() {
        return false;
    }
}
