package org.melneren.wow.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import galvorix.magi.network.http.HttpParamReq;
import galvorix.magi.network.http.HttpRequest;
import galvorix.magi.network.http.HttpResponse;
import galvorix.magi.network.http.HttpStrReader;
import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.network.http.HttpTransfer;
import galvorix.magi.task.TaskIndicator;
import galvorix.magi.utils.DataWithCode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import org.melneren.wow.R;
import org.melneren.wow.toolbox.ImgFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class WowClient extends HttpTransfer {
	private static final String ClientName = "WowClient-Android";
	private static final String APILevel = "AppV21";
	public static final String APIBase = "http://api20.appservice.example",
		APIURL = APIBase + "/index.php?s=" + APILevel + "/",
		BookUrl = "http://web.appservice.example/index.php?s=Reader/Read/bookIndex&token=",
		DrawUrl = APIBase + "/index.php?s="+APILevel+"/Lottery/Lotter&token=",
		JSBUrl = "http://game.appservice.example/webgame/womi_strone/index.html?token=",
		BDXUrl = "http://game.appservice.example/webgame/womi_dice/index.html?token=",
		FeedbackURL = "http://api20.appservice.example/index.php?s=AppV21/Feedbacks&token=";

	public static final String GameBase = "http://game.appservice.example",
		WebBase = "http://web.appservice.example", CouponShareFormat = APIBase + "/?s=Wechat/WeiShop/detail&coupon_id=%d",
		ShopShareFormat = APIBase + "/web-frame/static/business/detail.html?bid=%d";
	
	public static final String ACTION_LOGIN_STATE_CHANGED = "action.org.melneren.wow.client.loginChanged";
	public static final String ACTION_USER_INFO_CHANGED = "action.org.melneren.wow.client.userInfoChanged";
	
	public static final String ExtraKey_IsLogin = "org.melneren.wow.extra.loginFlag";
		
	private static final String Encode = "encode", Params = "params", Status = "status",
		Info = "info", Data = "data";
	private static final String PreClientSetting = "preSetting", KeyDownOnlyInWifi = "KeyDownOnlyInWifi",
		NeedLoginNotify = "未登录或登录信息过期，请重新登录";
	public static final int WomiRMBRate = 1000;
	
	private String clientId;
	private Context context;
	private HttpStrReader strReader;
	private UserInfo user;
	private double longitude, latitude;
	private String cityName;
	private int city, areaId;
	private ClientInfoDB infoDB;
	private boolean shouldDownImg, onlyDownInWifi;
	
	public WowClient(Context context) {
		super(ClientName);
		this.context = context;
		strReader = new HttpStrReader();
		infoDB = new ClientInfoDB(context);
		latitude = longitude = 0;
		shouldDownImg = true;
	}

	public static final int BadRequest = HttpTransException.createCustomErrorCode(),
		FailedResponseCode = HttpTransException.createCustomErrorCode(),
		BadResponse = HttpTransException.createCustomErrorCode(),
		RequestNeedLogin = HttpTransException.createCustomErrorCode();
	@Override
	public void init() {
		super.init();
		city = 1;
		cityName = "苏州";
		areaId = 1000;
		onlyDownInWifi = context.getSharedPreferences(PreClientSetting, Context.MODE_PRIVATE)
				.getBoolean(KeyDownOnlyInWifi, false);
		lifeRate = -1;
		lastRateTime = 0;
		user = infoDB.restoreUser();
		IntentFilter intentFilter = new IntentFilter();  
		intentFilter.addAction("android.net.wifi.STATE_CHANGE");  
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);  
				boolean isWifiConn = networkInfo.isConnected();
				System.out.println("wifi connected:" + isWifiConn);
				shouldDownImg = !onlyDownInWifi || isWifiConn;
			}
		}, intentFilter);
		ImgFactory imgFactory = ImgFactory.create(context);
		imgFactory.configLoadfailImage(R.drawable.img_photo_default);
		imgFactory.configLoadingImage(R.drawable.img_photo_default);
		imgFactory.configRecycleImmediately(true);
		imgFactory.configMemoryCachePercent(0.4f);
	}

	private void broadcastLoginState(boolean login) {
		Intent intent = new Intent(ACTION_LOGIN_STATE_CHANGED);
		intent.putExtra(ExtraKey_IsLogin, login);
		context.sendBroadcast(intent);
	}
	
	public long getCacheSize() {
		ImgFactory imgFactory = ImgFactory.create(context);
		return imgFactory.getFileCacheSize();
	}
	public void clealCache() {
		ImgFactory imgFactory = ImgFactory.create(context);
		imgFactory.clearDiskCache();
	}
	
	public void setOnlyDownInWifi(boolean only) {
		onlyDownInWifi = only;
		SharedPreferences pre = context.getSharedPreferences(PreClientSetting, Context.MODE_PRIVATE);
		pre.edit().putBoolean(KeyDownOnlyInWifi, only).commit();
		
	}
	public boolean canDownloadImage() {
		return shouldDownImg;
	}
	
	public boolean isOnlyDownInWifi() {
		return onlyDownInWifi;
	}

	public synchronized void updateLocation(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}
	public WowRsp setLocation(double longitude, double latitude) throws HttpTransException {
		synchronized (this) {
			this.longitude = longitude;
			this.latitude = latitude;
		}
		HttpParamReq req = defaultReq("User/GetUserCityByCoordinate");
		JSONStringer stringer;
		try {
			stringer = new JSONStringer().object();
			stringer.key("token").value(tryGetToken());
			stringer.key("lon").value(Double.toString(longitude));
			stringer.key("lat").value(Double.toString(latitude));
			stringer.endObject();
			req.addParameter(Params, stringer.toString());
		} catch (JSONException e1) {
		}
		
		WowRsp rsp = doDefaultTransfer(req, null);
		if (rsp.status() == 0) {
			JSONObject json = rsp.tryGetData(JSONObject.class);
			try {
				json = json.getJSONObject("nowcity");
				int city = json.getInt("cityid");
				String cityname = json.getString("cityname");
				int areaId = json.getInt("shop_area_id");
				setCityInfo(city, cityname, areaId);
			} catch (JSONException e) {
				badResponse(e, req, json.toString());
			}
		}
		return rsp;
	}
	public synchronized void setCityInfo(int city, String cityname, int areaId) {
		this.city = city;
		this.cityName = cityname;
		this.areaId = areaId;
	}
	public synchronized String getCurrentCity() {
		return cityName;
	}
	public synchronized int getCurrentCityId() {
		return city;
	}
	public synchronized int getCurrentAreaId() {
		return areaId;
	}
	public synchronized double[] getLocation() {
		return new double[]{longitude, latitude};
	}

	private void badResponse(Exception e, HttpRequest req, String content) throws HttpTransException {
		throw new HttpTransException(e, req.getURL() + ":" + content, BadResponse);
	}
	private WowRsp doDefaultTransfer(HttpRequest req, TaskIndicator idc) throws HttpTransException {
		HttpResponse rsp = doTransfer(req, strReader, idc);
		int code = rsp.getRspCode();
		if (code == 200) {
			if (idc != null && idc.shouldCancel())
				throw HttpTransException.cancelExce();
			String str = rsp.getRspContent(String.class);
			if (str != null && str.startsWith("\uFEFF"))//BOM stripping
				str = str.substring(1);
			try {
				JSONObject json = new JSONObject(str);
				return new WowRsp(json.getInt(Status), json.getString(Info), json.opt(Data));
			} catch (JSONException e) {
				e.printStackTrace();
				badResponse(e, req, str);
			}
		}
		if (code >= 400 && code < 500)
			throw new HttpTransException(req.getURL(), BadRequest);
		throw new HttpTransException(req.getURL() + ">with code:" + code, FailedResponseCode);
	}
	private HttpParamReq defaultReq(String midUrl) {
		HttpParamReq req = new HttpParamReq(APIURL + midUrl);
		req.setRequestMethod("POST");
		req.addParameter(Encode, "0");
		return req;
	}
	
	public WowRsp updateClientInfo() throws HttpTransException {
		if (getLoginUser() != null) try {
			refreshUserInfo();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		HttpParamReq req = defaultReq("Index/CheckVersion");
		JSONStringer stringer;
		try {
			stringer = new JSONStringer().object();
			stringer.key("version").value(infoDB.getVersion()).endObject();
			req.addParameter(Params, stringer.toString());
		} catch (JSONException e1) {
		}
		
		WowRsp rsp = doDefaultTransfer(req, null);
		if (rsp.status() == 0) {
			JSONObject json = rsp.tryGetData(JSONObject.class);
			try {
				infoDB.updateClientBase(json);
				// remember the start-up screen image url
				SharedPreferences preferences = context.getSharedPreferences(
						"imgurltxt",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = preferences.edit();

				String text = json.optString("start_up_screen");
				if (text.startsWith("http:")) {
					edit.putString("imgurl", text);
					edit.commit();
				}
			} catch (JSONException e) {
				badResponse(e, req, json.toString());
			}
		}
		return rsp;
	}

	public static final int TypeAll = 0, TypeUnPay = 1, TypePay = 2, TypeReturn = 3;
	public static final int TypeMyUnused = 2, TypeMyUsed = 3, TypeMyExpired = 3, TypeMyUncomment = 4;

	public static final byte IndexWomi = 0, IndexLife = 1;
	public static final byte IndexNewAPKURL = 0, IndexNewVerName = 1, IndexNewVerDesc = 2;
	private int lifeRate;
	private long lastRateTime;
	
	private WowRsp getAdList(String url, TaskIndicator idc) throws HttpTransException {
		HttpParamReq req = defaultReq(url);
		req.addParameter(Params, String.format("{\"area\":%d}", getCurrentAreaId()));
		WowRsp rsp = doDefaultTransfer(req, idc);
		if (rsp.status() == 0) {
			JSONObject data = rsp.tryGetData(JSONObject.class);
			JSONArray arr = data.optJSONArray("rows");
			ArrayList<AdsItem> items = new ArrayList<AdsItem>(arr == null ? 0 : arr.length());
			JSONObject json = null;
			if (arr != null) for (int i=0, len=arr.length(); i<len; ++i) {
				try {
					json = arr.getJSONObject(i);
					AdsItem item = new AdsItem();
					item.id = json.optString("id");
					item.url = json.optString("url");
					json = json.optJSONObject("App_params");
					if (json != null) {
						item.path = json.optString("path");
						json = json.optJSONObject("query");
						if (json != null) {
							item.query = new HashMap<String, String>();
							for (Iterator<String> keys = json.keys(); keys.hasNext();) {
								String key = keys.next();
								item.query.put(key,	 json.optString(key));
							}
						}
					}
					items.add(item);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			rsp.setData(items);
		}
		return rsp;
	}
	public WowRsp getHomeAd(TaskIndicator idc) throws HttpTransException {
		return getAdList("Index/GetIndexAd", idc);
	}
	
	//exchange coupon
	//params:{token, coupon_id, buy_number}
	public WowRsp exchangeCoupon(CouponItem item, int num) throws HttpTransException {
		HttpParamReq req = defaultReq("User/ExchangeCoupon");
		JSONStringer stringer;
		try {
			stringer = new JSONStringer().object();
			stringer.key("token").value(getToken());
			stringer.key("coupon_id").value(item.id);
			stringer.key("buy_number").value(num).endObject();
			req.addParameter(Params, stringer.toString());
		} catch (JSONException e1) {
		}
		
		WowRsp rsp = doDefaultTransfer(req, null);
		predoResponse(rsp);
		if (rsp.status() == 0) {
			UserInfo user = getLoginUser();
			if (user != null) {
				user.womi -= item.womi * num;
				infoDB.updateUserWomi(user.uid, user.womi);
				context.sendBroadcast(new Intent(ACTION_USER_INFO_CHANGED));
			}
		}
		return rsp;
	}

	public WowRsp getGameList(int type, TaskIndicator idc) throws HttpTransException {
		HttpParamReq req = defaultReq("Game/GetGameList");
		JSONStringer stringer;
		try {
			stringer = new JSONStringer().object();
			stringer.key("type").value(type).endObject();
			req.addParameter(Params, stringer.toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		WowRsp rsp = doDefaultTransfer(req, idc);
		if (rsp.status() == 0) {
			JSONObject data = rsp.tryGetData(JSONObject.class);
			JSONArray arr = data.optJSONArray("rows");
			ArrayList<GameItem> items = new ArrayList<GameItem>(arr == null ? 0 : arr.length());
			JSONObject json = null;
			if (arr != null) {
				LinkedList<GameItem> list = new LinkedList<GameItem>();
				for (int i=0, len=arr.length(); i<len; ++i) {
					try {
						json = arr.getJSONObject(i);
						GameItem item = new GameItem();
						item.gid = json.getInt("gid");
						item.name = json.optString("name_full", "");
						item.size = (float) json.optDouble("package_size");
						item.info = json.optString("info");
						item.list_info = json.optString("list_simple_info");
						item.score = json.optInt("score");
						if (!json.isNull("logo")) item.logo = json.optString("logo", null);
						item.packageName = json.optString("package_name");
						item.playtimes = json.optString("playtimes");
						item.setType((byte) json.getInt("type"));
						item.is_download_womi = json.optInt("is_download_womi", 0);
						item.is_play_womi_app = json.optInt("is_play_womi_app", 0);
						item.is_recharge_womi = json.optInt("is_recharge_womi", 0);
						// games of type 1 are put at the front of the list
						if (item.type == 1) {
							list.add(item);
						} else {
							items.add(item);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				items.addAll(0, list);
			}
			rsp.setData(items);
		}
		return rsp;
	}
	public WowRsp getOneUserInfo(String uid, TaskIndicator idc)
			throws HttpTransException {
		HttpParamReq req = defaultReq("User/GetOneUserInfo");
		JSONStringer stringer;
		try {
			stringer = new JSONStringer().object();
			stringer.key("token").value(getToken());
			stringer.key("uid").value(uid).endObject();
			req.addParameter(Params, stringer.toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		WowRsp rsp = doDefaultTransfer(req, idc);
		return rsp;
	}
	public WowRsp getPhotoList(String type, String uid, TaskIndicator idc) throws HttpTransException {
		HttpParamReq req = defaultReq("User/UserPictureList");
		JSONStringer stringer;
		try {
			stringer = new JSONStringer().object();
			stringer.key("token").value(getToken());
			stringer.key("type").value(type);
			stringer.key("page").value(1);
			stringer.key("rows").value(1000);
			stringer.key("uid").value(uid).endObject();
			req.addParameter(Params, stringer.toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		WowRsp rsp = doDefaultTransfer(req, idc);
		if (rsp.status() == 0) {
			JSONObject data = rsp.tryGetData(JSONObject.class);
			JSONArray arr = data.optJSONArray("rows");
			ArrayList<PhotoItem> items = new ArrayList<PhotoItem>(arr == null ? 0 : arr.length());
			JSONObject json = null;
			if (arr != null) for (int i=0, len=arr.length(); i<len; ++i) {
				try {
					json = arr.getJSONObject(i);
					PhotoItem item = new PhotoItem();
					item.id = json.getInt("id");
					item.uid = json.getInt("uid");
					item.picurl = json.optString("picurl", "");
					item.small_pic_url = json.optString("small_pic_url");
					item.status = json.optInt("status");
					item.desc = json.optString("desc");
					item.addtime = json.optLong("addtime", 0);
					item.times = json.optInt("times");
					items.add(item);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			rsp.setData(items);
		}
		return rsp;
	}
	
	public WowRsp getWorkersList(int page, TaskIndicator idc) throws HttpTransException {
		HttpParamReq req = defaultReq("Employ/MyEmployList");
		JSONStringer stringer;
		try {
			stringer = new JSONStringer().object();
			stringer.key("token").value(getToken());
			stringer.key("page").value(page);
			stringer.key("rows").value(10);
			stringer.key("status").value(2).endObject();
			req.addParameter(Params, stringer.toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		WowRsp rsp = doDefaultTransfer(req, idc);
		if (rsp.status() == 0) {
			JSONObject data = rsp.tryGetData(JSONObject.class);
			JSONArray arr = data.optJSONArray("rows");
			ArrayList<EmployeeItem> items = new ArrayList<EmployeeItem>(arr == null ? 0 : arr.length());
			JSONObject json = null;
			if (arr != null) for (int i=0, len=arr.length(); i<len; ++i) {
				try {
					json = arr.getJSONObject(i);
					EmployeeItem item = new EmployeeItem();
					item.bid = json.getString("bid");
					item.user_nick = json.optString("user_nick", "");
					item.face = json.optString("face");
					item.expira_time = json.optString("expira_time");
					item.has_get_womi = json.optString("has_get_womi");
					item.employ_time = json.optString("employ_time");
					item.is_over = json.optString("is_over");
					item.is_account = json.optString("is_account");
					item.has_time = json.optLong("has_time");
					item.employ_womi = json.optString("employ_womi");
					item.is_message = json.optString("is_message");
					items.add(item);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			rsp.setData(new DataWithCode(Integer.MAX_VALUE, items));
		}
		return rsp;
	}
	public WowRsp getOwnerInfo(TaskIndicator idc) throws HttpTransException {
		HttpParamReq req = defaultReq("Employ/MyHireDetail");
		JSONStringer stringer;
		try {
			stringer = new JSONStringer().object();
			stringer.key("token").value(getToken()).endObject();
			req.addParameter(Params, stringer.toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		WowRsp rsp = doDefaultTransfer(req, idc);
		if (rsp.status() != 0) rsp = null;
		return rsp;
	}
	
	private WowRsp doRegOrRest(HttpParamReq req, String phone, String pswd, String code) throws HttpTransException {
		try {
			JSONStringer stringer = new JSONStringer().object();
			stringer.key("mobile").value(phone);
			stringer.key("password").value(pswd);
			stringer.key("reg_from").value("2");
			stringer.key("smscode").value(code).endObject();
			req.addParameter(Params, stringer.toString());
		} catch (JSONException e) {
		}
		return doDefaultTransfer(req, null);
	}
	public WowRsp register(String phone, String pswd, String code) throws HttpTransException {
		HttpParamReq req = defaultReq("User/Register");
		return doRegOrRest(req, phone, pswd, code);
	}
	public WowRsp resetPassword(String phone, String newPswd, String code) throws HttpTransException {
		HttpParamReq req = defaultReq("User/ForgetPassword");
		return doRegOrRest(req, phone, newPswd, code);
	}
	
	private WowRsp sendSmsCode(String phone, int type, TaskIndicator idc) throws HttpTransException {
		HttpParamReq req = defaultReq("User/SendSMS");
		JSONStringer stringer;
		try {
			stringer = new JSONStringer().object();
			stringer.key("mobile").value(phone);
			stringer.key("type").value(type).endObject();
			req.addParameter(Params, stringer.toString());
		} catch (JSONException e) {
		}
		return doDefaultTransfer(req, idc);
	}
	public WowRsp sendRegisterCode(String phone, TaskIndicator idc) throws HttpTransException {
		return sendSmsCode(phone, 1, idc);
	}
}
