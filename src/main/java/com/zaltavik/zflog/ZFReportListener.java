package com.zaltavik.zflog;

/**
 * Hears the progress notices of log reports: a tag (summary, start, give-up, result) and its text.
 */
public interface ZFReportListener {

    void onReport(String tag, String message);
}
