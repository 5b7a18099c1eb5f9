/*
 * Reads device, app, locale, network and hardware facts through static methods. Most readers wrap
 * the platform call in a catch-all, so a failure returns an empty string, 0 or -1 instead of
 * throwing. getCommonParams and getHeaderParams combine many of these readers, along with
 * DeviceExtras values, into string maps with fixed keys. The only shared state is the cached user
 * agent and its pending flag. getUserAgent fills the cache once; on older API levels, a call off
 * the main thread may post work to the main looper that fills the cache later.
 */
package com.zaltavik.analysis.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zaltavik.analysis.strings.ApiNames;
import com.zaltavik.analysis.basicdata.BasicData;
import com.zaltavik.analysis.controller.AnalyticsController;
import com.zaltavik.analysis.utils.prefs.PrefsStore;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * 设备信息统一类
 */
public class DeviceInfo {
    // 正在载入UA
    private static boolean userAgentFetchPending = false;
    // aid标识
    private static final String AID_COLUMN = "aid";
    /**
     * Content provider that queryAttributionId reads the aid column from. If the provider is
     * absent the query gives a null cursor, and the result is an empty string.
     */
    private static final Uri ATTRIBUTION_URI = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
    // 缓存的ua
    private static String cachedUserAgent = "";

    // ==========搜索包名=================
    private static boolean isPackageInstalled(String pkgName, Context context) {
        // Any throwable, including the not-found exception for an absent package, is treated as
        // not installed. The returned PackageInfo is discarded, so the flag only affects how much
        // detail is loaded.
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Checks the package named by the constant. checkPackageInstalledB does the same for the
     * alternate constant.
     */
    public static boolean checkPackageInstalledA(Context context) {
        return isPackageInstalled(ApiNames.INSTALL_CHECK_PACKAGE, context);
    }

    public static boolean checkPackageInstalledB(Context context) {
        return isPackageInstalled(ApiNames.INSTALL_CHECK_PACKAGE_ALT, context);
    }

    // ==========搜索包名=================

    @SuppressLint("Range")
    private static String queryAttributionId(Context context) {
        String aid = "";
        String[] fields = new String[]{AID_COLUMN};
        ContentResolver resolver = context.getContentResolver();
        // The query is not inside a try, so any exception from the resolver reaches the caller,
        // including getCommonParams.
        Cursor cursor = resolver.query(ATTRIBUTION_URI, fields, null, null,
                null);
        // A null cursor or an empty result set gives "", and the cursor is closed when it exists.
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) {
                cursor.close();
            }
            return "";
        }

        // Only the first row's aid value is used.
        aid = cursor.getString(cursor.getColumnIndex(AID_COLUMN));
        cursor.close();
        return aid;
    }


    /*
     * The value returned will be one of: 0 - if the user has not limited ad
     * tracking. 1 - if the user has limited ad tracking. -1 if we were unable
     * to determine the user's preference.
     */
    public static int getLimitAdTracking(Context context) {
        try {
            // Any failure to get the ad info falls through to -1.
            return AdIdFetcher.fetchAdInfo(context).isLimitAdTrackingEnabled() ? 1 : 0;
        } catch (Throwable e) {
        }
        return -1;
    }

    /**
     * 获取当前设备区域
     */
    public static String getLocale() {
        try {
            // Language plus country, for example "en_US".
            return Locale.getDefault().toString();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * 获取当前设备地区
     */
    public static String getCountry() {
        try {
            // Country code of the default locale, or an empty string when the locale has none.
            return Locale.getDefault().getCountry();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * 获取当前设备配置语言
     */
    @SuppressLint("NewApi")
    public static String getLocaleName(Context context) {
        try {
            // Reads the resources' configuration locale, which can differ from the
            // Locale.getDefault value that getLocale reports.
            Locale locale = context.getResources().getConfiguration().locale;
            return locale.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * 获取当前设备时区
     */
    public static String getTimeZoneName() {
        try {
            TimeZone tZone = TimeZone.getDefault();
            // The daylight flag is taken from the current moment, so one zone reports its daylight
            // short name in summer and its standard one in winter.
            return tZone.getDisplayName(tZone.inDaylightTime(new Date()), TimeZone.SHORT);
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getTimeZoneId() {
        try {
            // Zone identifier such as "Europe/Paris", unlike the short display name above.
            return TimeZone.getDefault().getID();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * 获取当前生产厂商
     */
    public static String getManufacturer() {
        String manufacturer = "";
        try {
            // Spaces become underscores, so a manufacturer string "Foo Bar" is reported as
            // "Foo_Bar".
            manufacturer = Build.MANUFACTURER.replace(" ", "_");
        } catch (Throwable e) {
        }
        return manufacturer;
    }

    /**
     * 获取当前设备型号
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * 获取当前运营商名称
     */
    public static String getCarrierName(Context context) {
        String networkOperatorName = "";
        try {
            TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            networkOperatorName = tel.getNetworkOperatorName();
        } catch (Throwable e) {
        }
        // A null or empty operator name, including one left empty after a caught failure, becomes
        // "NoCarrier".
        if (TextUtils.isEmpty(networkOperatorName)) {
            return "NoCarrier";
        }
        return networkOperatorName;
    }

    /**
     * 获取当前屏幕像素密度
     */
    public static double getScreenDensity(Context context) {
        try {
            // getDisplayMetrics swallows its own errors and returns zeroed metrics, so a failed
            // lookup reports a density of 0.
            return getDisplayMetrics(context).density;
        } catch (Throwable e) {
        }
        return 0;
    }

    /**
     * 获取当前设备sdk版本
     */
    public static int getSdkVersion() {
        int sdkVersion = 0;
        try {
            sdkVersion = Build.VERSION.SDK_INT;
        } catch (Throwable e) {
        }
        return sdkVersion;
    }

    /**
     * 获取当前操作系统版本
     */
    public static String getOsVersion() {
        String versionRelease = "";
        try {
            versionRelease = Build.VERSION.RELEASE;
        } catch (Throwable e) {
        }
        return versionRelease;
    }

    /**
     * 获取当前应用版本code
     */
    public static int getVersionCode(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            // 0 when the package info cannot be read.
            return info.versionCode;
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * 获取当前版本名称
     */
    public static String getVersionName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return pinfo.versionName;
        } catch (Throwable e) {
            return "";
        }
    }


    /**
     * 获取当前渲染度量标准
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        // If the window service call fails, the fresh metrics are returned unfilled, with all
        // fields zero.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        try {
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(
                    displaymetrics);
        } catch (Throwable e) {
        }
        return displaymetrics;
    }

    /**
     * 获取当前构造ID
     */
    public static String getBuildId() {
        return "Build/" + Build.ID;
    }

    /**
     * 获取当前设备CPU数量
     */
    public static int getCpuCount() {
        int cpuCount = 0;
        try {
            // Clamped to at least 1. The result is 0 only if the runtime call throws.
            cpuCount = Math.max(Runtime.getRuntime().availableProcessors(), 1);
        } catch (Throwable e) {
        }
        return cpuCount;
    }

    /**
     * 获取当前设备内存总量
     */
    public static String getTotalMemoryGb(Context context) {
        String totalMemory = null;
        try {
            // totalMem is divided by 2^30 and formatted to one decimal in the default locale, so
            // 3,221,225,472 bytes gives "3.0" (or "3,0" in locales that use a decimal comma). On
            // failure the result is "0".
            totalMemory = String.format("%.1f", bytesToGigabytes(getActivityMemoryInfo(context).totalMem));
        } catch (Throwable e) {
            e.printStackTrace();
            totalMemory = "0";
        }
        return totalMemory;
    }

    /**
     * 获取当前设备可用内存
     */
    public static String getAvailableMemoryGb(Context context) {
        String availableMemory = null;
        try {
            // Same conversion as getTotalMemoryGb, applied to availMem.
            availableMemory = String.format("%.1f", bytesToGigabytes(getActivityMemoryInfo(context).availMem));
        } catch (Throwable e) {
            e.printStackTrace();
            availableMemory = "0";
        }
        return availableMemory;
    }


    /**
     * 获取当前设备可用存储空间
     */
    public static long getAvailableStorageGb() {
        long size = 0;
        try {

            // When storage is not mounted, size stays 0 and the result is 0.
            if (isExternalStorageMounted()) {
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                long availableBlocks = stat.getAvailableBlocks();
                // Block count times block size gives bytes. For example, 1,000,000 free blocks of
                // 4096 bytes is 4,096,000,000 bytes, which bytesToGb rounds to 4.
                size = availableBlocks * blockSize;
            }
            // Applied even when storage is unmounted, turning 0 into 0.
            size = bytesToGb(size);
        } catch (Throwable e) {
        }
        return size;
    }

    /**
     * 获取当前设备存储空间总量
     */
    public static long getTotalStorageGb() {
        long size = 0;
        try {
            // Same steps as getAvailableStorageGb, but with the total block count.
            if (isExternalStorageMounted()) {
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                long totalBlocks = stat.getBlockCount();
                size = totalBlocks * blockSize;
            }
            size = bytesToGb(size);
        } catch (Throwable e) {
        }
        return size;
    }

    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    private static long bytesToGb(double bytes) {
        // Divides by 2^30 and rounds to the nearest whole gigabyte, so anything under half a
        // gigabyte reports 0.
        return Math.round(bytes / 1073741824.0);
    }

    private static double bytesToGigabytes(long bytes) {
        // Not rounded; used for the one-decimal memory strings.
        return bytes / 1073741824.0;
    }


    /**
     * 获取当前电池电量百分比
     */
    public static int getBatteryLevel(Context context) {
        // A null context gives 0.
        if (context == null) return 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            // From Lollipop on, the capacity property is already a percentage.
            return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } else {
            ContextWrapper contextWrapper = new ContextWrapper(context.getApplicationContext());
            // Registering a null receiver for the sticky battery broadcast returns the last
            // broadcast intent without registering a listener.
            Intent batteryStatus = contextWrapper.registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Integer arithmetic: level 45 with scale 50 gives 4500 / 50 = 90.
            return level * 100 / scale;
        }
    }

    /**
     * Builds the full parameter map from this class and DeviceExtras. Each value is a string;
     * appending "" turns numbers into text and a null into "null". queryAttributionId is called
     * without a guard, so its exceptions reach the caller.
     */
    public static Map<String, String> getCommonParams(Context context) {
        Map<String, String> commonParams = new HashMap<String, String>();
        commonParams.put(ApiNames.KEY_ANDROID_ID, DeviceExtras.getAndroidId(context));
        commonParams.put(ApiNames.KEY_OPEN_ID, DeviceExtras.getOpenId());
        commonParams.put(ApiNames.KEY_EXTRA_ID, DeviceExtras.getExtraId(context));

        commonParams.put(ApiNames.KEY_OS_VERSION, getOsVersion());
        commonParams.put(ApiNames.KEY_SYSTEM_VERSION, DeviceExtras.getSystemVersion() + "");
        commonParams.put(ApiNames.KEY_MANUFACTURER, getManufacturer());
        commonParams.put(ApiNames.KEY_DEVICE_STATE, DeviceExtras.getDeviceState(context) + "");
        commonParams.put(ApiNames.KEY_MODEL, getDeviceModel());
        commonParams.put(ApiNames.KEY_VERSION_CODE, getVersionCode(context) + "");
        commonParams.put(ApiNames.KEY_VERSION_NAME, getVersionName(context) + "");
        commonParams.put(ApiNames.KEY_SCREEN_WIDTH, DeviceExtras.getScreenWidth(context) + "");
        commonParams.put(ApiNames.KEY_SCREEN_HEIGHT, DeviceExtras.getScreenHeight(context) + "");
        commonParams.put(ApiNames.KEY_PACKAGE_NAME, DeviceExtras.getPackageName(context) + "");
        commonParams.put(ApiNames.KEY_LANGUAGE, getLocaleName(context));
        commonParams.put(ApiNames.KEY_APP_PACKAGE, DeviceExtras.getPackageName(context) + "");
        commonParams.put(ApiNames.KEY_ATTRIBUTION_ID, queryAttributionId(context) + "");
        commonParams.put(ApiNames.KEY_LOCALE, getLocale() + "");
        commonParams.put(ApiNames.KEY_TIME_ZONE_NAME, getTimeZoneName() + "");
        commonParams.put(ApiNames.KEY_TIME_ZONE_ID, getTimeZoneId() + "");
        commonParams.put(ApiNames.KEY_CARRIER, getCarrierName(context) + "");
        commonParams.put(ApiNames.KEY_SCREEN_DENSITY, getScreenDensity(context) + "");
        commonParams.put(ApiNames.KEY_CPU_COUNT, getCpuCount() + "");
        commonParams.put(ApiNames.KEY_TOTAL_STORAGE, getTotalStorageGb() + "");
        commonParams.put(ApiNames.KEY_AVAILABLE_STORAGE, getAvailableStorageGb() + "");
        commonParams.put(ApiNames.KEY_BUILD_ID, getBuildId() + "");
        // The reserved key is always sent as an empty string.
        commonParams.put(ApiNames.KEY_RESERVED, "");
        // Fixed literal, also sent as sdkVer by getHeaderParams.
        commonParams.put(ApiNames.KEY_SDK_VERSION, "4112");
        return commonParams;
    }


    /**
     * Builds a smaller map under literal key names. It adds the stored gaid, the product id and
     * token from the AnalyticsController config, and the DRM-derived id. getConfig() is
     * dereferenced directly, so the controller must already hold a config.
     */
    public static HashMap<String, String> getHeaderParams(Context context) {
        HashMap<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("os", "android");
        headerParams.put("androidId", DeviceExtras.getAndroidId(context));
        headerParams.put("systemName", getOsVersion());
        headerParams.put("systemVersion", DeviceExtras.getSystemVersion() + "");
        headerParams.put("brand", getManufacturer());
        headerParams.put("model", getDeviceModel());
        headerParams.put("appVersion", getVersionName(context) + "");
        headerParams.put("width", DeviceExtras.getScreenWidth(context) + "");
        headerParams.put("height", DeviceExtras.getScreenHeight(context) + "");
        headerParams.put("pkg", DeviceExtras.getPackageName(context) + "");
        headerParams.put("language", getLocaleName(context));
        headerParams.put("country", getCountry() + "");
        headerParams.put("sdkVer", "4112");
        headerParams.put("gaid", PrefsStore.getString(ApiNames.PREF_GAID));
        headerParams.put("pid", AnalyticsController.getInstance().getConfig().productId);
        headerParams.put("token", AnalyticsController.getInstance().getConfig().token);
        headerParams.put("openId", DeviceExtras.getOpenId());
        headerParams.put("platform", "android");
        headerParams.put("drmid", getDrmId());

        // Only landscape and portrait set the key, spelled "orieatation" as written. Any other
        // orientation value leaves it out.
        int orientation = context.getResources().getConfiguration().orientation;
        //竖屏为1，2为横屏
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            headerParams.put("orieatation", "l");
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            headerParams.put("orieatation", "p");
        }

        try {
            // The ab value is URL-encoded as UTF-8. If encoding throws, the key is simply absent
            // from the map.
            headerParams.put("ab", URLEncoder.encode(BasicData.abValue, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return headerParams;
    }

    /**
     * 获取系统内存信息
     */
    public static ActivityManager.MemoryInfo getActivityMemoryInfo(Context context) {
        // No guard here; the memory readers above catch failures from this method.
        ActivityManager activityService = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityService.getMemoryInfo(memInfo);
        return memInfo;
    }

    /**
     * 获取drmId
     */
    public static String getDrmId() {
        // Opens a MediaDrm session for the scheme built from two constant longs and reads the
        // device-unique-id property.
        UUID widevineUuid = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
        android.media.MediaDrm wvDrm = null;
        try {
            wvDrm = new android.media.MediaDrm(widevineUuid);
            byte[] wvId = wvDrm.getPropertyByteArray(android.media.MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            StringBuffer wvIdStr = new StringBuffer();
            for (int i = 0; i < wvId.length; i++) {
                // Each byte is appended as its signed decimal value with no separator, so the
                // bytes {1, -2, 30} become "1-230".
                wvIdStr.append(wvId[i]);
            }
            return wvIdStr.toString();
        } catch (Throwable e) {
            LogUtil.logError("get DRMID Has error " + e.getMessage());
        } finally {
            // The finally block releases the MediaDrm on both the success path and the failure
            // path, including after the return.
            if (wvDrm != null) {
                wvDrm.release();
            }
        }
        // Reached only after a caught failure, which has already been logged.
        return "";
    }

    // --获取UserAgent
    public static String getUserAgent(Context context) {
        // Fetches only while the cache is empty, so an empty result is retried on the next call. A
        // non-empty value is reused for the life of the process.
        if (TextUtils.isEmpty(cachedUserAgent) && context != null) {
            cachedUserAgent = fetchUserAgent(context);
        }
        return cachedUserAgent;
    }

    private static String fetchUserAgent(final Context context) {
        // API 17 and later use the static default user agent, and a failure there gives "".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                return WebSettings.getDefaultUserAgent(context);
            } catch (Throwable e) {
                return "";
            }
        } else {
            try {
                // Older levels reflectively build the settings class named by the constants,
                // passing (context, null), then call its named getter.
                Class webSettingsClass = Class.forName(ApiNames.USER_AGENT_CLASS);
                Class webViewClass = Class.forName(ApiNames.USER_AGENT_CONSTRUCTOR_ARG_CLASS);
                Constructor constructor = webSettingsClass.getDeclaredConstructor(new Class[]{Context.class,
                        webViewClass});
                constructor.setAccessible(true);

                Method getUserAgentString = webSettingsClass.getMethod(ApiNames.USER_AGENT_METHOD);
                Object webSettings = constructor.newInstance(new Object[]{context, null});
                return (String) getUserAgentString.invoke(webSettings);
            } catch (Throwable e) {
                try {
                    // If reflection fails on the main thread, a throwaway WebView supplies the
                    // string directly, because WebView must be created on the main thread.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        return new WebView(context).getSettings().getUserAgentString();
                    } else {
                        // Off the main thread, the WebView read is posted once to the main looper
                        // and the current cache, usually empty, is returned. The runnable fills
                        // cachedUserAgent later, and a later getUserAgent call then returns the
                        // filled value.
                        if (!userAgentFetchPending) {
                            userAgentFetchPending = true;
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        cachedUserAgent = new WebView(context).getSettings().getUserAgentString();
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        return cachedUserAgent;
                    }
                } catch (Throwable t) {
                    // A failure in the fallback path gives "".
                    return "";
                }
            }
        }
    }

    /**
     * 获取当前连接类型，如 "WIFI"、"MOBILE"，未连接时为空串
     */
    public static String getConnectionType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // Only a connected active network yields its type name. No network, or one that is not
            // connected, gives "".
            if (info != null && info.isConnected()) {
                return info.getTypeName();
            }
        } catch (Throwable e) {
        }
        return "";
    }

    /**
     * 获取当前移动网络类型（TelephonyManager.NETWORK_TYPE_*），取不到时为 0（unknown）
     */
    @SuppressLint("MissingPermission")
    public static int getNetworkType() {
        try {
            // Uses the controller's stored context instead of taking one as a parameter. Any
            // failure, including a missing context or service, gives NETWORK_TYPE_UNKNOWN.
            TelephonyManager tel = (TelephonyManager) AnalyticsController.getInstance().getContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            return tel.getNetworkType();
        } catch (Throwable e) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
    }

    /**
     * 获取当前网络是否已连接
     */
    public static boolean getNetworkStatus(Context context) {
        return DeviceExtras.isNetworkConnected(context);
    }

    /**
     * 获取wifi mac，隐私关闭时为空串
     */
    public static String getWifiMac(Context context) {
        return DeviceExtras.getMacAddress(context);
    }

    /**
     * 获取SIM运营商代码（MCC+MNC）
     */
    public static String getSimOperator(Context context) {
        try {
            TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = tel.getSimOperator();
            // A null operator becomes "".
            return operator == null ? "" : operator;
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * 获取应用签名证书的md5（小写hex），无签名时为空串
     */
    public static String getSignature(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // A missing or empty signature array gives "".
            if (info.signatures == null || info.signatures.length == 0) {
                return "";
            }
            // Only the first signer's certificate bytes are hashed. Each digest byte becomes two
            // lowercase hex digits, so the result is 32 characters long.
            byte[] digest = MessageDigest.getInstance("MD5").digest(info.signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Throwable e) {
            return "";
        }
    }
}
