/*
 * Builds the parameter map for an install report: app, device, configuration and ad identifiers
 * are written into the inherited params through putParam, then attribution fields are filled
 * either from a stored referrer string or, when none is stored, from the channel and the promotion
 * state held by ReferrerManager. buildParams returns null when the product id, user id or par1 is
 * empty, and in that case it derives no attribution and writes no last-source preference. On
 * success it saves a URL-encoded summary of source, promotion channel and referrer extra to
 * PrefsStore. The other overrides give the base request its key, URL, POST method and send limit.
 */
package com.calsario.install;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zaltavik.analysis.basicdata.BaseDataRequest;
import com.zaltavik.analysis.controller.AnalyticsController;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.strings.ApiNames;
import com.zaltavik.analysis.utils.DeviceExtras;
import com.zaltavik.analysis.utils.DeviceInfo;
import com.zaltavik.analysis.utils.LogUtil;
import com.zaltavik.analysis.utils.codec.StringCodec;
import com.zaltavik.analysis.utils.prefs.PrefsStore;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

public class InstallParams extends BaseDataRequest {

    @Override
    public Map buildParams() {
        final Context context = AnalyticsController.getInstance().getContext();
        String gmsStatus;
        // GMS state is sent as the string "1" or "0" rather than a boolean.
        if (isGmsAvailable(context)) {
            gmsStatus = "1";
        } else {
            gmsStatus = "0";
        }
        putParam(ApiNames.KEY_GMS, gmsStatus);

        // defaultValue ignores the context, so this is "-1" every time.
        String defaultFlag = defaultValue(context);
        putParam(ApiNames.KEY_DEFAULT_VALUE, defaultFlag);
        // Set by any of the three required fields below; it is checked only after every optional
        // field has been put.
        boolean notEnoughParameters = false;

        String amazon = PrefsStore.getString(ApiNames.KEY_AMAZON);
        putParam(ApiNames.KEY_AMAZON, amazon);

        String mava = PrefsStore.getString(ApiNames.KEY_MAVA);
        putParam(ApiNames.KEY_MAVA, mava);

        String packagename = context.getPackageName();
        if (!TextUtils.isEmpty(packagename)) {
            putParam(ApiNames.KEY_PACKAGE_NAME, packagename);
        }

        putParam(ApiNames.KEY_RESERVED, "");

        int version = DeviceInfo.getVersionCode(context);
        putParam(ApiNames.KEY_VERSION, String.valueOf(version));

        putParam(ApiNames.KEY_PLACEHOLDER, "");

        String lang = Locale.getDefault().getLanguage();
        if (!TextUtils.isEmpty(lang)) {
            putParam(ApiNames.KEY_LANGUAGE, lang);
        }

        String pdtid = AnalyticsController.getInstance().getConfig().productId;
        if (!TextUtils.isEmpty(pdtid)) {
            putParam(ApiNames.KEY_PDTID, pdtid);
        } else {
            notEnoughParameters = true;
            if (ALYSDKConstant.sDebugLog) {
                LogUtil.d("===> pdtid notEnoughParameters");
            }
        }

        int platid = AnalyticsController.getInstance().getConfig().platformId;
        putParam(ApiNames.KEY_PLATID, String.valueOf(platid));

        String uid = AnalyticsController.getInstance().getConfig().userId;
        if (!TextUtils.isEmpty(uid)) {
            putParam(ApiNames.KEY_UID, uid);
        } else {
            notEnoughParameters = true;
            if (ALYSDKConstant.sDebugLog) {
                LogUtil.d("===> getUseId notEnoughParameters");
            }
        }

        String par1 = DeviceExtras.getPar1(context);
        if (!TextUtils.isEmpty(par1)) {
            putParam(ApiNames.KEY_PAR1, par1);
        } else {
            notEnoughParameters = true;
            if (ALYSDKConstant.sDebugLog) {
                LogUtil.d("===> par1 notEnoughParameters");
            }
        }

        String deviceInfo = DeviceExtras.getDeviceInfo(context);
        if (!TextUtils.isEmpty(deviceInfo)) {
            putParam(ApiNames.KEY_DEVICE_INFO, deviceInfo);
        }

        String simCountryIso = DeviceExtras.getSimCountryIso();
        if (!TextUtils.isEmpty(simCountryIso)) {
            putParam(ApiNames.KEY_SIM_COUNTRY, simCountryIso);
        }

        String model = DeviceInfo.getDeviceModel();
        if (!TextUtils.isEmpty(model)) {
            putParam(ApiNames.KEY_MODEL, model);
        }

        // String.valueOf of an int is never empty, so this key is always put.
        String sdk = String.valueOf(DeviceInfo.getSdkVersion());
        if (!TextUtils.isEmpty(sdk)) {
            putParam(ApiNames.KEY_SDK, sdk);
        }

        String tzid = DeviceInfo.getTimeZoneId();
        if (!TextUtils.isEmpty(tzid)) {
            putParam(ApiNames.KEY_TZID, tzid);
        }

        putParam("o", "");

        String channel = AnalyticsController.getInstance().getConfig().channel;
        if (!TextUtils.isEmpty(channel)) {
            putParam(ApiNames.KEY_CHANNEL, channel);
        }

        // the id may not be ready yet, so retry a few times with a short pause
        String adId = DeviceExtras.getAdId(context);
        int failedCount = 0;
        // The post-increment compares 0, 1 and 2 against 3, so there are at most three retries of
        // 200 ms after the first lookup, four lookups and about 600 ms of sleeping on the calling
        // thread; an interrupt is swallowed and the loop goes on.
        while (TextUtils.isEmpty(adId) && failedCount++ < 3) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }

            adId = DeviceExtras.getAdId(context);
        }
        if (!TextUtils.isEmpty(adId)) {
            putParam(ApiNames.KEY_AD_ID, adId);
        }

        String openId = DeviceExtras.getOpenId();
        if (!TextUtils.isEmpty(openId)) {
            putParam(ApiNames.KEY_OPEN_ID, openId);
        }

        int errdays = ReferrerManager.getCounter(context);
        putParam(ApiNames.KEY_ERR_DAYS, String.valueOf(errdays));

        // The fields already put stay in params; only the attribution step and the preference
        // write are skipped.
        if (notEnoughParameters) {
            return null;
        }

        String referrer = PrefsStore.getString(ApiNames.PREF_REFERRER);
        String trackFlag = PrefsStore.getString(ApiNames.PREF_TRACK);
        // Only the exact string "1" enables tracking; null or any other stored value counts as
        // untracked.
        boolean isTrack = trackFlag != null && trackFlag.equals("1");

        final String separator = ApiNames.ID_SEPARATOR;
        if (TextUtils.isEmpty(referrer)) {
            String promotionToken = null;
            String promotionSource = ReferrerManager.getPromotionSource();

            if (!TextUtils.isEmpty(channel)) {
                // The token is the user id, the separator and the channel joined, then transformed
                // with the fixed codec key.
                if (ReferrerManager.isApkPromotion()) {
                    putParam(ApiNames.KEY_PROMOTION_CHANNEL, channel);
                    promotionToken = AnalyticsController.getInstance().getConfig().userId + separator + channel;
                    promotionToken = StringCodec.transform(ApiNames.CODEC_KEY, promotionToken);
                    putParam(ApiNames.KEY_PROMOTION_TOKEN, promotionToken);
                }
            }

            if (!isTrack) {
                // Untracked: a promotion build sends its promotion source, or the default when
                // that is empty, and any other build sends SOURCE_NO_TRACK; the source type is
                // SOURCE_NO_TRACK either way.
                putParam(ApiNames.KEY_SOURCE, ReferrerManager.isApkPromotion() ? (TextUtils.isEmpty(promotionSource) ? ApiNames.SOURCE_PROMOTION_DEFAULT : promotionSource) : ApiNames.SOURCE_NO_TRACK);
                putParam(ApiNames.KEY_SOURCE_TYPE, ApiNames.SOURCE_NO_TRACK);
            } else {
                putParam(ApiNames.KEY_SOURCE, ReferrerManager.isApkPromotion() ? (TextUtils.isEmpty(promotionSource) ? ApiNames.SOURCE_PROMOTION_DEFAULT : promotionSource) : ApiNames.SOURCE_TRACK);
                // Tracked: the source type is SOURCE_TRACK_PROMOTION for a promotion build and
                // SOURCE_TRACK otherwise.
                putParam(ApiNames.KEY_SOURCE_TYPE, ReferrerManager.isApkPromotion() ? ApiNames.SOURCE_TRACK_PROMOTION : ApiNames.SOURCE_TRACK);
            }

        } else {
            // the stored referrer is a list of key/value pairs
            String[] referrers = decodeValue(referrer).split(ApiNames.REFERRER_PAIR_SEPARATOR);

            // These flags record whether the attribution source and tag in the referrer are unset;
            // both must be true to replace the source below.
            boolean unsetMedium = false;
            boolean hasSourceKey = false;
            boolean unsetSource = false;
            for (String pair : referrers) {
                // A pair whose split is not exactly two parts is skipped; because split drops
                // trailing empty strings, a key with the separator but no value also lands here.
                String[] split = pair.split(ApiNames.REFERRER_KV_SEPARATOR);
                if (split.length == 2) {
                    String key = split[0];
                    String value = split[1];
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {

                        // Keys are compared after trimming, but putParam below stores the
                        // untrimmed key.
                        if (key.trim().equals(ApiNames.KEY_SOURCE.trim())) {
                            hasSourceKey = true;
                        } else if (key.trim().equals(ApiNames.KEY_PROMOTION_TOKEN.trim())) {
                            // Here the stored value is the first argument and the user id plus
                            // separator the second, the reverse of the order used to build a token
                            // above.
                            value = StringCodec.transform(value, AnalyticsController.getInstance().getConfig().userId + separator);
                        } else if (ApiNames.KEY_ATTRIBUTION_SOURCE.equals(key.trim())) {
                            unsetSource = ReferrerManager.isUnsetReferrer(value);
                        } else if (ApiNames.KEY_ATTRIBUTION_TAG.equals(key.trim())) {
                            unsetMedium = ReferrerManager.isUnsetReferrerAd(value);
                        }

                        // Every non-empty pair is put, so a referrer key equal to one set earlier
                        // replaces that value.
                        putParam(key, value);

                    }

                    // This logs every two-part pair, including ones skipped for an empty key or
                    // value.
                    if (ALYSDKConstant.sDebugLog) {
                        LogUtil.d("===> sendAppsflyer referrers key:" + key + "=" + value);
                    }
                }
            }

            // A referrer without a source key still sends a source field.
            if (!hasSourceKey) {
                putParam(ApiNames.KEY_SOURCE, "unkown");
            }

            if (!isTrack) {
                // Trace: unsetSource true and unsetMedium true gives source SOURCE_NO_TRACK; if
                // either is false, the referrer's own source or the fallback stays.
                if (unsetSource && unsetMedium) {
                    putParam(ApiNames.KEY_SOURCE, ApiNames.SOURCE_NO_TRACK);
                }
                putParam(ApiNames.KEY_SOURCE_TYPE, ApiNames.SOURCE_NO_TRACK);
            } else {
                if (unsetSource && unsetMedium) {
                    putParam(ApiNames.KEY_SOURCE, ApiNames.SOURCE_TRACK);
                }
                // When tracked, an unset source and tag count as plain tracking; otherwise the
                // referrer is treated as a tracked promotion.
                putParam(ApiNames.KEY_SOURCE_TYPE, unsetSource && unsetMedium ? ApiNames.SOURCE_TRACK : ApiNames.SOURCE_TRACK_PROMOTION);
            }


        }

        // Values are decoded before joining, and a missing channel or extra leaves its slot empty,
        // so a source "s" with neither gives "s,,".
        String promotionInfo = decodeValue(params.get(ApiNames.KEY_SOURCE)) + "," + (TextUtils.isEmpty(params.get(ApiNames.KEY_PROMOTION_CHANNEL)) ? "" : decodeValue(params.get(ApiNames.KEY_PROMOTION_CHANNEL)))
                + "," + (!TextUtils.isEmpty(params.get(ApiNames.KEY_REFERRER_EXTRA)) ? decodeValue(params.get(ApiNames.KEY_REFERRER_EXTRA)) : "");
        // The whole summary is encoded again so its commas are escaped in the stored value.
        PrefsStore.putString(ApiNames.PREF_LAST_SOURCE, encodeValue(promotionInfo));

        return params;
    }

    /**
     * Null or empty input yields "", never null; the one-argument encode uses the platform default
     * charset.
     */
    private String encodeValue(String value) {
        if (!TextUtils.isEmpty(value)) {
            return URLEncoder.encode(value);
        }
        return "";
    }

    /**
     * Mirrors encodeValue: null or empty gives "", so callers can pass missing map entries.
     */
    private String decodeValue(String value) {
        if (!TextUtils.isEmpty(value)) {
            return URLDecoder.decode(value);
        }
        return "";
    }


    @Override
    public String getKey() {
        return ApiNames.KEY_INSTALL;
    }

    @Override
    public boolean isAvailable() {
        // The request stays eligible while fewer than six sends are recorded and the controller is
        // initialized.
        return getSendCount() < 6 && AnalyticsController.getInstance().isInitialized();
    }

    @Override
    public boolean isPreloadEnabled() {
        return false;
    }

    @Override
    public boolean isPostRequest() {
        return true;
    }

    @Override
    public String getUrl() {
        return "https://stat.vendor.example/install";
    }

    public boolean isGmsAvailable(Context context) {
        try {
            int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            // Only missing, disabled or invalid services count as absent; any other code, such as
            // one asking for an update, is reported as available.
            return !(code == ConnectionResult.SERVICE_MISSING || code == ConnectionResult.SERVICE_DISABLED ||
                    code == ConnectionResult.SERVICE_INVALID);
        } catch (Throwable e) {
            if (ALYSDKConstant.sDebugLog) {
                e.printStackTrace();
            }
            // Any Throwable, including a linkage error from the services library, is logged and
            // treated as absent.
            Log.i("dev_tasdk", "isGMSExist: has error " + e.getMessage());
            return false;
        }
    }

    private String defaultValue(Context context) {
        return "-1";
    }
}
