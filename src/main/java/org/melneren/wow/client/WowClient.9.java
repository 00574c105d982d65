package org.melneren.wow.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;

import com.alipay.sdk.app.PayTask;

import galvorix.magi.network.http.FileItem;
import galvorix.magi.network.http.HttpParamReq;
import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.network.http.HttpTransfer;
import galvorix.magi.task.TaskIndicator;
import galvorix.magi.utils.DataWithCode;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Each call wraps its arguments in one JSON object sent as the "params" request field. On status 0
 * some calls replace the response data with a parsed object.
 */
public class WowClient extends HttpTransfer
{
    private ClientInfoDB infoDB;
    private Context context;

	/**
	 * Returns the order id string as data on status 0, or null data when the server sent no
	 * object.
	 */
	public WowRsp padPhoneMoney(String coupon_id, String womi, String num, String mobile) throws HttpTransException, JSONException
	{

		HttpParamReq req = defaultReq("Order/order_step_1");

		try
		{
			JSONStringer s = new JSONStringer().object();
			s.key("token").value(getToken());
			s.key("coupon_id").value(coupon_id);
			s.key("use_womi").value(womi);
			s.key("buy_number").value(num);
			s.key("online_account").value(mobile);

			req.addParameter("params", s.endObject().toString());
		}
		catch(JSONException e)
		{
			Log.i("**********************************",e.toString());
		}

		WowRsp rsp = doDefaultTransfer(req, null);

		predoResponse(rsp);

		if(rsp.status() == 0)
		{
			JSONObject result = rsp.tryGetData(JSONObject.class);

			if(result != null) rsp.setData(result.optString("order_id"));
			else rsp.setData(null);
		}
		return rsp;
	}

	public WowRsp newpadPhoneMoney(String price,String mobile,int type) throws HttpTransException, JSONException
	{

		HttpParamReq req = defaultReq("MobileOnlinePay/order");

		try
		{
			JSONStringer s = new JSONStringer().object();
			s.key("token").value(getToken());
			s.key("price").value(price);
			s.key("pay_type").value(type);
			s.key("mobile").value(mobile);

			req.addParameter("params", s.endObject().toString());
		}
		catch(JSONException e)
		{
			Log.i("**********************************",e.toString());
		}

		WowRsp rsp = doDefaultTransfer(req, null);

		predoResponse(rsp);

		return rsp;
	}

	public WowRsp getOrderinfo(String order_id,TaskIndicator indicator) throws HttpTransException 
	{

		HttpParamReq req = defaultReq("Order/order_step_2_ping");
		try
		{
			JSONStringer s = new JSONStringer().object();
			s.key("token").value(getToken());
			s.key("order_id").value(order_id).endObject();
			req.addParameter("params", s.toString());
		}
		catch(JSONException e)
		{
		}
		WowRsp rsp = doDefaultTransfer(req, indicator);

		predoResponse(rsp);

		return rsp;
	}

	public WowRsp getCardOrderinfo(String order_id,TaskIndicator indicator) throws HttpTransException 
	{

		HttpParamReq req = defaultReq("Card/AucthGetOrderData");
		try
		{
			JSONStringer s = new JSONStringer().object();
			s.key("token").value(getToken());
			s.key("order_id").value(order_id).endObject();
			req.addParameter("params", s.toString());
		}
		catch(JSONException e)
		{
		}
		WowRsp rsp = doDefaultTransfer(req, indicator);

		predoResponse(rsp);

		return rsp;
	}

	public WowRsp getWomiOrderinfo(String order_id,TaskIndicator indicator) throws HttpTransException 
	{

		HttpParamReq req = defaultReq("WomiPay/pay");
		try
		{
			JSONStringer s = new JSONStringer().object();
			s.key("token").value(getToken());
			s.key("order_id").value(order_id).endObject();
			req.addParameter("params", s.toString());
		}
		catch(JSONException e)
		{
		}
		WowRsp rsp = doDefaultTransfer(req, indicator);

		predoResponse(rsp);

		return rsp;
	}

	
	public WowRsp getPhoneOrderinfo(String order_id,TaskIndicator indicator) throws HttpTransException 
	{

		HttpParamReq req = defaultReq("MobileOnlinePay/pay");
		try
		{
			JSONStringer s = new JSONStringer().object();
			s.key("token").value(getToken());
			s.key("order_id").value(order_id).endObject();
			req.addParameter("params", s.toString());
		}
		catch(JSONException e)
		{
		}
		WowRsp rsp = doDefaultTransfer(req, indicator);

		predoResponse(rsp);

		return rsp;
	}


	public WowRsp ReturnApply(String UserCouponID) throws HttpTransException 
	{
		HttpParamReq req = defaultReq("Order/refundApp");
		try
		{
			JSONStringer s = new JSONStringer().object();
			s.key("token").value(getToken());
			s.key("canRefundMore").value(1L);
			s.key("UserCouponID").value(UserCouponID).endObject();
			req.addParameter("params", s.toString());
		}
		catch(JSONException e)
		{
		}
		WowRsp rsp = doDefaultTransfer(req, null);

		predoResponse(rsp);

		return rsp;
	}

	public WowRsp DeleteMessage(String ids, int notReadCount, int isall,int type, TaskIndicator indicator) throws HttpTransException
	{

		HttpParamReq req = defaultReq("User/DeleteMessge");
		// The user is read before the request, so the later decrement applies to the user who was
		// logged in when the delete was sent.
		UserInfo ui = getLoginUser();

		try
		{
			JSONStringer s = new JSONStringer().object();
			s.key("token").value(getToken());
			s.key("is_all").value(isall);
			s.key("type").value(type);
			s.key("ids").value(ids).endObject();
			req.addParameter("params", s.toString());
		}
		catch(JSONException e)
		{
		}
		WowRsp rsp = doDefaultTransfer(req, indicator);

		predoResponse(rsp);

		// Lower the local unread count and let listeners know the user info changed
		if(notReadCount > 0 && rsp.status() == 0 && ui != null){
			ui.message_notread -= notReadCount;
			// Clamp so a count larger than the local one cannot go negative, e.g. 3 unread minus 5
			// gives 0.
			if(ui.message_notread < 0) ui.message_notread = 0;
			context.sendBroadcast(new Intent("action.org.melneren.wow.client.userInfoChanged"));

		}
		return rsp;
	}

	public WowRsp DownloadGameWomi(int id, TaskIndicator indicator) throws HttpTransException
	{
		HttpParamReq req = defaultReq("Game/DownloadGameWomi");
		try
		{
			JSONStringer s = new JSONStringer().object();
			s.key("token").value(getToken());
			s.key("gid").value(id);
			s.key("order_id").value(id).endObject();
			req.addParameter("params", s.toString());
		}
		catch(JSONException e)
		{
		}
		WowRsp rsp = doDefaultTransfer(req, indicator);


		return rsp;
	}

	public WowRsp DeleteOrder(String id, TaskIndicator indicator) throws HttpTransException
	{
		HttpParamReq req = defaultReq("Order/close_order_v1_5");
		try
		{
			JSONStringer s = new JSONStringer().object();
			s.key("token").value(getToken());
			s.key("order_id").value(id).endObject();
			req.addParameter("params", s.toString());
		}
		catch(JSONException e)
		{
		}
		WowRsp rsp = doDefaultTransfer(req, indicator);

		return rsp;
	}

	public WowRsp GetUnuseCouponDetail(String ucid,
			TaskIndicator indicator) throws HttpTransException 
	{
		HttpParamReq req = defaultReq("Order/order_v2_2_detail");
		try
		{
			JSONStringer s = new JSONStringer().object();
			s.key("token").value(getToken());
			s.key("user_coupon_id").value(ucid).endObject();
			req.addParameter("params", s.toString());
		}
		catch(JSONException e)
		{
		}
		WowRsp rsp = doDefaultTransfer(req, indicator);

		predoResponse(rsp);

		// A status 0 response must carry an object with a coupon_detail object. Both are read
		// without null checks.
		if(rsp.status() == 0)
		{
			UnuseCouponDetail ucd = new UnuseCouponDetail();

			final JSONObject json = rsp.tryGetData(JSONObject.class);

			ucd.status = json.optInt("status");
			ucd.status_name = json.optString("status_name");
			// Only the value 1 counts as true. A missing field or any other number gives false.
			ucd.canreturn = json.optInt("canrefund", 0) == 1;
			ucd.canuse = json.optInt("can_use", 0) == 1;
			// -1 marks a response without can_use_time.
			ucd.canusetime = json.optLong("can_use_time", -1);
			ucd.canselfcheck = json.optInt("is_can_self_check", 0) == 1;
			ucd.lastusetime = json.optString("last_use_times");
			JSONObject cd = json.optJSONObject("coupon_detail");

			CouponItem ci = new CouponItem();
			ci.id = cd.optInt("id");
			ci.name_full = cd.optString("name_full");
			ci.womi = cd.optInt("womi");
			ci.listinfo = cd.optString("list_simple_info");
			ci.logo = cd.optString("logo");
			ci.info = cd.optString("expira");

			ucd.coupon = ci;

			JSONArray qs = json.optJSONArray("qrcode");
			// The list is never null. It is empty when the response has no qrcode array, and each
			// code is wrapped with code 0.
			ucd.qrcodelist = new ArrayList<DataWithCode>();

			if(qs != null)
			{
				for(int i = 0; i < qs.length(); ++i)
				{
					String qrcode = qs.optString(i);
					DataWithCode qi = new DataWithCode(0, qrcode);
					ucd.qrcodelist.add(qi);
				}
			}
			rsp.setData(ucd);
		}

		return rsp;
	}

	public WowRsp GetOrderQrcodes(String orderid,
			TaskIndicator indicator) throws HttpTransException 
	{
		HttpParamReq req = defaultReq("Order/GetUserCouponIdByOrderID");
		try
		{
			JSONStringer s = new JSONStringer().object();
			s.key("token").value(getToken());
			s.key("order_id").value(orderid).endObject();
			req.addParameter("params", s.toString());
		}
		catch(JSONException e)
		{
		}
		WowRsp rsp = doDefaultTransfer(req, indicator);

		predoResponse(rsp);

		return rsp;
	}

	public WowRsp GetWomiQrcodeDetail(String ucid,String qrcode,
			TaskIndicator indicator) throws HttpTransException 
	{
		HttpParamReq req = defaultReq("Order/GetCouponListByScanBranchQrcode");
		try
		{
			JSONStringer s = new JSONStringer().object();
			s.key("token").value(getToken());
			s.key("qrcode").value(qrcode);
			s.key("user_coupon_id").value(ucid).endObject();
			req.addParameter("params", s.toString());
		}
		catch(JSONException e)
		{
		}
		WowRsp rsp = doDefaultTransfer(req, indicator);

		predoResponse(rsp);

		if(rsp.status() == 0)
		{
			UnuseCouponDetail ucd = new UnuseCouponDetail();

			final JSONObject json = rsp.tryGetData(JSONObject.class);

			// This reuses UnuseCouponDetail, with status and status_name holding the branch id and
			// branch name instead.
			ucd.status = json.optInt("branch_id");
			ucd.status_name = json.optString("branch_name");
			
			// This endpoint names the key couponDetail, not coupon_detail as in
			// GetUnuseCouponDetail.
			JSONObject cd = json.optJSONObject("couponDetail");

			CouponItem ci = new CouponItem();
			ci.id = cd.optInt("id");
			ci.name_full = cd.optString("name_full");
			ci.womi = cd.optInt("womi");
			ci.listinfo = cd.optString("list_simple_info");
			ci.logo = cd.optString("logo");
			ci.info = cd.optString("expira");

			ucd.coupon = ci;

			JSONArray qs = json.optJSONArray("qrcode");
			ucd.qrcodelist = new ArrayList<DataWithCode>();

			if(qs != null)
			{
				for(int i = 0; i < qs.length(); ++i)
				{
					String strqrcode = qs.optString(i);
					DataWithCode qi = new DataWithCode(0, strqrcode);
					ucd.qrcodelist.add(qi);
				}
			}
			rsp.setData(ucd);
		}
		
		return rsp;
	}

	public WowRsp GetBranchNameByCode(String qrcode,
			TaskIndicator indicator) throws HttpTransException 
	{
		HttpParamReq req = defaultReq("Card/GetBranchNameByQrcode");
		try
		{
			JSONStringer s = new JSONStringer().object();
			s.key("qrcode").value(qrcode).endObject();
			req.addParameter("params", s.toString());
		}
		catch(JSONException e)
		{
		}
		WowRsp rsp = doDefaultTransfer(req, indicator);

		predoResponse(rsp);

		if(rsp.status() == 0)
		{
			// Only the id and full name are read into the ShopItem. Other fields keep their
			// defaults.
			ShopItem item = new ShopItem();
			final JSONObject json = rsp.tryGetData(JSONObject.class);
			item.shop_id = json.optInt("id");
			item.name_full = json.optString("name_full");
			rsp.setData(item);
		}
		return rsp;
	}

	public WowRsp AuthPay(int bid, int cardid, String price,TaskIndicator indicator) throws HttpTransException 
	{
				HttpParamReq req = defaultReq("Card/AuthPay");
				try
				{
					JSONStringer s = new JSONStringer().object();
					s.key("token").value(getToken());
					s.key("card_id").value(cardid);
					s.key("branch_id").value(bid);
					s.key("price").value(price).endObject();
					req.addParameter("params", s.toString());
				}
				catch(JSONException e)
				{
				}
				WowRsp rsp = doDefaultTransfer(req, indicator);

				predoResponse(rsp);

				if(rsp.status() == 0)
				{
					// On status 0 the data is replaced by a CardOrderItem built from the payment
					// result.
					CardOrderItem item = new CardOrderItem();
					final JSONObject json = rsp.tryGetData(JSONObject.class);
					item.branch_name = json.optString("branch_name");
					item.price = json.optString("price");
					item.pay_time = json.optString("pay_time");
					item.pay_type = json.optString("pay_type");
					item.branch_id = json.optInt("branch_id");
					item.card_id = json.optInt("card_id");
					rsp.setData(item);
				}
				return rsp;
	}

	public WowRsp AuthValidateCode(int bid, String qrcode,TaskIndicator indicator) throws HttpTransException 
	{
		HttpParamReq req = defaultReq("Order/AuthValidateCode");
		try
		{
			JSONStringer s = new JSONStringer().object();
			s.key("token").value(getToken());
			s.key("qrcode").value(qrcode);
			s.key("from").value("app");
			s.key("branch_id").value(bid).endObject();
			req.addParameter("params", s.toString());
		}
		catch(JSONException e)
		{
		}
		WowRsp rsp = doDefaultTransfer(req, indicator);

		predoResponse(rsp);

		return rsp;
	}

	public WowRsp ShareCoupon(String id, TaskIndicator indicator) throws HttpTransException 
	{
		HttpParamReq req = defaultReq("Shop/ShareCoupon");
		try
		{
			JSONStringer s = new JSONStringer().object();
			s.key("token").value(tryGetToken());
			s.key("coupon_id").value(id).endObject();
			req.addParameter("params", s.toString());
		}
		catch(JSONException e)
		{
		}
		WowRsp rsp = doDefaultTransfer(req, indicator);

		// User info is refreshed only after a successful share.
		if(rsp.status() == 0) UpdateUserInfo();
		return rsp;
	}
	
	public WowRsp ShareActivity(int id,String type, TaskIndicator indicator) throws HttpTransException 
	{
		HttpParamReq req = defaultReq("Activity/user_share");
		try
		{
			JSONStringer s = new JSONStringer().object();
			s.key("token").value(getToken());
			s.key("act_id").value(id).endObject();
			req.addParameter("params", s.toString());
		}
		catch(JSONException e)
		{
		}
		WowRsp rsp = doDefaultTransfer(req, indicator);

		if(rsp.status() == 0) UpdateUserInfo();
		return rsp;
	}
	
	/**
	 * PayTask.pay returns only when the payment flow ends, so this blocks the calling thread. The
	 * response status is always 0; the real outcome is the code inside the DataWithCode data.
	 */
	public WowRsp aliyPay(Activity act, String pre, String sign)
	{
		PayTask alipay = new PayTask(act);

		// Example: pre "a=1", sign "xyz" gives a=1&sign="xyz"&sign_type="RSA".
		final String orderInfo = pre + "&sign=\"" + sign + '\"'
				+ "&sign_type=\"RSA\"";

		String result = alipay.pay(orderInfo);
		PayResult payresult = new PayResult(result);
		String msg = payresult.getMemo();
		String resultStatus = payresult.getResultStatus();
		WowRsp rsp = new WowRsp(0, msg, null);
		// Result code 0 for status "9000", 1 for "6001", 2 for anything else
		if("9000".equals(resultStatus))
		{
			rsp.setData(DataWithCode.create(0, payresult));
		}else if("6001".equals(resultStatus)){
			rsp.setData(DataWithCode.create(1, payresult));
		}else{
			rsp.setData(DataWithCode.create(2, payresult));
		}
		
		return rsp;
	}


	public WowRsp getShopPhotos(int shopid, TaskIndicator indicator)
			throws HttpTransException {
		HttpParamReq req = defaultReq("Shop/GetAlbum");

		try
		{
			JSONStringer s = new JSONStringer().object();
			s.key("shop_id").value(String.valueOf(shopid));
			s.endObject();
			req.addParameter("params", s.toString());
		}
		catch(JSONException e) { }

		WowRsp rsp = doDefaultTransfer(req, indicator);
		if(rsp.status() == 0)
		{
			final JSONObject json = rsp.tryGetData(JSONObject.class);
			JSONArray arr = json.optJSONArray("rows");
			final ArrayList<String> list = new ArrayList<String>(arr == null ? 0 : arr.length());
			// The list is set as data before it is filled, so a parse error partway leaves the
			// items read so far in the response.
			rsp.setData(list);
			if(arr != null){
				try
				{
					for(int i = 0; i < arr.length(); ++i)
					{
						JSONObject pitem = arr.getJSONObject(i);
						String item = pitem.optString("big_img");
						// Rows without a big_img are skipped, so the list may be shorter than the
						// rows array.
						if(item == null || item.length() <= 0) continue;
						list.add(item);
					}
				}
				catch(JSONException e)
				{
					badResponse(e, req, arr.toString());
				}
			}
		}
		return rsp;
	}

	public String getStartImage()
	{
		return infoDB.getStartImage();
	}

	public String[] getUpdateInfo()
	{
		// Used when the package lookup fails, so getUpdateInfo always gets a version string.
		String ver = "V1.0.0";
		try
		{
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			ver = pi.versionName;
		}
		catch(PackageManager.NameNotFoundException e){ }
		return infoDB.getUpdateInfo(ver);
	}

	public WowRsp getAreaForCity(int cityid, TaskIndicator indicator) throws HttpTransException
	{
		HttpParamReq req = defaultReq("Shop/GetShopAreaByCityid");
		// A negative cityid means the current city. The id is sent as a JSON string, e.g. 12 gives
		// {"cityid":"12"}.
		req.addParameter("params",
				String.format("{\"cityid\":\"%d\"}", cityid < 0 ? getCurrentCityId() : cityid));
		WowRsp rsp = doDefaultTransfer(req, indicator);

		if(rsp.status() == 0)
		{
			JSONArray json = rsp.tryGetData(JSONArray.class);
			try
			{
				// Build the area tree; each area gets an "all" child with its own id
				SparseArray<AreaItem> areas = new SparseArray<AreaItem>();
				AreaItem top = null;
				for(int i = 0; i < json.length(); ++i)
				{
					JSONObject item = json.getJSONObject(i);
					int id = item.getInt("id");
					AreaItem ai = new AreaItem(id, item.getString("name_full"));
					areas.append(id, ai);
					// The "all" entry reuses the area's own id and is added before any real child,
					// so it is always the first child.
					ai.addChild(new AreaItem(id, "全部"));
					int pid = item.getInt("parent_id");
					// An area with parent_id 0 becomes the root. If several have it, the last one
					// wins. If none has it, the response data is null.
					if(pid != 0)
					{
						// Only areas listed earlier can be found as parents, so the server must
						// list a parent before its children. A child whose parent comes later is
						// silently left out of the tree.
						AreaItem pai = areas.get(pid);
						if(pai != null) pai.addChild(ai);
					}
					else top = ai;
				}

				// trim runs only after the whole array is read, when every area has all its
				// children.
				for(int i = 0; i < areas.size(); ++i)
				{
					AreaItem ai = areas.valueAt(i);
					ai.trim();
				}

				rsp.setData(top);
			}
			catch(JSONException e)
			{
				badResponse(e, req, json.toString());
			}
		}

		return rsp;
	}

	/**
	 * Upload item that encodes a bitmap as the JPEG body of the request, under the fixed file name
	 * HeadPhoto.jpg.
	 */
	private static class PicItem extends FileItem
	{
		private Bitmap mPic;

		public PicItem(Bitmap pic)
		{
			super("HeadPhoto.jpg");
			mPic = pic;
		}

		@Override
		protected void writeBody(OutputStream os, TaskIndicator indicator)
				throws IOException
		{
			// Quality 100 is the highest JPEG setting. A failed compress is turned into an
			// IOException, so the transfer fails instead of sending a partial body.
			if(!mPic.compress(Bitmap.CompressFormat.JPEG, 100, os))
			{
				throw new IOException("write pic data error!");
			}
		}		
	}
}
