/*
 * Part of the API server replacement (ApiServer): the endpoints of the coupon screens: lists, search, detail, comments, buying, favourites.
 * Orders (table orders): status 0 unpaid, 1 paid, 2 cancelled. A paid order gives the user one user coupon (table
 * user_coupons) a coupon bought, each with its code (qrcode); the user coupons of one order (same user, coupon and
 * order_id) go together, as in ScanApi. User coupon status: 2 unused, 3 used, 4 refunded, 6 refund asked for.
 */
package apiserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CouponApi {
	private final ApiServer s;

	CouponApi(ApiServer s) {
		this.s = s;
		s.route("Shop/GetCouponList", this::couponList);
		s.route("Shop/LimitSeckill", this::limitSeckill);
		s.route("Shop/GetCouponInfo", this::couponInfo);
		s.route("Shop/GetCouponPhotoList", this::couponPhotos);
		s.route("Shop/GetCommentList", this::commentList);
		s.route("Shop/SaveComment", this::saveComment);
		s.route("Search/Tip", this::searchTips);
		s.route("User/GetFavorite", this::favorites);
		s.route("User/SetFavorite", this::setFavorite);
		s.route("User/DelFavorite", this::delFavorite);
		s.route("Order/order_step_1", this::orderStep1);
		s.route("Order/order_step_2_ping", this::orderCharge);
		s.route("Order/GetUserCouponIdByOrderID", this::userCouponOfOrder);
		s.route("Pingpp/Webhook", this::chargeSucceeded);
	}

	/**
	 * Coupons of the area (and kind) sent, with the flag sent (zero_buy, is_hot, is_love = "1"), in the order
	 * sent (3 newest, 4 most bought, else by id; 1 only those usable without booking), page by page. A search
	 * sends a keyword and what it names (type 0 anything, 1 shop, 2 coupon, 3 area, 4 kind).
	 */
	private Object couponList(ApiServer.Call c) throws JSONException {
		int area = c.p.optInt("area_id"), kind = c.p.optInt("kind_id");
		String keyword = c.p.optString("keyword").trim();
		int type = c.p.optInt("type");
		if (area != 0 && s.find("areas", "id", area) == null)
			throw new ApiServer.Fail(1, "地区不存在");
		List<JSONObject> list = s.rows("coupons", r -> s.within("areas", r.optInt("area_id"), area)
				&& s.within("kinds", r.optInt("kind_id"), kind)
				&& (!"1".equals(c.p.optString("zero_buy")) || r.optInt("zero_buy") == 1)
				&& (!"1".equals(c.p.optString("is_hot")) || r.optInt("is_hot") == 1)
				&& (!"1".equals(c.p.optString("is_love")) || r.optInt("is_love") == 1)
				&& (c.p.optInt("order") != 1 || r.optInt("reservation") == 0)
				&& (keyword.isEmpty() || names(r, type).stream().anyMatch(n -> n.contains(keyword))));
		int order = c.p.optInt("order");
		if (order == 3)
			list.sort(Comparator.comparingLong((JSONObject r) -> r.optLong("add_time")).reversed());
		else if (order == 4)
			list.sort(Comparator.comparingInt((JSONObject r) -> r.optInt("orders")).reversed());
		return s.page(c, list);
	}

	/** The names a search of this type (0 all, 1 shop, 2 coupon, 3 area, 4 kind) matches in a coupon. */
	private List<String> names(JSONObject coupon, int type) {
		List<String> names = new ArrayList<>();
		if (type == 0 || type == 1) {
			JSONObject shop = s.find("shops", "sid", coupon.optInt("sid"));
			if (shop != null)
				names.add(shop.optString("name_full"));
		}
		if (type == 0 || type == 2)
			names.add(coupon.optString("name_full"));
		String[] tables = { "areas", "kinds" };
		for (int i = 0; i < 2; i++)
			if (type == 0 || type == 3 + i)
				for (JSONObject row = s.find(tables[i], "id", coupon.optInt(i == 0 ? "area_id" : "kind_id")); row != null;
						row = s.find(tables[i], "id", row.optInt("parent_id")))
					names.add(row.optString("name_full"));
		return names;
	}

	/** Suggestions for a keyword: the shop, coupon, area and kind names holding it, with how many coupons each has. */
	private Object searchTips(ApiServer.Call c) throws JSONException {
		String keyword = c.p.optString("keyword").trim();
		if (keyword.isEmpty())
			throw new ApiServer.Fail(1, "请输入搜索关键字");
		JSONArray tips = new JSONArray();
		for (int type = 1; type <= 4; type++) {
			Map<String, Integer> counts = new LinkedHashMap<>();
			for (JSONObject coupon : s.rows("coupons", r -> true))
				for (String name : names(coupon, type))
					if (name.contains(keyword))
						counts.merge(name, 1, Integer::sum);
			for (Map.Entry<String, Integer> tip : counts.entrySet())
				tips.put(new JSONObject().put("name", tip.getKey()).put("count", tip.getValue()).put("type", type));
		}
		return tips;
	}

	/** The flash sales of the area running now (p "e", t seconds to the end) and to come (p "s", t seconds to the start). */
	private Object limitSeckill(ApiServer.Call c) throws JSONException {
		int area = c.p.optInt("area_id");
		long now = System.currentTimeMillis() / 1000;
		JSONArray running = new JSONArray(), coming = new JSONArray();
		for (JSONObject sale : s.rows("seckills", r -> r.optLong("end") > now)) {
			JSONObject coupon = s.find("coupons", "id", sale.getInt("coupon_id"));
			if (!s.within("areas", coupon.optInt("area_id"), area))
				continue;
			boolean on = sale.getLong("begin") <= now;
			(on ? running : coming).put(new JSONObject(coupon.toString()).put("p", on ? "e" : "s")
					.put("t", (on ? sale.getLong("end") : sale.getLong("begin")) - now));
		}
		return new JSONObject().put("rows",
				new JSONObject().put("e", running).put("s", coming).put("total", running.length() + coming.length()));
	}

	private JSONObject coupon(ApiServer.Call c) {
		JSONObject coupon = s.find("coupons", "id", c.p.optInt("coupon_id"));
		if (coupon == null)
			throw new ApiServer.Fail(1, "优惠券不存在");
		return coupon;
	}

	/** The user of the token sent, or null for a guest (no token). */
	private JSONObject guest(ApiServer.Call c) {
		return c.p.isNull("token") || c.p.optString("token").isEmpty() ? null : c.user();
	}

	private JSONObject favorite(int uid, int coupon) {
		return s.rows("favorites", r -> r.optInt("uid") == uid && r.optInt("coupon_id") == coupon).stream().findFirst()
				.orElse(null);
	}

	/** Comments of a coupon, newest first, with their writers' nick, face and level. */
	private List<JSONObject> comments(int coupon) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject row : s.rows("comments", r -> r.optInt("coupon_id") == coupon)) {
			JSONObject user = s.find("users", "uid", row.optInt("uid"));
			list.add(0, new JSONObject(row.toString()).put("user_nick", user == null ? "" : user.optString("user_nick"))
					.put("face", user == null ? "" : user.optString("face")).put("lev", user == null ? 0 : user.optInt("lev")));
		}
		return list;
	}

	/** The coupon with the user's favourite flag and texts, its branch (with the distance), its shop and last comments. */
	private Object couponInfo(ApiServer.Call c) throws JSONException {
		JSONObject user = guest(c), coupon = coupon(c), text = s.data().getJSONObject("coupon_text");
		int id = coupon.getInt("id"), sid = coupon.optInt("sid");
		JSONObject data = new JSONObject().put("coupon", new JSONObject(coupon.toString())
				.put("favorite", user != null && favorite(user.getInt("uid"), id) != null)
				.put("package_info", "<p>" + text.optString("package_info") + "</p>")
				.put("details_info", "<p>" + text.optString("details_info") + "</p>")
				.put("notice_info", "<p>" + text.optString("notice_info") + "</p>"));
		JSONObject branch = s.find("branches", "id", coupon.optInt("branch_id"));
		if (branch != null)
			data.put("branch", new JSONObject(branch.toString()).put("distance", ApiServer.km(c, branch)));
		JSONObject shop = s.find("shops", "sid", sid);
		if (shop != null)
			data.put("shop", new JSONObject().put("sid", sid).put("name_full", shop.optString("name_full"))
					.put("baranch_count", s.rows("branches", r -> r.optInt("sid") == sid).size()));
		List<JSONObject> comments = comments(id);
		double sum = 0;
		for (JSONObject row : comments)
			sum += row.optDouble("score");
		return data.put("comment", new JSONObject().put("rows", new JSONArray(comments.subList(0, Math.min(3, comments.size()))))
				.put("total", comments.size()).put("avgscore", comments.isEmpty() ? 0 : sum / comments.size()));
	}

	/** The album of a coupon as a plain array of {src}. */
	private Object couponPhotos(ApiServer.Call c) throws JSONException {
		int id = coupon(c).getInt("id");
		JSONArray photos = new JSONArray();
		for (JSONObject row : s.rows("coupon_photos", r -> r.optInt("coupon_id") == id))
			photos.put(new JSONObject().put("src", row.getString("src")));
		return photos;
	}

	/** One page of a coupon's comments, newest first, as a plain array. */
	private Object commentList(ApiServer.Call c) throws JSONException {
		return s.page(c, comments(coupon(c).getInt("id"))).getJSONArray("rows");
	}

	/** A user coupon of the token's user, by its id. */
	static JSONObject userCoupon(ApiServer s, int uid, String id) {
		JSONObject coupon = s.rows("user_coupons", r -> r.optInt("uid") == uid && id.equals(r.optString("id"))).stream()
				.findFirst().orElse(null);
		if (coupon == null)
			throw new ApiServer.Fail(1, "优惠券不存在");
		return coupon;
	}

	/** The user coupons of the same order as this one (same user, coupon and order_id), this one among them. */
	static List<JSONObject> group(ApiServer s, JSONObject mine) {
		return s.rows("user_coupons", r -> r.optInt("uid") == mine.optInt("uid") && r.optInt("coupon_id") == mine.optInt("coupon_id")
				&& r.optString("order_id").equals(mine.optString("order_id")));
	}

	/** A review (score 1 to 5 and a text) of a used coupon of the user, once an order. */
	private Object saveComment(ApiServer.Call c) throws JSONException {
		int uid = c.user().getInt("uid");
		JSONObject mine = userCoupon(s, uid, c.p.optString("user_coupon_id"));
		if (mine.optInt("status") != 3)
			throw new ApiServer.Fail(1, "优惠券使用后才能评论");
		if (mine.optInt("commented") == 1)
			throw new ApiServer.Fail(1, "您已评论过该优惠券");
		String content = c.p.optString("content").trim();
		double score = c.p.optDouble("score", 0);
		if (content.isEmpty())
			throw new ApiServer.Fail(1, "评论内容不能为空");
		if (score < 1 || score > 5)
			throw new ApiServer.Fail(1, "评分须在1到5分之间");
		JSONObject coupon = s.find("coupons", "id", mine.getInt("coupon_id"));
		s.data().getJSONArray("comments").put(new JSONObject().put("id", s.nextId("comments", "id"))
				.put("coupon_id", coupon.getInt("id")).put("branch_id", coupon.optInt("branch_id")).put("uid", uid)
				.put("content", content).put("score", (int) Math.round(score)).put("add_time", System.currentTimeMillis() / 1000));
		for (JSONObject row : group(s, mine))
			row.put("commented", 1);
		return new ApiServer.Ok("评论成功", null);
	}

	/** The user's favourite coupons, page by page. */
	private Object favorites(ApiServer.Call c) throws JSONException {
		int uid = c.user().getInt("uid");
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject row : s.rows("favorites", r -> r.optInt("uid") == uid))
			list.add(s.find("coupons", "id", row.optInt("coupon_id")));
		return s.page(c, list);
	}

	private Object setFavorite(ApiServer.Call c) throws JSONException {
		int uid = c.user().getInt("uid"), id = coupon(c).getInt("id");
		if (favorite(uid, id) != null)
			throw new ApiServer.Fail(1, "您已收藏过该优惠券");
		s.data().getJSONArray("favorites").put(new JSONObject().put("uid", uid).put("coupon_id", id));
		return new ApiServer.Ok("收藏成功", null);
	}

	private Object delFavorite(ApiServer.Call c) {
		int uid = c.user().optInt("uid"), id = c.p.optInt("coupon_id");
		JSONArray rows = s.data().optJSONArray("favorites");
		for (int i = 0; i < rows.length(); i++)
			if (rows.optJSONObject(i) == favorite(uid, id)) {
				rows.remove(i);
				return new ApiServer.Ok("取消收藏成功", null);
			}
		throw new ApiServer.Fail(1, "您没有收藏该优惠券");
	}

	/**
	 * An unpaid order: buy_number coupons in stock, use_womi a multiple of 10 within the coupon's cap (max_use_womi
	 * each, else the whole price) and the user's womi; it costs woyou_price each less 1 yuan per 1000 womi. An order
	 * that costs nothing is completed at once and answered with its id beside data, not in it.
	 */
	private Object orderStep1(ApiServer.Call c) throws JSONException {
		JSONObject user = c.user(), coupon = coupon(c);
		int number = c.p.optInt("buy_number"), payType = c.p.optInt("pay_type");
		double womi = c.p.optDouble("use_womi", 0), price = coupon.optDouble("woyou_price");
		double cap = coupon.optInt("max_use_womi") > 0 ? coupon.optInt("max_use_womi") * number : price * number * 1000;
		if (number <= 0)
			throw new ApiServer.Fail(1, "购买数量有误");
		if (coupon.optLong("expira") < System.currentTimeMillis() / 1000)
			throw new ApiServer.Fail(1, "优惠券已下架");
		if (coupon.optInt("orders") + number > coupon.optInt("num"))
			throw new ApiServer.Fail(1, "库存不足");
		if (payType != 1 && payType != 2)
			throw new ApiServer.Fail(1, "请选择支付方式");
		if (womi < 0 || womi % 10 != 0 || womi > cap)
			throw new ApiServer.Fail(1, "使用的喔米数有误");
		if (womi > user.optInt("womi"))
			throw new ApiServer.Fail(1, "喔米不足");
		int id = s.nextId("orders", "id");
		String orderId = "O" + (2000 + id);
		JSONObject order = new JSONObject().put("id", id).put("order_id", orderId)
				.put("uid", user.getInt("uid")).put("coupon_id", coupon.getInt("id")).put("buy_number", number)
				.put("use_womi", (int) womi).put("need_price", Math.round((price * number - womi / 1000) * 100) / 100.0)
				.put("pay_type", payType).put("status", 0).put("add_time", System.currentTimeMillis() / 1000);
		s.data().getJSONArray("orders").put(order);
		if (order.getDouble("need_price") > 0)
			return new ApiServer.Ok("下单成功", new JSONObject().put("order_id", orderId));
		complete(order);
		return new ApiServer.Ok("下单成功", null, Map.of("order_id", orderId));
	}

	/** An order of the token's user, by the order_id sent. */
	static JSONObject order(ApiServer s, ApiServer.Call c) {
		int uid = c.user().optInt("uid");
		String id = c.p.optString("order_id");
		JSONObject order = s.rows("orders", r -> r.optInt("uid") == uid && id.equals(r.optString("order_id"))).stream()
				.findFirst().orElse(null);
		if (order == null)
			throw new ApiServer.Fail(1, "订单不存在");
		return order;
	}

	/** The Ping++ charge of an unpaid order, as the JSON text the payment screen takes. */
	private Object orderCharge(ApiServer.Call c) throws JSONException {
		JSONObject order = order(s, c);
		if (order.optInt("status") != 0)
			throw new ApiServer.Fail(1, "订单已支付或已取消");
		JSONObject coupon = s.find("coupons", "id", order.getInt("coupon_id"));
		return new JSONObject().put("id", "ch_" + order.getString("order_id")).put("object", "charge")
				.put("order_no", order.getString("order_id")).put("amount", Math.round(order.getDouble("need_price") * 100))
				.put("currency", "cny").put("channel", order.optInt("pay_type") == 1 ? "alipay" : "wx")
				.put("subject", coupon.optString("name_full")).put("paid", false).toString();
	}

	/** Ping++'s notice (its webhook) that the charge of an order (order_no) is paid: the order is completed. */
	private Object chargeSucceeded(ApiServer.Call c) throws JSONException {
		String id = c.p.optString("order_no");
		JSONObject order = s.find("orders", "order_id", id);
		if (order == null || order.optInt("status") != 0)
			throw new ApiServer.Fail(1, "订单不存在或不是待支付订单");
		complete(order);
		return null;
	}

	/** A paid order: the womi used are taken, and the user gets the coupons, one user coupon with its code each. */
	private void complete(JSONObject order) throws JSONException {
		String id = order.getString("order_id");
		JSONObject user = s.find("users", "uid", order.getInt("uid")), coupon = s.find("coupons", "id", order.getInt("coupon_id"));
		int number = order.getInt("buy_number");
		order.put("status", 1);
		user.put("womi", user.getInt("womi") - order.optInt("use_womi"));
		coupon.put("orders", coupon.optInt("orders") + number);
		for (int i = 0; i < number; i++) {
			int ucid = s.nextId("user_coupons", "id");
			s.data().getJSONArray("user_coupons").put(new JSONObject().put("id", ucid).put("uid", user.getInt("uid"))
					.put("coupon_id", coupon.getInt("id")).put("status", 2).put("qrcode", String.valueOf(800000000000L + ucid))
					.put("order_id", id).put("add_time", System.currentTimeMillis() / 1000));
		}
	}

	/** The id (as text) of the first user coupon a paid order made. */
	private Object userCouponOfOrder(ApiServer.Call c) {
		JSONObject order = order(s, c);
		if (order.optInt("status") != 1)
			throw new ApiServer.Fail(1, "订单未支付");
		String id = order.optString("order_id");
		return s.rows("user_coupons", r -> id.equals(r.optString("order_id"))).get(0).optString("id");
	}
}
