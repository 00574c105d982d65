/*
 * Part of the API server replacement (ApiServer): the endpoints of scanning: Scan/Scan, self-redeem and card payment at a branch.
 * A branch's QR code is its "qrcode" in the seed. A user coupon row holds one code (its qrcode); the codes of one
 * order (same user, coupon and order_id) are redeemed together, so a user coupon id stands for all its order's
 * unused codes (status 2 unused, 3 used, with used_time in seconds).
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

class ScanApi {
	private final ApiServer s;

	ScanApi(ApiServer s) {
		this.s = s;
		s.route("Scan/Scan", this::scan);
		s.route("Order/GetCouponListByScanBranchQrcode", this::couponAtBranch);
		s.route("Order/AuthValidateCode", this::validateCodes);
		s.route("Card/GetBranchNameByQrcode", this::branchByQrcode);
		s.route("Card/AuthPay", this::cardPay);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** The branch of this QR code. */
	private JSONObject branch(String qrcode) {
		JSONObject branch = qrcode.isEmpty() ? null : s.find("branches", "qrcode", qrcode);
		if (branch == null)
			throw new ApiServer.Fail(1, "无效的二维码");
		return branch;
	}

	/**
	 * A web address is "news" and other unknown text is "text" (data: the text). A branch's code is "many": data[0] its
	 * name, data[1] its coupons, first the scan's gift: its free (zero_buy) coupon, put into the user's coupons (the
	 * row's id is that user coupon; status 1 when none is left or there is no gift). The others carry the coupon's
	 * id, by which the screen opens them.
	 */
	private Object scan(ApiServer.Call c) throws JSONException {
		JSONObject user = c.user();
		String code = c.p.optString("qrcode").trim();
		if (code.isEmpty())
			throw new ApiServer.Fail(1, "二维码内容为空");
		if (code.matches("(?i)https?://.*"))
			return new JSONObject().put("type", "news").put("data", code);
		JSONObject branch = s.find("branches", "qrcode", code);
		if (branch == null)
			return new JSONObject().put("type", "text").put("data", code);
		int bid = branch.getInt("id");
		List<JSONObject> coupons = s.rows("coupons", r -> r.optInt("branch_id") == bid);
		coupons.sort(Comparator.comparingInt(r -> -r.optInt("zero_buy")));
		JSONArray rows = new JSONArray();
		for (JSONObject coupon : coupons) {
			JSONObject row = new JSONObject().put("coupon_id", coupon.getInt("id")).put("id", coupon.getInt("id"))
					.put("status", 0).put("Title", coupon.optString("name_full"))
					.put("Description", coupon.optString("list_simple_info")).put("PicUrl", coupon.optString("logo"))
					.put("womi", coupon.optInt("womi")).put("leixing", coupon.optString("simple_info"))
					.put("price", coupon.optDouble("price")).put("branch_name", branch.optString("name_full"))
					.put("sort", bid).put("mac_id", branch.optInt("sid")).put("type", "scan");
			if (rows.length() == 0) {
				JSONObject gift = coupon.optInt("zero_buy") == 1 ? gift(user, coupon) : null;
				if (gift == null)
					row.put("status", 1);
				else
					row.put("id", gift.getInt("id"));
			}
			rows.put(row);
		}
		JSONArray data = new JSONArray().put(new JSONObject().put("content", branch.optString("name_full")))
				.put(new JSONObject().put("content", rows));
		return new JSONObject().put("type", "many").put("data", data);
	}

	/** The user's unused gift of this coupon, or a new one while the coupon lasts (null when none is left). */
	private JSONObject gift(JSONObject user, JSONObject coupon) throws JSONException {
		int uid = user.getInt("uid"), cid = coupon.getInt("id");
		List<JSONObject> held = s.rows("user_coupons", r -> r.optInt("uid") == uid && r.optInt("coupon_id") == cid
				&& r.optInt("status") == 2 && "scan".equals(r.optString("from")));
		if (!held.isEmpty())
			return held.get(0);
		if (coupon.optInt("num") <= 0)
			return null;
		coupon.put("num", coupon.optInt("num") - 1);
		int id = s.nextId("user_coupons", "id");
		JSONObject row = new JSONObject().put("id", id).put("uid", uid).put("coupon_id", cid).put("status", 2)
				.put("qrcode", String.valueOf(800000000000L + id)).put("order_id", "").put("from", "scan")
				.put("add_time", System.currentTimeMillis() / 1000);
		s.data().getJSONArray("user_coupons").put(row);
		return row;
	}

	/** The unused codes of the user coupon's order. */
	private List<String> codes(JSONObject uc) {
		List<String> codes = new ArrayList<>();
		for (JSONObject r : s.rows("user_coupons", r -> r.optInt("uid") == uc.optInt("uid")
				&& r.optInt("coupon_id") == uc.optInt("coupon_id") && r.optString("order_id").equals(uc.optString("order_id"))
				&& r.optInt("status") == 2))
			codes.add(r.optString("qrcode"));
		return codes;
	}

	/** The user coupon's unused codes at the scanned branch, which must be the coupon's branch. */
	private Object couponAtBranch(ApiServer.Call c) throws JSONException {
		JSONObject user = c.user();
		JSONObject uc = s.find("user_coupons", "id", c.p.optString("user_coupon_id"));
		if (uc == null || uc.optInt("uid") != user.getInt("uid"))
			throw new ApiServer.Fail(1, "优惠券不存在");
		JSONObject branch = branch(c.p.optString("qrcode"));
		JSONObject coupon = s.find("coupons", "id", uc.optInt("coupon_id"));
		if (coupon.optInt("branch_id") != branch.getInt("id"))
			throw new ApiServer.Fail(1, "该优惠券不能在本店使用");
		List<String> codes = codes(uc);
		if (codes.isEmpty())
			throw new ApiServer.Fail(1, "该优惠券已使用");
		JSONObject detail = new JSONObject().put("id", coupon.getInt("id")).put("name_full", coupon.optString("name_full"))
				.put("womi", coupon.optInt("womi")).put("list_simple_info", coupon.optString("list_simple_info"))
				.put("logo", coupon.optString("logo")).put("expira", coupon.optLong("expira"));
		return new JSONObject().put("branch_id", branch.getInt("id")).put("branch_name", branch.optString("name_full"))
				.put("couponDetail", detail).put("qrcode", new JSONArray(codes));
	}

	/** Redeems the sent codes (comma separated) at the branch: the user's unused codes of that branch's coupons. */
	private Object validateCodes(ApiServer.Call c) throws JSONException {
		JSONObject user = c.user();
		JSONObject branch = s.find("branches", "id", c.p.optInt("branch_id"));
		if (branch == null)
			throw new ApiServer.Fail(1, "门店不存在");
		JSONArray success = new JSONArray(), failed = new JSONArray();
		for (String code : c.p.optString("qrcode").split(",")) {
			if (code.trim().isEmpty())
				continue;
			List<JSONObject> found = s.rows("user_coupons", r -> code.trim().equals(r.optString("qrcode"))
					&& r.optInt("uid") == user.optInt("uid") && r.optInt("status") == 2);
			JSONObject coupon = found.isEmpty() ? null : s.find("coupons", "id", found.get(0).optInt("coupon_id"));
			if (coupon != null && coupon.optInt("branch_id") == branch.getInt("id")) {
				found.get(0).put("status", 3).put("used_time", System.currentTimeMillis() / 1000);
				success.put(code.trim());
			} else
				failed.put(code.trim());
		}
		if (success.length() + failed.length() == 0)
			throw new ApiServer.Fail(1, "请选择要验证的券号");
		return new JSONObject().put("successCodeNum", success.length()).put("successCodeList", success)
				.put("falseCodeNum", failed.length()).put("falseCodeList", failed).put("used_time", now());
	}

	private Object branchByQrcode(ApiServer.Call c) throws JSONException {
		JSONObject branch = branch(c.p.optString("qrcode"));
		return new JSONObject().put("id", branch.getInt("id")).put("name_full", branch.optString("name_full"));
	}

	/**
	 * Pays at a branch of the card's shop: type 1 (money) takes an amount off the balance, type 2 (count) a whole
	 * number of uses; logged in card_logs as "pay".
	 */
	private Object cardPay(ApiServer.Call c) throws JSONException {
		JSONObject user = c.user();
		JSONObject card = s.find("cards", "id", c.p.optInt("card_id"));
		if (card == null || card.optInt("uid") != user.getInt("uid") || card.optInt("status") != 1)
			throw new ApiServer.Fail(1, "会员卡不存在");
		JSONObject branch = s.find("branches", "id", c.p.optInt("branch_id"));
		if (branch == null)
			throw new ApiServer.Fail(1, "门店不存在");
		if (branch.optInt("sid") != card.optInt("sid"))
			throw new ApiServer.Fail(1, "该会员卡不能在本店使用");
		boolean money = card.optInt("type") == 1;
		BigDecimal price;
		try {
			price = new BigDecimal(c.p.optString("price"));
		} catch (NumberFormatException e) {
			price = BigDecimal.ZERO;
		}
		if (price.signum() <= 0 || !money && price.stripTrailingZeros().scale() > 0)
			throw new ApiServer.Fail(1, money ? "请输入正确的金额" : "请输入正确的次数");
		BigDecimal left = new BigDecimal(card.optString("card_last_times", "0"));
		if (price.compareTo(left) > 0)
			throw new ApiServer.Fail(1, money ? "卡内余额不足" : "卡内剩余次数不足");
		left = left.subtract(price);
		String paid = money ? price.setScale(2, RoundingMode.HALF_UP).toPlainString() : price.toBigInteger().toString();
		card.put("card_last_times", money ? left.setScale(2, RoundingMode.HALF_UP).toPlainString() : left.toBigInteger().toString());
		s.data().getJSONArray("card_logs").put(new JSONObject().put("id", s.nextId("card_logs", "id"))
				.put("card_id", card.getInt("id")).put("kind", "pay").put("price", paid)
				.put("time", System.currentTimeMillis() / 1000).put("branch_id", branch.getInt("id")));
		return new ApiServer.Ok("买单成功", new JSONObject().put("branch_name", branch.optString("name_full")).put("price", paid)
				.put("pay_time", now()).put("pay_type", money ? "储值卡支付" : "次卡支付").put("branch_id", branch.getInt("id"))
				.put("card_id", card.getInt("id")));
	}
}
