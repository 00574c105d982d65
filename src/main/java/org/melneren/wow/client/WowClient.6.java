package org.melneren.wow.client;

import android.content.Context;
import android.content.Intent;
import galvorix.magi.network.http.HttpParamReq;
import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.network.http.HttpTransfer;
import galvorix.magi.task.TaskIndicator;
import galvorix.magi.utils.DataWithCode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.melneren.wow.widget.ScoreItem;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * This class builds one request per call: the endpoint path, plus a JSON "params" string that
 * usually carries the login token. On status 0 it replaces the raw JSON data with parsed item
 * objects.
 */
public class WowClient extends HttpTransfer {
	private Context context;
	private ClientInfoDB infoDB;
	private UserInfo user;
	
	public WowRsp getFoodOrderDetail(String orderid, TaskIndicator indicator) throws HttpTransException {
		// Each call serialises its arguments into one JSON string under "params". If building that
		// string throws, the exception is swallowed and the request goes out without "params".
		HttpParamReq req =  defaultReq("DishBook/GetMyDishBookOrderDetail");
		try {
			JSONStringer stringer = new JSONStringer().object();
			stringer.key("token").value(getToken());
			stringer.key("order_id").value(orderid).endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
		}
		WowRsp rsp = doDefaultTransfer(req, indicator);
		predoResponse(rsp);
		if(rsp.status() == 0) {
			FoodOrderItem item = new FoodOrderItem();
			JSONObject json = rsp.tryGetData(JSONObject.class);
			JSONObject jsonobj = json.optJSONObject("data");
			item.id = jsonobj.optInt("id");
			item.name = jsonobj.optString("branch_name");
			// order_time is in seconds
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");     
			// Multiplying by 1000L converts seconds to milliseconds for Date, so 1400000000
			// becomes 1400000000000. If order_time is missing, optLong gives 0 and the date
			// formats as the epoch.
			Date orderDate = new Date(jsonobj.optLong("order_time") * 1000L);
			item.order_time = formatter.format(orderDate);
			// A missing price reads as NaN, not 0.
			item.price = jsonobj.optDouble("price");
			item.order_id = jsonobj.optString("order_id");
			item.type = jsonobj.optInt("type");
			item.seat_name = jsonobj.optString("seat_name");
			item.seat = jsonobj.optInt("seat");
			item.pay_type = jsonobj.optInt("pay_type");
			item.status = jsonobj.optInt("status");
			item.shop_status = jsonobj.optInt("shop_status");
			item.foodlist = new ArrayList<FoodTypeItem>();
			// The "detail" array is read from the top-level response object, alongside "data"
			// rather than inside it. If it is absent, foodlist stays an empty list.
			JSONArray foodarray = json.optJSONArray("detail");
			if(foodarray != null) {
				for(int i = 0; i < foodarray.length(); i++) {
					FoodTypeItem ftitem = new FoodTypeItem();
					JSONObject object = (JSONObject) foodarray.opt(i);
					ftitem.id = object.optInt("id");
					ftitem.count = object.optInt("num");
					ftitem.name = object.optString("name");
					ftitem.price = object.optDouble("price");
					ftitem.logo = object.optString("dish_logo");
					item.foodlist.add(ftitem);
				}
			}
			rsp.setData(item);
		}
		return rsp;
	}
	
	public WowRsp getOrder(int sid, double total, int eattype, int seatid, String taketime,
			int paytype, String desc, TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req =  defaultReq("DishBook/DishBookOrder");
		try {
			JSONStringer stringer = new JSONStringer().object();
			stringer.key("token").value(getToken());
			// The total is sent as a string, so 12.5 goes out as "12.5" rather than as a JSON
			// number.
			stringer.key("price").value(String.valueOf(total));
			stringer.key("type").value(eattype);
			// seat is sent only for eattype 1 and take_time only for eattype 2. Any other type
			// sends neither.
			if(eattype == 1) {
				stringer.key("seat").value(seatid);
			}
			if(eattype == 2) {
				stringer.key("take_time").value(taketime);
			}
			stringer.key("pay_type").value(paytype);
			stringer.key("desc").value(desc);
			stringer.key("branch_id").value(sid).endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
		}
		WowRsp rsp = doDefaultTransfer(req, indicator);
		predoResponse(rsp);
		return rsp;
	}
	
	public WowRsp payFoodOrder(String order_id, int cardid, int paytype, TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req =  defaultReq("DishBook/DishBookOrderPay");
		try {
			JSONStringer stringer = new JSONStringer().object();
			stringer.key("token").value(getToken());
			// card_id is included only when paytype is 3. For other pay types, cardid is ignored.
			if(paytype == 3)
				stringer.key("card_id").value(cardid);
			stringer.key("order_id").value(order_id).endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
		}
		WowRsp rsp = doDefaultTransfer(req, indicator);
		predoResponse(rsp);
		return rsp;
	}
	
	public WowRsp getCardShopDetail(int sid, TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req =  defaultReq("Card/SearchShopDetail");
		try {
			JSONStringer stringer = new JSONStringer().object();
			stringer.key("token").value(getToken());
			stringer.key("shop_id").value(sid).endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
		}
		WowRsp rsp = doDefaultTransfer(req, indicator);
		// Unlike most calls here, this response is not passed through predoResponse before its
		// status is checked.
		if(rsp.status() == 0) {
			JSONObject json = rsp.tryGetData(JSONObject.class);
			CardShopDetail item = new CardShopDetail();
			item.name = json.optJSONObject("card_type").optString("name_full");
			item.type1 = json.optJSONObject("card_type").optInt("can_use_type1_card");
			item.type2 = json.optJSONObject("card_type").optInt("can_use_type2_card");
			JSONObject jsonobj = json.optJSONObject("data");
			// The keys "1" and "2" fill item1 and item2. A missing key leaves that item null.
			if(jsonobj.optJSONObject("1") != null) {
				item.item1 = new CardItem();
				item.item1.id = jsonobj.optJSONObject("1").optInt("id");
				item.item1.shop_id = jsonobj.optJSONObject("1").optInt("shop_id");
				item.item1.card_last_times = jsonobj.optJSONObject("1").optString("card_last_times");
				item.item1.status = jsonobj.optJSONObject("1").optInt("status");
				item.item1.type = jsonobj.optJSONObject("1").optInt("type");
			}
			if(jsonobj.optJSONObject("2") != null) {
				item.item2 = new CardItem();
				item.item2.id = jsonobj.optJSONObject("2").optInt("id");
				item.item2.shop_id = jsonobj.optJSONObject("2").optInt("shop_id");
				item.item2.card_last_times = jsonobj.optJSONObject("2").optString("card_last_times");
				item.item2.status = jsonobj.optJSONObject("2").optInt("status");
				item.item2.type = jsonobj.optJSONObject("2").optInt("type");
			}
			item.coupons = new ArrayList<CouponItem>();
			JSONArray array = json.optJSONArray("branch_list");
			if(array != null && array.length() > 0) {
				for(int i = 0; i < array.length(); i++) {
					CouponItem citem = new CouponItem();
					// If a branch entry is not an object, the coupon is still added with only the
					// fields set before the exception.
					try {
						citem.name_full = ((JSONObject) array.get(i)).optString("name_full");
						citem.branch_id = ((JSONObject) array.get(i)).optInt("id");
						citem.logo = ((JSONObject) array.get(i)).optString("logo");
					} catch (JSONException e) {
					}
					item.coupons.add(citem);
				}
			}
			rsp.setData(item);
		}
		return rsp;
	}

	public WowRsp getCardConfigList(int sid, int type, TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req =  defaultReq("Card/ShopConfigList");
		try {
			JSONStringer stringer = new JSONStringer().object();
			stringer.key("token").value(getToken());
			stringer.key("type").value(type);
			stringer.key("shop_id").value(sid).endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
		}
		WowRsp rsp = doDefaultTransfer(req, indicator);
		if(rsp.status() == 0) {
			JSONObject json = rsp.tryGetData(JSONObject.class);
			JSONArray array = json.optJSONObject("config").optJSONArray("rows");
			List<CardConfigItem> list=  new ArrayList<CardConfigItem>();
			// setData runs only when rows is non-empty. For an empty or missing array, the
			// response keeps whatever data it already had, not an empty list.
			if(array != null && array.length() > 0) {
				for(int i = 0; i < array.length(); i++) {
					CardConfigItem item = new CardConfigItem();
					JSONObject obj = array.optJSONObject(i);
					item.id = obj.optInt("id");
					item.name_full = obj.optString("name_full");
					item.condition = obj.optInt("condition");
					// optDouble returns NaN for a missing need_price, and the float cast keeps
					// NaN. Otherwise the value is narrowed to float precision.
					item.need_price = (float) obj.optDouble("need_price");
					item.give = obj.optInt("give");
					list.add(item);
				}
				rsp.setData(list);
			}
		}
		return rsp;
	}

	public WowRsp getGameLife(TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req = defaultReq("Game/GetGameLife");
		try {
			JSONStringer stringer = new JSONStringer().object();
			stringer.key("token").value(getToken()).endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
		}
		WowRsp rsp = doDefaultTransfer(req, indicator);
		predoResponse(rsp);
		if(rsp.status() == 0) {
        	// life[0] holds womi and life[1] holds game_life.
        	int[] life = new int[2];
			JSONObject jsonobj = rsp.tryGetData(JSONObject.class);
			// getInt throws if either key is missing. The exception goes to badResponse and no
			// data is set, so callers must not assume an int[] after status 0.
			try {
				life[0] = jsonobj.getInt("womi");
				life[1] = jsonobj.getInt("game_life");
				// The cached user is updated only when someone is logged in. Only womi is written
				// to the database; life is kept in memory only. The broadcast is sent after the
				// database write, so receivers see the stored value.
				UserInfo user = getLoginUser();
				if(user != null) {
					user.womi = life[0];
					user.life = life[1];
					infoDB.updateUserWomi(user.uid, user.womi);
					context.sendBroadcast(new Intent("action.org.melneren.wow.client.userInfoChanged"));
				}
				rsp.setData(life);
			} catch (JSONException e) {
				e.printStackTrace();
				badResponse(e, req, jsonobj.toString());
			}
		}
		return rsp;
	}
	
	public WowRsp getGameInfo(int gameId, TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req = defaultReq("Game/GetGameInfo");
		try {
			JSONStringer stringer = new JSONStringer().object();
			// This request carries only the game id and no token.
			stringer.key("gid").value(gameId).endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
		}
		WowRsp rsp = doDefaultTransfer(req, indicator);
		if(rsp.status() == 0) {
			JSONObject jsonobj = rsp.tryGetData(JSONObject.class);
			try {
				GameDetail detail = new GameDetail();
				detail.gid = jsonobj.getInt("gid");
				detail.name = jsonobj.getString("name_full");
				detail.logo = jsonobj.optString("logo", null);
				detail.info = jsonobj.optString("info");
				detail.packageName = jsonobj.optString("package_name", null);
				// Only types 1 to 3 are copied. Other values leave detail.type at its default.
				if(jsonobj.optInt("type", 0) == 1) {
					detail.type = 1;
				}
				if(jsonobj.optInt("type", 0) == 2) {
					detail.type = 2;
				}
				if(jsonobj.optInt("type", 0) == 3) {
					detail.type = 3;
				}
				// Unlike order_time, add_time is passed to Date unscaled, as milliseconds. The -1
				// fallback, and any value of 0 or below, leave addTime unset.
				long time = jsonobj.optLong("add_time", -1L);
				if(time > 0L) {
					detail.addTime = new Date(time);
				}
				// The isNull check keeps a JSON null from being read as a string, so the URL field
				// stays null.
				if(!jsonobj.isNull("android_url")) {
					detail.androidURL = jsonobj.optString("android_url", null);
				}
				if(!jsonobj.isNull("web_url")) {
					detail.webURL = jsonobj.optString("web_url", null);
				}
				// album stays null when the key is absent. Entries that optString returns as null
				// are skipped.
				JSONArray array = jsonobj.optJSONArray("album");
				if(array != null) {
					detail.album = new ArrayList<String>(array.length());
					for(int i = 0; i < array.length(); i++) {
						String item = array.optString(i, null);
						if(item != null) {
							detail.album.add(item);
						}
					}
				}
				rsp.setData(detail);
			} catch (JSONException e) {
				e.printStackTrace();
				badResponse(e, req, jsonobj.toString());
			}
		}
		return rsp;
	}
	
	public WowRsp addFriend(String mobile) throws HttpTransException {
		HttpParamReq req = defaultReq("Game/AddFriend");
		try {
			JSONStringer stringer = new JSONStringer().object();
			stringer.key("token").value(getToken());
			stringer.key("mobile").value(mobile).endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
		}
		// No indicator is passed, so this transfer reports no progress.
		WowRsp rsp = doDefaultTransfer(req, null);
		predoResponse(rsp);
		return rsp;
	}
	
	public WowRsp closeOrder(String order_id) throws HttpTransException {
		HttpParamReq req = defaultReq("Order/close_order_v1_5");
		try {
			JSONStringer stringer = new JSONStringer().object();
			stringer.key("token").value(getToken());
			stringer.key("order_id").value(order_id).endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
		}
		// No indicator is passed here either.
		WowRsp rsp = doDefaultTransfer(req, null);
		predoResponse(rsp);
		return rsp;
	}
	
	public WowRsp getFriendCharts(int page, int rows, int type, TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req = defaultReq("Game/GetFriendRank");
		try {
			/*
			 * 1:womi
			 * 2:level
			 * 3:sum womi
			 */
			JSONStringer stringer = new JSONStringer().object();
			stringer.key("token").value(getToken());
			stringer.key("type").value(type);
			stringer.key("page").value(page);
			stringer.key("rows").value(rows).endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
		}
		WowRsp rsp = doDefaultTransfer(req, indicator);
		predoResponse(rsp);
		if(rsp.status() == 0) {
			JSONObject jsonobj = rsp.tryGetData(JSONObject.class);
			JSONArray jsonarray = jsonobj.optJSONArray("rows");
			ArrayList<FriendItem> list = new ArrayList<FriendItem>(jsonarray == null ? 0 : jsonarray.length());
			if(jsonarray != null) {
				for(int i = 0; i < jsonarray.length(); i++) {
					try {
						// The type value selects which fields are mapped. Type 2 adds exp and
						// level, and type 3 reads all_womi into womi. Any other type leaves the
						// list empty.
						if(type == 1) {
							JSONObject json = jsonarray.getJSONObject(i);
							FriendItem item = new FriendItem();
							item.uid = json.getString("friend_uid");
							item.womi = json.getInt("womi");
							item.nickName = json.optString("user_nick");
							// The face field is only set when the value is present and not JSON
							// null; otherwise it keeps the FriendItem default.
							if(!json.isNull("face")) {
								item.face = json.optString("face");
							}
							item.mobile = json.optString("mobile");
							list.add(item);
						} else	if(type == 2) {
							JSONObject json = jsonarray.getJSONObject(i);
							FriendItem item = new FriendItem();
							item.uid = json.getString("friend_uid");
							item.womi = json.getInt("womi");
							item.nickName = json.optString("user_nick");
							if(!json.isNull("face")) {
								item.face = json.optString("face");
							}
							item.mobile = json.optString("mobile");
							item.exp = json.optString("exp");
							item.level = json.optInt("level");
							list.add(item);
						} else	if(type == 3) {
							JSONObject json = jsonarray.getJSONObject(i);
							FriendItem item = new FriendItem();
							item.uid = json.getString("friend_uid");
							item.womi = json.getInt("all_womi");
							item.nickName = json.optString("user_nick");
							if(!json.isNull("face")) {
								item.face = json.optString("face");
							}
							item.mobile = json.optString("mobile");
							list.add(item);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						badResponse(e, req, jsonarray.toString());
					}
				}
			}
			// The list is wrapped with Integer.MAX_VALUE as its code. Every paged list call here
			// does the same.
			rsp.setData(new DataWithCode(Integer.MAX_VALUE, list));
		}
		return rsp;
	}

	public WowRsp getAllRank(int page, int rows, int type, TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req = defaultReq("Game/GetAllRank");
		try {
			/*
			 * 1:womi
			 * 2:level
			 * 3:sum womi
			 */
			JSONStringer stringer = new JSONStringer().object();
			stringer.key("token").value(getToken());
			stringer.key("type").value(type);
			stringer.key("page").value(page);
			stringer.key("rows").value(rows).endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
		}
		WowRsp rsp = doDefaultTransfer(req, indicator);
		predoResponse(rsp);
		if(rsp.status() == 0) {
			JSONObject jsonobj = rsp.tryGetData(JSONObject.class);
			JSONArray jsonarray = jsonobj.optJSONArray("rows");
			ArrayList<FriendItem> list = new ArrayList<FriendItem>(jsonarray == null ? 0 : jsonarray.length());
			if(jsonarray != null) {
				for(int i = 0; i < jsonarray.length(); i++) {
					try {
						if(type == 1) {
							JSONObject json = jsonarray.getJSONObject(i);
							FriendItem item = new FriendItem();
							// The global ranking reads the id from "uid", whereas the friend
							// ranking reads it from "friend_uid".
							item.uid = json.getString("uid");
							item.womi = json.getInt("womi");
							item.nickName = json.optString("user_nick");
							item.face = json.optString("face");
							item.mobile = json.optString("mobile");
							list.add(item);
						} else	if(type == 2) {
							JSONObject json = jsonarray.getJSONObject(i);
							// In type 2 rows, womi is not read, so it keeps its default.
							FriendItem item = new FriendItem();
							item.uid = json.getString("uid");
							item.nickName = json.optString("user_nick");
							item.face = json.optString("face");
							item.mobile = json.optString("mobile");
							item.exp = json.optString("exp");
							item.level = json.optInt("level");
							list.add(item);
						} else	if(type == 3) {
							JSONObject json = jsonarray.getJSONObject(i);
							FriendItem item = new FriendItem();
							item.uid = json.getString("uid");
							item.womi = json.getInt("all_womi");
							item.nickName = json.optString("user_nick");
							item.face = json.optString("face");
							item.mobile = json.optString("mobile");
							list.add(item);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						badResponse(e, req, jsonarray.toString());
					}
				}
			}
			rsp.setData(new DataWithCode(Integer.MAX_VALUE, list));
		}
		return rsp;
	}
	
	public WowRsp getCousumeList(int page, int rows, int id, TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req = defaultReq("Card/GetUserPayList");
		try {
			JSONStringer stringer = new JSONStringer().object();
			stringer.key("token").value(getToken());
			stringer.key("card_id").value(id);
			stringer.key("page").value(page);
			stringer.key("rows").value(rows).endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
		}
		WowRsp rsp = doDefaultTransfer(req, indicator);
		predoResponse(rsp);
		if(rsp.status() == 0) {
			JSONObject jsonobj = rsp.tryGetData(JSONObject.class);
			JSONArray jsonarray = jsonobj.optJSONArray("rows");
			ArrayList<CardCousumeItem> list = new ArrayList<CardCousumeItem>(jsonarray == null ? 0 : jsonarray.length());
			if(jsonarray != null) {
				for(int i = 0; i < jsonarray.length(); i++) {
					try {
						JSONObject json = jsonarray.getJSONObject(i);
						CardCousumeItem item = new CardCousumeItem();
						// The pay_* fields are stored in the recharge_* fields of CardCousumeItem,
						// because the item class is shared with getPayList.
						item.id = json.optInt("pay_shop_account_id");
						item.deposit_price = json.optString("price");
						item.recharge_time = json.optString("pay_time");
						item.type = json.optInt("type");
						item.recharge_branch_name = json.optString("pay_branch_name");
						item.recharge_shop_name = json.optString("pay_shop_name");
						list.add(item);
					} catch (JSONException e) {
						e.printStackTrace();
						badResponse(e, req, jsonarray.toString());
					}
				}
			}
			rsp.setData(new DataWithCode(Integer.MAX_VALUE, list));
		}
		return rsp;
	}
	
	public WowRsp getPayList(int page, int rows, int id, TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req = defaultReq("Card/GetUserRechargeList");
		try {
			JSONStringer stringer = new JSONStringer().object();
			stringer.key("token").value(getToken());
			stringer.key("card_id").value(id);
			stringer.key("page").value(page);
			stringer.key("rows").value(rows).endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
		}
		WowRsp rsp = doDefaultTransfer(req, indicator);
		predoResponse(rsp);
		if(rsp.status() == 0) {
			JSONObject jsonobj = rsp.tryGetData(JSONObject.class);
			JSONArray jsonarray = jsonobj.optJSONArray("rows");
			ArrayList<CardCousumeItem> list = new ArrayList<CardCousumeItem>(jsonarray == null ? 0 : jsonarray.length());
			if(jsonarray != null) {
				for(int i = 0; i < jsonarray.length(); i++) {
					try {
						JSONObject json = jsonarray.getJSONObject(i);
						CardCousumeItem item = new CardCousumeItem();
						item.id = json.optInt("recharge_shop_account_id");
						item.deposit_price = json.optString("deposit_price");
						item.recharge_time = json.optString("recharge_time");
						item.type = json.optInt("type");
						item.recharge_branch_name = json.optString("recharge_branch_name");
						item.recharge_shop_name = json.optString("recharge_shop_name");
						item.card_type_name = json.optString("card_type_name");
						item.recharge_name = json.optString("recharge_name");
						list.add(item);
					} catch (JSONException e) {
						e.printStackTrace();
						badResponse(e, req, jsonarray.toString());
					}
				}
			}
			rsp.setData(new DataWithCode(Integer.MAX_VALUE, list));
		}
		return rsp;
	}
	
	// 获取兑换列表
	public WowRsp getScoreList(TaskIndicator indicator) throws HttpTransException {
		// This request is sent with no "params" at all.
		HttpParamReq req = defaultReq("Score/scoreShopList");
		WowRsp rsp = doDefaultTransfer(req, indicator);
		if(rsp.status() == 0) {
			JSONArray array = rsp.tryGetData(JSONArray.class);
			ArrayList<ScoreItem> list = new ArrayList<ScoreItem>(array == null ? 0 : array.length());
			if(array != null) {
				for(int i = 0; i < array.length(); i++) {
					try {
						JSONObject json = array.getJSONObject(i);
						ScoreItem item = new ScoreItem();
						item.sid = json.optString("sid");
						item.logo = json.optString("logo");
						item.name = json.optString("name_full");
						item.list_simple_info = json.optString("list_simple_info");
						item.score_exchange_percent = json.optString("score_exchange_percent");
						list.add(item);
					} catch (JSONException e) {
						// A bad entry is only logged here and not passed to badResponse.
						e.printStackTrace();
					}
				}
			}
			// When the array is missing, an empty list is still set as the data.
			rsp.setData(list);
		}
		return rsp;
	}
	
}
