package com.zaltavik.account;

/**
 * Hears the outcome of a login request, keyed by the account type it was sent for.
 */
public interface ALYLoginListener {

    void onSuccess(String type);

    void onFail(String type, String message);
}
