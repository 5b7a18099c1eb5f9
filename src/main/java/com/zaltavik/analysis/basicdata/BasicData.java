package com.zaltavik.analysis.basicdata;

/**
 * Values shared by the user data requests. abValue is the A/B value every request sends as "ab":
 * empty until AbParamsTask's answer sets it, and never null, because the params maps are
 * ConcurrentHashMaps, which reject null values.
 */
public class BasicData {
	public static volatile String abValue = "";
}
