/*
 * Part of the API server replacement (ApiServer): the endpoints of friends, work and loans.
 * friends: {uid, friend_uid, status} (1 friends, one row each way; 0 a request from uid to friend_uid).
 * employs: {bid, uid (employer), worker_uid, employ_womi, employ_time, expira_time, has_get_womi, is_over, is_message}.
 * borrows: {id, uid (borrower), lender_uid, womi, status (1 asked, 2 lent, 3 repaid, 4 refused, 5 cancelled), borrow_date}.
 */
package apiserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FriendApi {
	static final int EMPLOY_SECONDS = 8 * 3600;

	private final ApiServer s;
	/** The strangers last offered to each user in the hiring hall, by uid. */
	private final Map<Integer, List<Integer>> offered = new HashMap<>();

	FriendApi(ApiServer s) {
		this.s = s;
		s.route("Game/MineFriendList", this::friendList);
		s.route("Game/ApplyFriendList", this::applyList);
		s.route("Game/AddFriend", this::addFriend);
		s.route("Game/DeleteFriend", this::deleteFriend);
		s.route("Game/ActionFriend", this::actionFriend);
		s.route("Employ/MyEmployList", this::myEmployList);
		s.route("Employ/MyHireDetail", this::myHireDetail);
		s.route("Employ/CanEmployList", c -> strangers(c, false));
		s.route("Employ/ReflashEmployList", c -> strangers(c, true));
		s.route("Employ/EmployAction", this::employ);
		s.route("Employ/EmployWomiChangeDetail", this::worthLog);
		s.route("Employ/EmployLogList", this::employLog);
		s.route("Employ/MessageOnline", this::messageOnline);
		s.route("Borrow/BorrowApply", this::borrowApply);
		s.route("Borrow/BorrowApplyListByLender", c -> borrowList(c, "lender_uid", "borrow_day"));
		s.route("Borrow/BorrowApplyList", c -> borrowList(c, "uid", "borrow_day"));
		s.route("Borrow/RepaymentList", c -> borrowList(c, "lender_uid", "borrow_date"));
		s.route("Borrow/ActionBorrowApply", this::actionBorrow);
		s.route("Borrow/Repayment", this::repay);
		s.route("Borrow/QuxiaoBorrowApply", this::cancelBorrow);
		s.route("Borrow/MessageRepayment", this::messageRepayment);
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private JSONObject user(int uid) {
		return s.find("users", "uid", uid);
	}

	private boolean friends(int uid, int other) {
		return !s.rows("friends", f -> f.optInt("uid") == uid && f.optInt("friend_uid") == other && f.optInt("status") == 1).isEmpty();
	}

	/** The running employment of this worker, or null. */
	private JSONObject employer(int uid) {
		List<JSONObject> list = s.rows("employs", e -> e.optInt("worker_uid") == uid && e.optInt("is_over") == 0
				&& e.optLong("expira_time") > now());
		return list.isEmpty() ? null : list.get(0);
	}

	private static int worth(JSONObject user) {
		return user.optInt("employ_womi", 100);
	}

	/** The row of a user as the friend, hire and loan lists read it. */
	private JSONObject workItem(JSONObject user) throws JSONException {
		boolean free = employer(user.getInt("uid")) == null;
		return new JSONObject().put("uid", user.getInt("uid")).put("user_nick", user.optString("user_nick"))
				.put("face", user.optString("face")).put("employ_womi", worth(user)).put("status", free ? "0" : "2")
				.put("is_free", free ? "1" : "0").put("is_borrow", 0).put("quota", user.optInt("quota"))
				.put("is_message", "0").put("mobile", user.optString("mobile"));
	}

	private Object friendList(ApiServer.Call c) throws JSONException {
		int uid = c.user().getInt("uid");
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject f : s.rows("friends", f -> f.optInt("uid") == uid && f.optInt("status") == 1)) {
			JSONObject friend = user(f.optInt("friend_uid"));
			if (friend == null)
				continue;
			JSONObject item = workItem(friend);
			JSONArray owed = new JSONArray();
			for (JSONObject b : s.rows("borrows", b -> b.optInt("uid") == uid && b.optInt("lender_uid") == friend.optInt("uid")
					&& b.optInt("status") == 2))
				owed.put(new JSONObject().put("id", b.getInt("id")).put("borrow_womi", b.optInt("womi"))
						.put("borrow_date", days(b)));
			if (owed.length() > 0)
				item.put("is_borrow", 1).put("borrow_list", owed).put("bid", owed.getJSONObject(0).getInt("id"));
			list.add(item);
		}
		return s.page(c, list);
	}

	private Object applyList(ApiServer.Call c) throws JSONException {
		int uid = c.user().getInt("uid");
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject f : s.rows("friends", f -> f.optInt("friend_uid") == uid && f.optInt("status") == 0)) {
			JSONObject from = user(f.optInt("uid"));
			if (from != null)
				list.add(new JSONObject().put("from_uid", from.getInt("uid")).put("face", from.optString("face"))
						.put("user_nick", from.optString("user_nick")));
		}
		return s.page(c, list);
	}

	private Object addFriend(ApiServer.Call c) throws JSONException {
		int uid = c.user().getInt("uid");
		JSONObject other = s.find("users", "mobile", c.p.optString("mobile").trim());
		if (other == null)
			throw new ApiServer.Fail(1, "该手机号还没有注册");
		int to = other.getInt("uid");
		if (to == uid)
			throw new ApiServer.Fail(1, "不能添加自己为好友");
		if (friends(uid, to))
			throw new ApiServer.Fail(1, "你们已经是好友了");
		if (!s.rows("friends", f -> f.optInt("uid") == uid && f.optInt("friend_uid") == to).isEmpty())
			throw new ApiServer.Fail(1, "已经发送过好友申请，请等待对方同意");
		s.data().getJSONArray("friends").put(new JSONObject().put("uid", uid).put("friend_uid", to).put("status", 0));
		return new ApiServer.Ok("好友申请已发送", null);
	}

	private Object deleteFriend(ApiServer.Call c) {
		int uid = c.user().optInt("uid"), other = c.p.optInt("friend_uid");
		if (!friends(uid, other))
			throw new ApiServer.Fail(1, "对方不是你的好友");
		s.remove("friends", f -> f.optInt("uid") == uid && f.optInt("friend_uid") == other
				|| f.optInt("uid") == other && f.optInt("friend_uid") == uid);
		return new ApiServer.Ok("已删除好友", null);
	}

	private Object actionFriend(ApiServer.Call c) throws JSONException {
		int uid = c.user().getInt("uid"), from = c.p.optInt("friend_uid"), action = c.p.optInt("action_id");
		JSONObject request = null;
		for (JSONObject f : s.rows("friends", f -> f.optInt("uid") == from && f.optInt("friend_uid") == uid && f.optInt("status") == 0))
			request = f;
		if (request == null)
			throw new ApiServer.Fail(1, "好友申请不存在");
		if (action == 2) {
			s.remove("friends", f -> f.optInt("uid") == from && f.optInt("friend_uid") == uid);
			return new ApiServer.Ok("已拒绝好友申请", null);
		}
		if (action != 1)
			throw new ApiServer.Fail(1, "操作类型错误");
		request.put("status", 1);
		s.remove("friends", f -> f.optInt("uid") == uid && f.optInt("friend_uid") == from);
		s.data().getJSONArray("friends").put(new JSONObject().put("uid", uid).put("friend_uid", from).put("status", 1));
		return new ApiServer.Ok("已添加为好友", null);
	}

	private Object myEmployList(ApiServer.Call c) throws JSONException {
		int uid = c.user().getInt("uid");
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject e : s.rows("employs", e -> e.optInt("uid") == uid && e.optInt("is_over") == 0)) {
			JSONObject worker = user(e.optInt("worker_uid"));
			if (worker == null)
				continue;
			list.add(0, new JSONObject(e.toString()).put("user_nick", worker.optString("user_nick")).put("face", worker.optString("face"))
					.put("has_time", Math.max(0, e.optLong("expira_time") - now())).put("is_message", e.optInt("is_message")));
		}
		return s.page(c, list);
	}

	private Object myHireDetail(ApiServer.Call c) throws JSONException {
		JSONObject me = c.user();
		JSONObject employ = employer(me.getInt("uid"));
		JSONObject data = new JSONObject().put("data_user", workItem(me));
		JSONObject boss = employ == null ? null : user(employ.optInt("uid"));
		if (boss != null)
			data.put("data_employer", new JSONObject().put("uid", boss.getInt("uid")).put("user_nick", boss.optString("user_nick"))
					.put("face", boss.optString("face")).put("employ_womi", employ.optInt("employ_womi"))
					.put("has_get_womi", employ.optInt("has_get_womi")).put("has_time", employ.optLong("expira_time") - now()));
		return data;
	}

	/** The strangers offered for hire; a new batch costs the womi shown on the refresh button. */
	private Object strangers(ApiServer.Call c, boolean refresh) throws JSONException {
		JSONObject me = c.user();
		int uid = me.getInt("uid"), cost = s.data().optInt("refresh_employ_womi", 20);
		if (refresh) {
			if (me.optInt("womi") < cost)
				throw new ApiServer.Fail(1, "喔米不足，无法换一批");
			s.addWomi(me, -cost, "打工大厅换一批");
		}
		if (refresh || !offered.containsKey(uid)) {
			List<Integer> batch = new ArrayList<>();
			for (JSONObject u : s.rows("users", u -> u.optInt("uid") != uid && !friends(uid, u.optInt("uid"))))
				batch.add(u.optInt("uid"));
			Collections.shuffle(batch);
			offered.put(uid, batch.subList(0, Math.min(5, batch.size())));
		}
		JSONArray rows = new JSONArray();
		for (int id : offered.get(uid))
			if (user(id) != null)
				rows.put(workItem(user(id)));
		return new JSONObject().put("last_random_employ_list", rows).put("nextNeedWomi", cost);
	}

	private Object employ(ApiServer.Call c) throws JSONException {
		JSONObject me = c.user();
		JSONObject worker = s.find("users", "uid", c.p.optString("hire_uid"));
		if (worker == null)
			throw new ApiServer.Fail(1, "该用户不存在");
		if (worker.getInt("uid") == me.getInt("uid"))
			throw new ApiServer.Fail(1, "不能雇佣自己");
		if (employer(worker.getInt("uid")) != null)
			throw new ApiServer.Fail(1, "对方正在打工，请稍后再来");
		int price = worth(worker);
		if (me.optInt("womi") < price)
			throw new ApiServer.Fail(1, "喔米不足，无法雇佣");
		s.addWomi(me, -price, "雇佣" + worker.optString("user_nick"));
		long now = now();
		for (JSONObject e : s.rows("employs", e -> e.optInt("worker_uid") == worker.optInt("uid")))
			e.put("is_over", 1);
		s.data().getJSONArray("employs").put(new JSONObject().put("bid", s.nextId("employs", "bid")).put("uid", me.getInt("uid"))
				.put("worker_uid", worker.getInt("uid")).put("employ_womi", price).put("employ_time", now)
				.put("expira_time", now + EMPLOY_SECONDS).put("has_get_womi", 0).put("is_over", 0).put("is_account", 0)
				.put("is_message", 0));
		int rise = Math.max(10, price / 10);
		worker.put("employ_womi", price + rise);
		s.data().getJSONArray("worth_log").put(new JSONObject().put("id", s.nextId("worth_log", "id")).put("uid", worker.getInt("uid"))
				.put("remark", "被" + me.optString("user_nick") + "雇佣").put("time", now).put("employ_womi", rise));
		return new ApiServer.Ok("雇佣成功", null);
	}

	/** The worth changes of the uid sent (this call carries no token). */
	private Object worthLog(ApiServer.Call c) throws JSONException {
		int uid = c.p.optInt("uid");
		if (user(uid) == null)
			throw new ApiServer.Fail(1, "该用户不存在");
		List<JSONObject> list = s.rows("worth_log", w -> w.optInt("uid") == uid);
		Collections.reverse(list);
		return new JSONObject().put("total", list.size()).put("rows", new JSONArray(list));
	}

	/** An employment of the caller's, by the bid sent. */
	private JSONObject myEmploy(ApiServer.Call c) {
		int uid = c.user().optInt("uid");
		JSONObject employ = s.find("employs", "bid", c.p.optString("bid"));
		if (employ == null || employ.optInt("uid") != uid)
			throw new ApiServer.Fail(1, "雇佣关系不存在");
		return employ;
	}

	private Object employLog(ApiServer.Call c) throws JSONException {
		JSONObject employ = myEmploy(c);
		JSONObject worker = user(employ.optInt("worker_uid"));
		JSONArray rows = new JSONArray();
		for (JSONObject l : s.rows("employ_logs", l -> l.optInt("bid") == employ.optInt("bid")))
			rows.put(new JSONObject().put("action_time", l.optLong("action_time")).put("remark", l.optString("remark"))
					.put("employer_get_womi", l.optInt("employer_get_womi")).put("user_nick", worker == null ? "" : worker.optString("user_nick")));
		return new JSONObject().put("total", rows.length()).put("rows", rows);
	}

	private Object messageOnline(ApiServer.Call c) throws JSONException {
		JSONObject employ = myEmploy(c);
		if (employ.optInt("is_message") == 1)
			throw new ApiServer.Fail(1, "已经提醒过了");
		employ.put("is_message", 1);
		return new ApiServer.Ok("已提醒对方上线", null);
	}

	private static long days(JSONObject borrow) {
		return Math.max(0, (now() - borrow.optLong("borrow_date")) / 86400);
	}

	private Object borrowApply(ApiServer.Call c) throws JSONException {
		JSONObject me = c.user();
		int uid = me.getInt("uid"), lender = c.p.optInt("repayment_uid");
		if (!friends(uid, lender))
			throw new ApiServer.Fail(1, "只能向好友借米");
		int womi;
		try {
			womi = Integer.parseInt(c.p.optString("womi").trim());
		} catch (NumberFormatException e) {
			womi = 0;
		}
		if (womi < 1)
			throw new ApiServer.Fail(1, "请输入正确数量");
		if (womi > me.optInt("quota"))
			throw new ApiServer.Fail(1, "借米数量超出你的信用额度");
		s.data().getJSONArray("borrows").put(new JSONObject().put("id", s.nextId("borrows", "id")).put("uid", uid)
				.put("lender_uid", lender).put("womi", womi).put("status", 1).put("borrow_date", now()).put("is_message", 0));
		return new ApiServer.Ok("借米申请已发送", null);
	}

	/** The loans of one state (the status sent) where the caller is the side named, with the other side's face. */
	private Object borrowList(ApiServer.Call c, String side, String dateKey) throws JSONException {
		int uid = c.user().getInt("uid"), status = c.p.optInt("status");
		String other = "uid".equals(side) ? "lender_uid" : "uid";
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject b : s.rows("borrows", b -> b.optInt(side) == uid && b.optInt("status") == status)) {
			JSONObject u = user(b.optInt(other));
			if (u == null)
				continue;
			JSONObject item = workItem(u);
			item.remove("uid");
			list.add(0, item.put("bid", b.getInt("id")).put("borrow_name", u.optString("user_nick")).put("borrow_womi", b.optInt("womi"))
					.put(dateKey, days(b)).put("is_message", String.valueOf(b.optInt("is_message"))));
		}
		return s.page(c, list);
	}

	/** A loan in this state where the caller is the side named, by the bid sent. */
	private JSONObject borrow(ApiServer.Call c, String side, int status) {
		int uid = c.user().optInt("uid");
		JSONObject b = s.find("borrows", "id", c.p.optString("bid"));
		if (b == null || b.optInt(side) != uid || b.optInt("status") != status)
			throw new ApiServer.Fail(1, "借米记录不存在或已处理");
		return b;
	}

	private Object actionBorrow(ApiServer.Call c) throws JSONException {
		JSONObject b = borrow(c, "lender_uid", 1);
		int action = c.p.optInt("action_id");
		if (action == 2) {
			b.put("status", 4);
			return new ApiServer.Ok("已拒绝借米", null);
		}
		if (action != 1)
			throw new ApiServer.Fail(1, "操作类型错误");
		JSONObject lender = c.user(), borrower = user(b.optInt("uid"));
		int womi = b.optInt("womi");
		if (lender.optInt("womi") < womi)
			throw new ApiServer.Fail(1, "你的喔米不足");
		s.addWomi(lender, -womi, "借米给" + borrower.optString("user_nick"));
		s.addWomi(borrower, womi, "向" + lender.optString("user_nick") + "借米");
		b.put("status", 2).put("borrow_date", now());
		return new ApiServer.Ok("已借出" + womi + "喔米", null);
	}

	private Object repay(ApiServer.Call c) throws JSONException {
		JSONObject b = borrow(c, "uid", 2);
		JSONObject borrower = c.user(), lender = user(b.optInt("lender_uid"));
		int womi = b.optInt("womi");
		if (borrower.optInt("womi") < womi)
			throw new ApiServer.Fail(1, "喔米不足，无法还款");
		s.addWomi(borrower, -womi, "还米给" + lender.optString("user_nick"));
		s.addWomi(lender, womi, borrower.optString("user_nick") + "还米");
		b.put("status", 3);
		return new ApiServer.Ok("还米成功", null);
	}

	private Object cancelBorrow(ApiServer.Call c) throws JSONException {
		borrow(c, "uid", 1).put("status", 5);
		return new ApiServer.Ok("已取消申请", null);
	}

	private Object messageRepayment(ApiServer.Call c) throws JSONException {
		JSONObject b = borrow(c, "lender_uid", 2);
		if (b.optInt("is_message") == 1)
			throw new ApiServer.Fail(1, "已经催过了");
		b.put("is_message", 1);
		return new ApiServer.Ok("已提醒对方还米", null);
	}
}
