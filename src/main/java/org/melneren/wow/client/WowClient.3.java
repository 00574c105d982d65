package org.melneren.wow.client;
import galvorix.magi.network.http.HttpParamReq;
import galvorix.magi.network.http.HttpRequest;
import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.network.http.HttpTransfer;
import galvorix.magi.task.TaskIndicator;
import galvorix.magi.utils.DataWithCode;
import java.util.ArrayList;
import java.util.Date;

import org.melneren.wow.CaptureActivity;
import org.melneren.wow.widget.ShopWithCouponList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Every request sends its arguments as one JSON string under the "params" key. A response is
 * parsed only when status() is 0; otherwise it is returned as received.
 */
public class WowClient extends HttpTransfer {

	private ClientInfoDB infoDB;

	// Concatenates two arrays of JSON objects; yields null if either holds something else.
	public static JSONArray joinJSONArray(JSONArray mData, JSONArray array) {
		// A null first array returns the second as given. A null second array returns the first.
		if (mData != null) {
			if (array == null)
				array = mData;
			else {
				StringBuffer buffer = new StringBuffer();
				try {
					int len, len2, i;
					JSONObject obj;
					len = mData.length();
					for (i = 0; i < len; i++) {
						obj = (JSONObject) mData.get(i);
						if (i == len - 1)
							buffer.append(obj.toString());
						else
							buffer.append(obj.toString()).append(",");
					}
					len2 = array.length();
					// The separator is added only when the second array has elements.
					if (len2 > 0)
						buffer.append(",");
					for (i = 0; i < len2; i++) {
						obj = (JSONObject) array.get(i);
						if (i == len2 - 1)
							buffer.append(obj.toString());
						else
							buffer.append(obj.toString()).append(",");
					}
					// The brackets are added last so the loops above only have to handle commas
					// between elements.
					buffer.insert(0, "[").append("]");
					array = new JSONArray(buffer.toString());
				} catch (Exception e) {
					// Any failure, including a non-object element, yields null rather than a
					// partly joined array.
					array = null;
				}
			}
		}
		return array;
	}

	private WowRsp getMyGiftCoupon(HttpRequest req, TaskIndicator indicator)
			throws HttpTransException {
		WowRsp rsp;
		JSONObject json;
		JSONArray array;
		ArrayList<CouponItem> items;
		int count;

		rsp = doDefaultTransfer(req, indicator);
		if (rsp.status() == 0) {
			json = rsp.tryGetData(JSONObject.class);
			array = json.optJSONArray("rows");
			if (array == null)
				items = new ArrayList<CouponItem>(0);
			else
				items = toGiftCouponItemList(req, array);
			// A missing total becomes Integer.MAX_VALUE rather than 0, so the count never says the
			// list is complete. Missing rows give an empty list, not null.
			count = json.optInt("total", Integer.MAX_VALUE);
			rsp.setData(DataWithCode.create(count, items));
		}

		return rsp;
	}

	private WowRsp getNewCoupon(HttpRequest req, TaskIndicator indicator)
			throws HttpTransException {
		WowRsp rsp;
		JSONObject json;
		JSONArray array;
		ArrayList<CouponItem> items;
		int count;

		rsp = doDefaultTransfer(req, indicator);
		// data is set only on success. Failed responses keep whatever doDefaultTransfer left
		// there.
		if (rsp.status() == 0) {
			json = rsp.tryGetData(JSONObject.class);
			array = json.optJSONArray("rows");
			if (array == null)
				items = new ArrayList<CouponItem>(0);
			else
				items = toCouponItemList(req, array);
			count = json.optInt("total", Integer.MAX_VALUE);
			rsp.setData(DataWithCode.create(count, items));
		}

		return rsp;
	}

	private WowRsp getNewPrize(HttpRequest req, TaskIndicator indicator)
			throws HttpTransException {
		WowRsp rsp;
		JSONObject json;
		JSONArray array;
		ArrayList<PrizeCouponItem> items;
		int count;
		String needwomi;
		long allwomi;

		rsp = doDefaultTransfer(req, indicator);
		// On success the raw data is replaced by a count and a list of prize items built with
		// needwomi and allwomi.
		if (rsp.status() == 0) {
			json = rsp.tryGetData(JSONObject.class);
			allwomi = 0;
			needwomi = "0";
			// needWomi is read before json is replaced by the nested "list" object. If "list" is
			// missing, json stays the top-level object, allwomi stays 0, and rows and total are
			// read from the top level.
			try {
				// optString gives an empty string, not "0", when needWomi is absent.
				needwomi = json.optString("needWomi");
				json = json.getJSONObject("list");
				allwomi = json.optLong("total_womi");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			array = json.optJSONArray("rows");
			if (array == null)
				items = new ArrayList<PrizeCouponItem>(0);
			else
				items = toPrizeItemList(req, array, needwomi, allwomi);
			count = json.optInt("total", Integer.MAX_VALUE);
			rsp.setData(DataWithCode.create(count, items));
		}

		return rsp;
	}

	private WowRsp getNewCouponNearMe(HttpRequest req, TaskIndicator indicator)
			throws HttpTransException {
		WowRsp rsp;
		JSONObject json;
		JSONArray array;
		ArrayList<ShopWithCouponList> items;
		int count;

		rsp = doDefaultTransfer(req, indicator);
		if (rsp.status() == 0) {
			json = rsp.tryGetData(JSONObject.class);
			array = json.optJSONArray("rows");
			if (array == null)
				items = new ArrayList<ShopWithCouponList>(0);
			else
				items = toShopWithCouponLists(req, array);
			count = json.optInt("total", Integer.MAX_VALUE);
			// Rows are grouped per shop, each with its coupons, instead of being a flat coupon
			// list.
			rsp.setData(DataWithCode.create(count, items));
		}

		return rsp;
	}

	public WowRsp getHottestCoupon(TaskIndicator indicator)
			throws HttpTransException {
		HttpParamReq req;
		JSONStringer stringer;

		req = defaultReq("Shop/GetTopCoupon");
		try {
			stringer = new JSONStringer().object();
			stringer.key("cityid").value(String.valueOf(getCurrentCityId()));
			stringer.key("type").value("2").endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
		}
		return getNewCoupon(req, indicator);
	}

	public WowRsp getCHWLCoupon(TaskIndicator indicator)
			throws HttpTransException {
		HttpParamReq req;
		JSONStringer stringer;

		req = defaultReq("Shop/GetCHWLCoupon");
		try {
			stringer = new JSONStringer().object();
			stringer.key("area").value(String.valueOf(getCurrentAreaId()));
			stringer.key("rows").value(5L).endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
		}
		return getNewCoupon(req, indicator);
	}

	public WowRsp getStrangerList(TaskIndicator indicator)
			throws HttpTransException {
		HttpParamReq req;
		JSONStringer stringer;

		req = defaultReq("Employ/CanEmployList");
		try {
			stringer = new JSONStringer().object();
			stringer.key("token").value(getToken()).endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
		}
		// Delegates to the request-taking overload, which parses the response.
		return getStrangerList(req, indicator);
	}

	public WowRsp getRecommendShop(TaskIndicator indicator, int page, int rows)
            throws HttpTransException {
        HttpParamReq req;
        JSONStringer stringer;

        req = defaultReq("Shop/ShopRecommend");
        try {
            double[] location;
			location = getLocation();
			stringer = new JSONStringer().object();
			stringer.key("page").value(page);
			stringer.key("rows").value(rows);
			stringer.key("area_id").value(getCurrentAreaId());
			// getLocation() returns longitude at index 0 and latitude at index 1. Both are sent as
			// strings.
			stringer.key("lon").value(Double.toString(location[0]));
			stringer.key("lat").value(Double.toString(location[1]));
			stringer.endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
		}

        WowRsp rsp = doDefaultTransfer(req, indicator);
        if (rsp.status() == 0) {
            JSONObject json = rsp.tryGetData(JSONObject.class);
            JSONArray array = json.optJSONArray("rows");
            ArrayList<RecommendShopItem> items;
            int count = json.optInt("total", Integer.MAX_VALUE);

            if (array == null){
                items = new ArrayList<>(0);
            }else{
                items = new ArrayList<>(array.length());
                try{
                    for (int i = 0;i<array.length();i++){
                        json = array.getJSONObject(i);
                        RecommendShopItem item = new RecommendShopItem();
                        item.id = json.getInt("id");
                        item.branchId = json.getInt("branch_id");
                        item.name = json.getString("name_full");
                        item.area = json.getString("area_name");
                        item.kind = json.getString("kind_name");
                        item.logo = json.optString("shop_logo");
                        double distance = json.getDouble("distance");
                        // distances under one kilometre are shown in metres
                        if(distance < 1) {
                            // 0.35 km becomes "350.00m". 2.5 km stays "2.50km".
                            distance *= 1000;
                            item.distance = String.format("%.2fm",distance);
                        }else{
                            item.distance = String.format("%.2fkm",distance);
                        }
                        items.add(item);
                    }
                }catch (JSONException e){
                    // json here is the row that failed, not the whole response. If badResponse
                    // returns, the rows parsed before the failure are still delivered with the
                    // count.
                    badResponse(e,req,json.toString());
                }
            }
            rsp.setData(DataWithCode.create(count,items));
        }

        return rsp;

    }

	public WowRsp getLimitCouponList(TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req;
		JSONStringer stringer;

		req = defaultReq("Shop/LimitSeckill");
		try {
			stringer = new JSONStringer().object();
			stringer.key("token").value(tryGetToken());
			stringer.key("area_id").value(Integer.toString(getCurrentAreaId()));
			stringer.endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
		}
		return getLimitCoupon(req, indicator);
	}

	public WowRsp getFriendsList(int page, int rows, TaskIndicator indicator)
			throws HttpTransException {
		HttpParamReq req;
		JSONStringer stringer;

		req = defaultReq("Game/MineFriendList");
		try {
			stringer = new JSONStringer().object();
			stringer.key("page").value(page);
			stringer.key("rows").value(rows);
			stringer.key("token").value(getToken()).endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
		}
		return getNewFriend(req, indicator);
	}

	public WowRsp getRepaymentList(int page, int rows, TaskIndicator indicator)
			throws HttpTransException {
		HttpParamReq req;
		JSONStringer stringer;

		req = defaultReq("Borrow/RepaymentList");
		try {
			stringer = new JSONStringer().object();
			stringer.key("status").value(2L);
			stringer.key("page").value(page);
			stringer.key("rows").value(rows);
			stringer.key("token").value(getToken()).endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
		}
		return getNewRepayment(req, indicator);
	}

	public WowRsp getApplyFriendList(TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req;
		JSONStringer stringer;

		req = defaultReq("Game/ApplyFriendList");
		try {
			stringer = new JSONStringer().object();
			// Always asks for the first page of up to 100 applications. There is no paging.
			stringer.key("page").value(1L);
			stringer.key("rows").value(100L);
			stringer.key("token").value(getToken()).endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
		}
		return getFriendApplyList(req, indicator);
	}

	public WowRsp getBorrowApplyList(int page, int rows, TaskIndicator indicator)
			throws HttpTransException {
		HttpParamReq req;
		JSONStringer stringer;

		req = defaultReq("Borrow/BorrowApplyListByLender");
		try {
			stringer = new JSONStringer().object();
			stringer.key("status").value(1L);
			stringer.key("page").value(page);
			stringer.key("rows").value(rows);
			stringer.key("token").value(getToken()).endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
		}
		return getBorrowApply(req, indicator);
	}

	public WowRsp getBorrowList(int page, int rows, TaskIndicator indicator)
			throws HttpTransException {
		HttpParamReq req;
		JSONStringer stringer;

		req = defaultReq("Borrow/BorrowApplyList");
		try {
			stringer = new JSONStringer().object();
			stringer.key("status").value(1L);
			stringer.key("page").value(page);
			stringer.key("rows").value(rows);
			stringer.key("token").value(getToken()).endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
		}
		return getBorrowApply(req, indicator);
	}

	public WowRsp getRefrehList(TaskIndicator indicator)
			throws HttpTransException {
		HttpParamReq req;
		JSONStringer stringer;

		req = defaultReq("Employ/ReflashEmployList");
		try {
			stringer = new JSONStringer().object();
			stringer.key("token").value(getToken()).endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
		}
		return doDefaultTransfer(req, indicator);
	}

	public WowRsp WorkForMe(String uid, TaskIndicator indicator)
			throws HttpTransException {
		HttpParamReq req;
		JSONStringer stringer;

		req = defaultReq("Employ/EmployAction");
		try {
			stringer = new JSONStringer().object();
			stringer.key("hire_uid").value(uid);
			stringer.key("token").value(getToken()).endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
		}
		return doDefaultTransfer(req, indicator);
	}

	public WowRsp Scan(String code, TaskIndicator indicator)
			throws HttpTransException {
		HttpParamReq req;
		JSONStringer stringer;
		JSONArray arr, res;
		JSONObject json;
		ShopWithCouponList data;
		CouponItem citem;
		String type;
		WowRsp rsp;

		req = defaultReq("Scan/Scan");
		try {
			stringer = new JSONStringer().object();
			stringer.key("qrcode").value(code);
			stringer.key("token").value(getToken()).endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
		}
		rsp = doDefaultTransfer(req, indicator);
		// The data is replaced with a ShopWithCouponList even when status is non-zero, so callers
		// always get this type back.
		data = new ShopWithCouponList();
		if (rsp.status() == 0) {
			json = rsp.tryGetData(JSONObject.class);
			type = json.optString("type");
			// optString gives an empty string for a missing type, so no branch matches and only an
			// empty list is returned.
			if (type.equals(CaptureActivity.ExtraManyType)) {
				data.kindtype = CaptureActivity.ExtraManyType;
				arr = json.optJSONArray("data");
				if (arr != null) {
					for (int i = 0; i < arr.length(); i++) {
						// The first element carries the display name as a plain "content" string.
						// Later elements carry "content" arrays of coupons.
						if (i == 0)
							data.name_full = arr.optJSONObject(i)
									.optString("content");
						else {
							res = arr.optJSONObject(i).optJSONArray("content");
							data.couponlist = new ArrayList<>();
							for (int j = 0; j < res.length(); j++) {
								// This reuses json, so the outer response object is no longer
								// reachable after this point. The type was already read above.
								json = res.optJSONObject(j);
								citem = new CouponItem();
								citem.id = json.optInt("coupon_id");
								citem.user_coupon_id = json.optString("id");
								// Only a status of exactly 1 marks the coupon as needing a
								// reservation. A missing status counts as 0.
								citem.needReserve = json
										.optInt("status", 0) == 1;
								citem.name = json.optString("Title");
								citem.listinfo = json.optString("Description");
								citem.logo = json.optString("PicUrl");
								citem.womi = json.optInt("womi");
								citem.info = json.optString("leixing");
								citem.price = (float) json.optDouble("price");
								citem.name_full = json.optString("branch_name");
								citem.branch_id = json.optInt("sort");
								citem.sid = json.optInt("mac_id");
								citem.kindcount = json.optString("type");
								data.couponlist.add(citem);
							}
						}

					}
				}
			} else if (type.equals(CaptureActivity.ExtraNewsType)) {
				data.kindtype = CaptureActivity.ExtraNewsType;
			} else if (type.equals(CaptureActivity.ExtraTextType)) {
				data.kindtype = CaptureActivity.ExtraTextType;
				data.name_full = json.optString("data");
			}
		}
		rsp.setData(data);
		return rsp;
	}

	public WowRsp GetPrizeDetail(String id, TaskIndicator indicator)
			throws HttpTransException {
		HttpParamReq req;
		JSONStringer stringer;

		req = defaultReq("LuckDraw/ActivityGiftDetail");
		try {
			stringer = new JSONStringer().object();
			stringer.key("coupon_id").value(id).endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
		}
		return doDefaultTransfer(req, indicator);
	}

	/**
	 * Returns the object still open so callers can append more keys; every caller must call
	 * endObject() before toString(). Type 1 adds zero_buy, 2 is_hot, 3 is_love; any other type
	 * adds no flag.
	 */
	private JSONStringer couponStringer(GetCouponParams params)
			throws JSONException {
		JSONStringer stringer = new JSONStringer().object();

		double[] location;
		location = getLocation();
		switch (params.getType()) {
		case 1:
			stringer.key("zero_buy").value("1");
			break;
		case 2:
			stringer.key("is_hot").value("1");
			break;
		case 3:
			stringer.key("is_love").value("1");
			break;
		default:
			break;
		}
		stringer.key("lon").value(Double.toString(location[0]));
		stringer.key("lat").value(Double.toString(location[1]));
		stringer.key("kind_id").value(String.valueOf(params.getKind()));
		// An area of 0 means the caller chose none, so the current area is used.
		int area = params.getArea();
		if (area == 0)
			area = getCurrentAreaId();
		stringer.key("area_id").value(String.valueOf(area));
		stringer.key("womi_range").value("0");
		stringer.key("order").value(params.getOrder());
		stringer.key("page").value(params.getPage());
		stringer.key("rows").value(params.getRows());
		stringer.key("token").value(tryGetToken());
		return stringer;
	}

	public WowRsp getCouponList(GetCouponParams params, TaskIndicator indicator)
			throws HttpTransException {
		HttpParamReq req;
		JSONStringer stringer;

		req = defaultReq("Shop/GetCouponList");
		try {
			stringer = couponStringer(params);
			stringer.endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
		}
		return getNewCoupon(req, indicator);
	}

	public WowRsp getCouponListNearMe(GetCouponParams params,
									  TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req;
		JSONStringer stringer;

		req = defaultReq("Shop/GetCouponNearList");
		try {
			stringer = new JSONStringer().object();
			double[] location;
			location = getLocation();
			stringer.key("lon").value(Double.toString(location[0]));
			stringer.key("lat").value(Double.toString(location[1]));
			stringer.key("kind_id").value(String.valueOf(params.getKind()));
			// The same area fallback as couponStringer, but without the flag, womi_range and order
			// keys.
			int area = params.getArea();
			if (area == 0)
				area = getCurrentAreaId();
			stringer.key("area_id").value(String.valueOf(area));
			stringer.key("page").value(params.getPage());
			stringer.key("rows").value(params.getRows());
			stringer.key("token").value(tryGetToken()).endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
		}
		return getNewCouponNearMe(req, indicator);
	}

	public WowRsp getPrizeList(int page, int rows, TaskIndicator indicator)
			throws HttpTransException {
		HttpParamReq req;
		JSONStringer stringer;

		req = defaultReq("LuckDraw/ActivityGiftList");
		try {
			stringer = new JSONStringer().object();
			stringer.key("token").value(getToken());
			stringer.key("page").value(page);
			stringer.key("rows").value(rows).endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
		}
		return getNewPrize(req, indicator);
	}

	public WowRsp getMyGiftList(int page, int rows, TaskIndicator indicator)
			throws HttpTransException {
		HttpParamReq req;
		JSONStringer stringer;

		req = defaultReq("User/UserActivityGiftList");
		try {
			stringer = new JSONStringer().object();
			stringer.key("token").value(getToken());
			stringer.key("page").value(page);
			stringer.key("rows").value(rows).endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
		}
		return getMyGiftCoupon(req, indicator);
	}

	public WowRsp DrawAction(TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req;
		JSONStringer stringer;

		req = defaultReq("LuckDraw/DrawAction");
		try {
			stringer = new JSONStringer().object();
			stringer.key("token").value(getToken()).endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
		}
		return doDefaultTransfer(req, indicator);
	}

	public boolean addSearchHistory(String keyword) {
		return infoDB.updateSearchHistory(keyword);
	}

	public WowRsp searchCoupon(GetCouponParams params, String keyword,
			SearchType type, TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req;
		JSONStringer stringer;

		req = defaultReq("Shop/GetCouponList");
		try {
			stringer = couponStringer(params);
			// keyword and type are appended to the still-open object from couponStringer.
			// endObject() closes it here.
			stringer.key("keyword").value(keyword);
			stringer.key("type").value(type.value()).endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
		}
		return getNewCoupon(req, indicator);
	}

	private BranchItem toBranchItem(JSONObject json) throws JSONException {
		BranchItem item = new BranchItem();
		item.id = json.optInt("id");
		item.name = json.optString("name_full");
		item.kindId = json.optInt("kind_id");
		item.address = json.optString("address");
		item.phone = json.optString("phone");
		// Missing or non-numeric coordinates raise NumberFormatException rather than
		// JSONException.
		item.longitude = Double.valueOf(json.optString("lon"));
		item.latitude = Double.valueOf(json.optString("lat"));
		item.logo = json.optString("logo");
		return item;
	}

	private ArrayList<CommentItem> toCommentItemList(JSONArray rows)
			throws JSONException {
		ArrayList<CommentItem> items;

		if (rows == null)
			items = new ArrayList<CommentItem>(0);
		else {
			items = new ArrayList<CommentItem>(rows.length());
			for (int i = 0; i < rows.length(); ++i) {
				JSONObject json = rows.optJSONObject(i);
				if (json != null) {
					CommentItem item;

					try {
						item = new CommentItem();
						// id, uid and score are required. One bad row throws and discards the
						// whole list. Entries that are not objects are skipped.
						item.id = json.getInt("id");
						item.userId = json.getInt("uid");
						item.nickName = json.optString("user_nick");
						// face is null rather than an empty string when absent, unlike the other
						// text fields.
						item.face = json.optString("face", null);
						item.content = json.optString("content");
						item.score = json.getInt("score");
						item.lev = json.optInt("lev");

						// add_time is in seconds. For example, 1500000000 becomes 1500000000000
						// ms. The product is computed in long because time is long. Zero, negative
						// or missing values leave publishTime unset.
						long time = json.optLong("add_time", -1);
						if (time > 0)
							item.publishTime = new Date(1000 * time);

						items.add(item);
					} catch (JSONException e) {
						throw e;
					}
				}
			}
		}

		return items;
	}
}
