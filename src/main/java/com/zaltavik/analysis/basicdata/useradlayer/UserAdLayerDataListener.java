package com.zaltavik.analysis.basicdata.useradlayer;

/**
 * Hears the answer of the user ad layer request: the server's JSON text, or the failure.
 */
public interface UserAdLayerDataListener {
    void onSuccess(String json);

    void onFail(String error);
}
