/*
 * Returns the advertising ID from AdvertisingIdClient, or an empty string when the info is null or
 * the call throws. The null case is logged only in debug builds, while exceptions are always
 * logged.
 */
package com.zaltavik.analysis.utils;

import android.content.Context;
import android.util.Log;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * 通过 AdvertisingIdClient 获取 GAID，取不到时返回空串
 */
public class GaidHelper {

    public static String fetchGaid(Context context) {
        String gaid = "";
        try {
            // This call blocks and throws if made on the main thread, which the catch below turns
            // into an empty result.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (adInfo != null) {
                gaid = adInfo.getId();
            } else {
                if (ALYSDKConstant.DEBUG)
                    Log.i("====>\u00a0xxx", "getGaid, AdvertisingIdClient adInfo is null.");
            }
        } catch (Throwable e) {
            Log.i("====>\u00a0xxx", "getGaid, AdvertisingIdClient e:" + e);
            e.printStackTrace();
        }
        return gaid;
    }
}
