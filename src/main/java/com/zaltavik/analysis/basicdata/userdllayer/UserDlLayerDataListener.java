package com.zaltavik.analysis.basicdata.userdllayer;

/**
 * Hears the answer of the user DL layer request: the server's JSON text, or the failure.
 */
public interface UserDlLayerDataListener {
    void onSuccess(String json);

    void onFail(String error);
}
