/*
 * Part of the API server replacement (ApiServer): the endpoints of the shop screens: shop page, branches, map, nearby, subscribed shops.
 */
package apiserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

class ShopApi {
	private final ApiServer s;

	ShopApi(ApiServer s) {
		this.s = s;
		s.route("Shop/ShopRecommend", this::shopRecommend);
	}

	/** Whether the area of this id is the top one or lies under it; top 0 is all. */
	private boolean inArea(int id, int top) {
		for (JSONObject row = s.find("areas", "id", id); top != 0; row = s.find("areas", "id", row.optInt("parent_id"))) {
			if (row == null)
				return false;
			if (row.optInt("id") == top)
				return true;
		}
		return true;
	}

	/** Kilometres from the point sent (lon, lat) to the row's; 0 when no point is sent. */
	private static double km(ApiServer.Call c, JSONObject row) {
		double lon = c.p.optDouble("lon", 0), lat = c.p.optDouble("lat", 0);
		if (lon == 0 && lat == 0)
			return 0;
		double dLat = Math.toRadians(row.optDouble("lat") - lat), dLon = Math.toRadians(row.optDouble("lon") - lon);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat))
				* Math.cos(Math.toRadians(row.optDouble("lat"))) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** The open branches of the area sent, nearest first, page by page, with their shop's logo and names. */
	private Object shopRecommend(ApiServer.Call c) throws JSONException {
		int area = c.p.optInt("area_id");
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject branch : s.rows("branches", b -> b.optInt("shop_status") == 1 && inArea(b.optInt("area_id"), area))) {
			JSONObject shop = s.find("shops", "sid", branch.getInt("sid"));
			JSONObject areaRow = s.find("areas", "id", branch.getInt("area_id")), kind = s.find("kinds", "id", branch.getInt("kind_id"));
			list.add(new JSONObject().put("id", branch.getInt("sid")).put("branch_id", branch.getInt("id"))
					.put("name_full", branch.getString("name_full")).put("area_name", areaRow == null ? "" : areaRow.getString("name_full"))
					.put("kind_name", kind == null ? "" : kind.getString("name_full")).put("shop_logo", shop.getString("logo"))
					.put("distance", km(c, branch)));
		}
		list.sort(Comparator.comparingDouble((JSONObject r) -> r.optDouble("distance")));
		return s.page(c, list);
	}
}
