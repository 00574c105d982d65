/*
 * Part of the API server replacement (ApiServer): the endpoints of the shop screens: shop page, branches, map, nearby, subscribed shops.
 */
package apiserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ShopApi {
	private final ApiServer s;

	ShopApi(ApiServer s) {
		this.s = s;
		s.route("Shop/ShopRecommend", this::shopRecommend);
		s.route("Shop/ShopBranchDetail", this::branchDetail);
		s.route("Shop/GetBranchList", this::branchList);
		s.route("Shop/ShopBranchComment", this::branchComments);
		s.route("Shop/GetBranchenvironment", this::branchEnvironment);
		s.route("Shop/GetAlbum", this::album);
		s.route("Shop/GetCouponNearList", this::couponNearList);
		s.route("User/GetMapBranch", this::mapBranches);
		s.route("User/GetMyFavoriteShop", this::favoriteShops);
		s.route("User/AddFavShop", this::addFavShop);
		s.route("User/DelFavShop", this::delFavShop);
	}

	/** The open branches of the area sent, nearest first, page by page, with their shop's logo and names. */
	private Object shopRecommend(ApiServer.Call c) throws JSONException {
		int area = c.p.optInt("area_id");
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject branch : s.rows("branches", b -> b.optInt("shop_status") == 1 && s.within("areas", b.optInt("area_id"), area))) {
			JSONObject shop = s.find("shops", "sid", branch.getInt("sid"));
			JSONObject areaRow = s.find("areas", "id", branch.getInt("area_id")), kind = s.find("kinds", "id", branch.getInt("kind_id"));
			list.add(new JSONObject().put("id", branch.getInt("sid")).put("branch_id", branch.getInt("id"))
					.put("name_full", branch.getString("name_full")).put("area_name", areaRow == null ? "" : areaRow.getString("name_full"))
					.put("kind_name", kind == null ? "" : kind.getString("name_full")).put("shop_logo", shop.getString("logo"))
					.put("distance", ApiServer.km(c, branch)));
		}
		list.sort(Comparator.comparingDouble((JSONObject r) -> r.optDouble("distance")));
		return s.page(c, list);
	}

	/** The user of the token sent, or null when none (or an unknown one) is sent. */
	private JSONObject userOrNull(ApiServer.Call c) {
		try {
			return c.user();
		} catch (ApiServer.Fail f) {
			return null;
		}
	}

	private JSONObject branch(int id) {
		JSONObject branch = s.find("branches", "id", id);
		if (branch == null)
			throw new ApiServer.Fail(1, "店铺不存在");
		return branch;
	}

	/** A branch as the client's toBranchItem reads it. */
	private static JSONObject branchItem(JSONObject b) throws JSONException {
		return new JSONObject().put("id", b.getInt("id")).put("name_full", b.optString("name_full")).put("kind_id", b.optInt("kind_id"))
				.put("address", b.optString("address")).put("phone", b.optString("phone")).put("lon", b.optDouble("lon"))
				.put("lat", b.optDouble("lat")).put("logo", b.optString("logo"));
	}

	/** Whether the kind sent (0: all) is this kind or its parent. */
	private boolean ofKind(int kindId, int kind) {
		JSONObject row = s.find("kinds", "id", kindId);
		return kind == 0 || kindId == kind || row != null && row.optInt("parent_id") == kind;
	}

	/** The branch's comments, newest first. */
	private List<JSONObject> comments(int bid) {
		List<JSONObject> list = s.rows("comments", r -> r.optInt("branch_id") == bid);
		list.sort(Comparator.comparingLong((JSONObject r) -> -r.optLong("add_time")));
		return list;
	}

	/** A comment as ShopCommentItem reads it: with the writer's nick and level and the coupon's name. */
	private JSONObject commentItem(JSONObject r) throws JSONException {
		JSONObject user = s.find("users", "uid", r.optInt("uid")), coupon = s.find("coupons", "id", r.optInt("coupon_id"));
		return new JSONObject().put("id", r.getInt("id")).put("comment_name", user == null ? "" : user.optString("user_nick"))
				.put("coupon_name", coupon == null ? "" : coupon.optString("name_full")).put("content", r.optString("content"))
				.put("score", r.optInt("score")).put("add_time", r.optLong("add_time"))
				.put("comment_level", user == null ? 0 : user.optInt("lev"));
	}

	/**
	 * The branch's page: the branch with its shop's id (shop_id), text and picture; its coupons; its newest two
	 * comments with their count and average score; the count of the shop's other branches; whether the user of the
	 * token (if any) subscribed to it.
	 */
	private Object branchDetail(ApiServer.Call c) throws JSONException {
		JSONObject branch = branch(c.p.optInt("bid")), user = userOrNull(c);
		int bid = branch.getInt("id"), sid = branch.getInt("sid");
		JSONObject shop = s.find("shops", "sid", sid);
		JSONObject info = branchItem(branch).put("shop_id", sid).put("service_desc", shop.optString("service_desc"))
				.put("shop_img", shop.optString("shop_img"));
		List<JSONObject> coupons = s.rows("coupons", r -> r.optInt("branch_id") == bid), comments = comments(bid);
		JSONArray shown = new JSONArray();
		double sum = 0;
		for (JSONObject r : comments) {
			sum += r.optInt("score");
			if (shown.length() < 2)
				shown.put(commentItem(r));
		}
		double avg = comments.isEmpty() ? 0 : Math.round(sum / comments.size() * 10) / 10.0;
		boolean fav = user != null
				&& !s.rows("fav_shops", r -> r.optInt("uid") == user.optInt("uid") && r.optInt("branch_id") == bid).isEmpty();
		JSONObject comment = new JSONObject().put("rows", shown).put("count", comments.size())
				.put("avg_score", new JSONArray().put(new JSONObject().put("avg_score", avg)));
		return new JSONObject().put("has_favorite", fav ? 1 : 0).put("is_can_self_recharge", shop.optInt("is_can_self_recharge"))
				.put("shop_info", info).put("coupon", new JSONObject().put("rows", new JSONArray(coupons)).put("total", coupons.size()))
				.put("comment", comment).put("other_shops", new JSONObject().put("count",
						s.rows("branches", r -> r.optInt("sid") == sid && r.optInt("id") != bid).size()));
	}

	/** The shop's branches, page by page. */
	private Object branchList(ApiServer.Call c) throws JSONException {
		int sid = c.p.optInt("shop_id");
		if (s.find("shops", "sid", sid) == null)
			throw new ApiServer.Fail(1, "店铺不存在");
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject b : s.rows("branches", r -> r.optInt("sid") == sid))
			list.add(branchItem(b));
		return s.page(c, list);
	}

	/** The branch's comments, newest first, page by page. */
	private Object branchComments(ApiServer.Call c) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject r : comments(branch(c.p.optInt("bid")).getInt("id")))
			list.add(commentItem(r));
		return s.page(c, list);
	}

	/** The branch's environment text (a String). */
	private Object branchEnvironment(ApiServer.Call c) {
		return branch(c.p.optInt("branch_id")).optString("environment");
	}

	/** The shop's album: its picture, then its branches' pictures. */
	private Object album(ApiServer.Call c) throws JSONException {
		int sid = c.p.optInt("shop_id");
		JSONObject shop = s.find("shops", "sid", sid);
		if (shop == null)
			throw new ApiServer.Fail(1, "店铺不存在");
		JSONArray rows = new JSONArray().put(new JSONObject().put("big_img", shop.optString("shop_img")));
		for (JSONObject b : s.rows("branches", r -> r.optInt("sid") == sid))
			rows.put(new JSONObject().put("big_img", b.optString("logo")));
		return new JSONObject().put("rows", rows);
	}

	/**
	 * The open branches of the kind and area sent, page by page, each with its coupons (distance in km); in the order
	 * sent: 0 nearest first, 1 only coupons usable today (no reservation), 3 newest coupon first, 4 most ordered first.
	 */
	private Object couponNearList(ApiServer.Call c) throws JSONException {
		int kind = c.p.optInt("kind_id"), area = c.p.optInt("area_id"), order = c.p.optInt("order");
		if (c.p.optInt("rows") <= 0)
			throw new ApiServer.Fail(1, "每页条数错误");
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject b : s.rows("branches", r -> r.optInt("shop_status") == 1 && ofKind(r.optInt("kind_id"), kind)
				&& s.within("areas", r.optInt("area_id"), area))) {
			int bid = b.getInt("id"), orders = 0;
			List<JSONObject> coupons = s.rows("coupons", r -> r.optInt("branch_id") == bid && (order != 1 || r.optInt("reservation") == 0));
			long newest = 0;
			for (JSONObject r : coupons) {
				orders += r.optInt("orders");
				newest = Math.max(newest, r.optLong("add_time"));
			}
			if (order == 1 && coupons.isEmpty())
				continue;
			JSONObject k = s.find("kinds", "id", b.optInt("kind_id"));
			list.add(new JSONObject().put("name_full", b.optString("name_full")).put("lon", b.optString("lon"))
					.put("lat", b.optString("lat")).put("distance", String.format(Locale.ROOT, "%.2f", ApiServer.km(c, b)))
					.put("kind_name", k == null ? "" : k.optString("name_full")).put("orders", orders)
					.put("coupon_list", new JSONArray(coupons)).put("newest", newest));
		}
		list.sort(Comparator.comparingDouble((JSONObject r) -> r.optDouble("distance")));
		if (order == 3)
			list.sort(Comparator.comparingLong((JSONObject r) -> -r.optLong("newest")));
		else if (order == 4)
			list.sort(Comparator.comparingInt((JSONObject r) -> -r.optInt("orders")));
		return s.page(c, list);
	}

	/** The open branches of the kind sent within the distance sent (metres) of the point sent. */
	private Object mapBranches(ApiServer.Call c) throws JSONException {
		int kind = c.p.optInt("kind_id");
		double metres = c.p.optDouble("distance", 0);
		JSONArray list = new JSONArray();
		for (JSONObject b : s.rows("branches", r -> r.optInt("shop_status") == 1 && ofKind(r.optInt("kind_id"), kind)
				&& ApiServer.km(c, r) * 1000 <= metres))
			list.put(branchItem(b));
		return new JSONObject().put("list", list);
	}

	/** The user's subscribed branches, page by page (distance in metres). */
	private Object favoriteShops(ApiServer.Call c) throws JSONException {
		int uid = c.user().getInt("uid");
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject f : s.rows("fav_shops", r -> r.optInt("uid") == uid)) {
			JSONObject b = s.find("branches", "id", f.optInt("branch_id"));
			if (b == null)
				continue;
			JSONObject shop = s.find("shops", "sid", b.getInt("sid")), areaRow = s.find("areas", "id", b.optInt("area_id")),
					kind = s.find("kinds", "id", b.optInt("kind_id"));
			list.add(new JSONObject().put("id", b.getInt("sid")).put("branch_id", b.getInt("id")).put("name_full", b.optString("name_full"))
					.put("area_name", areaRow == null ? "" : areaRow.optString("name_full"))
					.put("kind_name", kind == null ? "" : kind.optString("name_full")).put("shop_logo", shop.optString("logo"))
					.put("distance", Math.round(ApiServer.km(c, b) * 1000)));
		}
		return s.page(c, list);
	}

	private Object addFavShop(ApiServer.Call c) throws JSONException {
		int uid = c.user().getInt("uid"), bid = branch(c.p.optInt("branch_id")).getInt("id");
		if (!s.rows("fav_shops", r -> r.optInt("uid") == uid && r.optInt("branch_id") == bid).isEmpty())
			throw new ApiServer.Fail(1, "您已订阅该店铺");
		s.data().getJSONArray("fav_shops").put(new JSONObject().put("uid", uid).put("branch_id", bid));
		return new ApiServer.Ok("订阅成功", null);
	}

	private Object delFavShop(ApiServer.Call c) throws JSONException {
		int uid = c.user().getInt("uid"), bid = c.p.optInt("branch_id");
		JSONArray favs = s.data().getJSONArray("fav_shops");
		for (int i = 0; i < favs.length(); i++) {
			JSONObject r = favs.getJSONObject(i);
			if (r.optInt("uid") == uid && r.optInt("branch_id") == bid) {
				favs.remove(i);
				return new ApiServer.Ok("已取消订阅", null);
			}
		}
		throw new ApiServer.Fail(1, "您没有订阅该店铺");
	}
}
