package com.zaltavik.analysis.basicdata.userdllayer;

import com.zaltavik.analysis.basicdata.useradlayer.UserAdLayerRequest;
import com.zaltavik.analysis.network.urls.UrlConfig;

/**
 * Posts the caller's data (JSON text) as the body and asks for the user's DL layer. The
 * parameters, user agent and retries are those of the ad layer request: the parameters go in the
 * query string, with the device uid and the user id as "token" that the base adds.
 */
public class UserDlLayerRequest extends UserAdLayerRequest {
    private String body;

    public UserDlLayerRequest(String body) {
        this.body = body;
    }

    @Override
    public String getUrl() {
        return UrlConfig.getUserDlLayerUrl();
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public boolean usesJsonContent() {
        return true;
    }
}
