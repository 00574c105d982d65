package org.melneren.wow.client;

import galvorix.magi.network.http.HttpParamReq;
import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.network.http.HttpTransfer;
import galvorix.magi.task.TaskIndicator;
import galvorix.magi.utils.DataWithCode;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Each call builds a request for one server path, packs its arguments as a JSON object into the
 * single "params" parameter, and on status 0 replaces the response data with parsed items.
 */
public class WowClient extends HttpTransfer {

	public WowRsp womiLog(int page, int rows, TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req = defaultReq("User/GetWomiLog");
		try {
			JSONStringer stringer = new JSONStringer().object();
			stringer.key("token").value(getToken());
			stringer.key("page").value(page);
			stringer.key("rows").value(rows);
			stringer.endObject();
			// If building the JSON fails, the catch below swallows it and the request goes out
			// without "params".
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
			//do nothing
		}

		WowRsp rsp = doDefaultTransfer(req, indicator); 
		predoResponse(rsp);
		if (rsp.status() == 0) {
			JSONArray rows_array = rsp.tryGetData(JSONArray.class);
			JSONObject json_item;
			WomiLogItem item;
			ArrayList<WomiLogItem> list = new ArrayList<WomiLogItem>(rows_array == null ? 0 : rows_array.length());
			if (rows_array != null) {
				for (int i = 0; i < rows_array.length(); ++i) {
					// Entries that are not JSON objects are skipped without any report.
					json_item = rows_array.optJSONObject(i);
					if (json_item == null)
						continue;
					item = new WomiLogItem();
					try {
						// The entry is already known to be an object, so this reads the same
						// object again.
						json_item = rows_array.getJSONObject(i);
						item.id = json_item.getInt("uid");
						item.womi = json_item.getInt("womi");
						item.remark = json_item.optString("remark");
						// add_time is in seconds: 1400000000 becomes 1400000000000 ms. A missing
						// or negative value falls back to the current time, already in ms.
						item.getTime = json_item.optLong("add_time", -1);
						if (item.getTime < 0)
							item.getTime = System.currentTimeMillis();
						else
							item.getTime *= 1000l;
						list.add(item);
					} catch (JSONException e) {
						e.printStackTrace();
						// Only this row is dropped when uid or womi is missing; the remaining rows
						// are still parsed.
						badResponse(e, req, json_item.toString());
					}
				}
			}
			rsp.setData(new DataWithCode(Integer.MAX_VALUE, list));
		}

		return rsp;
	}

	public WowRsp getMyCouponList(int type, int page, int rows, TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req = defaultReq("User/GetCouponList");
		try {
			JSONStringer stringer = new JSONStringer().object();
			stringer.key("token").value(getToken());
			stringer.key("type").value(type);
			stringer.key("page").value(page);
			stringer.key("rows").value(rows);
			stringer.endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
			//do nothing
		}

		WowRsp rsp = doDefaultTransfer(req, indicator); 
		predoResponse(rsp);
		if (rsp.status() == 0) {
			JSONObject objects = rsp.tryGetData(JSONObject.class);
			// holds the object last read, reported on a parse error
			JSONObject json_item = objects;
			try {
				// "total" is required. Without it nothing is replaced, and the response keeps its
				// raw data after badResponse.
				DataWithCode result = DataWithCode.create(objects.getInt("total"), null);

				JSONArray rows_array = objects.optJSONArray("rows");
				CouponItem item;
				ArrayList<CouponItem> list = new ArrayList<CouponItem>(rows_array == null ? 0 : rows_array.length());
				if (rows_array != null) {
					for (int i = 0; i < rows_array.length(); ++i) {
						// Unlike womiLog, one bad row aborts the whole list, and the raw data is
						// kept.
						json_item = rows_array.getJSONObject(i);
						item = toCouponItem(json_item);
						// ucid is set after toCouponItem, so it overrides whatever that method
						// filled in.
						item.ucid = json_item.getInt("ucid");
						list.add(item);
					}
				}
				result.data = list;
				rsp.setData(result);
			} catch (JSONException e) {
				e.printStackTrace();
				badResponse(e, req, json_item.toString());
			}
		}

		return rsp;
	}
    //my order and coupon
	public WowRsp getMyCouponList_New(int type, int page, int rows, TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req = defaultReq("Order/order_v2_2_list");
		try {
			JSONStringer stringer = new JSONStringer().object();
			stringer.key("token").value(getToken());
			stringer.key("type").value(type);
			stringer.key("page").value(page);
			stringer.key("rows").value(rows);
			stringer.endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
			//do nothing
		}

		WowRsp rsp = doDefaultTransfer(req, indicator); 
		predoResponse(rsp);
		if (rsp.status() == 0) {
			JSONObject objects = rsp.tryGetData(JSONObject.class);
			JSONArray rows_array = objects.optJSONArray("rows");
			// holds the object last read, reported on a parse error
			JSONObject json_item = objects;
			try {
				DataWithCode result = DataWithCode.create(objects.getInt("total"), null);

				OrderItem item;
				ArrayList<OrderItem> list = new ArrayList<OrderItem>(rows_array == null ? 0 : rows_array.length());
				// Missing or empty rows fall through to the end, where an empty list is stored
				// with the server's total.
				if (rows_array != null&&rows_array.length()>0) {
					// Types 1 to 4 each store their own list and return. Any other type with rows
					// returns the response unchanged.
					if(type==1){
						for (int i = 0; i < rows_array.length(); ++i) {
							json_item = rows_array.getJSONObject(i);
							item = toOrderItem(json_item);
							// For this type the display body is the item's info text.
							item.body=item.info;
							list.add(item);
						}
						result.data = list;
						rsp.setData(result);
						return rsp;	
					}else if(type == 2){
						for (int i = 0; i < rows_array.length(); ++i) {
							item = new OrderItem();
							json_item = rows_array.getJSONObject(i);
							item.order_id = json_item.optString("sid");
							item.subject = json_item.optString("name_full");
							item.logo = json_item.optString("logo");
							// coupon_ids is read as a single int, and is 0 when it is missing or
							// not numeric.
							item.coupon_id=json_item.optInt("coupon_ids");
							item.buy_num=json_item.optInt("coupon_count");
							list.add(item);
						}
						result.data = list;
						rsp.setData(result);
						return rsp;	
					}else if(type == 4){
						OrderCouponItem orderitem;
						OrderItem oitem;
						for (int i = 0; i < rows_array.length(); ++i) {
							json_item = rows_array.getJSONObject(i);
							orderitem=toOrderCouponItem(json_item);
							if (type == 3) {
								orderitem.yuan_price=(float)json_item.optDouble("tk_price");
								orderitem.buy_number=json_item.optInt("tk_number");
							}
							oitem=new OrderItem();
							oitem.subject=orderitem.coupon_name;
							oitem.logo=orderitem.logo;
							oitem.buy_num=orderitem.buy_number;
							oitem.coupon_id=orderitem.coupon_id;
							oitem.need_price=orderitem.need_price;
							oitem.yuan_jia=orderitem.yuan_price;
							oitem.price=orderitem.price;
							// Type 4 rows are built with zero womi in use.
							oitem.use_womi=0;
							oitem.qrcode=orderitem.qrcode;
							// OrderItem keeps the user coupon id as text, so the int is converted
							// here.
							oitem.user_coupon_id=orderitem.user_coupon_id+"";
							oitem.body=orderitem.info;
							oitem.type=orderitem.type;
							oitem.has_expira=orderitem.has_expira;
							oitem.max_use_womi=orderitem.max_use_womi;
							list.add(oitem);
						}
						result.data = list;
						rsp.setData(result);
						return rsp;	
					}else if(type ==3){
						JSONArray codearray;
						CouponItem couponitem;
						for (int i = 0; i < rows_array.length(); ++i) {
							item = new OrderItem();
							json_item = rows_array.getJSONObject(i);
							// For type 3 the order id holds the coupon id, whereas type 2 uses
							// sid.
							item.order_id = json_item.optString("coupon_id");
							item.subject = json_item.optString("name_full");
							item.logo = json_item.optString("logo");
							item.info = json_item.optString("list_simple_info");
							codearray = json_item.optJSONArray("code");
							// item.list stays null when the row has no "code" array.
							if (codearray != null) {
								item.list = new ArrayList<CouponItem>();
								for (int j = 0; j < codearray.length(); ++j) {
									couponitem = new CouponItem();
									// Each code entry becomes a CouponItem: name holds the code
									// and info holds its used time.
									couponitem.name = codearray.optJSONObject(j).optString("code");
									couponitem.info = codearray.optJSONObject(j).optString("used_time");
									item.list.add(couponitem);
								}

							}
							list.add(item);
						}
						result.data = list;
						rsp.setData(result);
						return rsp;
					}
					// other types keep the raw response data
					return rsp;
				}
				result.data = list;
				rsp.setData(result);
			} catch (JSONException e) {
				e.printStackTrace();
				badResponse(e, req, json_item.toString());
			}
		}

		return rsp;
	}
	
	public WowRsp getHotKeywords(TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req = defaultReq("Search/Hot");
		WowRsp rsp = doDefaultTransfer(req, indicator); 
		if (rsp.status() == 0) {
			JSONArray array = rsp.tryGetData(JSONArray.class);
			// One string per array entry, in server order.
			String[] strs = new String[array.length()];
			for (int i = 0; i < strs.length; ++i)
				strs[i] = array.optString(i);
			rsp.setData(strs);
		}
		return rsp;
	}

	public WowRsp getSearchTips(String keywords, TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req = defaultReq("Search/Tip");
		try {
			JSONStringer stringer = new JSONStringer().object();
			stringer.key("keyword").value(keywords).endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {  
			//do nothing
		} 

		WowRsp rsp = doDefaultTransfer(req, indicator);  
		if (rsp.status() == 0) {
			JSONArray array = rsp.tryGetData(JSONArray.class);
			ArrayList<TipItem> tips = new ArrayList<TipItem>(array.length());
			for (int i = 0; i < array.length(); ++i) {
				try {
					JSONObject object = array.getJSONObject(i);
					TipItem tip = new TipItem();
					tip.name = object.getString("name");
					tip.count = object.optInt("count", 0);
					// Rows without "name" or "type" are skipped and logged. A missing count
					// becomes 0.
					tip.searchType = SearchType.type(object.getInt("type"));
					tips.add(tip);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			rsp.setData(tips);
		}

		return rsp;
	}

	public WowRsp getCardSearchTips(String keywords, TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req = defaultReq("Card/SearchShop");
		try {
			JSONStringer stringer = new JSONStringer().object();
			stringer.key("token").value(getToken());
			stringer.key("keyword").value(keywords).endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {  
			//do nothing
		} 

		WowRsp rsp = doDefaultTransfer(req, indicator);  
		if (rsp.status() == 0) {
			// Here the data is an object whose "rows" array holds the shops.
			JSONArray array = rsp.tryGetData(JSONObject.class).optJSONArray("rows");
			List<CardTipItem> tips = new ArrayList<CardTipItem>(array.length());
			for (int i = 0; i < array.length(); ++i) {
				try {
					JSONObject object = array.getJSONObject(i);
					CardTipItem tip = new CardTipItem();
					tip.name = object.getString("name_full");
					tip.sid = object.optInt("sid");
					tip.count = object.optInt("num", 0);
					tip.logo = object.optString("logo");
					tips.add(tip);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			rsp.setData(tips);
		}

		return rsp;
	}
	//获取刷卡提示，不需要keyword
	public WowRsp getCardShopList(int page, int rows, TaskIndicator indicator) throws HttpTransException {
		// Same path as getCardSearchTips, but paged and with no keyword.
		HttpParamReq req = defaultReq("Card/SearchShop");
		try {
			JSONStringer stringer = new JSONStringer().object();
			stringer.key("token").value(getToken());
			stringer.key("rows").value(rows);
			stringer.key("page").value(page);
			stringer.endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {  
			//do nothing
		} 

		WowRsp rsp = doDefaultTransfer(req, indicator);  
		if (rsp.status() == 0) {
			JSONArray array = rsp.tryGetData(JSONObject.class).optJSONArray("rows");
			ArrayList<CardTipItem> tips = new ArrayList<CardTipItem>(array.length());
			for (int i = 0; i < array.length(); ++i) {
				try {
					JSONObject object = array.getJSONObject(i);
					CardTipItem tip = new CardTipItem();
					tip.name = object.getString("name_full");
					tip.sid = object.optInt("sid");
					tip.count = object.optInt("num", 0);
					tip.logo = object.optString("logo");
					tips.add(tip);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Wrapped with code -1, as are the other paged shop and order lists below.
			rsp.setData(new DataWithCode(-1, tips));
		}

		return rsp;
	}
	public WowRsp getSearchShopList(int page, int rows,String keyword,int order,int kindid, TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req = defaultReq("DishBook/GetDishBookBranchList");
		try {
			JSONStringer stringer = new JSONStringer().object();
			// location[0] is sent as lon and location[1] as lat, both as decimal strings.
			double[] location = getLocation(); 
			stringer.key("token").value(getToken());
			// A null or empty keyword is sent as "", so the key is always present.
			if (keyword != null && keyword.length() > 0) { 
				stringer.key("keyword").value(keyword);
			}else{
				stringer.key("keyword").value("");
			}
			stringer.key("order").value(order);
			stringer.key("kind_id").value(kindid);
			stringer.key("lon").value(Double.toString(location[0]));
			stringer.key("lat").value(Double.toString(location[1]));
			stringer.key("rows").value(rows);
			stringer.key("page").value(page);
			stringer.endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {  
			//do nothing
		} 

		WowRsp rsp = doDefaultTransfer(req, indicator);  
		if (rsp.status() == 0) {
			JSONObject array_obj = rsp.tryGetData(JSONObject.class);
			JSONArray array;
			// Missing data or a missing "rows" array both yield an empty list rather than an
			// exception.
			if (array_obj == null) {
				array = new JSONArray();
			} else {
				array = array_obj.optJSONArray("rows");
			}
			if (array == null)
				array = new JSONArray();
			ArrayList<BranchItem> tips = new ArrayList<BranchItem>(array.length());
			for (int i = 0; i < array.length(); ++i) {
				try {
					JSONObject object = array.getJSONObject(i);
					BranchItem tip = new BranchItem();
					// Rows without branch_name are skipped. The other fields fall back to opt
					// defaults, NaN for the doubles.
					tip.name = object.getString("branch_name");
					tip.id = object.optInt("id");
					tip.logo = object.optString("logo");
					tip.address = object.optString("area");
					tip.latitude = object.optDouble("lat");
					tip.longitude = object.optDouble("lon");
					tip.dis = object.optDouble("distance");
					tip.phone = object.optString("dishbook_info");
					tip.iscantake = object.optInt("is_can_take");
					tip.shop_status = object.optInt("shop_status");
					tips.add(tip);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			rsp.setData(new DataWithCode(-1, tips));
		}

		return rsp;
	}
	
	//我的订台订单，sid为0，就返回所有的订单
	public WowRsp getFoodOrderList(int page, int rows, int sid, TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req = defaultReq("DishBook/GetMyDishBookOrderList");
		try {
			JSONStringer stringer = new JSONStringer().object();
			stringer.key("token").value(getToken()); 
			// A sid of 0 or below leaves out branch_id, so orders from all branches are requested.
			if (sid > 0) {
				stringer.key("branch_id").value(sid);
			}
			stringer.key("rows").value(rows);
			stringer.key("page").value(page);
			stringer.endObject(); 
			req.addParameter("params", stringer.toString()); 
		} catch (JSONException e) {  
			//do nothing
		} 

		WowRsp rsp = doDefaultTransfer(req, indicator);  
		if (rsp.status() == 0) {
			JSONObject array_obj = rsp.tryGetData(JSONObject.class);
			JSONArray array;
			if (array_obj == null) {
				array = new JSONArray();
			} else {
				array = array_obj.optJSONArray("rows");
			}
			if (array == null)
				array = new JSONArray();
			ArrayList<FoodOrderItem> tips = new ArrayList<FoodOrderItem>(array.length());
			for (int i = 0; i < array.length(); ++i) {
				try {
					JSONObject object = array.getJSONObject(i);
					FoodOrderItem tip = new FoodOrderItem();
					tip.name = object.getString("branch_name");
					tip.id = object.optInt("id");
					tip.type = object.optInt("type");
					tip.order_id = object.optString("order_id");
					tip.price = object.optDouble("price");
					tip.seat = object.optInt("seat"); 
					tip.seat_name = object.optString("seat_name"); 
					tip.take_time = object.optString("take_time"); 
					tip.order_time = object.optString("order_time"); 
					tip.status = object.optInt("status");
					tip.shop_status = object.optInt("shop_status");
					tips.add(tip);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			rsp.setData(new DataWithCode(-1, tips));
		}

		return rsp;
	}
	//取菜谱
	public WowRsp getDishtypeList(int sid, TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req = defaultReq("DishBook/GetShopDishTypeList");
		try {
			JSONStringer stringer = new JSONStringer().object();
			stringer.key("token").value(getToken());
			stringer.key("branch_id").value(sid);
			stringer.endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
			//do nothing
		}
		WowRsp rsp = doDefaultTransfer(req, indicator); 
		if (rsp.status() == 0) {
			JSONArray array = rsp.tryGetData(JSONArray.class);
			// This path returns a bare array. Missing data yields an empty list.
			if (array == null)
				array = new JSONArray();
			ArrayList<FoodTypeItem> tips = new ArrayList<FoodTypeItem>(array.length());
			for (int i = 0; i < array.length(); ++i) {
				try {
					JSONObject object = array.getJSONObject(i);
					FoodTypeItem tip = new FoodTypeItem();
					tip.name = object.getString("type_name");
					tip.tid = object.optInt("id");
					tip.status = object.optInt("status");
					tips.add(tip);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			rsp.setData(tips);
		}
		return rsp;
	}
	//点菜，全部支持
	public WowRsp getDishList(int sid, TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req = defaultReq("DishBook/GetShopDishList");
		try {
			JSONStringer stringer = new JSONStringer().object();
			stringer.key("token").value(getToken());
			// Page 1 with 10000 rows fetches the whole menu in one call.
			stringer.key("page").value(1);
			stringer.key("rows").value(10000);
			stringer.key("branch_id").value(sid);
			stringer.endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
			//do nothing
		} 
		WowRsp rsp = doDefaultTransfer(req, indicator); 
		if (rsp.status() == 0) {
			JSONObject array_obj = rsp.tryGetData(JSONObject.class);
			JSONArray array;
			if (array_obj == null) {
				array = new JSONArray();
			} else {
				array = array_obj.optJSONArray("rows");
			}
			if (array == null)
				array = new JSONArray();
			// Dishes reuse FoodTypeItem: tid holds the dish's type id and id holds the dish id.
			ArrayList<FoodTypeItem> tips = new ArrayList<FoodTypeItem>(array.length());
			for (int i = 0; i < array.length(); ++i) {
				try {
					JSONObject object = array.getJSONObject(i);
					FoodTypeItem tip = new FoodTypeItem();
					tip.name = object.getString("name_full");
					tip.tid = object.optInt("type_id");
					tip.id = object.optInt("id");
					tip.logo = object.optString("logo");
					tip.price = object.optDouble("price");
					tip.count = object.optInt("number");
					tip.type_name = object.optString("type_name"); 
					tips.add(tip);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			rsp.setData(tips);
		}
		return rsp;
	}
	//点菜获取好菜以后 添加到购车，返回值status，msg有用
	public WowRsp addCar(int sid,int dishid,int num, TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req = defaultReq("DishBook/SaveShoppingCart");
		try {
			JSONStringer stringer = new JSONStringer().object();
			stringer.key("token").value(getToken());
			stringer.key("dish_id").value(dishid);
			// num is sent as a string while dish_id and branch_id go as numbers.
			stringer.key("num").value(String.valueOf(num));
			stringer.key("branch_id").value(sid);
			stringer.endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
			//do nothing
		}
		WowRsp rsp = doDefaultTransfer(req, indicator); 
		predoResponse(rsp);
		// The response is returned without parsing; callers read its status and message.
		return rsp;
	}
	//获取在该门店的卡信息
	public WowRsp getCard(int sid,double total, TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req = defaultReq("DishBook/GetMyCardRest");
		try {
			JSONStringer stringer = new JSONStringer().object();
			stringer.key("token").value(getToken());
			// The amount is sent as text from Double, e.g. 12.5 becomes "12.5".
			stringer.key("need_price").value(String.valueOf(total)); //remain money which want to pay
			stringer.key("branch_id").value(sid);
			stringer.endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
			//do nothing
		}
		WowRsp rsp = doDefaultTransfer(req, indicator); 
		predoResponse(rsp);
		if (rsp.status() == 0) {
			CardItem card_item = new CardItem();
			JSONObject array = rsp.tryGetData(JSONObject.class);
			card_item.id = array.optInt("card_id");
			card_item.card_last_times = array.optString("card_last_times");
			// A JSON null comes back from optString as the text "null", and is shown as zero times
			// left.
			if(card_item.card_last_times.equals("null"))
				card_item.card_last_times="0";
			card_item.status= array.optInt("card_status");
			rsp.setData(card_item);
		}
		return rsp;
	}
}
