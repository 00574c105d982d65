/*
 * Part of the API server replacement (ApiServer): the endpoints of stored-value cards: card shops, cards, recharge, pay logs, points.
 * A shop sells cards when it has recharge tiers (card_configs) of type 1 (stored value, in yuan) or 2 (count, in uses), as
 * the card screens read the types. A user holds at most one card of each type at a shop (cards); card_logs keep its
 * payments ("pay") and recharges ("recharge"). A recharge is an order (card_orders, ids "C...": status 0 unpaid, 1 paid)
 * paid through Ping++: only Ping++'s notice that the charge is paid (Pingpp/Webhook) credits the card.
 * Points (scores) are kept per user and shop and exchanged for womi at the shop's score_exchange_percent.
 */
package apiserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CardApi {
	private final ApiServer s;

	CardApi(ApiServer s) {
		this.s = s;
		s.route("Card/SearchShop", this::searchShop);
		s.route("Card/SearchShopDetail", this::shopDetail);
		s.route("Card/GetUserCardList", this::userCards);
		s.route("Card/ShopConfigList", this::configList);
		s.route("Card/GetUserPayList", c -> cardLog(c, "pay"));
		s.route("Card/GetUserRechargeList", c -> cardLog(c, "recharge"));
		s.route("Card/AuthOrder", this::order);
		s.route("Card/AucthGetOrderData", this::charge);
		s.route("Score/getUserScore", this::userScore);
		s.route("Score/score2womi", this::scoreToWomi);
		s.onCharge("C", this::paid);
	}

	private static String time(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000));
	}

	private JSONObject shop(ApiServer.Call c) {
		JSONObject shop = s.find("shops", "sid", c.p.optInt("shop_id"));
		if (shop == null)
			throw new ApiServer.Fail(1, "商家不存在");
		return shop;
	}

	private boolean sellsCards(int sid, int type) {
		return !s.rows("card_configs", r -> r.optInt("sid") == sid && (type == 0 || r.optInt("type") == type)).isEmpty();
	}

	private JSONObject card(int uid, int sid, int type) {
		List<JSONObject> cards = s.rows("cards", r -> r.optInt("uid") == uid && r.optInt("sid") == sid && r.optInt("type") == type);
		return cards.isEmpty() ? null : cards.get(0);
	}

	private JSONArray branches(int sid) throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject branch : s.rows("branches", r -> r.optInt("sid") == sid))
			list.put(new JSONObject().put("id", branch.getInt("id")).put("name_full", branch.optString("name_full"))
					.put("logo", branch.optString("logo")));
		return list;
	}

	/** Shops that sell cards, by a keyword in their name (none: all), page by page, with their number of branches. */
	private Object searchShop(ApiServer.Call c) throws JSONException {
		c.user();
		String keyword = c.p.optString("keyword").trim();
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject shop : s.rows("shops", r -> sellsCards(r.optInt("sid"), 0) && r.optString("name_full").contains(keyword)))
			list.add(new JSONObject().put("sid", shop.getInt("sid")).put("name_full", shop.optString("name_full"))
					.put("logo", shop.optString("logo")).put("num", s.rows("branches", r -> r.optInt("sid") == shop.optInt("sid")).size()));
		return s.page(c, list);
	}

	/** The shop's card types, the user's cards there ("1", "2" by type) and the branches that take them. */
	private Object shopDetail(ApiServer.Call c) throws JSONException {
		int uid = c.user().getInt("uid");
		JSONObject shop = shop(c);
		int sid = shop.getInt("sid");
		if (!sellsCards(sid, 0))
			throw new ApiServer.Fail(1, "该商家暂无储值卡");
		JSONObject data = new JSONObject();
		for (int type = 1; type <= 2; type++) {
			JSONObject card = card(uid, sid, type);
			if (card != null)
				data.put(String.valueOf(type), new JSONObject().put("id", card.getInt("id")).put("shop_id", sid)
						.put("card_last_times", card.optString("card_last_times")).put("status", card.optInt("status")).put("type", type));
		}
		JSONObject cardType = new JSONObject().put("name_full", shop.optString("name_full"))
				.put("can_use_type1_card", sellsCards(sid, 1) ? 1 : 0).put("can_use_type2_card", sellsCards(sid, 2) ? 1 : 0);
		return new JSONObject().put("card_type", cardType).put("data", data).put("branch_list", branches(sid));
	}

	/** The user's cards, page by page, with their shop and its branches. */
	private Object userCards(ApiServer.Call c) throws JSONException {
		int uid = c.user().getInt("uid");
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject card : s.rows("cards", r -> r.optInt("uid") == uid)) {
			JSONObject shop = s.find("shops", "sid", card.optInt("sid"));
			list.add(new JSONObject().put("id", card.getInt("id")).put("status", card.optInt("status"))
					.put("card_last_times", card.optString("card_last_times")).put("shop_id", card.optInt("sid"))
					.put("type", card.optInt("type")).put("shop_name", shop == null ? "" : shop.optString("name_full"))
					.put("card_type_name", card.optString("card_type_name")).put("is_can_self_pay", card.optInt("is_can_self_pay", 1))
					.put("branch_list", branches(card.optInt("sid"))));
		}
		return s.page(c, list);
	}

	/** The shop's recharge tiers of the card type sent. */
	private Object configList(ApiServer.Call c) throws JSONException {
		c.user();
		int sid = shop(c).getInt("sid"), type = c.p.optInt("type");
		List<JSONObject> rows = s.rows("card_configs", r -> r.optInt("sid") == sid && r.optInt("type") == type);
		return new JSONObject().put("config", new JSONObject().put("total", rows.size()).put("rows", new JSONArray(rows)));
	}

	/** One of the user's cards, by the card_id sent. */
	private JSONObject userCard(ApiServer.Call c) {
		JSONObject card = s.find("cards", "id", c.p.optInt("card_id"));
		if (card == null || card.optInt("uid") != c.user().optInt("uid"))
			throw new ApiServer.Fail(1, "会员卡不存在");
		return card;
	}

	/** A card's payments or recharges, newest first, page by page, under the keys each list reads. */
	private Object cardLog(ApiServer.Call c, String kind) throws JSONException {
		JSONObject card = userCard(c);
		JSONObject shop = s.find("shops", "sid", card.optInt("sid"));
		String shopName = shop == null ? "" : shop.optString("name_full");
		List<JSONObject> logs = s.rows("card_logs", r -> r.optInt("card_id") == card.optInt("id") && kind.equals(r.optString("kind")));
		logs.sort(Comparator.comparingLong((JSONObject r) -> r.optLong("time")).reversed());
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject log : logs) {
			JSONObject branch = s.find("branches", "id", log.optInt("branch_id"));
			String branchName = branch == null ? "在线充值" : branch.optString("name_full");
			if ("pay".equals(kind))
				list.add(new JSONObject().put("pay_shop_account_id", log.getInt("id")).put("price", log.optString("price"))
						.put("pay_time", time(log.optLong("time"))).put("type", card.optInt("type"))
						.put("pay_branch_name", branchName).put("pay_shop_name", shopName));
			else
				list.add(new JSONObject().put("recharge_shop_account_id", log.getInt("id")).put("deposit_price", log.optString("price"))
						.put("recharge_time", time(log.optLong("time"))).put("type", card.optInt("type"))
						.put("recharge_branch_name", branchName).put("recharge_shop_name", shopName)
						.put("card_type_name", card.optString("card_type_name")).put("recharge_name", log.optString("name", "门店充值")));
		}
		return s.page(c, list);
	}

	/** An unpaid recharge order: times of a tier of the shop's cards of the type sent, paid by pay_type 1 (Alipay) or 2 (WeChat). */
	private Object order(ApiServer.Call c) throws JSONException {
		int uid = c.user().getInt("uid");
		int sid = shop(c).getInt("sid"), type = c.p.optInt("type"), times = c.p.optInt("times");
		JSONObject config = s.find("card_configs", "id", c.p.optInt("discount_id"));
		if (config == null || config.optInt("sid") != sid || config.optInt("type") != type)
			throw new ApiServer.Fail(1, "请选择充值档次");
		if (times <= 0)
			throw new ApiServer.Fail(1, "请输入正确的购买数量");
		int payType = c.p.optInt("pay_type");
		if (payType != 1 && payType != 2)
			throw new ApiServer.Fail(1, "请选择支付方式");
		int id = s.nextId("card_orders", "id");
		String orderId = "C" + (1000 + id);
		BigDecimal amount = BigDecimal.valueOf(config.optDouble("need_price")).multiply(BigDecimal.valueOf(times));
		s.data().getJSONArray("card_orders").put(new JSONObject().put("id", id).put("order_id", orderId).put("uid", uid)
				.put("sid", sid).put("type", type).put("config_id", config.getInt("id")).put("times", times)
				.put("amount", amount.setScale(2, RoundingMode.HALF_UP).toPlainString()).put("pay_type", payType).put("status", 0)
				.put("add_time", System.currentTimeMillis() / 1000));
		return new ApiServer.Ok("下单成功", new JSONObject().put("order_id", orderId));
	}

	/** The Ping++ charge of the user's unpaid recharge order, as the JSON text the payment screen takes. */
	private Object charge(ApiServer.Call c) throws JSONException {
		int uid = c.user().getInt("uid");
		JSONObject order = s.find("card_orders", "order_id", c.p.optString("order_id"));
		if (order == null || order.optInt("uid") != uid)
			throw new ApiServer.Fail(1, "订单不存在");
		if (order.optInt("status") != 0)
			throw new ApiServer.Fail(1, "订单已支付");
		JSONObject config = s.find("card_configs", "id", order.getInt("config_id"));
		return new JSONObject().put("id", "ch_" + order.getString("order_id")).put("object", "charge")
				.put("order_no", order.getString("order_id")).put("amount", new BigDecimal(order.getString("amount")).movePointRight(2).intValue())
				.put("currency", "cny").put("channel", order.optInt("pay_type") == 1 ? "alipay" : "wx")
				.put("subject", config.optString("name_full")).put("paid", false).toString();
	}

	/**
	 * Ping++'s notice that a recharge order is paid: the user's card of the shop and type (opened if there is none) gets
	 * (condition + give) x times, in yuan (two decimals) or uses; logged as "recharge" with the tier's name.
	 */
	private Object paid(ApiServer.Call c) throws JSONException {
		JSONObject order = s.find("card_orders", "order_id", c.p.optString("order_no"));
		if (order == null || order.optInt("status") != 0)
			throw new ApiServer.Fail(1, "订单不存在或不是待支付订单");
		int type = order.getInt("type");
		JSONObject config = s.find("card_configs", "id", order.getInt("config_id"));
		JSONObject card = card(order.getInt("uid"), order.getInt("sid"), type);
		if (card == null) {
			card = new JSONObject().put("id", s.nextId("cards", "id")).put("uid", order.getInt("uid")).put("sid", order.getInt("sid"))
					.put("type", type).put("status", 1).put("card_last_times", "0").put("card_type_name", type == 1 ? "储值卡" : "次卡");
			s.data().getJSONArray("cards").put(card);
		}
		BigDecimal added = BigDecimal.valueOf((long) (config.optInt("condition") + config.optInt("give")) * order.getInt("times"));
		BigDecimal left = new BigDecimal(card.optString("card_last_times", "0")).add(added);
		int scale = type == 1 ? 2 : 0;
		card.put("card_last_times", left.setScale(scale, RoundingMode.HALF_UP).toPlainString());
		order.put("status", 1);
		s.data().getJSONArray("card_logs").put(new JSONObject().put("id", s.nextId("card_logs", "id")).put("card_id", card.getInt("id"))
				.put("kind", "recharge").put("price", added.setScale(scale).toPlainString()).put("time", System.currentTimeMillis() / 1000)
				.put("branch_id", 0).put("name", config.optString("name_full")));
		return null;
	}

	private JSONObject score(int uid, int sid) {
		List<JSONObject> rows = s.rows("scores", r -> r.optInt("uid") == uid && r.optInt("sid") == sid);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** The user's points at the shop. */
	private Object userScore(ApiServer.Call c) throws JSONException {
		int uid = c.user().getInt("uid");
		JSONObject score = score(uid, shop(c).getInt("sid"));
		return new JSONObject().put("score", score == null ? 0 : score.optInt("score"));
	}

	/** Exchanges the points sent (a whole number, at most the user's) for womi at the shop's rate; logged in womi_log. */
	private Object scoreToWomi(ApiServer.Call c) throws JSONException {
		JSONObject user = c.user();
		JSONObject shop = shop(c);
		int points;
		try {
			points = Integer.parseInt(c.p.optString("score").trim());
		} catch (NumberFormatException e) {
			points = 0;
		}
		if (points <= 0)
			throw new ApiServer.Fail(1, "请输入正确的积分");
		JSONObject score = score(user.getInt("uid"), shop.getInt("sid"));
		if (score == null || score.optInt("score") < points)
			throw new ApiServer.Fail(1, "积分不足");
		int womi = points * shop.optInt("score_exchange_percent");
		score.put("score", score.optInt("score") - points);
		s.addWomi(user, womi, "积分兑换喔米");
		return new ApiServer.Ok("兑换成功，获得" + womi + "喔米", new JSONObject().put("score", score.optInt("score")).put("womi", user.optInt("womi")));
	}
}
