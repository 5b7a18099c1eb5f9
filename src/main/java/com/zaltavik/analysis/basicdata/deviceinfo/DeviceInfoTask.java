/*
 * Reports device identity and hardware details to the device info URL. On the first call
 * buildParams fills params with identifiers, a signature of channel and app key, version and
 * channel values, and an encrypted JSON block of device properties. Later calls reuse that map and
 * only refill the device id. Since putParam drops null values, an identifier that was unavailable
 * stays absent instead of being stored. A failed attempt retries up to six times while the network
 * is available.
 */
package com.zaltavik.analysis.basicdata.deviceinfo;

import android.content.Context;
import android.text.TextUtils;

import com.zaltavik.analysis.network.urls.UrlConfig;
import com.zaltavik.analysis.basicdata.abtest.BaseHttpTask;
import com.zaltavik.analysis.strings.ApiNames;
import com.zaltavik.analysis.controller.AnalyticsController;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.DeviceExtras;
import com.zaltavik.analysis.utils.DeviceInfo;
import com.zaltavik.analysis.utils.GaidHelper;
import com.zaltavik.analysis.utils.LogUtil;
import com.zaltavik.analysis.utils.prefs.PrefsStore;
import com.zaltavik.analysis.utils.tools.CryptoUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * Collects the device parameters on the first request and reuses them afterwards;
 * later requests only refill a missing device id.
 */
public class DeviceInfoTask extends BaseHttpTask {

    @Override
    public String getUrl() {
        return UrlConfig.getDeviceInfoUrl();
    }

    @Override
    public Map buildParams() {
        // Any entry already in params, from an earlier call or another writer, sends control to
        // the else branch and skips the full collection.
        if (params.isEmpty()) {
            // A failed check is only logged; collection still continues.
            if (!ApiNames.isValid()) {
                LogUtil.log("freshValues failed, exist empty values.");
            }
            Context context = AnalyticsController.getInstance().getContext();
            String deviceID = DeviceExtras.getDeviceId(context);
            putParam(ApiNames.KEY_DEVICE_ID, deviceID);
            if (ALYSDKConstant.sVerboseLog) {
                LogUtil.log("====> xxx, deviceid:" + deviceID);
            }
            if (ALYSDKConstant.sVerboseLog) {
                LogUtil.log("====> xxx, deviceid:" + deviceID);
            }
            putParam(ApiNames.KEY_IMEI, DeviceExtras.getImei(context));
            // Saved only when PrefsStore reports that it has not been saved yet.
            if (!PrefsStore.isDeviceInfoSaved()) {
                PrefsStore.saveDeviceInfo(context);
            }

            String openId = DeviceExtras.getOpenId();
            if (ALYSDKConstant.sVerboseLog) {
                LogUtil.log("====> xxx, openid:" + openId);
            }
            if (ALYSDKConstant.sVerboseLog) {
                LogUtil.log("====> xxx, openid:" + openId);
            }
            putParam(ApiNames.KEY_OPEN_ID, openId);
            // A fixed value, the same constant ExtraInfoTask sends as its app type.
            putParam(ApiNames.KEY_SDK_TYPE, "4112");

            String appKey = AnalyticsController.getInstance().getConfig().appKey;
            // DeviceExtras.sign derives the signature from the configured channel and app key.
            putParam(ApiNames.KEY_SIGN, DeviceExtras.sign(AnalyticsController.getInstance().getConfig().channel, appKey));
            int versionCode = AnalyticsController.getInstance().getConfig().versionCode;
            putParam(ApiNames.KEY_VERSION_CODE, String.valueOf(versionCode));
            putParam(ApiNames.KEY_MAC_ADDRESS, DeviceExtras.getMacAddress(context));

            String channel = AnalyticsController.getInstance().getConfig().channel;
            putParam(ApiNames.KEY_CHANNEL, channel);
            String gaid = GaidHelper.fetchGaid(context);
            if (ALYSDKConstant.sVerboseLog) {
                LogUtil.log("====> xxx, gaid:" + gaid);
            }
            if (ALYSDKConstant.sVerboseLog) {
                LogUtil.log("====> xxx, gaid:" + gaid);
            }
            if (ALYSDKConstant.sVerboseLog) {
                LogUtil.log("====> xxx, disable:" + AnalyticsController.getInstance().getConfig().disableDeviceInfo);
            }
            if (ALYSDKConstant.sVerboseLog) {
                LogUtil.log("====> xxx, disable:" + AnalyticsController.getInstance().getConfig().disableDeviceInfo);
            }
            putParam("drmid", DeviceInfo.getDrmId());

            // An empty or null gaid is left out instead of being sent empty.
            if (!TextUtils.isEmpty(gaid)) {
                putParam(ApiNames.KEY_GAID, gaid);
            }

            try {
                JSONObject deviceInfo = new JSONObject();
                // With disableDeviceInfo set, the JSON holds only the android id below.
                if (!AnalyticsController.getInstance().getConfig().disableDeviceInfo) {
                    deviceInfo.put(ApiNames.KEY_BRAND, DeviceExtras.getBrand());
                    deviceInfo.put(ApiNames.KEY_MODEL, DeviceInfo.getDeviceModel());
                    deviceInfo.put(ApiNames.KEY_SCREEN_SIZE, DeviceExtras.getScreenSize(context));
                    deviceInfo.put(ApiNames.KEY_SCREEN_DENSITY, DeviceInfo.getScreenDensity(context));
                    deviceInfo.put(ApiNames.KEY_OS_VERSION, DeviceInfo.getOsVersion());
                    // Appending "" turns each value into a string, so a null result is stored as
                    // the text "null" and the key is kept.
                    deviceInfo.put(ApiNames.KEY_SDK_VERSION, DeviceInfo.getSdkVersion() + "");
                    deviceInfo.put(ApiNames.KEY_APP_VERSION_CODE, DeviceInfo.getVersionCode(context) + "");
                    deviceInfo.put(ApiNames.KEY_APP_VERSION_NAME, DeviceInfo.getVersionName(context) + "");
                    deviceInfo.put(ApiNames.KEY_CONNECTION_TYPE, DeviceInfo.getConnectionType(context));
                    deviceInfo.put(ApiNames.KEY_LOCALE, DeviceInfo.getLocale() + "");
                    deviceInfo.put(ApiNames.KEY_CARRIER, DeviceInfo.getCarrierName(context) + "");
                    deviceInfo.put(ApiNames.KEY_NETWORK_TYPE, DeviceInfo.getNetworkType() + "");
                    deviceInfo.put(ApiNames.KEY_TIMEZONE, DeviceInfo.getTimeZoneId() + "");
                    deviceInfo.put(ApiNames.KEY_COUNTRY, DeviceInfo.getCountry() + "");
                    deviceInfo.put(ApiNames.KEY_IP, DeviceExtras.getIpAddress(context) + "");
                    deviceInfo.put(ApiNames.KEY_TOTAL_STORAGE, DeviceInfo.getTotalStorageGb() + "");
                    deviceInfo.put(ApiNames.KEY_CPU_COUNT, DeviceInfo.getCpuCount() + "");
                    deviceInfo.put(ApiNames.KEY_NETWORK_STATUS, DeviceInfo.getNetworkStatus(context) + "");
                    deviceInfo.put(ApiNames.KEY_WIFI_MAC, DeviceInfo.getWifiMac(context) + "");
                    deviceInfo.put(ApiNames.KEY_TOTAL_MEMORY, DeviceInfo.getTotalMemoryGb(context));
                    deviceInfo.put(ApiNames.KEY_SIM_OPERATOR, DeviceInfo.getSimOperator(context));
                    deviceInfo.put(ApiNames.KEY_BATTERY, DeviceInfo.getBatteryLevel(context) + "");
                }
                deviceInfo.put(ApiNames.KEY_ANDROID_ID, DeviceExtras.getAndroidId());

                // The whole JSON is serialized and encrypted into a single parameter value.
                String deviceInfoStr = deviceInfo.toString();

                String encryptedData = CryptoUtil.encrypt(deviceInfoStr);

                putParam(ApiNames.KEY_ENCRYPTED_INFO, encryptedData);

            } catch (Throwable t) {
                // A failure while building or encrypting leaves out the encrypted parameter but
                // keeps the parameters already added above.
                t.printStackTrace();
            }
        } else {
            // A device id that is missing, for example because the first lookup returned null, or
            // that equals "__" is fetched again. All other keys keep their first values.
            Object storedDeviceId = params.get(ApiNames.KEY_DEVICE_ID);
            if (storedDeviceId == null || "__".equals(storedDeviceId)) {
                String deviceID = DeviceExtras.getDeviceId(AnalyticsController.getInstance().getContext());
                putParam(ApiNames.KEY_DEVICE_ID, deviceID);
                if (ALYSDKConstant.sVerboseLog) {
                    LogUtil.log("====> xxx, deviceid:" + deviceID);
                }
                if (ALYSDKConstant.sVerboseLog) {
                    LogUtil.log("====> xxx, deviceid:" + deviceID);
                }
            }
        }
        return params;
    }

    @Override
    public String getAuthValue() {
        return DeviceInfo.getUserAgent(AnalyticsController.getInstance().getContext());
    }

    @Override
    public boolean shouldRetry() {
        // Allows six retries: failures at counts 0 to 5 retry, so at most seven attempts run
        // before onError.
        return getRetryCount() < 6 && AnalyticsController.getInstance().isNetworkAvailable();
    }

    @Override
    public boolean allowEmptyParams() {
        return false;
    }
}
