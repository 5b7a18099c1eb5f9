/*
 * Joins map entries into key=value pairs separated by '&', in the map's iteration order,
 * optionally URL-encoding each key and value as UTF-8. A null map gives an empty string.
 */
package com.zaltavik.analysis.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class QueryStringBuilder {

	public static String toEncodedQueryString(Map parameters) {
		if (parameters == null) {
			return "";
		}

		return toQueryString(parameters, true);
	}

	public static String toQueryString(Map parameters) {
		if (parameters == null) {
			return "";
		}

		return toQueryString(parameters, false);
	}

	@SuppressWarnings("unchecked")
	private static String toQueryString(Map<String, Object> parameters, boolean urlEncoded) {
		StringBuilder buffer = new StringBuilder();

		if(parameters != null) {
			for (String key : parameters.keySet()) {
				// Every value is cast to String, so a non-String value throws ClassCastException.
				// A null value becomes empty, so {a=null} gives "a=".
				String val = (String) parameters.get(key);

				// The '&' goes before every pair except the first.
				if (buffer.length() > 0) {
					buffer.append('&');
				}

				if(val == null) {
					val = "";
				}
				if(urlEncoded) {
					try {
						// URLEncoder uses form encoding, so "a b" becomes "a+b" and "x&y" becomes
						// "x%26y".
						buffer.append(URLEncoder.encode(key, "UTF-8"));
						buffer.append('=');
						buffer.append(URLEncoder.encode(val, "UTF-8"));
					} catch (UnsupportedEncodingException e) {}
				} else {
					// Raw mode appends keys and values unchanged, so any '&' or '=' inside them is
					// not escaped.
					buffer.append(key);
					buffer.append('=');
					buffer.append(val);
				}
			}
		}
		
		return buffer.toString();
	}
}
