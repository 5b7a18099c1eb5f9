/*
 * Keeps install-referrer and promotion state in PrefsStore, with static in-memory copies of the
 * referrer, referrer ad and install data, and sends a one-time install report. loadConfig reads a
 * JSON config from the assets or a disk path while the install is not yet reported, and from its
 * promotion object sets the apk-promotion flag, the referrer and the referrer ad. Turning the flag
 * on calls sendInstall. sendInstall keeps one static InstallParams task, starts it only once
 * AnalyticsController is initialized, and registers a network callback that restarts the task when
 * connectivity returns. A 200 response marks the install as sent, which makes later sendInstall
 * and loadConfig calls return early.
 */
package com.calsario.install;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.zaltavik.analysis.basicdata.ResponseCallback;
import com.zaltavik.analysis.component.monitor.ComponentCallback;
import com.zaltavik.analysis.component.monitor.ComponentManager;
import com.zaltavik.analysis.controller.AnalyticsController;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.strings.ApiNames;
import com.zaltavik.analysis.utils.LogUtil;
import com.zaltavik.analysis.utils.prefs.PrefsStore;
import com.zaltavik.sdk.ALYAnalysis;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

import org.json.JSONObject;

public class ReferrerManager {
    
    private static String cachedReferrer;
    private static String cachedInstallData;
    private static String cachedReferrerAd;
    private static boolean apkPromotion;
    private static InstallParams installTask;
    /**
     * Restarts the pending install task when the network comes up, but only if a task exists, is
     * not running and an appKey is configured. sendInstall registers it and a 200 response
     * unregisters it.
     */
    private static ComponentCallback networkCallback = new ComponentCallback() {
        @Override
        public void onNetworkChanged(boolean connected, boolean wifi) {
            if (connected &&
                    installTask != null && !installTask.isRunning() &&
                    !TextUtils.isEmpty(AnalyticsController.getInstance().getConfig().appKey)) {
                if (ALYSDKConstant.sDebugLog) {
                    LogUtil.debug("===> Reffer GetterTask will restart after network ok.");
                }
                installTask.restart();
            }
        }
    };

    private static void setCachedReferrer(String referrer) {
        cachedReferrer = referrer;
        PrefsStore.putString(ApiNames.KEY_REFERRER, referrer);
    }

    /**
     * Returns the in-memory copy when it is non-empty, otherwise reloads it from PrefsStore, so an
     * empty stored value is read from the store again on every call; getReferrerAd and
     * getInstallData work the same way.
     */
    public static String getReferrer() {
        if (!TextUtils.isEmpty(cachedReferrer)) {
            return cachedReferrer;
        }

        cachedReferrer = PrefsStore.getString(ApiNames.KEY_REFERRER);
        return cachedReferrer;
    }

    public static String getReferrerAd() {
        if (!TextUtils.isEmpty(cachedReferrerAd)) {
            return cachedReferrerAd;
        }

        cachedReferrerAd = PrefsStore.getString(ApiNames.KEY_REFERRER_AD);
        return cachedReferrerAd;
    }

    private static void setReferrerAd(String referrerAd) {
        cachedReferrerAd = referrerAd;
        PrefsStore.putString(ApiNames.KEY_REFERRER_AD, referrerAd);
    }

    /**
     * Falls back to "unknow" both when nothing is stored and when decoding throws, so callers
     * always get a non-null string.
     */
    private static String getPromotionInfo() {
        String promotionInfo = "unknow";
        try {
            String info = PrefsStore.getString(ApiNames.KEY_PROMOTION_INFO);
            if (!TextUtils.isEmpty(info)) {
                promotionInfo = URLDecoder.decode(info);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return promotionInfo;
    }

    /**
     * The source is the first comma-separated field of the stored promotion info, e.g. "x,y,z"
     * gives "x". Unlike getPromotionInfo, nothing stored gives "".
     */
    public static String getPromotionSource() {
        String info = PrefsStore.getString(ApiNames.KEY_PROMOTION_INFO);
        if (TextUtils.isEmpty(info)) {
            return "";
        }
        return URLDecoder.decode(info).split(",")[0];
    }

    /**
     * Treats the ApiNames marker and both "(not set)" and "(not+set)", with '+' as a form-encoded
     * space, as unset; referrer must be non-null or equals throws NullPointerException.
     */
    static boolean isUnsetReferrer(String referrer) {
        return referrer.equals(ApiNames.NOT_SET_REFERRER) ||
                referrer.equals("(not set)") ||
                referrer.equals("(not+set)");
    }

    static boolean isUnsetReferrerAd(String referrer) {
        return referrer.equals(ApiNames.NOT_SET_REFERRER_AD) ||
                referrer.equals("(not set)") ||
                referrer.equals("(not+set)");
    }

    /**
     * Reads PrefsStore on every call, so the static field only mirrors the last read; null, empty
     * or anything other than "1" counts as false.
     */
    public static boolean isApkPromotion() {
        String s = PrefsStore.getString(ApiNames.KEY_APK_PROMOTION);
        if (s == null || s.isEmpty()) {
            apkPromotion = false;
        } else {
            apkPromotion = s.equals("1");
        }
        return apkPromotion;
    }

    private static void setApkPromotion(boolean enabled) {
        // Only an on-to-off change logs "D1" with the referrer and the second comma field of the
        // promotion info, e.g. info "src,cat" and referrer "r" give "r_cat"; with fewer than two
        // fields, including the "unknow" fallback, the category is empty and "r_" is logged.
        if (isApkPromotion() && !enabled) {
            String info = getPromotionInfo();
            String[] infos = info.split(",");
            String category = "";
            if (infos.length >= 2) {
                category = infos[1];
            }
            ALYAnalysis.log("D1", getReferrer() + "_" + category);
        }
        apkPromotion = enabled;
        PrefsStore.putString(ApiNames.KEY_APK_PROMOTION, apkPromotion ? "1" : "0");

        // Enabling promotion asks for the install report at once; sendInstall itself returns early
        // once the install has been sent.
        if (apkPromotion) {
            sendInstall();
        }
    }

    public static void setCounter(int counter) {
        PrefsStore.putInt(ApiNames.KEY_COUNTER, counter);
    }

    public static int getCounter(Context context) {
        return PrefsStore.getInt(ApiNames.KEY_COUNTER);
    }

    public static String getInstallData() {
        if (!TextUtils.isEmpty(cachedInstallData)) {
            return cachedInstallData;
        }

        cachedInstallData = PrefsStore.getString(ApiNames.KEY_INSTALL_DATA);
        return cachedInstallData;
    }

    public static void sendInstall() {
        String flag = PrefsStore.getString(ApiNames.KEY_SEND_INSTALL_FLAG);
        boolean isSend = flag != null && flag.equals("1");

        if (ALYSDKConstant.ALY_LOG) {
            LogUtil.debug("====> will sendInstall,isSend: " + isSend);
        }

        // Nothing is sent once the sent flag is "1" or while no appKey is configured.
        if (isSend || TextUtils.isEmpty(AnalyticsController.getInstance().getConfig().appKey)) {
            return;
        }
        
        // A running task is left alone, so repeated calls never start overlapping requests.
        if (installTask != null && installTask.isRunning()) {
            return;
        }

        // Double-checked creation under the class lock, the same lock the response handler takes
        // to clear the field.
        if (installTask == null) {
            synchronized(ReferrerManager.class) {
                if (installTask == null) {
                    installTask = new InstallParams();
                }
            }
        }

        // The callback is set again on each call; any response clears installTask, so the next
        // sendInstall call builds a fresh task.
        installTask.setCallback(new ResponseCallback() {

            @Override
            public void onResponse(String response, int code) {
                try {
                    if (ALYSDKConstant.ALY_LOG) {
                        LogUtil.debug("===> Reffer GetterTask result: " + response);
                    }
                    synchronized(ReferrerManager.class) {
                        installTask = null;
                    }
                    // Only a 200 marks the install as sent, resets the two flags and drops the
                    // network callback; any other code leaves the sent flag unset and installTask
                    // null, so a later sendInstall call creates a new task and tries again.
                    if (code == 200) {
                        PrefsStore.putString(ApiNames.KEY_FLAG_A, "0");
                        PrefsStore.putString(ApiNames.KEY_FLAG_B, "0");
                        PrefsStore.putString(ApiNames.KEY_SEND_INSTALL_FLAG, "1");
                        
                        ComponentManager.getInstance().unregister(networkCallback);
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }

            // installTask keeps its value here, so networkCallback may restart the same task on
            // the next network change.
            @Override
            public void onError(String error, int code) {
            }
        });

        // Before initialization the task is only created; the network callback or a later call can
        // start it.
        if (AnalyticsController.getInstance().isInitialized()) {
            installTask.restart();
        }

        // retry the task once the network becomes available
        ComponentManager.getInstance().register(networkCallback);
    }

    /**
     * Does nothing without a context or after the install has been sent. Empty referrer values
     * keep the stored ones, and a parse error is caught after any earlier steps have already been
     * applied.
     */
    public static void loadConfig() {
        if (AnalyticsController.getInstance().getContext() == null) {
            return;
        }
        
        String flag = PrefsStore.getString(ApiNames.KEY_SEND_INSTALL_FLAG);
        boolean isSend = flag != null && flag.equals("1");

        if (isSend) {
            return;
        }

        String config = readConfigText(ApiNames.CONFIG_FILE,
                AnalyticsController.getInstance().getContext().getResources());
        if (!TextUtils.isEmpty(config)) {
            try {
                JSONObject jo = new JSONObject(config);
                String promoChannel = jo.optString(ApiNames.KEY_CONFIG_PROMOTION);
                if (!TextUtils.isEmpty(promoChannel)) {
                    // The promotion value is itself a JSON string, so it is parsed a second time.
                    JSONObject jpo = new JSONObject(promoChannel);
                    // Runs before the new referrer is stored, so the on-to-off log in
                    // setApkPromotion uses the previously stored referrer.
                    setApkPromotion(jpo.optBoolean(ApiNames.KEY_PROMOTION_FLAG));

                    String referrer = jpo.optString(ApiNames.KEY_REFERRER_VALUE);
                    if (!TextUtils.isEmpty(referrer)) {
                        setCachedReferrer(referrer);
                    }

                    String referrerAd = jpo.optString(ApiNames.KEY_REFERRER_AD_VALUE);
                    if (!TextUtils.isEmpty(referrerAd)) {
                        setReferrerAd(referrerAd);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // absolute or external storage paths are read from disk, anything else from the assets
    private static String readConfigText(String path, Resources resources) {
        // Any failure, such as a missing file or asset, returns null, which loadConfig treats as
        // no config.
        try {
            InputStream stream;
            // A leading backslash also counts as a disk path.
            if (path.startsWith("/") ||
                    path.startsWith("\\") ||
                    path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()) ) {
                stream = new FileInputStream(new File(path));
            } else {
                stream = resources.getAssets().open(path);
            }
            return readStreamAsString(stream);
        } catch (Exception e) {
            Log.i("===>", "Configuration file does not exist.");
            return null;
        }
    }

    /**
     * Reads one byte at a time into memory, decodes the bytes as UTF-8 and turns CRLF into LF; on
     * a read error the result stays null. Both streams are closed in finally, so the caller's
     * stream cannot be reused.
     */
    private static String readStreamAsString(InputStream stream) {
        ByteArrayOutputStream buffer = null;
        String result = null;
        try {
            buffer = new ByteArrayOutputStream();

            while(true) {
                int read = stream.read();
                if (read == -1) {
                    byte[] bytes = buffer.toByteArray();
                    result = new String(bytes, "UTF-8");
                    result = result.replaceAll("\\r\\n", "\n");
                    break;
                }

                buffer.write(read);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return result;
    }
}
