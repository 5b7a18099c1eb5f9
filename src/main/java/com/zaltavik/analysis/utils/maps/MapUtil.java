package com.zaltavik.analysis.utils.maps;

import java.util.Map;

/**
 * Map text for the request logs.
 */
public class MapUtil {

	/**
	 * Gives "{key=value, ...}" in the map's iteration order, or "null" for a null map.
	 */
	public static String mapToLogString(Map map) {
		if (map == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder("{");
		for (Object key : map.keySet()) {
			if (sb.length() > 1) {
				sb.append(", ");
			}
			sb.append(key).append('=').append(map.get(key));
		}
		return sb.append('}').toString();
	}
}
