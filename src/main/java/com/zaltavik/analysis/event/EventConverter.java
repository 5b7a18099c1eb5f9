package com.zaltavik.analysis.event;

import com.zaltavik.analysis.controller.AnalyticsConfig;
import com.zaltavik.analysis.controller.AnalyticsController;
import com.zaltavik.analysis.storage.order.DbOrder;
import com.zaltavik.analysis.storage.order.OrderType;
import com.zaltavik.analysis.strings.ApiNames;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Turns a tracked event into the insert order of its row in the event table.
 */
public class EventConverter {

	private static final int LEVEL = 0;

	/**
	 * The row's key is the event name, its level 0 and its date the tracked time. Its value is
	 * the event as one JSON object followed by ",", so that the values of several rows joined
	 * make a JSON array's items:
	 * {"event":name,"params":{...},"time":ms,"appId":..,"appKey":..},
	 * The upload adds the user id known then (BatchManager).
	 */
	public static DbOrder toDbOrder(PendingEvent event) {
		AnalyticsConfig config = AnalyticsController.getInstance().getConfig();
		Map<String, String> params = event.getParams();
		JSONObject json = new JSONObject();
		try {
			json.put("event", text(event.getName()));
			JSONObject paramsJson = new JSONObject();
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					if (entry.getKey() != null) {
						paramsJson.put(entry.getKey(), text(entry.getValue()));
					}
				}
			}
			json.put("params", paramsJson);
			json.put("time", event.getTime());
			json.put("appId", text(config.appId));
			json.put("appKey", text(config.appKey));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		DbOrder order = new DbOrder();
		order.type = OrderType.ALYDBOrderTypeInsertData;
		order.key = ApiNames.TABLE_NAME;
		order.sql = "INSERT INTO " + ApiNames.TABLE_NAME + " (key,value,level,date) VALUES (?,?,?,?)";
		order.args = new Object[]{text(event.getName()), json.toString() + ",", LEVEL, event.getTime()};
		return order;
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}
}
