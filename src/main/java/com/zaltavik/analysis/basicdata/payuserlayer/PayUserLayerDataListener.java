package com.zaltavik.analysis.basicdata.payuserlayer;

/**
 * Hears the answer of the pay user layer request: the server's JSON text, or the failure.
 */
public interface PayUserLayerDataListener {
    void onSuccess(String json);

    void onFail(String error);
}
