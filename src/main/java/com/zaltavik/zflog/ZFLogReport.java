/*
 * Static entry points for logging category/action/label events, each forwarding to the LogReporter
 * singleton. Each call needs a Context, passed in by the deprecated overloads and taken from
 * AnalyticsController by the others, and returns false without reporting when it is null. The
 * "WithServer" variants forward a log URL and return true after forwarding, whatever LogReporter
 * does; the others return LogReporter's result. Within this class only logReport(category, action,
 * label) passes the stored outer listener on to LogReporter.
 */
package com.zaltavik.zflog;

import android.content.Context;

import com.zaltavik.analysis.controller.AnalyticsController;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.LogUtil;
import com.zaltavik.ext.ZFReporterOuterListener;
import com.zaltavik.report.LogReporter;

import java.util.HashMap;

public class ZFLogReport {

    /**
     * Sets the listener directly on LogReporter and keeps no copy here; it is callable only from
     * this package or from subclasses.
     */
    protected static void setReportListener(ZFReportListener listener){
        LogReporter.getInstance().setReportListener(listener);
    }

    /**
     * Held here until logReport(category, action, label) copies it; setting null later does not
     * clear a listener already copied, since only a non-null value is pushed.
     */
    private static ZFReporterOuterListener outerListener;

    public static ZFReporterOuterListener getOuterListener() {
        return outerListener;
    }

    public static void setOuterListener(ZFReporterOuterListener outerListener) {
        ZFLogReport.outerListener = outerListener;
    }

    /**
     * The deprecated overloads take the Context from the caller and no longer send the game id:
     * category, action and label go where the overloads without it send them. The others use the
     * context held by AnalyticsController and return false until it has one.
     */
    @Deprecated
    public static boolean logReportWithServer(Context context, String gameId, String category, String action, String label) {
        if (context == null) {
            if (ALYSDKConstant.ALY_LOG) {
                LogUtil.debug("logReportWithServerRequest can't run normally, because the context is null.");
            }
            return false;
        }

        LogReporter.getInstance().logReport(context, category, action, label, null);

        return true;
    }

    @Deprecated
    public static boolean logReport(Context context, String gameId, String category, String action, String label) {
        if (context == null) {
            if (ALYSDKConstant.ALY_LOG) {
                LogUtil.debug("logReportRequest can't run normally, because the context is null.");
            }
            return false;
        }

        // The deprecation notice depends on sDebugLog, while the null-context message depends on
        // ALY_LOG.
        if (ALYSDKConstant.sDebugLog) {
            LogUtil.debug("Method deprecated, gameId is not necessary any more, use logReportRequest method without gameId");
        }
        return LogReporter.getInstance().logReport(context, category, action, label, null);
    }

    @Deprecated
    public static boolean logReport(Context context, String gameId, String category, String action) {
        if (context == null) {
            if (ALYSDKConstant.ALY_LOG) {
                LogUtil.debug("logReportRequest can't run normally, because the context is null.");
            }
            return false;
        }

        if (ALYSDKConstant.sDebugLog) {
            LogUtil.debug("Method deprecated, gameId is not necessary any more, use logReportRequest method without gameId");
        }

        // This form has no label and passes null in its place.
        return LogReporter.getInstance().logReportBasic(context, category, action, null);
    }

    /**
     * The result of logReport is not returned, so true only means a context was available.
     */
    public static boolean logReportWithServer(String category, String action, String label, String logURL) {

        Context context = AnalyticsController.getInstance().getContext();
        if (context == null) {
            LogUtil.error("The  TASDK is not inited, the context can't be null.");
            return false;
        }

        LogReporter.getInstance().logReport(context, category, action, label, logURL);
        return true;
    }

    public static boolean logReport(String category, String action, String label) {
        Context context = AnalyticsController.getInstance().getContext();
        if (context == null) {
            LogUtil.error("The  TASDK is not inited, the context can't be null.");
            return false;
        }

        // Copied on every call, so a listener changed through setOuterListener takes effect on the
        // next report.
        if(null!=outerListener){
            LogReporter.getInstance().setOuterListener(outerListener);
        }
        return LogReporter.getInstance().logReportBasic(context, category, action, label);
    }

    public static boolean logReportWithServerAndExtraMap(String category, String action, String label, String logURL, HashMap<String, String> extraMap) {

        Context context = AnalyticsController.getInstance().getContext();
        if (context == null) {
            LogUtil.error("The  TASDK is not inited, the context can't be null.");
            return false;
        }

        LogReporter.getInstance().logReportWithExtras(context, category, action, label, logURL,extraMap);
        return true;
    }

    public static boolean logReportWithExtraMap(String category, String action, String label,HashMap<String, String> extraMap) {

        Context context = AnalyticsController.getInstance().getContext();
        if (context == null) {
            LogUtil.error("The  TASDK is not inited, the context can't be null.");
            return false;
        }
        // The extras map is forwarded as given, and its result is returned, unlike
        // logReportWithServerAndExtraMap.
        return LogReporter.getInstance().logReportBasicWithExtras(context, category, action, label,extraMap);
    }
}
