/*
 * Part of the API server replacement (ApiServer): the endpoints of food ordering: restaurants, menu, cart, seats, pickup times, food orders.
 */
package apiserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FoodApi {
	private final ApiServer s;

	FoodApi(ApiServer s) {
		this.s = s;
		s.route("DishBook/GetDishBookBranchList", this::branchList);
		s.route("DishBook/GetShopDishTypeList", this::dishTypes);
		s.route("DishBook/GetShopDishList", this::dishList);
		s.route("DishBook/GetShopDishDetail", this::dishDetail);
		s.route("DishBook/SaveShoppingCart", this::saveCart);
		s.route("DishBook/GetBranchSeatList", this::seatList);
		s.route("DishBook/GetBranchTakeTime", this::takeTimes);
		s.route("DishBook/GetMyCardRest", this::cardRest);
		s.route("DishBook/DishBookOrder", this::order);
		s.route("DishBook/DishBookOrderPay", this::pay);
		s.route("DishBook/GetMyDishBookOrderList", this::orderList);
		s.route("DishBook/GetMyDishBookOrderDetail", this::orderDetail);
		s.onCharge("D", this::paid);
	}

	/** A branch that takes food orders (dishbook 1), by the branch_id sent. */
	private JSONObject branch(ApiServer.Call c) {
		JSONObject branch = s.find("branches", "id", c.p.optInt("branch_id"));
		if (branch == null || branch.optInt("dishbook") != 1)
			throw new ApiServer.Fail(1, "该门店暂不支持点餐");
		return branch;
	}

	/** Metres between a branch and the point sent (0 when none is sent). */
	private static double distance(JSONObject branch, double lon, double lat) {
		if (lon == 0 && lat == 0)
			return 0;
		double r = Math.PI / 180, x = (branch.optDouble("lon") - lon) * r * Math.cos((branch.optDouble("lat") + lat) / 2 * r),
				y = (branch.optDouble("lat") - lat) * r;
		return Math.round(Math.sqrt(x * x + y * y) * 6371000);
	}

	/** The orders made at a branch: its coupons' and its food orders. */
	private int popularity(JSONObject branch) {
		int id = branch.optInt("id"), n = s.rows("food_orders", o -> o.optInt("branch_id") == id).size();
		for (JSONObject coupon : s.rows("coupons", k -> k.optInt("branch_id") == id))
			n += coupon.optInt("orders");
		return n;
	}

	/**
	 * The branches that take food orders, by kind (a kind or its parent; 0 all) and name (keyword), in the
	 * order sent: 0 as listed, 1 nearest first, 2 most orders first.
	 */
	private Object branchList(ApiServer.Call c) throws JSONException {
		int kind = c.p.optInt("kind_id"), order = c.p.optInt("order");
		String keyword = c.p.optString("keyword");
		double lon = c.p.optDouble("lon", 0), lat = c.p.optDouble("lat", 0);
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject b : s.rows("branches", r -> r.optInt("dishbook") == 1 && r.optString("name_full").contains(keyword))) {
			JSONObject k = s.find("kinds", "id", b.optInt("kind_id"));
			if (kind != 0 && b.optInt("kind_id") != kind && (k == null || k.optInt("parent_id") != kind))
				continue;
			list.add(new JSONObject().put("id", b.getInt("id")).put("branch_name", b.getString("name_full"))
					.put("logo", b.optString("logo")).put("area", b.optString("address")).put("lat", b.optDouble("lat"))
					.put("lon", b.optDouble("lon")).put("distance", distance(b, lon, lat))
					.put("dishbook_info", b.optString("phone")).put("is_can_take", b.optInt("is_can_take"))
					.put("shop_status", b.optInt("shop_status")).put("popularity", popularity(b)));
		}
		if (order == 1)
			list.sort(Comparator.comparingDouble(r -> r.optDouble("distance")));
		else if (order == 2)
			list.sort(Comparator.comparingInt((JSONObject r) -> r.optInt("popularity")).reversed());
		return s.page(c, list);
	}

	/** The branch's dish types, as a plain array. */
	private Object dishTypes(ApiServer.Call c) throws JSONException {
		int bid = branch(c).getInt("id");
		JSONArray types = new JSONArray();
		for (JSONObject t : s.rows("dish_types", r -> r.optInt("bid") == bid && r.optInt("status") == 1))
			types.put(new JSONObject().put("id", t.getInt("id")).put("type_name", t.getString("type_name")).put("status", 1));
		return types;
	}

	private JSONObject cartRow(int uid, int dish) {
		List<JSONObject> rows = s.rows("cart", r -> r.optInt("uid") == uid && r.optInt("dish_id") == dish);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** The branch's dishes grouped by type, each with the number of it in the cart of the user (if logged in). */
	private Object dishList(ApiServer.Call c) throws JSONException {
		int uid, bid = branch(c).getInt("id");
		try {
			uid = c.user().getInt("uid");
		} catch (ApiServer.Fail guest) {
			uid = 0;
		}
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject d : s.rows("dishes", r -> r.optInt("bid") == bid)) {
			JSONObject type = s.find("dish_types", "id", d.getInt("type_id")), cart = cartRow(uid, d.getInt("id"));
			list.add(new JSONObject().put("id", d.getInt("id")).put("type_id", d.getInt("type_id"))
					.put("type_name", type == null ? "" : type.getString("type_name")).put("name_full", d.getString("name_full"))
					.put("logo", d.optString("logo")).put("price", d.optDouble("price")).put("number", cart == null ? 0 : cart.getInt("num")));
		}
		list.sort(Comparator.comparingInt(d -> d.optInt("type_id")));
		return s.page(c, list);
	}

	private Object dishDetail(ApiServer.Call c) throws JSONException {
		JSONObject dish = s.find("dishes", "id", c.p.optInt("dish_id"));
		if (dish == null)
			throw new ApiServer.Fail(1, "菜品不存在");
		return new JSONObject().put("desc", "<p>" + dish.optString("desc") + "</p>");
	}

	/** Sets the number of one dish of the branch in the user's cart (0 takes it out). */
	private Object saveCart(ApiServer.Call c) throws JSONException {
		int uid = c.user().getInt("uid"), bid = branch(c).getInt("id");
		JSONObject dish = s.find("dishes", "id", c.p.optInt("dish_id"));
		if (dish == null || dish.optInt("bid") != bid)
			throw new ApiServer.Fail(1, "菜品不存在");
		int num;
		try {
			num = Integer.parseInt(c.p.optString("num"));
		} catch (NumberFormatException e) {
			num = -1;
		}
		if (num < 0 || num > 99)
			throw new ApiServer.Fail(1, "菜品数量不正确");
		JSONObject row = cartRow(uid, dish.getInt("id"));
		if (row == null && num > 0)
			s.data().getJSONArray("cart").put(new JSONObject().put("uid", uid).put("branch_id", bid).put("dish_id", dish.getInt("id")).put("num", num));
		else if (row != null)
			row.put("num", num);
		s.remove("cart", r -> r.optInt("num") == 0);
		return new ApiServer.Ok("购物车已更新", null);
	}

	/** The branch's seats (status 1 free) and its seat map picture. */
	private Object seatList(ApiServer.Call c) throws JSONException {
		int bid = branch(c).getInt("id");
		JSONArray seats = new JSONArray();
		for (JSONObject seat : s.rows("seats", r -> r.optInt("bid") == bid))
			seats.put(new JSONObject().put("id", seat.getInt("id")).put("name_full", seat.getString("name_full")).put("status", seat.getInt("status")));
		return new JSONObject().put("seats_list", seats).put("seats_pic", s.data().getString("seats_pic"));
	}

	/** The pickup times of a branch that does take-away, as a plain array of texts. */
	private Object takeTimes(ApiServer.Call c) throws JSONException {
		if (branch(c).optInt("is_can_take") != 1)
			throw new ApiServer.Fail(1, "该门店不支持外带");
		return s.data().getJSONArray("take_times");
	}

	/** The user's money card (type 1, as the card screens show it) of the branch's shop, with the balance in card_last_times. */
	private JSONObject card(int uid, JSONObject branch) {
		int sid = branch.optInt("sid");
		List<JSONObject> cards = s.rows("cards", k -> k.optInt("uid") == uid && k.optInt("sid") == sid && k.optInt("type") == 1);
		return cards.isEmpty() ? null : cards.get(0);
	}

	/** The card to pay need_price with: card_status 1 when it is in use and holds enough; no card gives nulls. */
	private Object cardRest(ApiServer.Call c) throws JSONException {
		JSONObject card = card(c.user().getInt("uid"), branch(c));
		if (card == null)
			return new JSONObject().put("card_id", JSONObject.NULL).put("card_last_times", JSONObject.NULL).put("card_status", 0);
		boolean enough = card.optInt("status") == 1 && card.optDouble("card_last_times") >= c.p.optDouble("need_price", 0);
		return new JSONObject().put("card_id", card.getInt("id")).put("card_last_times", card.getString("card_last_times"))
				.put("card_status", enough ? 1 : 0);
	}

	/**
	 * Makes an order of the dishes in desc ("dish:count|..."), which must cost the price sent: dine-in (type 1)
	 * takes a free seat, take-away (type 2) one of the pickup times. The branch's cart is emptied; the seat is
	 * taken now when paid in cash (pay_type 4), else once paid. Gives the order id.
	 */
	private Object order(ApiServer.Call c) throws JSONException {
		int uid = c.user().getInt("uid"), type = c.p.optInt("type"), payType = c.p.optInt("pay_type");
		JSONObject branch = branch(c);
		int bid = branch.getInt("id");
		JSONArray dishes = new JSONArray();
		double total = 0;
		for (String part : c.p.optString("desc").split("\\|")) {
			String[] pair = part.split(":");
			JSONObject dish = pair.length == 2 ? s.find("dishes", "id", pair[0]) : null;
			int num = pair.length == 2 && pair[1].matches("\\d{1,2}") ? Integer.parseInt(pair[1]) : 0;
			if (dish == null || dish.optInt("bid") != bid || num <= 0)
				throw new ApiServer.Fail(1, "请选择菜品");
			total += dish.getDouble("price") * num;
			dishes.put(new JSONObject().put("id", dish.getInt("id")).put("num", num).put("name", dish.getString("name_full"))
					.put("price", dish.getDouble("price")).put("dish_logo", dish.optString("logo")));
		}
		if (Math.abs(total - c.p.optDouble("price", -1)) > 0.005)
			throw new ApiServer.Fail(1, "订单金额有误");
		if (payType < 1 || payType > 4)
			throw new ApiServer.Fail(1, "请选择支付方式");
		JSONObject seat = null;
		String takeTime = "";
		if (type == 1) {
			seat = s.find("seats", "id", c.p.optInt("seat"));
			if (seat == null || seat.optInt("bid") != bid)
				throw new ApiServer.Fail(1, "请选择座位");
			if (seat.optInt("status") != 1)
				throw new ApiServer.Fail(1, "该座位已被占用");
		} else if (type == 2) {
			takeTime = c.p.optString("take_time");
			if (branch.optInt("is_can_take") != 1)
				throw new ApiServer.Fail(1, "该门店不支持外带");
			if (!s.data().getJSONArray("take_times").toString().contains(JSONObject.quote(takeTime)))
				throw new ApiServer.Fail(1, "请选择取餐时间");
		} else
			throw new ApiServer.Fail(1, "请选择就餐方式");
		int id = s.nextId("food_orders", "id");
		String orderId = "D" + (1000 + id);
		JSONObject made = new JSONObject().put("id", id).put("uid", uid).put("branch_id", bid)
				.put("branch_name", branch.getString("name_full")).put("order_id", orderId).put("type", type)
				.put("price", total).put("seat", seat == null ? 0 : seat.getInt("id"))
				.put("seat_name", seat == null ? "" : seat.getString("name_full")).put("take_time", takeTime)
				.put("pay_type", payType).put("status", 0).put("shop_status", 0)
				.put("order_time", System.currentTimeMillis() / 1000).put("detail", dishes);
		s.data().getJSONArray("food_orders").put(made);
		if (payType == 4)
			takeSeat(made);
		s.remove("cart", r -> r.optInt("uid") == uid && r.optInt("branch_id") == bid);
		return new ApiServer.Ok("下单成功", orderId);
	}

	/** A dine-in order holds its seat. */
	private void takeSeat(JSONObject order) throws JSONException {
		JSONObject seat = s.find("seats", "id", order.optInt("seat"));
		if (seat != null)
			seat.put("status", 0);
	}

	private JSONObject userOrder(ApiServer.Call c, int uid) {
		String orderId = c.p.optString("order_id");
		List<JSONObject> rows = s.rows("food_orders", o -> o.optInt("uid") == uid && o.optString("order_id").equals(orderId));
		if (rows.isEmpty())
			throw new ApiServer.Fail(1, "订单不存在");
		return rows.get(0);
	}

	/**
	 * Pays an unpaid online order: with card_id, from that money card of the branch's shop (the balance goes
	 * down, a pay log is kept); without, by a Ping++ charge (a JSON text) for the order's channel, paid on
	 * Ping++'s notice.
	 */
	private Object pay(ApiServer.Call c) throws JSONException {
		int uid = c.user().getInt("uid");
		JSONObject order = userOrder(c, uid);
		if (order.optInt("status") != 0)
			throw new ApiServer.Fail(1, "订单已支付");
		double price = order.getDouble("price");
		if (c.p.has("card_id")) {
			JSONObject card = card(uid, s.find("branches", "id", order.getInt("branch_id")));
			if (card == null || card.getInt("id") != c.p.optInt("card_id") || card.optInt("status") != 1)
				throw new ApiServer.Fail(1, "储值卡不可用");
			double rest = card.optDouble("card_last_times");
			if (rest < price)
				throw new ApiServer.Fail(1, "储值卡余额不足");
			card.put("card_last_times", String.format("%.2f", rest - price));
			s.data().getJSONArray("card_logs").put(new JSONObject().put("id", s.nextId("card_logs", "id")).put("card_id", card.getInt("id"))
					.put("kind", "pay").put("price", String.format("%.2f", price)).put("time", System.currentTimeMillis() / 1000)
					.put("branch_id", order.getInt("branch_id")));
			order.put("pay_type", 3).put("status", 1);
			takeSeat(order);
			return new ApiServer.Ok("支付成功", order.getString("order_id"));
		}
		int payType = order.optInt("pay_type");
		if (payType != 1 && payType != 2)
			throw new ApiServer.Fail(1, payType == 4 ? "现金支付请到店结账" : "请选择支付方式");
		JSONObject charge = new JSONObject().put("id", "ch_" + order.getString("order_id")).put("object", "charge")
				.put("order_no", order.getString("order_id")).put("amount", Math.round(price * 100)).put("currency", "cny")
				.put("channel", payType == 1 ? "alipay" : "wx").put("paid", false).put("subject", order.getString("branch_name"));
		return charge.toString();
	}

	/** Ping++'s notice that the charge of an online order is paid. */
	private Object paid(ApiServer.Call c) throws JSONException {
		JSONObject order = s.find("food_orders", "order_id", c.p.optString("order_no"));
		if (order == null || order.optInt("status") != 0)
			throw new ApiServer.Fail(1, "订单不存在或不是待支付订单");
		order.put("status", 1);
		takeSeat(order);
		return null;
	}

	/** The user's food orders, newest first, of one branch when branch_id is sent. */
	private Object orderList(ApiServer.Call c) throws JSONException {
		int uid = c.user().getInt("uid"), bid = c.p.optInt("branch_id");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject o : s.rows("food_orders", r -> r.optInt("uid") == uid && (bid == 0 || r.optInt("branch_id") == bid))) {
			JSONObject row = new JSONObject(o.toString());
			row.remove("detail");
			row.put("order_time", format.format(new Date(o.getLong("order_time") * 1000)));
			list.add(0, row);
		}
		return s.page(c, list);
	}

	/** One order of the user: the order in data (order_time in seconds) and its dishes in detail. */
	private Object orderDetail(ApiServer.Call c) throws JSONException {
		JSONObject order = new JSONObject(userOrder(c, c.user().getInt("uid")).toString());
		JSONArray detail = (JSONArray) order.remove("detail");
		return new JSONObject().put("data", order).put("detail", detail);
	}
}
