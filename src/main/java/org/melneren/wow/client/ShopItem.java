/*
 * Holds a shop's basic details and converts them to and from JSON. toString writes shop_id,
 * service_desc, logo, address, phone and name_full; lon and lat are left out in both directions.
 * restore returns null for null input or when service_desc or address is missing, since only those
 * two are read with getString.
 */
package org.melneren.wow.client;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ShopItem {

	public int shop_id;
	public String service_desc;
	public String logo;
	public String address;
	public String phone;
	public String name_full;
	public double lon;
	public double lat;

	public ShopItem() {

	}

	public String toString() {
		JSONStringer stringer = new JSONStringer();
		try {
			stringer.object();
			stringer.key("shop_id").value(shop_id);
			stringer.key("service_desc").value(service_desc);
			stringer.key("logo").value(logo);
			stringer.key("address").value(address);
			stringer.key("phone").value(phone);
			stringer.key("name_full").value(name_full);
			stringer.endObject();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return stringer.toString();
	}

	public static ShopItem restore(String data) {
		if (data == null)
			return null;
		ShopItem item = null;
		try {
			JSONObject obj = new JSONObject(data);
			item = new ShopItem();
			item.shop_id = obj.optInt("shop_id");
			item.service_desc = obj.getString("service_desc");
			item.address = obj.getString("address");
			// A null fallback keeps logo null rather than empty when the key is absent.
			item.logo = obj.optString("logo", null);
			item.phone = obj.optString("phone");
			item.name_full = obj.optString("name_full");
		} catch (JSONException e) {
			item = null;
			e.printStackTrace();
		}
		return item;
	}
}
