/*
 * Holds one worth record as public string fields and converts it to and from JSON object text:
 * toString writes uid, id, employ_womi, remark and time, and restore reads those same five keys
 * back, so user_nick stays null after a round trip.
 */
package org.melneren.wow.client;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class WorthItem {
	public String uid;
	public String id;
	public String remark;
	public String employ_womi;
	public String time;
	public String user_nick;
	
	@Override
	public String toString() {
		JSONStringer stringer = new JSONStringer();
		try {
			stringer.object();
			stringer.key("uid").value(uid);
			stringer.key("id").value(id);
			stringer.key("employ_womi").value(employ_womi);
			stringer.key("remark").value(remark);
			stringer.key("time").value(time);
			stringer.endObject();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return stringer.toString();
	}

	public static WorthItem restore(String json) {
		WorthItem worthItem = null;
		if (json != null) {
			try {
				// A null argument returns null, and text that fails to parse is caught below and
				// also yields null; optString gives an empty string for any missing key.
				JSONObject jsonObject = new JSONObject(json.toString());
				worthItem = new WorthItem();
				worthItem.uid = jsonObject.optString("uid");
				worthItem.id = jsonObject.optString("id");
				worthItem.remark = jsonObject.optString("remark");
				worthItem.employ_womi = jsonObject.optString("employ_womi");
				worthItem.time = jsonObject.optString("time");
			} catch (JSONException e) {
				e.printStackTrace();
				worthItem = null;
			}
		}
		return worthItem;
	}
}
