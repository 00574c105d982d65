/*
 * Part of the API server replacement (ApiServer): the endpoints of womi and top-up: buying womi, phone top-up, womi log, ranks, game lives.
 * Buying womi for a registered mobile (womi_orders, ids "W...") and a phone top-up (phone_orders, ids "M...") are orders
 * (status 0 unpaid, 1 paid) that only Ping++'s notice that the charge is paid (Pingpp/Webhook) fulfils: womi_rmb_rate
 * womi a yuan to the mobile's user, or the face value's back_womi to the buyer. A number's area and carrier come from
 * the longest matching prefix in mobile_segments. Womi changes are logged in womi_log (add_time in seconds).
 */
package apiserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

class WomiApi {
	private final ApiServer s;

	WomiApi(ApiServer s) {
		this.s = s;
		s.route("WomiPay/order", this::womiOrder);
		s.route("WomiPay/pay", c -> charge(c, "womi_orders", "喔米充值"));
		s.route("MobileOnlinePay/getPriceByMobile", this::phonePrices);
		s.route("MobileOnlinePay/order", this::phoneOrder);
		s.route("MobileOnlinePay/pay", c -> charge(c, "phone_orders", "手机话费充值"));
		s.route("OnlinePay/getMobInfo", c -> mobileInfo(c.p.optString("mobile")));
		s.route("User/GetWomiLog", this::womiLog);
		s.route("Game/GetFriendRank", c -> rank(c, true));
		s.route("Game/GetAllRank", c -> rank(c, false));
		s.route("Game/GetGameLife", this::gameLife);
		s.route("Game/GameLifeRate", c -> new JSONObject().put("rate", s.data().getInt("game_life_rate")));
		s.route("Game/UpdateGameLife", this::buyLife);
		s.onCharge("W", this::womiPaid);
		s.onCharge("M", this::phonePaid);
	}

	/** The prefix row of a well-formed mobile number; a refusal for any other. */
	private JSONObject segment(String mobile) {
		if (!mobile.matches("1\\d{10}"))
			throw new ApiServer.Fail(1, "手机号格式不正确");
		JSONObject best = null;
		for (JSONObject row : s.rows("mobile_segments", r -> mobile.startsWith(r.optString("prefix"))))
			if (best == null || row.optString("prefix").length() > best.optString("prefix").length())
				best = row;
		if (best == null)
			throw new ApiServer.Fail(1, "暂不支持该号码充值");
		return best;
	}

	/** "mobile|area|carrier". */
	private Object mobileInfo(String mobile) {
		JSONObject segment = segment(mobile);
		return mobile + "|" + segment.optString("area") + "|" + segment.optString("carrier");
	}

	private static int payType(ApiServer.Call c) {
		int type = c.p.optInt("pay_type");
		if (type != 1 && type != 2)
			throw new ApiServer.Fail(1, "请选择支付方式");
		return type;
	}

	/**
	 * An unpaid order of womi for a registered mobile, price in fen (whole yuan, 1 to 1000). Info: the order id; data:
	 * the Alipay order string and its sign.
	 */
	private Object womiOrder(ApiServer.Call c) throws Exception {
		int uid = c.user().getInt("uid");
		String mobile = c.p.optString("mobile").trim();
		if (!mobile.matches("1\\d{10}"))
			throw new ApiServer.Fail(1, "号码有误，请重新输入");
		JSONObject to = s.find("users", "mobile", mobile);
		if (to == null)
			throw new ApiServer.Fail(1, "该手机号未注册");
		int fen = c.p.optInt("price");
		if (fen <= 0 || fen % 100 != 0 || fen > 100000)
			throw new ApiServer.Fail(1, "充值金额有误,请输入1-1000元");
		int type = payType(c), id = s.nextId("womi_orders", "id");
		String orderId = "W" + (1000 + id);
		int womi = fen / 100 * s.data().getInt("womi_rmb_rate");
		s.data().getJSONArray("womi_orders").put(new JSONObject().put("id", id).put("order_id", orderId).put("uid", uid)
				.put("mobile", mobile).put("to_uid", to.getInt("uid")).put("price", fen).put("womi", womi).put("pay_type", type)
				.put("status", 0).put("add_time", System.currentTimeMillis() / 1000));
		String prestr = String.format("partner=\"wow\"&out_trade_no=\"%s\"&subject=\"%s\"&total_fee=\"%.2f\"", orderId,
				womi + "喔米", fen / 100.0);
		byte[] sign = MessageDigest.getInstance("SHA-1").digest(prestr.getBytes(StandardCharsets.UTF_8));
		return new ApiServer.Ok(orderId, new JSONObject().put("prestr", prestr).put("sign", HexFormat.of().formatHex(sign)));
	}

	/** The Ping++ charge of the user's unpaid order in this table, as the JSON text the payment screen takes. */
	private Object charge(ApiServer.Call c, String table, String subject) throws JSONException {
		int uid = c.user().getInt("uid");
		JSONObject order = s.find(table, "order_id", c.p.optString("order_id"));
		if (order == null || order.optInt("uid") != uid)
			throw new ApiServer.Fail(1, "订单不存在");
		if (order.optInt("status") != 0)
			throw new ApiServer.Fail(1, "订单已支付");
		return new JSONObject().put("id", "ch_" + order.getString("order_id")).put("object", "charge")
				.put("order_no", order.getString("order_id")).put("amount", Math.round(order.getDouble("price")))
				.put("currency", "cny").put("channel", order.optInt("pay_type") == 1 ? "alipay" : "wx").put("subject", subject)
				.put("paid", false).toString();
	}

	private JSONObject unpaid(String table, ApiServer.Call c) {
		JSONObject order = s.find(table, "order_id", c.p.optString("order_no"));
		if (order == null || order.optInt("status") != 0)
			throw new ApiServer.Fail(1, "订单不存在或不是待支付订单");
		return order;
	}

	private Object womiPaid(ApiServer.Call c) throws JSONException {
		JSONObject order = unpaid("womi_orders", c);
		JSONObject to = s.find("users", "uid", order.getInt("to_uid"));
		order.put("status", 1);
		s.addWomi(to, order.getInt("womi"), "充值喔米");
		return null;
	}

	/** The face values for a number that can be topped up. */
	private Object phonePrices(ApiServer.Call c) throws JSONException {
		segment(c.p.optString("mobile").trim());
		return new JSONObject().put("rows", s.data().getJSONArray("phone_prices"));
	}

	/** An unpaid top-up of a face value (price, as text) for a mobile, charged at that price. Info: the order id. */
	private Object phoneOrder(ApiServer.Call c) throws JSONException {
		int uid = c.user().getInt("uid");
		String mobile = c.p.optString("mobile").trim();
		segment(mobile);
		double price;
		try {
			price = Double.parseDouble(c.p.optString("price"));
		} catch (NumberFormatException e) {
			price = 0;
		}
		final double face = price;
		List<JSONObject> values = s.rows("phone_prices", r -> r.optDouble("price") == face);
		if (values.isEmpty())
			throw new ApiServer.Fail(1, "请选择充值金额");
		JSONObject value = values.get(0);
		int type = payType(c), id = s.nextId("phone_orders", "id");
		String orderId = "M" + (1000 + id);
		s.data().getJSONArray("phone_orders").put(new JSONObject().put("id", id).put("order_id", orderId).put("uid", uid)
				.put("mobile", mobile).put("price_id", value.getInt("id")).put("price", Math.round(value.getDouble("price") * 100))
				.put("back_womi", value.optInt("back_womi")).put("pay_type", type).put("status", 0)
				.put("add_time", System.currentTimeMillis() / 1000));
		return new ApiServer.Ok(orderId, null);
	}

	private Object phonePaid(ApiServer.Call c) throws JSONException {
		JSONObject order = unpaid("phone_orders", c);
		JSONObject user = s.find("users", "uid", order.getInt("uid"));
		order.put("status", 1);
		s.addWomi(user, order.optInt("back_womi"), "话费充值返喔米");
		return null;
	}

	/** The user's womi log, newest first, one page as a plain array. */
	private Object womiLog(ApiServer.Call c) throws JSONException {
		int uid = c.user().getInt("uid");
		List<JSONObject> rows = s.rows("womi_log", r -> r.optInt("uid") == uid);
		rows.sort(Comparator.comparingLong((JSONObject r) -> r.optLong("add_time")).reversed());
		return s.page(c, rows).getJSONArray("rows");
	}

	/** All the womi a user has earned: the sum of the womi log's gains. */
	private int allWomi(int uid) {
		int sum = 0;
		for (JSONObject row : s.rows("womi_log", r -> r.optInt("uid") == uid && r.optInt("womi") > 0))
			sum += row.optInt("womi");
		return sum;
	}

	/**
	 * The ranking of the user and friends (friends: the user and those with a status-1 friends row) or of all users,
	 * by type 1 womi, 2 level (then exp), 3 all womi earned, page by page. The friends' rows name the user friend_uid.
	 */
	private Object rank(ApiServer.Call c, boolean friends) throws JSONException {
		int uid = c.user().getInt("uid"), type = c.p.optInt("type");
		if (type < 1 || type > 3)
			throw new ApiServer.Fail(1, "排行类型错误");
		List<JSONObject> users = s.rows("users", u -> !friends || u.optInt("uid") == uid || !s.rows("friends",
				f -> f.optInt("uid") == uid && f.optInt("friend_uid") == u.optInt("uid") && f.optInt("status") == 1).isEmpty());
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject u : users) {
			JSONObject row = new JSONObject().put(friends ? "friend_uid" : "uid", u.getInt("uid")).put("user_nick", u.optString("user_nick"))
					.put("face", u.optString("face")).put("mobile", u.optString("mobile")).put("womi", u.optInt("womi"));
			if (type == 2)
				row.put("exp", u.optInt("exp")).put("level", u.optInt("lev"));
			if (type == 3)
				row.put("all_womi", allWomi(u.getInt("uid")));
			list.add(row);
		}
		String key = type == 1 ? "womi" : type == 2 ? "exp" : "all_womi";
		list.sort(Comparator.comparingInt((JSONObject r) -> type == 2 ? r.optInt("level") : 0)
				.thenComparingInt(r -> r.optInt(key)).reversed());
		return s.page(c, list);
	}

	/**
	 * The info is the count the game screens run down to the next life: the seconds to the next ten-minute mark (0 when
	 * lives are full). Below 5 lives, a life comes back at each mark passed since the count last changed (life_time), up to 5.
	 */
	private Object gameLife(ApiServer.Call c) throws JSONException {
		JSONObject user = c.user();
		long now = System.currentTimeMillis() / 1000, since = user.optLong("life_time", now);
		int life = user.optInt("life");
		if (life < 5)
			user.put("life", (int) Math.min(5, life + now / 600 - since / 600));
		if (user.optInt("life") != life || !user.has("life_time"))
			user.put("life_time", now);
		long wait = user.optInt("life") >= 5 ? 0 : 600 - System.currentTimeMillis() / 1000 % 600;
		return new ApiServer.Ok(String.valueOf(wait), new JSONObject().put("womi", user.optInt("womi")).put("game_life", user.optInt("life")));
	}

	/** Buys the lives sent (point) at game_life_rate womi each. */
	private Object buyLife(ApiServer.Call c) throws JSONException {
		JSONObject user = c.user();
		int lives = c.p.optInt("point");
		if (lives <= 0)
			throw new ApiServer.Fail(1, "请输入正确的购买数量");
		int cost = lives * s.data().getInt("game_life_rate");
		if (user.optInt("womi") < cost)
			throw new ApiServer.Fail(1, "喔米不足");
		user.put("life", user.optInt("life") + lives).put("life_time", System.currentTimeMillis() / 1000);
		s.addWomi(user, -cost, "购买游戏生命");
		return new ApiServer.Ok("购买成功", new JSONObject().put("womi", user.optInt("womi")).put("game_life", user.optInt("life")));
	}
}
