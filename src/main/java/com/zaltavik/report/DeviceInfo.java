/*
 * Captures a snapshot of device, network, display and locale values from an Android Context when
 * constructed, then renders them either as one separator-joined line or as a flat JSON object.
 * Only the public constructor sets the fields. Lookups that can throw are wrapped, so a failure
 * leaves the affected field null instead of aborting construction. toJson routes every field
 * through quote so a null field becomes a bare JSON null.
 */
package com.zaltavik.report;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.zaltavik.analysis.strings.ApiNames;
import com.zaltavik.analysis.utils.DeviceExtras;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceInfo implements Serializable {

	private static final long serialVersionUID = 6052268655231655894L;
	private String deviceId;
	private String imei;
	private String imsi;
	private String systemOs;
	private String productModel;
	private String phoneModel;
	private String netStatus;
	private String localCountry;
	private String resolution;
	private String language;

	private String timezone;

	private DeviceInfo() {
	}

	public DeviceInfo(Context context) {
		// Step 1 - Device ID
		this.deviceId = DeviceExtras.getUniqueId(context);

		// Step2 - IMEI
		try {
			// If getSystemService returns null, nothing throws until getSimCountryIso, so imei and
			// imsi end up "" and localCountry stays null; if the lookup itself throws, all three
			// stay null.
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			this.imei = "";

			// Step3 - IMSI
			this.imsi = "";
	


			// Step4 - SIM country code
			this.localCountry = tm.getSimCountryIso();
		} catch (final Throwable e) {
			// Step5 - if any error, just skip, but the fields will contain
			// nothing.
		}

		// System OS, version code
		this.systemOs = Build.VERSION.RELEASE + ":" + Build.VERSION.SDK_INT;
		// Product Model
		this.productModel = Build.MODEL;
		// Phone Model
		this.phoneModel = Build.BRAND;

		try {
			// netStatus is null both when there is no active network and when the lookup throws;
			// otherwise it holds the connection type name, such as "WIFI" or "MOBILE".
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();

			this.netStatus = activeNetInfo != null ? activeNetInfo.getTypeName() : null;
		}

		catch (final Exception e) {
		}

		// Not wrapped in a try, so a failure reading display metrics propagates out of the
		// constructor. A 1080 by 1920 screen gives "1080x1920".
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Resolution: width x hight
		this.resolution = dm.widthPixels + "x" + dm.heightPixels;
		// System Language
		this.language = Locale.getDefault().getLanguage();

		// timezone
		TimeZone zone = TimeZone.getDefault();
		// Uses the non-daylight short name, so a zone shows its standard abbreviation all year,
		// for example "TimeZone GMT+01:00 Timezone id Europe/Berlin".
		this.timezone = "TimeZone " + zone.getDisplayName(false, TimeZone.SHORT) + " Timezone id " + zone.getID();
	}

	@Override
	public String toString() {
		// Joins the eleven fields in fixed order with ApiNames.FIELD_SEPARATOR. A null field
		// appears as the text "null", unlike toJson.
		StringBuffer sb = new StringBuffer();
		sb.append(this.deviceId);
		sb.append(ApiNames.FIELD_SEPARATOR);
		sb.append(this.imei);
		sb.append(ApiNames.FIELD_SEPARATOR);
		sb.append(this.imsi);
		sb.append(ApiNames.FIELD_SEPARATOR);
		sb.append(this.systemOs);
		sb.append(ApiNames.FIELD_SEPARATOR);
		sb.append(this.productModel);
		sb.append(ApiNames.FIELD_SEPARATOR);
		sb.append(this.phoneModel);
		sb.append(ApiNames.FIELD_SEPARATOR);
		sb.append(this.netStatus);
		sb.append(ApiNames.FIELD_SEPARATOR);
		sb.append(this.localCountry);
		sb.append(ApiNames.FIELD_SEPARATOR);
		sb.append(this.resolution);
		sb.append(ApiNames.FIELD_SEPARATOR);
		sb.append(this.language);
		sb.append(ApiNames.FIELD_SEPARATOR);
		sb.append(this.timezone);
		return sb.toString();
	}

	/**
	 * Text is built by hand. Each value is a quoted, escaped JSON string, or null when missing.
	 */
	public String toJson() {
		// Keys are fixed snake_case names in the same order as toString. The last pair is followed
		// directly by the closing brace, so there is no trailing comma.
		StringBuffer sb = new StringBuffer();
		sb.append("{");

		sb.append("\"").append("device_id").append("\"").append(":");
		sb.append(quote(this.deviceId));
		sb.append(",");

		sb.append("\"").append("imei").append("\"").append(":");
		sb.append(quote(this.imei));
		sb.append(",");

		sb.append("\"").append("imsi").append("\"").append(":");
		sb.append(quote(this.imsi));
		sb.append(",");

		sb.append("\"").append("system_os").append("\"").append(":");
		sb.append(quote(this.systemOs));
		sb.append(",");

		sb.append("\"").append("product_model").append("\"").append(":");
		sb.append(quote(this.productModel));
		sb.append(",");

		sb.append("\"").append("phone_model").append("\"").append(":");
		sb.append(quote(this.phoneModel));
		sb.append(",");

		sb.append("\"").append("net_status").append("\"").append(":");
		sb.append(quote(this.netStatus));
		sb.append(",");

		sb.append("\"").append("local_country").append("\"").append(":");
		sb.append(quote(this.localCountry));
		sb.append(",");

		sb.append("\"").append("resolution").append("\"").append(":");
		sb.append(quote(this.resolution));
		sb.append(",");

		sb.append("\"").append("language").append("\"").append(":");
		sb.append(quote(this.language));
		sb.append(",");

		sb.append("\"").append("timezone").append("\"").append(":");
		sb.append(quote(this.timezone));
		sb.append("}");
		return sb.toString();
	}

	/**
	 * JSONObject.quote adds the surrounding quotes and escapes quotes, backslashes and control
	 * characters. The null check keeps a missing value as a JSON null rather than a string.
	 */
	private static String quote(String value) {
		return value == null ? "null" : JSONObject.quote(value);
	}
}
