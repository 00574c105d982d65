/*
 * Holds one purchase order and round-trips it through JSON. Local field names are mapped to other
 * keys: yuan_jia to yuan_price, buy_num to buy_number and info to list_simple_info. The two Date
 * fields travel as whole seconds. restore returns null for null input or when a required key such
 * as order_id, remark or either time is missing.
 */
package org.melneren.wow.client;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Holder with JSON round trip. toString writes the server's keys and times in seconds, which
 * restore reads.
 */
public class OrderItem {

	public String order_id;
	public float need_price;
	public int use_womi;
	public String subject;
	public String body;
	public float yuan_jia;
	public float price;
	public Date create_time;
	public Date pay_time;
	public String remark;
	public int coupon_id;
	public String logo;
	public int buy_num;
	public String user_coupon_id;
	public String qrcode;
	public int type;
	public int max_use_womi;
	public int has_expira;
	public String info;
	/**
	 * list, type, max_use_womi and has_expira are not part of the JSON form; qrcode is written but
	 * restore does not read it.
	 */
	public List<CouponItem> list;

	public OrderItem() {

	}

	public String toString() {
		JSONStringer stringer = new JSONStringer();
		try {
			stringer.object();
			stringer.key("order_id").value(order_id);
			stringer.key("need_price").value(need_price);
			stringer.key("use_womi").value(use_womi);
			stringer.key("subject").value(subject);
			stringer.key("body").value(body);
			stringer.key("yuan_price").value(yuan_jia);
			stringer.key("price").value(price);
			// Milliseconds are truncated to whole seconds, e.g. 90500 ms becomes 90, and a null
			// date is written as 0.
			stringer.key("create_time").value(create_time == null ? 0 : create_time.getTime() / 1000);
			stringer.key("pay_time").value(pay_time == null ? 0 : pay_time.getTime() / 1000);
			stringer.key("remark").value(remark);
			stringer.key("coupon_id").value(coupon_id);
			stringer.key("logo").value(logo);
			stringer.key("buy_number").value(buy_num);
			stringer.key("qrcode").value(qrcode);
			stringer.key("user_coupon_id").value(user_coupon_id);
			stringer.key("list_simple_info").value(info);
			stringer.endObject();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return stringer.toString();
	}

	public static OrderItem restore(String data) {
		if (data == null)
			return null;
		OrderItem item = null;
		try {
			JSONObject obj = new JSONObject(data);
			item = new OrderItem();
			item.order_id = obj.getString("order_id");
			item.need_price = (float) obj.getDouble("need_price");
			item.use_womi = obj.getInt("use_womi");
			item.subject = obj.optString("subject");
			item.body = obj.optString("body");
			item.yuan_jia = (float) obj.getDouble("yuan_price");
			item.price = (float) obj.getDouble("price");
			// Seconds are scaled back to milliseconds, so 90 becomes a Date at 90000 ms. A 0
			// written for a null date comes back as Date(0), not null, and sub-second precision is
			// lost.
			item.create_time = new Date(obj.getLong("create_time") * 1000);
			item.pay_time = new Date(obj.getLong("pay_time") * 1000);
			// remark is read with getString and is required, unlike subject and body.
			item.remark = obj.getString("remark");
			item.coupon_id = obj.getInt("coupon_id");
			item.logo = obj.optString("logo", null);
			item.buy_num = obj.getInt("buy_number");
			item.user_coupon_id = obj.optString("user_coupon_id");
			item.info = obj.optString("list_simple_info");
		} catch (JSONException e) {
			item = null;
			e.printStackTrace();
		}
		return item;
	}

}
