package com.zaltavik.login;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.zaltavik.account.ALYLogin;
import com.zaltavik.analysis.basicdata.BaseRequest;
import com.zaltavik.analysis.basicdata.ResponseCallback;
import com.zaltavik.analysis.component.monitor.ComponentCallback;
import com.zaltavik.analysis.component.monitor.ComponentManager;
import com.zaltavik.analysis.controller.AnalyticsController;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.sdk.api.SdkRegistry;
import com.zaltavik.analysis.strings.ApiNames;
import com.zaltavik.analysis.utils.DeviceExtras;
import com.zaltavik.analysis.utils.DeviceInfo;
import com.zaltavik.analysis.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class LoginManager {

    private static LoginManager instance;

    private Map<String, LoginRequest> loginRequests;

    public static LoginManager getInstance() {
        if (instance == null) {
            synchronized (LoginManager.class) {
                if (instance == null) {
                    instance = new LoginManager();
                }
            }
        }
        return instance;
    }

    /**
     *
     * @param guestId guest id create by user
     */
    public void guestLogin(final String guestId) {
        // With no handler the call is dropped silently. Every login is posted, so map access and
        // dispatch happen on the handler's thread.
        final Handler handler = AnalyticsController.getInstance().getHandler();
        if ( handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Guest logins send an empty token, and the guest id fills the account slot.
                login(ApiNames.GUEST_TYPE, "", guestId);
            }
        });
    }

    /**
     *
     * @param type live stream account type
     * @param accountId live stream account id
     * @param token token of account type
     */
    public void commonLogin(final String type, final String accountId, final String token) {
        // The type is the map key and the reported event name, so an empty type is refused before
        // anything is queued.
        if (TextUtils.isEmpty(type)) {
            LogUtil.i("commonLogin(), type can't be null and empty.");
            return;
        }

        final Handler handler = AnalyticsController.getInstance().getHandler();
        if ( handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                login(type, token, accountId);
            }
        });
    }

    /**
     * Use this function to login with params
     * @param accountType user's account type, type can be a custom
     * {@link ApiNames#PORTAL_TYPE }
     * {@link ApiNames#FACEBOOK_TYPE }
     * {@link ApiNames#GUEST_TYPE }
     * @param accountId user's account id
     * @param openId open id
     * @param unionId union id
     * @param params login params of accountid
     */
    public void loginWithParams(final String accountType, final String accountId,
                                final String openId, final String unionId, final Map<String, String> params) {

        final Handler handler = AnalyticsController.getInstance().getHandler();
        if ( handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                login(accountType, accountId, openId, unionId, params);
            }
        });
    }

    /**
     * Use this function to login with facebook account
     *
     * @param accessToken User's facebook token.
     * @param openId open id
     * @param appKey login app key
     */
    public void facebookLogin(final String accessToken, final String openId, final String appKey) {
        final Handler handler = AnalyticsController.getInstance().getHandler();
        if ( handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The access token goes in the account id slot and the app key in the token slot.
                login(ApiNames.FACEBOOK_TYPE, appKey, accessToken);
            }
        });
    }

    /**
     * Use this function to login with the custom account type.
     */
    public void loginByType(final String accountType, final String accountId) {
        final Handler handler = AnalyticsController.getInstance().getHandler();
        if ( handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The type is fixed to CUSTOM_TYPE. The caller's account type is sent in the
                // account slot and the account id in the token slot.
                login(ApiNames.CUSTOM_TYPE, accountId, accountType);
            }
        });
    }

    /**
     * Use this function to login with portal account
     *
     * @param userId user's portal id
     * @param token User's portal token.
     */
    public void portalLogin(final String userId, final String token) {
        final Handler handler = AnalyticsController.getInstance().getHandler();
        if ( handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The portal token fills the token slot and the user id the account slot.
                login(ApiNames.PORTAL_TYPE, token, userId);
            }
        });
    }

    /**
     * do the real login request
     * @param type live stream account type
     * @param token token of account type
     * @param accountId live stream account id
     */
    private void login(final String type, final String token, final String accountId) {
        Context context = AnalyticsController.getInstance().getContext();
        // No request is built before init, so nothing is queued for a later retry.
        if (context == null) {
            LogUtil.w("The  TASDK is not inited, the context can't be null,please init again.");
            return;
        }

        if (loginRequests != null) {
            LoginRequest request = loginRequests.get(type);
            // Only one pending request is kept per account type. If the stored one is
            // re-dispatched (waiting for a user id, or sent), this call's new credentials are
            // dropped. Otherwise a fresh request replaces it in the map.
            if (request != null && dispatchRequest(request)) {
                return;
            }
        }
        Map<String, String> params = buildRequestParams(type, token, accountId, context);
        LoginRequest request = new LoginRequest(params, type);
        if (loginRequests == null) {
            // Created lazily. It is concurrent because network and user-id callbacks may reach it
            // from other threads.
            loginRequests = new ConcurrentHashMap<>();
        }
        // the request this one replaces no longer listens for the network
        ComponentManager.getInstance().unregister(loginRequests.put(type, request));
        dispatchRequest(request);

    }

    /**
     * do the real login request with exinfo
     * @param type live stream account type
     * @param token token of account type
     * @param accountId live stream account id
     * @param extInfo extinfo for unique user
     */
    @Deprecated
    private void doLoginWithExtInfo(String type, String token, String accountId, Map<String, String> extInfo) {
        Context context = AnalyticsController.getInstance().getContext();
        if ( context == null ) {
            LogUtil.w("The  TASDK is not inited, the context can't be null,please init again.");
            return;
        }
        if ( loginRequests != null) {
            LoginRequest request = loginRequests.get(type);
            if ( request != null && dispatchRequest(request)) {
                return;
            }
        }
        Map<String, String> params = buildRequestParams(type, token, accountId, context);
        // Null or empty extInfo adds no key. UTF-8 is always supported, so the catch never runs in
        // practice.
        if (extInfo != null && extInfo.size() > 0) {
            JSONObject jsonObject = new JSONObject(extInfo);
            try {
                params.put("extInfo", URLEncoder.encode(jsonObject.toString(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        LoginRequest request = new LoginRequest(params, type);
        if ( loginRequests == null) {
            loginRequests = new ConcurrentHashMap<>();
        }
        // the request this one replaces no longer listens for the network
        ComponentManager.getInstance().unregister(loginRequests.put(type, request));
        dispatchRequest(request);
    }

    /***
     * build the required params for the request
     * @param type live stream account type
     * @param token token of account type
     * @param accountId live stream account id
     * @return request params
     */
    private HashMap<String, String> buildRequestParams(String type, String token, String accountId, Context context)  {
        // Header params come first, so any keys set below replace header entries of the same name.
        HashMap<String, String> params = DeviceInfo.getHeaderParams( context );
        //包名
        params.put(ApiNames.PACKAGE_NAME, context.getPackageName());

        params.put(ApiNames.ACCOUNT_PARAM_KEY, accountId);             //	用户id
        params.put(ApiNames.TYPE_KEY, type);                 //	平台类型
        params.put(ApiNames.EXTRA_KEY, token);               //平台 token
        params.put(ApiNames.SDK_NAME_KEY, ApiNames.SDK_NAME);

        // This may be empty before a user id is assigned. hasUserId then sends the request down
        // the listener path instead.
        params.put(ApiNames.USER_ID_KEY, AnalyticsController.getInstance().getConfig().userId);
        params.put(ApiNames.SDK_VERSION_KEY, "4.1.1.2");        //sdk版本
        params.put(ApiNames.APP_UID_KEY, "" + DeviceExtras.getAppUid(context)); //uid
        // The location is always sent as "0.0".
        params.put(ApiNames.LOCATION_KEY, "0.0");    //坐标
        return params;
    }

    /**
     * do the real login request with extra login params
     */
    private void login(final String type, final String accountId, final String openId, final String unionId, final Map<String, String> loginParams) {
        Context context = AnalyticsController.getInstance().getContext();
        if ( context == null ) {
            LogUtil.w("The  TASDK is not inited, the context can't be null,please init again.");
            return;
        }

        if ( loginRequests != null) {
            LoginRequest request = loginRequests.get(type);
            if ( request != null && dispatchRequest(request)) {
                return;
            }
        }
        // The union id goes as the platform token (EXTRA_KEY), the open id as ACCOUNT_ID_KEY, or ""
        // when empty.
        Map<String, String> params = buildRequestParams(type, unionId, accountId, context);
        params.put(ApiNames.ACCOUNT_ID_KEY, TextUtils.isEmpty(openId) ? "" : openId);

        if (loginParams != null && !loginParams.isEmpty()) {
            // Caller params are applied last, so they overwrite any built key, including the user
            // id. Entries with an empty or null key are skipped.
            for (Map.Entry<String, String> entry : loginParams.entrySet()) {
                if (TextUtils.isEmpty(entry.getKey())) continue;
                params.put(entry.getKey(), entry.getValue());
            }
        }

        LoginRequest request = new LoginRequest(params, type);
        if ( loginRequests == null) {
            loginRequests = new ConcurrentHashMap<>();
        }
        // the request this one replaces no longer listens for the network
        ComponentManager.getInstance().unregister(loginRequests.put(type, request));
        dispatchRequest(request);
    }

    /**
     * Returns true only when the request is handled: parked on the user-id listener, or sent.
     * False covers an already running request, no network, or retries used up; in that last case
     * the request is removed and a failure event is reported.
     */
    private boolean dispatchRequest(LoginRequest request) {
        if (request == null) {
            return false;
        }
        if ( request.isRunning()) {
            return false;
        }
        if (!request.hasUserId()) {
            request.registerUserIdListener();
            return true;
        }
        if (AnalyticsController.getInstance().isNetworkAvailable()) {
            if (request.canRetry()) {
                request.execute();
                return true;
            } else {
                loginRequests.remove(request.key);
                ComponentManager.getInstance().unregister(request);
                reportLoginResult(request.key, false);
            }
        }
        return false;
    }

    private class LoginRequest extends BaseRequest implements
            ComponentCallback, ResponseCallback, GetUerIdListener {

        Map<String, String> params;

        String key;

        LoginRequest(Map<String, String> params, String key) {
            this.params = params;
            this.key = key;
            // Registered on creation so that onNetworkChanged can resend after connectivity
            // returns; unregistered when it ends or a new login of its type replaces it.
            ComponentManager.getInstance().register(this);
            setCallback(this);
        }

        boolean hasUserId() {
            // A present but empty value counts as missing.
            if (params != null && params.containsKey(ApiNames.USER_ID_KEY)) {
                return !TextUtils.isEmpty(params.get(ApiNames.USER_ID_KEY));
            }
            return false;
        }

        @Override
        public String getUrl() {
            return "https://account.example/v1.0/account/trace";
        }

        @Override
        public Map getParams() {
            return params;
        }

        @Override
        public boolean isGetRequest() {
            return false;
        }

        @Override
        public String getSignature() {
            return DeviceInfo.getSignature( AnalyticsController.getInstance().getContext());
        }

        @Override
        public boolean shouldEncrypt() {
            return true;
        }

        @Override
        public boolean canRetry() {
            // This is not a pure check. Each true result after a send also reports a failure
            // event for that send, so adding calls adds events; the first send reports none.
            boolean canRetry = getRetryTimes() < 5 && AnalyticsController.getInstance().isNetworkAvailable();
            if (canRetry && getRetryTimes() > 0) {
                LoginManager.this.reportLoginResult(key, false);
            }
            return canRetry;
        }

        @Override
        public void onSuccess(String userId) {
            // Stores the new id, stops listening for ids, and re-runs dispatch, which now moves on
            // to the network check.
            if ( params != null ) {
                params.put(ApiNames.USER_ID_KEY, userId);
                SdkRegistry.unregistGetUserIdListener(this);
                if ( ALYSDKConstant.sVerboseLog ) {
                    LogUtil.i("LoginAccount after userid ok, try do again!");
                }
                LoginManager.this.dispatchRequest(this);
            }
        }

        @Override
        public void onFail(String message) {
            LogUtil.i(" getuser fail :" + message);
        }

        void registerUserIdListener() {
            SdkRegistry.registGetUserIdListener(this);
        }

        @Override
        public void onNetworkChanged(boolean connected, boolean wifiConnected) {
            // Disconnects are ignored. A reconnect re-dispatches, which does nothing if the
            // request is already running.
            if ( connected ) {
                if ( ALYSDKConstant.sDebugLog) {
                    LogUtil.i("LoginAccount after network ok, try do again!");
                }
                LoginManager.this.dispatchRequest(this);
            }
        }

        @Override
        public void onResponse(String result, int code) {
            if ( ALYSDKConstant.sVerboseLog ) {
                LogUtil.i("LoginAccount onHttpRequestCompleted: " + result);
            }
            // The request leaves the map before the result is checked. A retry sent from here runs
            // outside the map, so a new login of the same type builds its own request.
            loginRequests.remove(key);
            boolean error = false;
            // Empty bodies, the literal "null" and either error prefix count as errors. They are
            // retried at once without parsing while retries remain.
            if( TextUtils.isEmpty(result)
                    || result.startsWith( ApiNames.ERROR_PREFIX ) || result.startsWith( ApiNames.MARKUP_PREFIX )
                    || "null".equals(result) ) {
                error = true;
            }
            if ( error ) {
                if ( canRetry()) {
                    execute();
                    return;
                }
            }
            boolean successful = false;
            try {
                JSONObject object = new JSONObject(result);
                int respCode = object.optInt(ApiNames.RESPONSE_CODE_KEY);
                // Success needs both code 200 and the exact success message. A 200 with any other
                // message calls neither listener method and goes to the retry check.
                if ( respCode == 200) {
                    String message = object.optString("message");
                    if (message != null && message.equals(ApiNames.SUCCESS_MESSAGE)) {
                        successful = true;
                        if ( ALYLogin.getLoginListener() != null ) {
                            ALYLogin.getLoginListener().onSuccess(key);
                        }

                    }
                } else {
                    if ( ALYLogin.getLoginListener() != null ) {
                        ALYLogin.getLoginListener().onFail(key, respCode + ":" + result);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if ( ALYLogin.getLoginListener() != null ) {
                    ALYLogin.getLoginListener().onFail(key, e.getMessage());
                }
            }
            if ( !successful ) {
                if ( canRetry()) {
                    execute();
                    return;
                }
            }
            // The network listener added in the constructor is removed here (or when the request is
            // given up or replaced). Until then every reconnect re-dispatches this request.
            ComponentManager.getInstance().unregister(this);
            reportLoginResult(key, successful);
        }

        @Override
        public void onError(String error, int code) {
            // Only the listener is told. No retry or event report happens on this path.
            if ( ALYLogin.getLoginListener() != null ) {
                ALYLogin.getLoginListener().onFail(key, error);
            }
        }

    }

    private void reportLoginResult(String type, boolean result) {
    	HashMap<String, String> params = new HashMap<>(2);
        params.put(ApiNames.EVENT_KEY_NAME, type);
        // The account type is the event name value, and the outcome is "1" or "0".
        params.put(ApiNames.EVENT_RESULT_KEY, result ? "1" : "0");
    	SdkRegistry.trackEvent(ApiNames.REPORT_EVENT, params);
    }

}
