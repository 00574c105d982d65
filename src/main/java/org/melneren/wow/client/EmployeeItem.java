/*
 * Holds one employee record as public fields and converts it to and from a flat JSON object that
 * uses the same key names. toString writes every field in declaration order through a
 * JSONStringer. The static restore parses such text back into a new instance. restore returns null
 * for null input or for text that is not a JSON object.
 */
package org.melneren.wow.client;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class EmployeeItem {

	public String bid;

	public String user_nick;

	public String face;

	public String expira_time;

	public String has_get_womi;

	public String employ_time;

	public String is_over;
	public String is_account;
	public String employ_womi;
	/**
	 * has_time is the only boxed number here; restore fills it with optLong, so after a successful
	 * restore it is 0 rather than null when the key is absent.
	 */
	public Long has_time;

	public Long getHas_time() {
		return has_time;
	}

	public void setHas_time(Long has_time) {
		this.has_time = has_time;
	}

	public String is_message;

	public EmployeeItem() {

	}

	public String toString() {
		JSONStringer stringer = new JSONStringer();
		try {
			stringer.object();
			stringer.key("bid").value(bid);
			stringer.key("user_nick").value(user_nick);
			stringer.key("face").value(face);
			stringer.key("expira_time").value(expira_time);
			stringer.key("has_get_womi").value(has_get_womi);
			stringer.key("employ_time").value(employ_time);
			stringer.key("is_over").value(is_over);
			stringer.key("is_account").value(is_account);
			stringer.key("employ_womi").value(employ_womi);
			stringer.key("has_time").value(has_time);
			stringer.key("is_message").value(is_message);
			stringer.endObject();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return stringer.toString();
	}

	public static EmployeeItem restore(String data) {
		if (data == null)
			return null;
		EmployeeItem item = null;
		try {
			JSONObject obj = new JSONObject(data);
			item = new EmployeeItem();
			// Every text field is read with optString, so a missing key yields an empty string,
			// not null; only malformed JSON reaches the catch.
			item.bid = obj.optString("bid");
			item.user_nick = obj.optString("user_nick");
			item.face = obj.optString("face");
			item.expira_time = obj.optString("expira_time");
			item.has_get_womi = obj.optString("has_get_womi");
			item.employ_time = obj.optString("employ_time");
			item.is_over = obj.optString("is_over");
			item.is_account = obj.optString("is_account");
			item.employ_womi = obj.optString("employ_womi");
			item.has_time = obj.optLong("has_time");
			item.is_message = obj.optString("is_message");
		} catch (JSONException e) {
			item = null;
			e.printStackTrace();
		}
		return item;
	}
}
