/*
 * Plain record of one entry's fields that round-trips through a JSON string: toString writes an
 * object and restore reads it back.
 */
package org.melneren.wow.widget;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ScoreItem {
	public String sid;
	public String logo;
	public String name;
	public String list_simple_info;
	public String score_exchange_percent;

	@Override
	public String toString() {
		JSONStringer jss = new JSONStringer();
		try {
			jss.object();
			jss.key("sid").value(sid);
			// The name is stored under name_full, and restore reads that same key back.
			jss.key("name_full").value(name);
			jss.key("score_exchange_percent").value(score_exchange_percent);
			jss.key("list_simple_info").value(list_simple_info);
			jss.key("logo").value(logo);
			jss.endObject();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jss.toString();
	}

	public static ScoreItem restore(String s) {
		if (s == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(s);
			ScoreItem item = new ScoreItem();
			// optString gives an empty string for a missing key, so absent fields come back empty
			// rather than null; null or malformed input returns null.
			item.sid = json.optString("sid");
			item.logo = json.optString("logo");
			item.name = json.optString("name_full");
			item.list_simple_info = json.optString("list_simple_info");
			item.score_exchange_percent = json
					.optString("score_exchange_percent");
			return item;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
