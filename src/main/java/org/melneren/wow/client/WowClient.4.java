package org.melneren.wow.client;
import galvorix.magi.network.http.HttpParamReq;
import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.network.http.HttpTransfer;
import galvorix.magi.task.TaskIndicator;
import galvorix.magi.utils.DataWithCode;
import java.util.ArrayList;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class WowClient extends HttpTransfer {

	/**
	 * Error code that getToken puts on its exception, so callers can tell a missing login from
	 * other transfer errors.
	 */
	public static final int RequestNeedLogin = HttpTransException.createCustomErrorCode();

	////////////////////////////////////////////////////////////////////////////////
	/**
	 * 解析评论列表
	 */
	private ArrayList<ShopCommentItem> toShopCommentItemList(JSONArray rows) throws JSONException {
		ArrayList<ShopCommentItem> clist;
		if(rows == null){
			clist = new ArrayList<ShopCommentItem>(0);
		}
		else{
			clist = new ArrayList<ShopCommentItem>(rows.length());
			for(int i = 0; i < rows.length(); ++i){
				JSONObject ro = rows.optJSONObject(i);
				if(ro != null){
					try{
						ShopCommentItem comment = new ShopCommentItem();
						comment.id = ro.getInt("id");
						comment.comment_name = ro.optString("comment_name");
						// The null default keeps an absent coupon name null rather than an empty
						// string.
						comment.coupon_name = ro.optString("coupon_name",null);
						comment.content = ro.optString("content");
						comment.score = ro.getInt("score");
						long secs = ro.optLong("add_time",-1);
						comment.lev  = ro.optInt("comment_level");
						if(secs > 0){
							// add_time is in seconds and Date takes milliseconds; 1000L keeps the
							// product a long, so 1500000000 becomes 1500000000000 ms. A missing or
							// non-positive value leaves add_time unassigned.
							comment.add_time = new Date(secs*1000L);
						}
						clist.add(comment);
					} catch(JSONException e){
						// The exception is rethrown, so one row missing id or score aborts the
						// whole list. Entries that are not objects are skipped without error.
						throw  e;
					}
				}
			}
		}
		return clist;
	}

	/**
	 * A null array gives an empty list; each object row goes through toCouponItem.
	 */
	private ArrayList<CouponItem> toCouponItemList(JSONArray rows) throws JSONException {
		ArrayList<CouponItem> clist;
		if(rows == null){
			clist = new ArrayList<CouponItem>(0);
		}
		else{
			clist = new ArrayList<CouponItem>(rows.length());
			for(int i = 0; i < rows.length(); ++i){
				JSONObject ro = rows.optJSONObject(i);
				if(ro != null){
					try{
						CouponItem base = new CouponItem();
						base =toCouponItem(ro);

						clist.add(base);
					} catch(JSONException e){
						throw  e;
					}
				}
			}
		}
		return clist;
	}

	////////////////////////////////////////////////////////////////////////////////
	public WowRsp getCouponInfo(int couponId,int is_ad, int mId, int sort_num,String type32,TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req = defaultReq("Shop/GetCouponInfo");
		try{
			JSONStringer js = new JSONStringer().object();
			js.key("token").value(tryGetToken());
			js.key("coupon_id").value(couponId);
			// The four ad keys are sent only when is_ad is exactly 1; any other value omits all of
			// them.
			if (is_ad == 1)
			{
				js.key("is_ad").value(1);
				js.key("sort").value(sort_num);
				js.key("mac_id").value(mId);
				js.key("type").value(type32);
			}
			// loc[0] is sent as lon and loc[1] as lat, both as strings.
			double[] loc =  getLocation();
			js.key("lon").value(Double.toString(loc[0]) );
			js.key("lat").value(Double.toString(loc[1]) );
			js.endObject();
			req.addParameter("params", js.toString());
		}
		catch(JSONException e){
		}

		WowRsp rsp = doDefaultTransfer(req,indicator);
		predoResponse(rsp);

		if(rsp.status() == 0){
			JSONObject jd = rsp.tryGetData(JSONObject.class);
			JSONObject jo = jd.optJSONObject("coupon");
			CouponDetail detail = new CouponDetail();
			try{
				if(jo != null){
					detail.base = toCouponItem(jo);
					// favorite is required. A getXxx failure anywhere jumps to the catch and skips
					// every later section, but fields already filled stay in detail, which is
					// still set as the data.
					detail.isFavorite = jo.getBoolean("favorite");
					detail.packageInfo = jo.optString("package_info",null);
					detail.detailInfo = jo.optString("details_info",null);
					detail.shopNotice = jo.optString("notice_info",null);
					detail.recommend = jo.optBoolean("recommend");
					long secs = jo.optLong("add_time", -1);
					if(secs > 0){
						detail.addTime = new Date(secs*1000L);
					}
				}
				// jo is reused for each section; each section is read only when its key holds an
				// object.
				jo = jd.optJSONObject("branch");
				//parse branch json object
				if(jo != null){
					detail.branch = toBranchItem(jo);
					// A missing distance is stored as -1.0.
					detail.distance = jo.optDouble("distance",-1.0);
				}
				jo = jd.optJSONObject("shop");
				if(jo != null){
					detail.hqId = jo.getInt("sid");
					detail.hqName = jo.optString("name_full");
					// A missing count defaults to one branch.
					detail.branchCount = jo.optInt("baranch_count",1);

				}

				//parse comments json object
				jo = jd.optJSONObject("comment");
				if(jo != null){
					JSONArray rows = jo.optJSONArray("rows");
					if(rows != null){
						detail.comments = toCommentItemList(rows);
					}
					detail.commentCount = jo.getInt("total");
					// avgscore is narrowed from double to float.
					detail.avgscore = (float)jo.getDouble("avgscore");
				}
			}catch(JSONException e){
				e.printStackTrace();
				badResponse(e, req, jd.toString());
			}
			rsp.setData(detail);
		}
		return rsp;
	}

	public WowRsp getListdetail(String orderid, TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req = defaultReq("Order/order_v2_2_list_detail");
		try{
			JSONStringer js = new JSONStringer().object();
			js.key("token").value(tryGetToken());
			js.key("shop_id").value(orderid);
			js.endObject();
			req.addParameter("params", js.toString());
		}
		catch(JSONException e){
		}

		WowRsp rsp = doDefaultTransfer(req,indicator);
		predoResponse(rsp);

		if(rsp.status() == 0){
			JSONArray jd = rsp.tryGetData(JSONArray.class);
			ArrayList<CouponItem> item;
			if (jd!=null ) {
				item = new ArrayList<CouponItem>();
				for (int i = 0; i < jd.length(); i++) {
					JSONObject data = jd.optJSONObject(i);
					CouponItem cp=new CouponItem();
					cp.id=data.optInt("id");
					cp.name = data.optString("name_full");
					cp.expire=data.optInt("expira");
					cp.addtime = data.optInt("add_time");
					cp.user_coupon_id = data.optString("user_coupon_id");
					cp.info = data.optString("expira_day");
					item.add(cp);
					// Every pass sets the same list, so the data ends as the full list once the
					// loop finishes.
					rsp.setData(item);
				}
			}

		}
		return rsp;
	}

	////////////////////////////////////////////////////////////////////////////////

	public WowRsp getUserScore(String shopid, TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req = defaultReq("Score/getUserScore");
		try{
			JSONStringer js = new JSONStringer().object();
			js.key("token").value(tryGetToken());
			js.key("shop_id").value(shopid);
			js.endObject();
			req.addParameter("params", js.toString());
		}
		catch(JSONException e){
		}

		WowRsp rsp = doDefaultTransfer(req,indicator);
		predoResponse(rsp);

		// Any non-zero status returns null instead of the response, so callers must check for null
		// and cannot read the server's error.
		if(rsp.status() != 0){
			rsp = null;

		}
		return rsp;
	}

	public WowRsp ScoreChangeWomi(String shopid, String score, TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req = defaultReq("Score/score2womi");
		try{
			JSONStringer js = new JSONStringer().object();
			js.key("token").value(tryGetToken());
			js.key("shop_id").value(shopid);
			js.key("score").value(score);
			js.endObject();
			req.addParameter("params", js.toString());
		}
		catch(JSONException e){
		}

		WowRsp rsp = doDefaultTransfer(req,indicator);
		predoResponse(rsp);

		// Same rule as getUserScore: any non-zero status gives null.
		if(rsp.status() != 0){
			rsp = null;

		}
		return rsp;
	}


	/////////////////////////////////////////////////////////////////////////////////

	public WowRsp getShopInfo(int bid,TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req = defaultReq("Shop/ShopBranchDetail");
		try{
			JSONStringer js = new JSONStringer().object();
			js.key("token").value(tryGetToken());
			js.key("bid").value(bid);
			js.endObject();
			req.addParameter("params", js.toString());
		}
		catch(JSONException e){
		}

		WowRsp rsp = doDefaultTransfer(req,indicator);
		predoResponse(rsp);

		if(rsp.status() == 0){
			JSONObject jd = rsp.tryGetData(JSONObject.class);
			ShopDetail detail = new ShopDetail();

			try{
				//parse shop object
				detail.isSub=jd.optInt("has_favorite")==0?false:true;//是否收藏
				detail.iscanrechargeself=jd.optInt("is_can_self_recharge");
				// shop_info is required; if it is absent, coupon, comment and branch count are all
				// skipped.
				JSONObject jo = jd.getJSONObject("shop_info");
				if(jo != null){
					detail.base = toShopItem(jo);
					detail.detailImg=jo.optString("shop_img");//店铺图片

				}

				jo = jd.optJSONObject("coupon");
				if(jo != null){
					JSONArray rows = jo .optJSONArray("rows");
					detail.coupons = toCouponItemList(rows);
					detail.couponCount = jo.getInt("total");
				}

				//parse comments json object
				jo = jd.optJSONObject("comment");
				if(jo != null){
					JSONArray rows = jo.optJSONArray("rows");
					if(rows != null){
						detail.comments = toShopCommentItemList(rows);
					}

					detail.commentCount = jo.getInt("count");
					// avg_score is an array and only its first element is read; an empty array
					// throws.
					jo =jo.getJSONArray("avg_score").getJSONObject(0);
					detail.avgscore=(float)jo.optDouble("avg_score",0);
				}
				//分店数量
				jo=jd.getJSONObject("other_shops");
				if(jo!=null)detail.branchCount=jo.getInt("count");
			}
			catch(JSONException e){
				e.printStackTrace();
				badResponse(e,req,jd.toString());
			}

			rsp.setData(detail);
		}
		return rsp;
	}

	public WowRsp getBranchList(int shopId, int page, int rowsPerPage, TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req = defaultReq("Shop/GetBranchList");
		try{
			JSONStringer js = new JSONStringer().object();
			js.key("shop_id").value(shopId);
			js.key("page").value(page);
			js.key("rows").value(rowsPerPage);
			js.endObject();
			req.addParameter("params", js.toString());
		}
		catch(JSONException e){
		}

		WowRsp rsp = doDefaultTransfer(req,indicator);
		if(rsp.status() == 0){

			JSONObject subd = rsp.tryGetData(JSONObject.class);
			try{
				int totalSize = subd.getInt("total");
				JSONArray jb = subd.optJSONArray("rows");
				// Capacity matches the row count; with no rows it is 0.
				ArrayList<BranchItem> items = new ArrayList<BranchItem>(jb == null ? 0 : jb.length());
				if(jb != null){
					for(int i = 0; i < jb.length(); ++i){
						// subd is reused for each row, so on a parse failure the text passed to
						// badResponse is the row that failed, not the whole response.
						subd = jb.getJSONObject(i);
						items.add(toBranchItem(subd));
					}
				}

				rsp.setData(DataWithCode.create(totalSize, items));
			}
			catch(JSONException e){
				e.printStackTrace();
				badResponse(e,req,subd.toString());
			}
		}

		return rsp;
	}

	public WowRsp getCommentList(int couponId, int page, int rowsPerPage, TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req = defaultReq("Shop/GetCommentList");
		try{
			JSONStringer js = new JSONStringer().object();
			js.key("coupon_id").value(couponId);
			js.key("page").value(page);
			js.key("rows").value(rowsPerPage);
			js.endObject();
			req.addParameter("params", js.toString());
		}
		catch(JSONException e){
		}

		WowRsp rsp = doDefaultTransfer(req,indicator);

		if(rsp.status() == 0){
			JSONArray jd = rsp.tryGetData(JSONArray.class);

			try{
				ArrayList<CommentItem> clist = toCommentItemList(jd);

				rsp.setData(new DataWithCode(-1,clist));
			}
			catch(JSONException e){
				e.printStackTrace();
				badResponse(e,req,jd.toString());
			}
		}

		return rsp;
	}

	//card liebiao===Card/GetUserCardList
	public WowRsp getCardList( int page, int rowsPerPage, TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req = defaultReq("Card/GetUserCardList");
		try{
			JSONStringer js = new JSONStringer().object();
			// getToken makes this list require a login; without one it throws before any request.
			js.key("token").value(getToken());
			js.key("page").value(page);
			js.key("rows").value(rowsPerPage);
			js.endObject();
			req.addParameter("params", js.toString());
		}
		catch(JSONException e){
		}

		WowRsp rsp = doDefaultTransfer(req,indicator);

		if(rsp.status() == 0){
			JSONObject all = rsp.tryGetData(JSONObject.class);
			JSONArray jd =null;
			jd=all.optJSONArray("rows");
			try{
				ArrayList<CardItem> clist = new ArrayList<CardItem>();
				if (jd!=null) {
					for(int i=0;i<jd.length();i++) {
						JSONObject o=jd.getJSONObject(i);
						CardItem card=new CardItem();
						card.id=o.optInt("id");
						card.status=o.optInt("status");
						card.card_last_times=o.optString("card_last_times");
						card.shop_id=o.optInt("shop_id");
						card.type=o.optInt("type");
						card.shop_name=o.optString("shop_name");
						card.card_type_name=o.optString("card_type_name");
						// is_can_self_pay is required; if one card lacks it, the whole list fails.
						card.is_can_self_pay=o.getInt("is_can_self_pay");
						card.coupons=new ArrayList<CouponItem>();
						JSONArray coup=o.optJSONArray("branch_list");
						if (coup!=null){

							for(int j=0;j<coup.length();j++) {
								JSONObject m=coup.getJSONObject(j);
								CouponItem coupon =new CouponItem();
								coupon.id=m.optInt("id");
								coupon.name_full=m.optString("name_full");
								coupon.logo=m.optString("logo");

								card.coupons.add(coupon);
							}
						}else {card.coupons=new ArrayList<CouponItem>(0);}

						clist.add(card);

					}
					rsp.setData(new DataWithCode(-1,clist));
				}else {
					clist = new ArrayList<CardItem>(0);
					rsp.setData(new DataWithCode(-1, clist));
				}

			}catch(JSONException e){
				e.printStackTrace();
				badResponse(e,req,jd.toString());
			}
		}
		return rsp;
	}
	//Shop/ShopBranchComment
	public WowRsp getShopCommentList(int bid, int page, int rowsPerPage, TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req = defaultReq("Shop/ShopBranchComment");
		try{
			JSONStringer js = new JSONStringer().object();
			js.key("bid").value(bid);
			js.key("page").value(page);
			js.key("rows").value(rowsPerPage);
			js.endObject();
			req.addParameter("params", js.toString());

		}
		catch(JSONException e){
		}

		WowRsp rsp = doDefaultTransfer(req,indicator);

		if(rsp.status() == 0){
			JSONObject  ja = rsp.tryGetData(JSONObject.class);
			try{
				// rows is required here, unlike the other list readers, which treat a missing
				// array as empty.
				JSONArray jd=ja.getJSONArray("rows");
				ArrayList<ShopCommentItem> clist = toShopCommentItemList(jd);
				// The code is the number of rows on this page, not a server total.
				rsp.setData(new DataWithCode(clist.size(),clist));
			}
			catch(JSONException e){
				badResponse(e, req, ja.toString());
			}
		}

		return rsp;
	}




	/**
	 * Never throws. Without a logged-in user or token it yields "", so endpoints that also serve
	 * anonymous users still get a token key.
	 */
	public String tryGetToken(){

		UserInfo ue = getLoginUser();
		String token=null;
		if(ue != null){
			token = ue.token();
		}

		if(token == null){
			token = "";
		}
		return token;
	}
	/**
	 * Unlike tryGetToken, this requires a login. A user whose token is null is logged out first;
	 * either way the call ends in an exception carrying RequestNeedLogin, before any request is
	 * sent.
	 */
	private String getToken() throws HttpTransException {

		UserInfo ue = getLoginUser();
		if(ue != null){
			String token = ue.token();
			if(token != null)
				return token;
			logout();
		}

		throw new HttpTransException("未登录或登录信息过期，请重新登录", RequestNeedLogin);
	}

	//发表评论
	public WowRsp publishComment(int user_coupon_id, float score, String conteng) throws HttpTransException {
		HttpParamReq req = defaultReq("Shop/SaveComment");
		try{
			JSONStringer js = new JSONStringer().object();
			js.key("token").value(getToken());
			js.key("user_coupon_id").value(user_coupon_id);
			js.key("score").value(score);
			js.key("content").value(conteng);
			js.endObject();
			req.addParameter("params", js.toString());
		}
		catch(JSONException e){
		}

		WowRsp rsp = doDefaultTransfer(req,null);
		predoResponse(rsp);
		return rsp;
	}

	public WowRsp updateDeviceInfo(String iMei, String os, String device, String agent ) throws HttpTransException {

		HttpParamReq req = defaultReq("User/UpdateMobileInfo");
		try{
			JSONStringer js = new JSONStringer().object();
			js.key("token").value(getToken());
			js.key("imei").value(iMei);
			js.key("os").value(os);
			js.key("device").value(device);
			js.key("agent").value(agent);
			js.endObject();
			req.addParameter("params", js.toString());
		}
		catch(JSONException e){
		}

		WowRsp rsp = doDefaultTransfer(req,null);

		predoResponse(rsp);
		return rsp;
	}
	public WowRsp changePassword(String pswd_old,String pswd_new ) throws HttpTransException{
		HttpParamReq req = defaultReq("User/ChangePassword");
		try{
			JSONStringer js = new JSONStringer().object();
			js.key("token").value(getToken());
			// old_password is omitted when null; new_password is always sent.
			if(pswd_old!=null)js.key("old_password").value(pswd_old);
			js.key("new_password").value(pswd_new).endObject();
			req.addParameter("params", js.toString());
		}
		catch(JSONException e){
		}

		WowRsp rsp = doDefaultTransfer(req,null);

		predoResponse(rsp);
		return rsp;
	}
	/////////////////////////////////////////////////////////////////////////////////
	/// 店铺收藏列表
	public WowRsp getShopFavorite( int page, int rowsPerPage, TaskIndicator indicator) throws HttpTransException{
		HttpParamReq req=defaultReq("User/GetMyFavoriteShop");
		// Location is read once, before the params are built.
		double[] loc = getLocation();
		try{
			JSONStringer js=new JSONStringer().object();
			js.key("token").value(getToken());
			js.key("page").value(page);
			js.key("lon").value(Double.toString(loc[0]));
			js.key("lat").value(Double.toString(loc[1]));
			js.key("rows").value(rowsPerPage).endObject();
			req.addParameter("params",js.toString());

		}catch (JSONException ex) {

		}
		WowRsp rsp = doDefaultTransfer(req, indicator);
		predoResponse(rsp);
		if(rsp.status() == 0) {
			JSONObject clist = rsp.tryGetData(JSONObject.class);
			JSONArray rows = clist.optJSONArray("rows");
			// A missing total reads as Integer.MAX_VALUE, not 0.
			int totalsize = clist.optInt("total", Integer.MAX_VALUE);
			ArrayList<RecommendShopItem> citems;
			if(rows == null){
				citems = new ArrayList<RecommendShopItem>(0);
			}else{
				citems=new ArrayList<RecommendShopItem>(rows.length());
				// item starts as the whole response, so a failure on the first row reports the
				// full body; after that it reports the last row read.
				JSONObject item = clist;
				try{
					RecommendShopItem shop;
					for(int i=0;i<rows.length();++i){
						item=rows.getJSONObject(i);
						shop=new RecommendShopItem();
						shop.id=item.getInt("id");
						shop.branchId=item.getInt("branch_id");
						shop.name=item.getString("name_full");
						shop.area=item.getString("area_name");
						shop.kind=item.getString("kind_name");
						shop.logo=item.optString("shop_logo");
						double distance = item.getDouble("distance");
						if(distance < 0)
						{
							distance = distance*1000;
							shop.distance=String.format("%.2fm", distance);
						} else {
							// The value is treated as metres and shown in kilometres with two
							// decimals: 2500 becomes 2.5 and prints as "2.50km".
							distance = distance/1000;
							shop.distance=String.format("%.2fkm", distance);
						}
						citems.add(shop);
					}

				}catch(JSONException e){
					badResponse(e,req,item.toString());
				}
			}
			rsp.setData(DataWithCode.create(totalsize, citems));
		}
		return rsp;
	}

	//我的红枫箱
	/* 收藏-商品列表接口 */
	public WowRsp getFavorite( int page, int rowsPerPage, TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req = defaultReq("User/GetFavorite");
		try{
			JSONStringer js = new JSONStringer().object();
			js.key("token").value(getToken());
			js.key("page").value(page);
			js.key("rows").value(rowsPerPage);
			js.endObject();
			req.addParameter("params", js.toString());
		}
		catch(JSONException e){
		}

		WowRsp rsp = doDefaultTransfer(req,indicator);
		predoResponse(rsp);
		if(rsp.status() == 0){
			JSONObject jd = rsp.tryGetData(JSONObject.class);
			ArrayList<CouponItem> clist;
			JSONArray rows = jd.optJSONArray("rows");
			if(rows == null){
				clist = new ArrayList<CouponItem>(0);
			}
			else{
				clist = toCouponItemList(req, rows);
			}
			// As in getShopFavorite, a missing total reads as Integer.MAX_VALUE.
			rsp.setData(DataWithCode.create(jd.optInt("total",Integer.MAX_VALUE),clist));
		}
		return rsp;
	}

	/**
	 * 商品收藏/取消收藏
	 */
	public WowRsp operFavorite(int couponId, boolean park) throws HttpTransException {
		// park picks the endpoint: true adds the favorite, false removes it.
		HttpParamReq req = defaultReq(park ? "User/SetFavorite" : "User/DelFavorite");
		try{
			JSONStringer js = new JSONStringer().object();
			js.key("token").value(getToken());
			js.key("coupon_id").value(couponId);
			js.endObject();
			req.addParameter("params", js.toString());
		}
		catch(JSONException e){
		}
		WowRsp rsp = doDefaultTransfer(req,null);
		predoResponse(rsp);
		return rsp;
	}

	public WowRsp addShopFavorite(int branch_Id,boolean park)throws HttpTransException{
		// park picks the endpoint: true adds the shop, false removes it.
		HttpParamReq req = defaultReq(park ? "User/AddFavShop" : "User/DelFavShop");
		try{
			JSONStringer js = new JSONStringer().object();
			js.key("token").value(getToken());
			js.key("branch_id").value(branch_Id);
			js.endObject();
			req.addParameter("params", js.toString());
		}
		catch(JSONException e){
		}
		WowRsp rsp = doDefaultTransfer(req,null);
		predoResponse(rsp);
		return rsp;
	}

}
