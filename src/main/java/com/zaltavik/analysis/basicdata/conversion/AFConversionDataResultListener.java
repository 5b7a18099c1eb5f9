package com.zaltavik.analysis.basicdata.conversion;

/**
 * Hears the answer of the conversion data request: the server's JSON text, or the failure.
 */
public interface AFConversionDataResultListener {
    void onSuccess(String json);

    void onFail(String error);
}
