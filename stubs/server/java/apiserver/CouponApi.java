/*
 * Part of the API server replacement (ApiServer): the endpoints of the coupon screens: lists, search, detail, comments, buying, favourites.
 */
package apiserver;

import java.util.Comparator;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

class CouponApi {
	private final ApiServer s;

	CouponApi(ApiServer s) {
		this.s = s;
		s.route("Shop/GetCouponList", this::couponList);
	}

	/** Whether the row of this id in the table (areas, kinds) is the top one or lies under it; top 0 is all. */
	private boolean within(String table, int id, int top) {
		for (JSONObject row = s.find(table, "id", id); top != 0; row = s.find(table, "id", row.optInt("parent_id"))) {
			if (row == null)
				return false;
			if (row.optInt("id") == top)
				return true;
		}
		return true;
	}

	/**
	 * Coupons of the area (and kind) sent, with the flag sent (zero_buy, is_hot, is_love = "1"), in the order
	 * sent (3 newest, 4 most bought, else by id), page by page.
	 */
	private Object couponList(ApiServer.Call c) throws JSONException {
		int area = c.p.optInt("area_id"), kind = c.p.optInt("kind_id");
		List<JSONObject> list = s.rows("coupons", r -> within("areas", r.optInt("area_id"), area)
				&& within("kinds", r.optInt("kind_id"), kind)
				&& (!"1".equals(c.p.optString("zero_buy")) || r.optInt("zero_buy") == 1)
				&& (!"1".equals(c.p.optString("is_hot")) || r.optInt("is_hot") == 1)
				&& (!"1".equals(c.p.optString("is_love")) || r.optInt("is_love") == 1));
		int order = c.p.optInt("order");
		if (order == 3)
			list.sort(Comparator.comparingLong((JSONObject r) -> r.optLong("add_time")).reversed());
		else if (order == 4)
			list.sort(Comparator.comparingInt((JSONObject r) -> r.optInt("orders")).reversed());
		return s.page(c, list);
	}
}
