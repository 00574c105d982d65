/*
 * Part of the API server replacement (ApiServer): the endpoints of the main shell: home tabs, activities, settings, sharing, sign-in.
 */
package apiserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class HomeApi {
	private final ApiServer s;

	HomeApi(ApiServer s) {
		this.s = s;
		s.route("ActivityNew/GetActivityList", this::activityList);
		s.route("ActivityNew/GetActivityDetail", this::activityDetail);
		s.route("Activity/SignOneDay", this::signOneDay);
		s.route("Activity/user_share", this::shareActivity);
		s.route("Shop/ShareCoupon", this::shareCoupon);
		s.route("Read/Buy", this::buyBook);
		s.route("Read/OrderPay", this::payBookOrder);
		s.route("Shop/GetCHWLCoupon", this::chwlCoupons);
	}

	/** Per area, its coupons in a shuffled order and how far "换一批" has gone through them. */
	private final Map<Integer, List<JSONObject>> chwl = new HashMap<>();
	private final Map<Integer, Integer> chwlAt = new HashMap<>();

	/** Random picks of the area's coupons ("吃喝玩乐"), rows at a time; each call gives the next set. */
	private Object chwlCoupons(ApiServer.Call c) throws JSONException {
		int area = c.p.optInt("area"), rows = Math.max(1, c.p.optInt("rows", 5));
		if (s.find("areas", "id", area) == null)
			throw new ApiServer.Fail(1, "地区不存在");
		List<JSONObject> all = chwl.computeIfAbsent(area, a -> {
			List<JSONObject> list = s.rows("coupons", r -> within(r.optInt("area_id"), a));
			Collections.shuffle(list);
			return list;
		});
		JSONArray picks = new JSONArray();
		int at = chwlAt.getOrDefault(area, 0);
		for (int i = 0; i < Math.min(rows, all.size()); i++)
			picks.put(all.get((at + i) % all.size()));
		chwlAt.put(area, all.isEmpty() ? 0 : (at + rows) % all.size());
		return new JSONObject().put("total", picks.length()).put("rows", picks);
	}

	/** Whether the area lies in (or is) the top one. */
	private boolean within(int id, int top) {
		for (JSONObject row = s.find("areas", "id", id); row != null; row = s.find("areas", "id", row.optInt("parent_id")))
			if (row.optInt("id") == top)
				return true;
		return false;
	}

	/** The activities of the area sent (the city's top area), as a plain array. */
	private Object activityList(ApiServer.Call c) {
		int area = c.p.optInt("area_id");
		return new JSONArray(s.rows("activities", a -> a.optInt("area_id") == area));
	}

	private JSONObject activity(ApiServer.Call c) {
		JSONObject act = s.find("activities", "act_id", c.p.optInt("act_id"));
		if (act == null)
			throw new ApiServer.Fail(1, "活动不存在");
		return act;
	}

	/** The page of the activity, with the user's token, as linkURL. */
	private Object activityDetail(ApiServer.Call c) throws JSONException {
		c.user();
		JSONObject act = activity(c);
		return new JSONObject().put("act_id", act.getInt("act_id")).put("linkURL",
				act.getString("share_url") + "?token=" + c.p.optString("token"));
	}

	/**
	 * user_action 0 reads the state of the sign-in activity, 1 signs in for today: once a day, a run of days
	 * that grows while no day is missed, and the run's reward (sign_reward by day of the run) in womi.
	 */
	private Object signOneDay(ApiServer.Call c) throws JSONException {
		JSONObject user = c.user();
		int uid = user.getInt("uid"), act = c.p.optInt("act_id");
		String action = c.p.optString("user_action");
		if (!"0".equals(action) && !"1".equals(action))
			throw new ApiServer.Fail(1, "签到操作错误");
		LocalDate today = LocalDate.now();
		JSONObject sign = s.rows("signins", r -> r.optInt("uid") == uid && r.optInt("act_id") == act).stream().findFirst()
				.orElse(null);
		String last = sign == null ? "" : sign.getString("last");
		boolean signed = last.equals(today.toString());
		int days = signed || last.equals(today.minusDays(1).toString()) ? sign.getInt("days") : 0;
		String info = "成功";
		if ("1".equals(action)) {
			if (signed)
				throw new ApiServer.Fail(1, "今天已经签到过了");
			if (sign == null) {
				sign = new JSONObject().put("uid", uid).put("act_id", act);
				s.data().getJSONArray("signins").put(sign);
			}
			days++;
			signed = true;
			sign.put("last", today.toString()).put("days", days);
			int womi = reward(days);
			user.put("womi", user.getInt("womi") + womi);
			info = "签到成功，获得" + womi + "喔米";
		}
		return new ApiServer.Ok(info, new JSONObject().put("hasSignDay", days).put("hasSign", signed ? 1 : 0)
				.put("today_reward_womi", reward(signed ? days : days + 1))
				.put("tomorrow_reward_womi", reward(signed ? days + 1 : days + 2)));
	}

	private int reward(int day) throws JSONException {
		JSONArray rewards = s.data().getJSONArray("sign_reward");
		return rewards.getInt(Math.min(day, rewards.length()) - 1);
	}

	/** The first share of an activity by a user earns its forward_womi. */
	private Object shareActivity(ApiServer.Call c) throws JSONException {
		JSONObject user = c.user(), act = activity(c);
		int uid = user.getInt("uid"), id = act.getInt("act_id");
		if (!s.rows("shares", r -> r.optInt("uid") == uid && r.optInt("act_id") == id).isEmpty())
			throw new ApiServer.Fail(1, "您已分享过该活动");
		s.data().getJSONArray("shares").put(new JSONObject().put("uid", uid).put("act_id", id));
		int womi = act.optInt("forward_womi");
		user.put("womi", user.getInt("womi") + womi);
		return new ApiServer.Ok("分享成功，获得" + womi + "喔米", null);
	}

	/** Counts a share of one of the user's own coupons (coupon_id is the user coupon's id). */
	private Object shareCoupon(ApiServer.Call c) throws JSONException {
		int uid = c.user().getInt("uid");
		String id = c.p.optString("coupon_id");
		JSONObject coupon = s.rows("user_coupons", r -> r.optInt("uid") == uid && id.equals(r.optString("id"))).stream()
				.findFirst().orElse(null);
		if (coupon == null)
			throw new ApiServer.Fail(1, "优惠券不存在");
		coupon.put("share_times", coupon.optInt("share_times") + 1);
		return new ApiServer.Ok("分享成功", null);
	}

	/** A book order at the book's price; status 10000 with the order id tells the client to pay it. */
	private Object buyBook(ApiServer.Call c) throws JSONException {
		int uid = c.user().getInt("uid");
		JSONObject book = s.find("books", "bid", c.p.optString("bid"));
		if (book == null)
			throw new ApiServer.Fail(1, "书籍不存在");
		String bid = book.getString("bid");
		if (!s.rows("book_orders", o -> o.optInt("uid") == uid && bid.equals(o.optString("bid")) && o.optInt("status") == 1)
				.isEmpty())
			throw new ApiServer.Fail(1, "您已购买过该书");
		if (c.p.optDouble("price", -1) != book.getDouble("price"))
			throw new ApiServer.Fail(1, "价格错误");
		int next = s.nextId("book_orders", "id");
		String id = "B" + (1000 + next);
		s.data().getJSONArray("book_orders").put(new JSONObject().put("id", next).put("order_id", id).put("uid", uid)
				.put("bid", bid).put("price", book.get("price")).put("status", 0));
		throw new ApiServer.Fail(10000, "订单已生成，请支付", id);
	}

	/** The Alipay order string and its sign for an unpaid book order of the user. */
	private Object payBookOrder(ApiServer.Call c) throws Exception {
		int uid = c.user().getInt("uid");
		JSONObject order = s.find("book_orders", "order_id", c.p.optString("order_id"));
		if (order == null || order.getInt("uid") != uid)
			throw new ApiServer.Fail(1, "订单不存在");
		if (order.getInt("status") != 0)
			throw new ApiServer.Fail(1, "订单已支付");
		JSONObject book = s.find("books", "bid", order.getString("bid"));
		String prestr = String.format("partner=\"wow\"&out_trade_no=\"%s\"&subject=\"%s\"&total_fee=\"%.2f\"",
				order.getString("order_id"), book.getString("name"), book.getDouble("price"));
		byte[] sign = MessageDigest.getInstance("SHA-1").digest(prestr.getBytes(StandardCharsets.UTF_8));
		return new JSONObject().put("prestr", prestr).put("sign", HexFormat.of().formatHex(sign));
	}
}
