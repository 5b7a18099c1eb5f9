/*
 * Converts between maps and org.json objects, and every value becomes a string in both directions.
 * mapToJsonString turns each value into text by appending it to an empty string, while jsonToMap
 * reads each key back with optString.
 */
package com.zaltavik.analysis.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class JsonConverter {

    /**
     * map 转json string
     */
    public static String mapToJsonString(Map<String,Object> map) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                // Appending to "" turns a null value into "null". If put throws partway through,
                // the error is logged and the entries added so far are still returned, because
                // jsonObject was already assigned.
                jsonObject.put(entry.getKey(), "" + entry.getValue());
            }
        } catch (Exception e) {
            LogUtil.logError("map cant convert to json, error :" + e.getMessage());
        }

        return jsonObject != null ? jsonObject.toString() : "";
    }

    /**
     * json 转 map
     */
    public static Map<String, String> jsonToMap(JSONObject jsonObject) {
        Map<String, String> map = new HashMap<String, String>();

        Iterator<?> iter = jsonObject.keys();
        String key = null;
        String value = null;
        while(iter.hasNext()) {
            key = String.valueOf(iter.next());
            // optString returns nested objects and arrays as their JSON text.
            value = jsonObject.optString(key);
            map.put(key, value);
        }
        return map;
    }


}
