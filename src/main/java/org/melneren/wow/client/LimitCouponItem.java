/*
 * Holds one limited coupon entry and converts it to and from JSON. toString writes each field
 * under its own name, except ordernum, which is written as orders. restore returns null for null
 * input or when a required number is missing.
 */
package org.melneren.wow.client;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Holder with JSON round trip. restore reads status and time from the keys status and time, falling back to the short keys p and t.
 */
public class LimitCouponItem {

	public int id;
	public String logo;
	public String name;
	public long time;
	public float price;
	public float womi;
	public float wouyoujia;
	public String status;
	public String listinfo;
	public int ordernum;

	public LimitCouponItem() {

	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String toString() {
		JSONStringer stringer = new JSONStringer();
		try {
			stringer.object();
			stringer.key("id").value(id);
			stringer.key("logo").value(logo);
			stringer.key("name").value(name);
			stringer.key("price").value(price);
			stringer.key("wouyoujia").value(wouyoujia);
			stringer.key("status").value(status);
			stringer.key("time").value(time);
			stringer.key("listinfo").value(listinfo);
			stringer.key("womi").value(womi);
			stringer.key("orders").value(ordernum);
			stringer.endObject();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return stringer.toString();
	}

	public static LimitCouponItem restore(String data) {
		if (data == null)
			return null;
		LimitCouponItem item = null;
		try {
			JSONObject obj = new JSONObject(data);
			item = new LimitCouponItem();
			// id, price, wouyoujia and womi are read with get* and must be present; ordernum is
			// never read, so it stays 0 after restore.
			item.id = obj.getInt("id");
			// Passing null as the fallback keeps logo null, not empty, when the key is absent.
			item.logo = obj.optString("logo", null);
			item.name = obj.optString("name");
			item.price = (float) obj.getDouble("price");
			item.wouyoujia = (float) obj.getDouble("wouyoujia");
			// The fallback is evaluated first, so an object with neither status nor p gets an
			// empty status.
			item.status = obj.optString("status", obj.optString("p"));
			// time is 0 when both keys time and t are absent.
			item.time = obj.optLong("time", obj.optLong("t"));
			item.listinfo = obj.optString("listinfo");
			item.womi = (float) obj.getDouble("womi");
		} catch (JSONException e) {
			item = null;
			e.printStackTrace();
		}
		return item;
	}
}
