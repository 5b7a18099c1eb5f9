package com.zaltavik.account;

/**
 * Holds the app's login listener, which LoginManager tells the outcome of every login request.
 */
public class ALYLogin {

    private static ALYLoginListener loginListener;

    public static void setLoginListener(ALYLoginListener listener) {
        loginListener = listener;
    }

    public static ALYLoginListener getLoginListener() {
        return loginListener;
    }
}
