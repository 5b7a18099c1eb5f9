package com.zaltavik.analysis.basicdata.abtest;

/**
 * Hears the answer of the A/B test request: the server's JSON text, or the failure.
 */
public interface UserAbTestDataListener {
    void onSuccess(String json);

    void onFail(String error);
}
