package com.zaltavik.ext;

/**
 * Hears whether a log report was accepted: onSuccess for an "ok" message, onFail otherwise.
 */
public interface ZFReporterOuterListener {

    void onSuccess();

    void onFail(String message);
}
