/*
 * Holds one coupon attached to an order and converts it to and from JSON. toString writes thirteen
 * fields under their own names. restore reads the same set back, except that info comes from the
 * key list_simple_info, so the info key written by toString is not read back. restore returns null
 * for null input or when a required key is missing.
 */
package org.melneren.wow.client;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class OrderCouponItem {

	public String order_id;
	public float need_price;
	public int used;//0未使用 1使用
	public String coupon_name;
	public float yuan_price;
	public float price;
	public int coupon_id;
	public String logo;
	public int buy_number;
	public String qrcode;
	public int user_coupon_id;
	public String status_name;
	public String info;
	/**
	 * type, max_use_womi and has_expira are neither written nor read by the JSON methods.
	 */
	public int type;
	public int max_use_womi;
	public int has_expira;

	public OrderCouponItem() {

	}

	public String toString() {
		JSONStringer stringer = new JSONStringer();
		try {
			stringer.object();
			stringer.key("order_id").value(order_id);
			stringer.key("need_price").value(need_price);
			stringer.key("used").value(used);
			stringer.key("user_coupon_id").value(user_coupon_id);
			stringer.key("qrcode").value(qrcode);
			stringer.key("yuan_price").value(yuan_price);
			stringer.key("price").value(price);
			stringer.key("coupon_name").value(coupon_name);
			stringer.key("coupon_id").value(coupon_id);
			stringer.key("logo").value(logo);
			stringer.key("buy_number").value(buy_number);
			stringer.key("status_name").value(status_name);
			stringer.key("info").value(info);
			stringer.endObject();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return stringer.toString();
	}

	public static OrderCouponItem restore(String data) {
		if (data == null)
			return null;
		OrderCouponItem item = null;
		try {
			JSONObject obj = new JSONObject(data);
			item = new OrderCouponItem();
			// order_id, need_price, used, yuan_price, price, coupon_id and buy_number use get* and
			// are required; the rest fall back to empty text or 0.
			item.order_id = obj.getString("order_id");
			item.need_price = (float) obj.getDouble("need_price");
			item.used = obj.getInt("used");
			item.coupon_name = obj.optString("coupon_name");
			item.yuan_price = (float) obj.getDouble("yuan_price");
			item.price = (float) obj.getDouble("price");
			item.coupon_id = obj.getInt("coupon_id");
			// A null fallback keeps logo null rather than empty when the key is absent.
			item.logo = obj.optString("logo", null);
			item.buy_number = obj.getInt("buy_number");
			item.qrcode = obj.optString("qrcode");
			item.user_coupon_id = obj.optInt("user_coupon_id");
			item.status_name = obj.optString("status_name");
			item.info = obj.optString("list_simple_info");
		} catch (JSONException e) {
			item = null;
			e.printStackTrace();
		}
		return item;
	}
}
