/*
 * Requests the pay user layer data with a signed query string. buildParams fills the inherited
 * params map with identity, product and request values, signs all of them and adds the result as
 * "sign". The JSON content type header is set but no body is written, so the request goes as a
 * GET, and it retries up to three times while the network is available.
 */
package com.zaltavik.analysis.basicdata.payuserlayer;

import android.text.TextUtils;

import com.zaltavik.analysis.network.urls.UrlConfig;
import com.zaltavik.analysis.basicdata.identity.AsyncHttpRequest;
import com.zaltavik.analysis.strings.ApiNames;
import com.zaltavik.analysis.controller.AnalyticsController;
import com.zaltavik.analysis.utils.DeviceExtras;
import com.zaltavik.analysis.utils.DeviceInfo;
import com.zaltavik.analysis.utils.QueryStringBuilder;
import com.zaltavik.analysis.utils.prefs.PrefsStore;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class PayUserLayerRequest extends AsyncHttpRequest {
    private static String tokenKey = "token";
    private static String sdkVerKey = "sdk_ver";
    private static String productIdKey = "product_id";
    private static String ubtKeysKey = "ubt_keys";
    private static String pfKey = "pf";

    @Override
    public String getUrl() {
        return UrlConfig.getPayUserLayerUrl();
    }

    @Override
    public Map buildParams() {
        addBaseParams();
        addParam(ubtKeysKey, "PAY_USER_LAYER_OUT_V1");
        addParam(tokenKey, AnalyticsController.getInstance().getConfig().token);
        addParam(productIdKey, AnalyticsController.getInstance().getConfig().productId);
        addParam(ApiNames.PARAM_ID, PrefsStore.getString(ApiNames.PREF_KEY_ID));
        addParam(pfKey, ApiNames.PF_VALUE);
        addParam(sdkVerKey, String.valueOf(4112));
        addParam("access_key", ApiNames.ACCESS_KEY);
        // A retry calls buildParams again, so nonce and timestamp are new on every attempt and
        // each attempt carries a new sign.
        addParam("nonce", UUID.randomUUID().toString());
        addParam("timestamp", "" + System.currentTimeMillis());
        // It is added here, before signing, so the sign covers it and FetchTask finds the key
        // already present and adds nothing.
        addParam(ApiNames.PARAM_DEVICE_UID, DeviceExtras.getDeviceUid(AnalyticsController.getInstance().getContext()));

        addParam("sign", sign(params));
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

    // Hashes the key-sorted parameters with the secret key appended last
    private static String sign(Map<String, String> params) {
        try {
            // Sorting by key gives a fixed order. For params {b=2, a=1}, the query string hashed
            // holds a=1, then b=2, then secret_key, and the MD5 hex digest is upper-cased.
            TreeMap<String, String> sortedParams = new TreeMap<String, String>(params);
            // A retry reuses the map, so the last attempt's sign is left out of the new one.
            sortedParams.remove("sign");
            Map<String, String> signParams = new LinkedHashMap<>(sortedParams);
            signParams.put("secret_key", ApiNames.SECRET_KEY);
            String query = QueryStringBuilder.toQueryString(signParams);
            // An empty query or any exception gives an empty sign, and addParam still adds and
            // sends it.
            if (TextUtils.isEmpty(query)) {
                return "";
            }
            return DeviceExtras.md5(query).toUpperCase();
        } catch (Throwable th) {
            return "";
        }
    }

    @Override
    public boolean allowEmptyParams() {
        return false;
    }

    @Override
    public boolean usesJsonContent() {
        return true;
    }


}
