/*
 * Part of the API server replacement (ApiServer): the endpoints of the order centre: orders, unused coupons, refunds, gifts and prizes.
 * Orders and user coupons are made by CouponApi (see there for their status codes); a prize won is a user coupon
 * "from" "gift". The lists show the user coupons of one order together.
 */
package apiserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class OrderApi {
	private final ApiServer s;

	OrderApi(ApiServer s) {
		this.s = s;
		s.route("Order/order_v2_2_list", this::orders);
		s.route("Order/order_v2_2_list_detail", this::unusedOfShop);
		s.route("Order/close_order_v1_5", this::closeOrder);
		s.route("Order/refundApp", this::refund);
		s.route("Order/order_v2_2_detail", this::userCouponDetail);
		s.route("User/GetUserCouponDetail", this::userCouponCode);
		s.route("User/UserActivityGiftList", this::gifts);
		s.route("LuckDraw/ActivityGiftDetail", this::prize);
		s.route("User/GetCouponList", this::myCoupons);
	}

	/** The user's coupons one by one, newest first: type 2 unused, 3 used, 4 used and not yet reviewed. */
	private Object myCoupons(ApiServer.Call c) throws JSONException {
		int uid = c.user().getInt("uid"), type = c.p.optInt("type");
		if (type < 2 || type > 4)
			throw new ApiServer.Fail(1, "类型有误");
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject mine : s.rows("user_coupons", r -> r.optInt("uid") == uid && r.optInt("status") == Math.min(type, 3)
				&& (type != 4 || r.optInt("commented") != 1))) {
			JSONObject row = new JSONObject(s.find("coupons", "id", mine.getInt("coupon_id")).toString());
			list.add(0, row.put("ucid", mine.getInt("id")).put("user_coupon_id", mine.optString("id"))
					.put("qrcode", mine.optString("qrcode")));
		}
		return s.page(c, list);
	}

	private static String date(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(seconds * 1000));
	}

	/** The user's coupons of this status, by order (the first of each order stands for it). */
	private List<List<JSONObject>> userCoupons(int uid, int status) {
		Map<String, List<JSONObject>> orders = new LinkedHashMap<>();
		for (JSONObject row : s.rows("user_coupons", r -> r.optInt("uid") == uid && r.optInt("status") == status))
			orders.computeIfAbsent(row.optInt("coupon_id") + "/" + row.optString("order_id"), k -> new ArrayList<>()).add(row);
		return new ArrayList<>(orders.values());
	}

	private static JSONArray codes(List<JSONObject> rows) {
		JSONArray codes = new JSONArray();
		for (JSONObject row : rows)
			codes.put(row.optString("qrcode"));
		return codes;
	}

	/**
	 * The order centre's tabs, page by page: 1 unpaid orders, 2 unused coupons by shop, 3 used coupons by coupon with
	 * their codes, 4 used coupons not yet reviewed.
	 */
	private Object orders(ApiServer.Call c) throws JSONException {
		int uid = c.user().getInt("uid"), type = c.p.optInt("type");
		List<JSONObject> list = new ArrayList<>();
		if (type == 1) {
			for (JSONObject order : s.rows("orders", r -> r.optInt("uid") == uid && r.optInt("status") == 0)) {
				JSONObject coupon = s.find("coupons", "id", order.getInt("coupon_id"));
				list.add(0, new JSONObject().put("order_id", order.getString("order_id")).put("need_price", order.get("need_price"))
						.put("use_womi", order.optInt("use_womi")).put("coupon_name", coupon.optString("name_full"))
						.put("body", coupon.optString("simple_info")).put("yuan_price", coupon.opt("price"))
						.put("price", coupon.opt("woyou_price")).put("coupon_id", coupon.getInt("id"))
						.put("logo", coupon.optString("logo")).put("buy_number", order.getInt("buy_number"))
						.put("list_simple_info", coupon.optString("list_simple_info"))
						.put("max_use_womi", coupon.optInt("max_use_womi")));
			}
		} else if (type == 2) {
			Map<Integer, JSONObject> shops = new LinkedHashMap<>();
			for (List<JSONObject> mine : userCoupons(uid, 2)) {
				JSONObject coupon = s.find("coupons", "id", mine.get(0).getInt("coupon_id"));
				int sid = coupon.optInt("sid");
				if (!shops.containsKey(sid)) {
					JSONObject shop = s.find("shops", "sid", sid);
					shops.put(sid, new JSONObject().put("sid", sid).put("name_full", shop.optString("name_full"))
							.put("logo", shop.optString("logo")).put("coupon_ids", coupon.getInt("id")).put("coupon_count", 0));
				}
				shops.get(sid).put("coupon_count", shops.get(sid).getInt("coupon_count") + mine.size());
			}
			list.addAll(shops.values());
		} else if (type == 3) {
			Map<Integer, JSONObject> coupons = new LinkedHashMap<>();
			for (JSONObject mine : s.rows("user_coupons", r -> r.optInt("uid") == uid && r.optInt("status") == 3)) {
				JSONObject coupon = s.find("coupons", "id", mine.getInt("coupon_id"));
				int id = coupon.getInt("id");
				if (!coupons.containsKey(id))
					coupons.put(id, new JSONObject().put("coupon_id", id).put("name_full", coupon.optString("name_full"))
							.put("logo", coupon.optString("logo")).put("list_simple_info", coupon.optString("list_simple_info"))
							.put("code", new JSONArray()));
				coupons.get(id).getJSONArray("code").put(new JSONObject().put("code", mine.optString("qrcode"))
						.put("used_time", date(mine.optLong("used_time"))));
			}
			list.addAll(coupons.values());
		} else if (type == 4) {
			for (List<JSONObject> used : userCoupons(uid, 3)) {
				JSONObject mine = used.get(0);
				if (mine.optInt("commented") == 1)
					continue;
				JSONObject coupon = s.find("coupons", "id", mine.getInt("coupon_id"));
				JSONObject order = s.find("orders", "order_id", mine.optString("order_id"));
				list.add(new JSONObject().put("order_id", mine.optString("order_id"))
						.put("need_price", order != null ? order.get("need_price") : coupon.opt("woyou_price")).put("used", 1)
						.put("coupon_name", coupon.optString("name_full")).put("yuan_price", coupon.opt("price"))
						.put("woyou_price", coupon.opt("woyou_price")).put("coupon_id", coupon.getInt("id"))
						.put("logo", coupon.optString("logo")).put("buy_number", used.size())
						.put("qrcode", mine.optString("qrcode")).put("user_coupon_id", mine.getInt("id"))
						.put("status_name", "待评价").put("list_simple_info", coupon.optString("list_simple_info"))
						.put("status", mine.getInt("status")).put("has_expira", 1).put("max_use_womi", coupon.optInt("max_use_womi")));
			}
		} else
			throw new ApiServer.Fail(1, "订单类型有误");
		return s.page(c, list);
	}

	/** The unused coupons of the user from one shop (shop_id), as a plain array. */
	private Object unusedOfShop(ApiServer.Call c) throws JSONException {
		int uid = c.user().getInt("uid"), sid = c.p.optInt("shop_id");
		JSONArray list = new JSONArray();
		for (List<JSONObject> unused : userCoupons(uid, 2)) {
			JSONObject mine = unused.get(0), coupon = s.find("coupons", "id", mine.getInt("coupon_id"));
			if (coupon.optInt("sid") == sid)
				list.put(new JSONObject().put("id", coupon.getInt("id")).put("name_full", coupon.optString("name_full"))
						.put("expira", coupon.optLong("expira")).put("add_time", mine.optLong("add_time"))
						.put("user_coupon_id", mine.optString("id")).put("expira_day", "有效期至" + date(coupon.optLong("expira"))));
		}
		return list;
	}

	/** Cancels an unpaid order of the user. */
	private Object closeOrder(ApiServer.Call c) throws JSONException {
		JSONObject order = CouponApi.order(s, c);
		if (order.optInt("status") != 0)
			throw new ApiServer.Fail(1, "只能取消未支付的订单");
		order.put("status", 2);
		return new ApiServer.Ok("订单已取消", null);
	}

	/** Whether the user coupon was bought (not a gift or a scan's), so that it may be refunded. */
	private static boolean bought(JSONObject mine) {
		return mine.optInt("status") == 2 && !mine.optString("order_id").isEmpty() && !mine.has("from");
	}

	/**
	 * Asks for the refund of an unused, bought coupon of the user (UserCouponID), with the other unused ones of its
	 * order; their codes can no longer be used.
	 */
	private Object refund(ApiServer.Call c) throws JSONException {
		JSONObject mine = CouponApi.userCoupon(s, c.user().getInt("uid"), c.p.optString("UserCouponID"));
		if (!bought(mine))
			throw new ApiServer.Fail(1, "该优惠券不能退款");
		for (JSONObject row : CouponApi.group(s, mine))
			if (row.optInt("status") == 2)
				row.put("status", 6);
		return new ApiServer.Ok("退款申请已提交", null);
	}

	/**
	 * A user coupon with the codes of its order in its state, in the status codes the screen shows: 0 usable, 1 refund
	 * asked for, 2 used up (last_use_times), 4 refunded.
	 */
	private Object userCouponDetail(ApiServer.Call c) throws JSONException {
		JSONObject mine = CouponApi.userCoupon(s, c.user().getInt("uid"), c.p.optString("user_coupon_id"));
		JSONObject coupon = s.find("coupons", "id", mine.getInt("coupon_id"));
		int status = mine.optInt("status");
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject row : CouponApi.group(s, mine))
			if (row.optInt("status") == status)
				rows.add(row);
		boolean unused = status == 2;
		return new JSONObject().put("status", unused ? 0 : status == 6 ? 1 : status == 3 ? 2 : 4)
				.put("status_name", unused ? "待使用" : status == 6 ? "退款中" : status == 3 ? "已使用" : "已退款")
				.put("canrefund", bought(mine) ? 1 : 0).put("can_use", unused ? 1 : 0)
				.put("is_can_self_check", unused ? 1 : 0)
				.put("last_use_times", mine.has("used_time") ? date(mine.optLong("used_time")) : "")
				.put("coupon_detail", new JSONObject().put("id", coupon.getInt("id")).put("name_full", coupon.optString("name_full"))
						.put("womi", coupon.optInt("womi")).put("list_simple_info", coupon.optString("list_simple_info"))
						.put("logo", coupon.optString("logo")).put("expira", "有效期至" + date(coupon.optLong("expira"))))
				.put("qrcode", codes(rows));
	}

	/** The (first) code of a user coupon of the user. */
	private Object userCouponCode(ApiServer.Call c) throws JSONException {
		JSONObject mine = CouponApi.userCoupon(s, c.user().getInt("uid"), c.p.optString("id"));
		return new JSONObject().put("qrcode", mine.optString("qrcode"));
	}

	/** The prizes the user won (user coupons from "gift"), newest first, page by page. */
	private Object gifts(ApiServer.Call c) throws JSONException {
		int uid = c.user().getInt("uid");
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject mine : s.rows("user_coupons", r -> r.optInt("uid") == uid && "gift".equals(r.optString("from")))) {
			JSONObject coupon = s.find("coupons", "id", mine.getInt("coupon_id"));
			list.add(0, new JSONObject(coupon.toString()).put("coupon_id", coupon.getInt("id"))
					.put("add_time", mine.optLong("add_time")).put("user_coupon_id", mine.optString("id")));
		}
		return s.page(c, list);
	}

	/** One prize of the lucky draw (coupon_id). */
	private Object prize(ApiServer.Call c) throws JSONException {
		JSONObject prize = s.find("prizes", "coupon_id", c.p.optInt("coupon_id"));
		if (prize == null)
			throw new ApiServer.Fail(1, "奖品不存在");
		return new JSONObject().put("logo", prize.optString("logo")).put("name_full", prize.optString("coupon_name"))
				.put("num", prize.optInt("rest")).put("simple_info", prize.optString("simple_info")).put("price", prize.opt("price"))
				.put("receive_info", prize.optString("receive_info")).put("receive_ways", prize.optString("receive_ways"));
	}
}
