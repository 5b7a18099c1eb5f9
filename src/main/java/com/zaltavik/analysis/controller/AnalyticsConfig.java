package com.zaltavik.analysis.controller;

import java.util.Map;

/**
 * The SDK's settings and identity. init sets appId and appKey and refreshValues restores the
 * stored state; the app sets the rest through AnalyticsController.getConfig().
 */
public class AnalyticsConfig {
    public String appId;
    public String appKey;
    public String customerId;
    public String userId;
    public String deviceId;
    public String token;
    public String productId;
    public String channel;
    public String gameCode;
    public int appIdNumber;
    public int platformId;
    public int versionCode;
    public boolean disablePrivacy;
    public boolean disableDeviceInfo;
    public long lastSessionTime;
    public Map<String, Object> eventConfig;
}
