package org.melneren.wow.client;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.SparseArray;
import com.alipay.sdk.app.PayTask;
import com.igexin.sdk.PushManager;
import galvorix.magi.network.http.FileItem;
import galvorix.magi.network.http.HttpMultiReq;
import galvorix.magi.network.http.HttpParamReq;
import galvorix.magi.network.http.HttpRequest;
import galvorix.magi.network.http.HttpResponse;
import galvorix.magi.network.http.HttpStrReader;
import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.network.http.HttpTransfer;
import galvorix.magi.task.TaskIndicator;
import galvorix.magi.utils.DataWithCode;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import org.melneren.wow.CaptureActivity;
import org.melneren.wow.R;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.widget.ScoreItem;
import org.melneren.wow.widget.ShopWithCouponList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 网络客户端
 */
public class WowClient extends HttpTransfer {
	/**
	 * Name handed to the HttpTransfer superclass by the constructor.
	 */
	private static final String ClientName = "WowClient-Android";
	/**
	 * Path segment placed after "s=" in APIURL, so defaultReq("User/Login") addresses APIURL
	 * followed by User/Login under this API level.
	 */
	private static final String APILevel = "AppV21";
	/**
	 * Public endpoint constants. The ones ending in "token=" expect a token to be appended. APIURL
	 * is the prefix of every request that defaultReq builds.
	 */
	public static final String APIBase = "http://api20.appservice.example",
		APIURL = APIBase + "/index.php?s=" + APILevel + "/",
		BookUrl = "http://web.appservice.example/index.php?s=Reader/Read/bookIndex&token=",
		DrawUrl = APIBase + "/index.php?s="+APILevel+"/Lottery/Lotter&token=",
		JSBUrl = "http://game.appservice.example/webgame/womi_strone/index.html?token=",
		BDXUrl = "http://game.appservice.example/webgame/womi_dice/index.html?token=",
		FeedbackURL = "http://api20.appservice.example/index.php?s=AppV21/Feedbacks&token=";

	/**
	 * The two share formats are String.format patterns that each take one integer id through %d.
	 */
	public static final String GameBase = "http://game.appservice.example",
		WebBase = "http://web.appservice.example", CouponShareFormat = APIBase + "/?s=Wechat/WeiShop/detail&coupon_id=%d",
		ShopShareFormat = APIBase + "/web-frame/static/business/detail.html?bid=%d";
	
	/**
	 * Sent by broadcastLoginState with ExtraKey_IsLogin set to true after a login, a face change
	 * or a profile edit, and to false after logout.
	 */
	public static final String ACTION_LOGIN_STATE_CHANGED = "action.org.melneren.wow.client.loginChanged";
	/**
	 * Announces changes to fields of the cached user such as womi, nick or the unread count.
	 * Several methods below send the same text as a literal instead of using this constant.
	 */
	public static final String ACTION_USER_INFO_CHANGED = "action.org.melneren.wow.client.userInfoChanged";
	
	/**
	 * Boolean extra carried by the ACTION_LOGIN_STATE_CHANGED intent.
	 */
	public static final String ExtraKey_IsLogin = "org.melneren.wow.extra.loginFlag";
		
	/**
	 * Encode and Params name the request form fields. Status, Info and Data are the keys
	 * doDefaultTransfer reads from every reply.
	 */
	private static final String Encode = "encode", Params = "params", Status = "status",
		Info = "info", Data = "data";
	/**
	 * Preference file and key that hold the wifi-only image setting. NeedLoginNotify has the same
	 * text that getToken and perfectUserInfo pass to their exceptions.
	 */
	private static final String PreClientSetting = "preSetting", KeyDownOnlyInWifi = "KeyDownOnlyInWifi",
		NeedLoginNotify = "未登录或登录信息过期，请重新登录";
	public static final int WomiRMBRate = 1000;
	
	/**
	 * Push client id, read from the push SDK right before each login and sent with it.
	 */
	private String clientId;
	/**
	 * Used for preferences, broadcasts, the wifi receiver, the image factory and the package
	 * lookup in getUpdateInfo.
	 */
	private Context context;
	/**
	 * One string reader is shared by every transfer, so each reply body arrives as text and is
	 * parsed as JSON afterwards.
	 */
	private HttpStrReader strReader;
	private UserInfo user;		//登录用户信息
	/**
	 * Last known position, 0 until updateLocation or setLocation runs. Reads and writes go through
	 * this object's monitor, so getLocation always returns a matching pair.
	 */
	private double longitude, latitude;
	/**
	 * Name of the current city. setCityInfo writes it together with city and areaId.
	 */
	private String cityName;
	/**
	 * Current city and area ids. areaId fills the area keys of the ad, activity and coupon
	 * requests whenever the caller gives none.
	 */
	private int city, areaId;
	private ClientInfoDB infoDB;	//客户端数据库
	/**
	 * shouldDownImg is recomputed only by the wifi broadcast receiver. onlyDownInWifi mirrors the
	 * stored preference.
	 */
	private boolean shouldDownImg, onlyDownInWifi;
	
	/**
	 * Builds only the reader and the database. init must run afterwards to load the settings,
	 * restore the saved user and register the wifi receiver.
	 */
	public WowClient(Context context) {
		super(ClientName);
		this.context = context;
		strReader = new HttpStrReader();
		infoDB = new ClientInfoDB(context);
		// Location-based requests send this zero position as it is until a real fix arrives.
		latitude = longitude = 0;
		// Images are allowed until the first wifi broadcast recomputes this flag.
		shouldDownImg = true;
	}

	/**
	 * Four distinct error codes are taken from HttpTransException when the class loads. Callers
	 * compare an exception's code with them to tell apart a 4xx reply, another failed HTTP status,
	 * content that cannot be parsed, and a lost session.
	 */
	public static final int BadRequest = HttpTransException.createCustomErrorCode(),
		FailedResponseCode = HttpTransException.createCustomErrorCode(),
		BadResponse = HttpTransException.createCustomErrorCode(),
		RequestNeedLogin = HttpTransException.createCustomErrorCode();
	/**
	 * Loads the defaults and saved state, then hooks up the wifi receiver and the image cache. It
	 * must run before any call that reads the user, the city or the download flag.
	 */
	@Override
	public void init() {
		// The superclass is set up first, before any state of this class is filled.
		super.init();
		// Start-up city, city name and area. They stay until setLocation or setCityInfo replaces
		// them.
		city = 1;
		cityName = "苏州";
		areaId = 1000;
		// A missing preference reads as false, so by default images download on any network.
		onlyDownInWifi = context.getSharedPreferences(PreClientSetting, Context.MODE_PRIVATE)
				.getBoolean(KeyDownOnlyInWifi, false);
		// lifeRate -1 makes the first getGameLifeRate call fetch from the server whatever
		// lastRateTime holds.
		lifeRate = -1;
		lastRateTime = 0;
		// May be null when no login was stored. getLoginUser then reports no user, and every
		// getToken call fails until login succeeds.
		user = infoDB.restoreUser();
		// Listens for the wifi state change action. Each broadcast carries a NetworkInfo extra
		// that the receiver reads.
		IntentFilter intentFilter = new IntentFilter();  
		intentFilter.addAction("android.net.wifi.STATE_CHANGE");  
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The extra is looked up under ConnectivityManager.EXTRA_NETWORK_INFO.
				NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);  
				boolean isWifiConn = networkInfo.isConnected();
				System.out.println("wifi connected:" + isWifiConn);
				// With wifi-only off the flag is always true. With it on, a disconnected wifi
				// gives false and a connected one true. A later setOnlyDownInWifi does not touch
				// the flag, so the new setting takes effect at the next broadcast.
				shouldDownImg = !onlyDownInWifi || isWifiConn;
			}
		}, intentFilter);
		// Image loader setup: the same placeholder for loading and for failure, immediate
		// recycling, and a memory cache share of 0.4.
		ImgFactory imgFactory = ImgFactory.create(context);
		imgFactory.configLoadfailImage(R.drawable.img_photo_default);
		imgFactory.configLoadingImage(R.drawable.img_photo_default);
		imgFactory.configRecycleImmediately(true);
		imgFactory.configMemoryCachePercent(0.4f);
	}

	/**
	 * Broadcasts the login state. The intent carries no user data, so receivers must read
	 * getLoginUser themselves.
	 */
	private void broadcastLoginState(boolean login) {
		Intent intent = new Intent(ACTION_LOGIN_STATE_CHANGED);
		intent.putExtra(ExtraKey_IsLogin, login);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Size of the image file cache as ImgFactory reports it.
	 */
	public long getCacheSize() {
		ImgFactory imgFactory = ImgFactory.create(context);
		return imgFactory.getFileCacheSize();
	}
	/**
	 * Clears the image disk cache through ImgFactory. The cached user and the client database are
	 * not touched.
	 */
	public void clealCache() {
		ImgFactory imgFactory = ImgFactory.create(context);
		imgFactory.clearDiskCache();
	}
	
	/**
	 * Updates the in-memory flag and stores it with commit, which writes synchronously on the
	 * calling thread.
	 */
	public void setOnlyDownInWifi(boolean only) {
		onlyDownInWifi = only;
		SharedPreferences pre = context.getSharedPreferences(PreClientSetting, Context.MODE_PRIVATE);
		pre.edit().putBoolean(KeyDownOnlyInWifi, only).commit();
		
	}
	/**
	 * Latest decision from the wifi receiver: true unless wifi-only is on and wifi was last
	 * reported as disconnected.
	 */
	public boolean canDownloadImage() {
		return shouldDownImg;
	}
	
	/**
	 * Reports the stored preference, not whether images may load right now; canDownloadImage
	 * answers that.
	 */
	public boolean isOnlyDownInWifi() {
		return onlyDownInWifi;
	}

	/**
	 * Stores the position without any request. Use setLocation to also resolve the city.
	 */
	public synchronized void updateLocation(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}
	/**
	 * Stores the position, then asks the server which city and area contain it and adopts them on
	 * status 0. A failed status leaves the old city in place.
	 */
	public WowRsp setLocation(double longitude, double latitude) throws HttpTransException {
		// Only the field writes are locked. The network call below runs without holding the
		// monitor, so other synchronized getters are not blocked while it waits.
		synchronized (this) {
			this.longitude = longitude;
			this.latitude = latitude;
		}
		HttpParamReq req = defaultReq("User/GetUserCityByCoordinate");
		JSONStringer stringer;
		try {
			stringer = new JSONStringer().object();
			// tryGetToken lets this run without a login, sending an empty token.
			stringer.key("token").value(tryGetToken());
			// Coordinates are sent as decimal strings, so 120.5 goes out as "120.5".
			stringer.key("lon").value(Double.toString(longitude));
			stringer.key("lat").value(Double.toString(latitude));
			stringer.endObject();
			req.addParameter(Params, stringer.toString());
		} catch (JSONException e1) {
		}
		
		// No predoResponse here, so a status 2 reply is returned to the caller instead of logging
		// the user out.
		WowRsp rsp = doDefaultTransfer(req, null);
		if (rsp.status() == 0) {
			JSONObject json = rsp.tryGetData(JSONObject.class);
			try {
				// nowcity and its cityid, cityname and shop_area_id are all required. A missing
				// one ends in badResponse.
				json = json.getJSONObject("nowcity");
				int city = json.getInt("cityid");
				String cityname = json.getString("cityname");
				int areaId = json.getInt("shop_area_id");
				// The city is adopted only after all three values were read, so a partial reply
				// cannot leave a mixed city, name and area.
				setCityInfo(city, cityname, areaId);
			} catch (JSONException e) {
				// badResponse always throws, so in this case rsp is not returned and the caller
				// gets a BadResponse exception.
				badResponse(e, req, json.toString());
			}
		}
		return rsp;
	}
	/**
	 * Locked so that readers never see one city's id paired with another city's name or area.
	 */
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
	/**
	 * Returns a new two-element array, longitude first. Both values are read under the lock, so
	 * they come from the same update.
	 */
	public synchronized double[] getLocation() {
		return new double[]{longitude, latitude};
	}

	/**
	 * Always throws, with code BadResponse and a message made of the URL, a colon and the
	 * offending text. No statement after a call to it ever runs, so a continue written after it in
	 * a loop does not keep the loop going, and one bad row ends the whole call.
	 */
	private void badResponse(Exception e, HttpRequest req, String content) throws HttpTransException {
		throw new HttpTransException(e, req.getURL() + ":" + content, BadResponse);
	}
	/**
	 * Sends req, requires HTTP 200, and turns the text body into a WowRsp of status, info and raw
	 * data. Every other outcome throws, so a returned WowRsp always comes from a parsed reply.
	 */
	private WowRsp doDefaultTransfer(HttpRequest req, TaskIndicator idc) throws HttpTransException {
		// With the shared string reader, getRspContent later returns the whole body as a String.
		HttpResponse rsp = doTransfer(req, strReader, idc);
		int code = rsp.getRspCode();
		if (code == 200) {
			// A cancel requested through the indicator during the transfer takes effect here,
			// after the 200 check and before any parsing.
			if (idc != null && idc.shouldCancel())
				throw HttpTransException.cancelExce();
			String str = rsp.getRspContent(String.class);
			if (str != null && str.startsWith("\uFEFF"))//BOM stripping
				str = str.substring(1);
			try {
				// status and info are required and a reply without them ends in badResponse. data
				// is read with opt, so it is null when absent and can be an object, an array or a
				// plain value.
				JSONObject json = new JSONObject(str);
				return new WowRsp(json.getInt(Status), json.getString(Info), json.opt(Data));
			} catch (JSONException e) {
				e.printStackTrace();
				badResponse(e, req, str);
			}
		}
		// Reached only for non-200 codes, because every 200 either returns or throws above. A 404
		// gives BadRequest; a 500 or a 302 gives FailedResponseCode with the code in the message.
		if (code >= 400 && code < 500)
			throw new HttpTransException(req.getURL(), BadRequest);
		throw new HttpTransException(req.getURL() + ">with code:" + code, FailedResponseCode);
	}
	/**
	 * Every API request is a POST to APIURL plus midUrl with the form field encode set to "0".
	 * Callers add their own JSON under params.
	 */
	private HttpParamReq defaultReq(String midUrl) {
		HttpParamReq req = new HttpParamReq(APIURL + midUrl);
		req.setRequestMethod("POST");
		req.addParameter(Encode, "0");
		return req;
	}
	
	/**
	 * Refreshes the logged-in user first, then reports the stored version and saves the client
	 * base data and the start-up image that the server returns.
	 */
	public WowRsp updateClientInfo() throws HttpTransException {
		// Any failure of the refresh is only printed, so the version check still runs. If the
		// refresh hit status 2, predoResponse has already logged the user out by then.
		if (getLoginUser() != null) try {
			refreshUserInfo();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		HttpParamReq req = defaultReq("Index/CheckVersion");
		JSONStringer stringer;
		try {
			stringer = new JSONStringer().object();
			// The version kept in the client database is what the server compares against.
			stringer.key("version").value(infoDB.getVersion()).endObject();
			req.addParameter(Params, stringer.toString());
		} catch (JSONException e1) {
		}
		
		// No predoResponse, because this call works without a session.
		WowRsp rsp = doDefaultTransfer(req, null);
		if (rsp.status() == 0) {
			JSONObject json = rsp.tryGetData(JSONObject.class);
			try {
				// updateClientBase may throw JSONException, which ends in badResponse.
				infoDB.updateClientBase(json);
				// remember the start-up screen image url
				SharedPreferences preferences = context.getSharedPreferences(
						"imgurltxt",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = preferences.edit();

				// optString gives "" for a missing key, so only a value beginning with "http:"
				// replaces the saved image url. Any other value keeps the previous one.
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
	/**
	 * Time in milliseconds of the last successful rate fetch. Together with lifeRate it forms the
	 * one-hour cache in getGameLifeRate.
	 */
	private long lastRateTime;
	
	/**
	 * Fetches the ads of the current area and replaces the data with an ArrayList of AdsItem.
	 */
	private WowRsp getAdList(String url, TaskIndicator idc) throws HttpTransException {
		HttpParamReq req = defaultReq(url);
		// The params JSON is built with String.format, so an area id of 1000 sends {"area":1000}.
		req.addParameter(Params, String.format("{\"area\":%d}", getCurrentAreaId()));
		WowRsp rsp = doDefaultTransfer(req, idc);
		if (rsp.status() == 0) {
			JSONObject data = rsp.tryGetData(JSONObject.class);
			// A missing rows array gives an empty list rather than null.
			JSONArray arr = data.optJSONArray("rows");
			ArrayList<AdsItem> items = new ArrayList<AdsItem>(arr == null ? 0 : arr.length());
			JSONObject json = null;
			if (arr != null) for (int i=0, len=arr.length(); i<len; ++i) {
				try {
					json = arr.getJSONObject(i);
					AdsItem item = new AdsItem();
					item.id = json.optString("id");
					item.url = json.optString("url");
					// json is reassigned to the nested App_params object and then to its query
					// object. path and query stay unset when those objects are absent.
					json = json.optJSONObject("App_params");
					if (json != null) {
						item.path = json.optString("path");
						json = json.optJSONObject("query");
						if (json != null) {
							item.query = new HashMap<String, String>();
							for (Iterator<String> keys = json.keys(); keys.hasNext();) {
								String key = keys.next();
								// Every query value is copied as a string, so a numeric 5 is
								// stored as "5".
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
	/**
	 * Ads for the home screen, parsed by getAdList.
	 */
	public WowRsp getHomeAd(TaskIndicator idc) throws HttpTransException {
		return getAdList("Index/GetIndexAd", idc);
	}
	
	//exchange coupon
	//params:{token, coupon_id, buy_number}
	public WowRsp exchangeCoupon(CouponItem item, int num) throws HttpTransException {
		// Buys num of the coupon with womi. On success the local balance drops right away, without
		// asking the server again.
		HttpParamReq req = defaultReq("User/ExchangeCoupon");
		JSONStringer stringer;
		try {
			stringer = new JSONStringer().object();
			// getToken throws RequestNeedLogin before anything is sent when nobody is logged in.
			stringer.key("token").value(getToken());
			stringer.key("coupon_id").value(item.id);
			stringer.key("buy_number").value(num).endObject();
			req.addParameter(Params, stringer.toString());
		} catch (JSONException e1) {
		}
		
		WowRsp rsp = doDefaultTransfer(req, null);
		// A status 2 reply logs out and throws here, before the balance is touched.
		predoResponse(rsp);
		if (rsp.status() == 0) {
			UserInfo user = getLoginUser();
			if (user != null) {
				// The cost is the coupon's womi times the count. For example 300 womi times 2
				// takes a balance of 5000 down to 4400. The new value is then saved and announced.
				user.womi -= item.womi * num;
				infoDB.updateUserWomi(user.uid, user.womi);
				context.sendBroadcast(new Intent(ACTION_USER_INFO_CHANGED));
			}
		}
		return rsp;
	}

	/**
	 * Lists games of the given type and replaces the data with an ArrayList of GameItem, with type
	 * 1 games first.
	 */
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
						// gid and type are required. A row missing either is printed and dropped,
						// while the other rows still load.
						item.gid = json.getInt("gid");
						item.name = json.optString("name_full", "");
						// package_size is narrowed from double to float. A missing size reads as
						// NaN, which stays NaN after the cast.
						item.size = (float) json.optDouble("package_size");
						item.info = json.optString("info");
						item.list_info = json.optString("list_simple_info");
						item.score = json.optInt("score");
						// The isNull check keeps a JSON null from being read as the text "null",
						// so logo keeps its default in that case.
						if (!json.isNull("logo")) item.logo = json.optString("logo", null);
						item.packageName = json.optString("package_name");
						item.playtimes = json.optString("playtimes");
						// The type is cast to byte before setType, so values outside -128..127
						// wrap.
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
				// Type 1 games are moved to the front and each group keeps its server order. Rows
				// of types 2, 1a, 3, 1b come out as 1a, 1b, 2, 3.
				items.addAll(0, list);
			}
			rsp.setData(items);
		}
		return rsp;
	}
	/**
	 * Returns one user's reply with its data left as the raw JSON value. It requires a login, and
	 * status 2 is returned unchanged because predoResponse is not called.
	 */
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
	/**
	 * Asks for the first page of up to 1000 photos in one call and maps each row to a PhotoItem.
	 */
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
					// id and uid are required. Rows missing them are printed and dropped.
					item.id = json.getInt("id");
					item.uid = json.getInt("uid");
					item.picurl = json.optString("picurl", "");
					item.small_pic_url = json.optString("small_pic_url");
					item.status = json.optInt("status");
					item.desc = json.optString("desc");
					// addtime keeps the raw number, 0 when missing. No unit conversion happens
					// here.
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
	
	/**
	 * Lists the user's workers, 10 rows per page, with status 2 in the request.
	 */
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
					// bid is the only required field. The rest fall back to opt defaults.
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
			// The code is Integer.MAX_VALUE because no total is read, so callers cannot tell from
			// it where the list ends.
			rsp.setData(new DataWithCode(Integer.MAX_VALUE, items));
		}
		return rsp;
	}
	/**
	 * Fetches the owner details. Unlike most calls it returns null for any non-zero status, and it
	 * does not run predoResponse.
	 */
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
	
	/**
	 * Shared by register and resetPassword. The same four keys, with reg_from fixed at "2", go to
	 * whichever endpoint req already points at.
	 */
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
		// No predoResponse, because neither call uses a session.
		return doDefaultTransfer(req, null);
	}
	/**
	 * Creates an account from a phone number, a password and an SMS code.
	 */
	public WowRsp register(String phone, String pswd, String code) throws HttpTransException {
		HttpParamReq req = defaultReq("User/Register");
		return doRegOrRest(req, phone, pswd, code);
	}
	/**
	 * Sets a new password for the phone number, verified by an SMS code.
	 */
	public WowRsp resetPassword(String phone, String newPswd, String code) throws HttpTransException {
		HttpParamReq req = defaultReq("User/ForgetPassword");
		return doRegOrRest(req, phone, newPswd, code);
	}
	
	/**
	 * Asks the server to text a code to phone. type tells the server what the code is for.
	 */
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
		// Registration codes use type 1. sendFindPswdCode below uses type 3.
		return sendSmsCode(phone, 1, idc);
	}

    //找回密码获取验证码
    public WowRsp sendFindPswdCode(String mobile,TaskIndicator indicator) throws HttpTransException{
        // Same request as sendRegisterCode, with type 3.
        return this.sendSmsCode(mobile,3,indicator);
    }

    /**
     * 返回当前登录用户
     * @return  若用户未登录或者已注销则返回null
     */
    public synchronized UserInfo getLoginUser() {
        return this.user;
    }

    //依据服务端传回的userinfo json更新用户信息
    private void updateUserInfo(UserInfo info,JSONObject data) throws JSONException {
        // Fills an existing UserInfo in place. uid, womi, message_notread and sex are required and
        // throw JSONException to the caller; the other fields fall back to opt defaults.
        info.uid = data.getString("uid");
        // mobile stays null when the key is absent, which login relies on to keep the number typed
        // by the user.
        info.mobile = data.optString("mobile", null);
        info.nickName = data.optString("user_nick");
        info.face = data.optString("face", null);
        info.signature = data.optString("signature", "暂无");
        info.womi = data.getInt("womi");
        info.lastLogin = data.optString("last_login");
        info.references = data.optString("tjr_mobile");
        // 初始化个人信息地选择项
        info.cityId = data.optInt("city");
        info.cityName = data.optString("city_name");
        info.areaId = data.optInt("area");
        info.areaName= data.optString("area_name");
        //未读消息数量
        info.message_notread = data.getInt("message_notread");
        info.exp = data.optInt("exp");
        info.nextexp = data.optInt("nextexp");
        info.lev = data.optInt("lev");
        info.quota =  data.optInt("quota");
        // The value is narrowed to a byte, so values outside -128..127 wrap; for example 300
        // becomes 44.
        info.sex = (byte)data.getInt("sex");
        // The null default keeps an absent birthday apart from an empty string.
        String birthday = data.optString("birthday", null);
        // "0000-00-00" is treated as no birthday instead of being parsed.
        if (birthday == null || "0000-00-00".equals(birthday)) {
            info.birthday = null;
        } else {
            // A new formatter is created per call, so no SimpleDateFormat instance (a class that
            // is not thread-safe) is shared. A parse failure only logs and leaves birthday null.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
            try {
                info.birthday = fmt.parse(birthday);
            } catch (ParseException e) {
                System.out.println("illegal date:" + birthday);
                info.birthday = null;
            }
        }
    }

    /**
     * 登录
     * @param mobile        登录用的手机号
     * @param pswd            登录密码
     * @return              始终返回WowRsp，登录失败时WowRsp.status不为0
     * @throws HttpTransException  网络异常或服务端返回数据异常
     */
    public WowRsp login(String mobile,String pswd) throws HttpTransException{
        // Logs in with mobile and password. On status 0 the returned token and user info become
        // the session, which is saved, published and broadcast.
        HttpParamReq request = this.defaultReq("User/Login");
        // The push SDK is initialized before its client id is read, and that id is sent as
        // "client_id" with the login.
        PushManager.getInstance().initialize(this.context.getApplicationContext());//登录前主动获取clientid
        // Whatever id the push SDK returns at this moment is what is sent under client_id.
        clientId = PushManager.getInstance().getClientid(this.context);
        try {
            JSONStringer q = new JSONStringer().object();
            q.key("mobile").value(mobile);
            q.key("client_id").value(clientId);
            q.key("password").value(pswd).endObject();
            request.addParameter("params", q.toString());
        } catch (JSONException e) {
        }
        // No predoResponse, so a failed login, including one with status 2, comes back to the
        // caller with the server's info text.
        WowRsp rsp = this.doDefaultTransfer(request, null);
        // This do/while(false) lets a non-zero status break out and return rsp untouched.
        do {
            if (rsp.status() != 0)
                break ;
            JSONObject data = rsp.tryGetData(JSONObject.class);
            try {
                // "token" and "expire" are required. A failure anywhere from here to the broadcast
                // goes to badResponse, but rsp is still returned.
                UserInfo user = new UserInfo(data.getString("token"), data.getInt("expire"));
                // userinfo is required. UserInfo takes its token and expiry from the constructor
                // and everything else from updateUserInfo.
                this.updateUserInfo(user, data.getJSONObject("userinfo"));
                // The server may leave "mobile" out. In that case the number used to log in is
                // kept.
                if (user.mobile == null) {
                    user.mobile = mobile;
                }
                // The order is: persist to the database, swap the in-memory user under the lock,
                // then broadcast outside the lock. Listeners are therefore notified only after
                // both the stored and the in-memory session hold the new user.
                this.infoDB.updateLoginInfo(user);
                // Writes to user are guarded by this monitor to match the synchronized
                // getLoginUser.
                synchronized (this) {
                    this.user = user;
                }
                this.broadcastLoginState(true);

            } catch (Exception e) {
                // TODO: should not be happened
                e.printStackTrace();
                // badResponse throws, so when the reply cannot be mapped the caller gets a
                // BadResponse exception instead of rsp, and no new session has been published.
                badResponse(e, request, data.toString());
            }
        } while (false);
        return rsp;
    }

    /**
     * 注销当前用户，使其token无效并删除本地登录信息
     */
    public void logout() {
        // The old user is invalidated before the reference is dropped, so anyone still holding
        // that UserInfo sees it as invalid. When nobody is logged in, the database delete and the
        // logout broadcast still run every time.
        synchronized (this) {
            if (this.user != null) {
                this.user.invalid();
                this.user = null;
            }
        }
        this.infoDB.deleteLoginInfo();
        this.broadcastLoginState(false);
    }

    /**
     * Status 2 means the server no longer accepts the session. The local login is cleared before
     * the exception is thrown, so by the time a caller catches RequestNeedLogin, getLoginUser
     * already returns null and the stored login info is gone.
     */
    private void predoResponse(WowRsp rsp) throws HttpTransException {
        if (rsp.status() == 2) {
            this.logout();
            throw new HttpTransException(rsp.info(), RequestNeedLogin);
        }
    }

//---
    private WowRsp refreshUserInfo() throws HttpTransException {
        // Re-reads the logged-in user's profile and stores it. The cached UserInfo object is
        // updated in place.
        HttpParamReq request = this.defaultReq("User/GetUserInfo");
        // Captured before the request. getToken below throws when this is null, so the later
        // update always has a user to write into.
        UserInfo user = this.getLoginUser();
        try {
            JSONStringer q = new JSONStringer().object();
            // A user without a token is logged out by getToken, which then throws before anything
            // is sent.
            q.key("token").value(this.getToken()).endObject();
            request.addParameter("params", q.toString());
        } catch (JSONException e) {

        }
        WowRsp rsp = this.doDefaultTransfer(request, null);
        // This check runs before the status check below, so a status-2 reply logs the user out and
        // throws instead of being returned.
        this.predoResponse(rsp);
        do {
            if (rsp.status() != 0)
                break ;
            JSONObject data = rsp.tryGetData(JSONObject.class);
            try {
                // The UserInfo already held as the login user is updated in place and then
                // persisted. No new object is published.
                this.updateUserInfo(user, data);
                this.infoDB.updateUserInfo(user);
            } catch (JSONException e) {
                e.printStackTrace();
                badResponse(e, request, data.toString());
            }
        } while (false);
        return rsp;
    }
    //----该方法用于转换优惠券包jsonobject为代码中定义的类型数据
    private CouponItem toCouponItem(JSONObject code) throws JSONException {
        // Builds a CouponItem using only opt reads, so despite the throws clause a missing key
        // never fails; it only yields 0 or an empty string.
        CouponItem result = new CouponItem();
        result.id = code.optInt("id");
        result.name = code.optString("name_full");
        // logo is set only when the key is present and not JSON null. Otherwise the field keeps
        // whatever CouponItem starts with.
        if (!code.isNull("logo"))
            result.logo = code.optString("logo", null);
        result.info = code.optString("simple_info");
        result.listinfo = code.optString("list_simple_info");
        // Prices are narrowed from double to float and default to 0 when absent.
        result.price = (float)code.optDouble("price", 0d);
        // This mapping always sets yuan_jia to 0.
        result.yuan_jia = (float)0;
        result.wouyoujia = (float)code.optDouble("woyou_price", 0d);
        result.womi = code.optInt("womi");
        // The expiry comes from the key "expira".
        result.expire = code.optInt("expira");
        // add_time keeps the raw number, without unit conversion.
        result.addtime = code.optLong("add_time");
        result.orders = code.optInt("orders");
        result.nums = code.optInt("num");
        // Any non-zero "reservation" means a reservation is needed; a missing key means false.
        result.needReserve = code.optInt("reservation",0) != 0;
        result.kindcount = code.optString("kindcount");
        // name_full is stored twice, in name and in name_full.
        result.name_full = code.optString("name_full");
        result.branch_id = code.optInt("branch_id");
        result.qrcode = code.optString("qrcode");
        result.sid = code.optInt("sid");
        result.membercount = code.optString("membercount");
        //优惠券包id赋值
        result.user_coupon_id = code.optString("user_coupon_id");
        result.max_use_womi = code.optInt("max_use_womi");
        //增加获取是否是会员信息
        result.is_member = code.optInt("is_member");

        return result;
    }

    /**
     * couponlist is never null; it is empty when "coupon_list" is missing. A non-object element
     * makes getJSONObject throw, which drops the whole shop, not just that coupon.
     */
    private ShopWithCouponList toShopCouponItem(JSONObject code) throws JSONException{
        // Maps one shop row together with its nested coupons. Each coupon goes through
        // toCouponItem.
        ShopWithCouponList result = new ShopWithCouponList();

        result.name_full = code.optString("name_full");
        result.lon = code.optString("lon");
        result.lat = code.optString("lat");
        result.distance = code.optString("distance");
        result.couponlist = new ArrayList<CouponItem>();
        result.kindtype = code.optString("kind_name");
        // orders defaults to 0 when absent.
        result.ordernum = code.optInt("orders",0);
        JSONArray child = code.optJSONArray("coupon_list");

        if(child != null){
            for (int i=0; i<child.length(); ++i) {
                JSONObject o = child.getJSONObject(i);
                CouponItem couponItem = new CouponItem();
                couponItem = toCouponItem(o);
                result.couponlist.add(couponItem);
            }
        }

        return result;
    }

    /**
     * Maps a shop row. Here lon and lat are doubles, while toShopCouponItem keeps them as strings.
     */
    private ShopItem toShopItem(JSONObject code) throws JSONException{
        ShopItem result = new ShopItem();

        // "shop_id" is required; every other field is optional.
        result.shop_id = code.getInt("shop_id");
        result.address = code.optString("address");
        // A missing service_desc is shown as "暂无".
        result.service_desc = code.optString("service_desc",null);
        if(result.service_desc==null){

            result.service_desc ="暂无";
        }
        result.phone = code.optString("phone");
        result.logo = code.optString("logo");
        result.name_full = code.optString("name_full");
        // optDouble with no fallback returns NaN when the key is missing.
        result.lon = code.optDouble("lon");
        result.lat = code.optDouble("lat");

        return result;

    }
    /**
     * "id", "price", "woyou_price" and "womi" are required, so a limit item missing any of them
     * throws. Here womi is a float, unlike the int womi in CouponItem.
     */
    private LimitCouponItem toLimitItem(JSONObject code) throws JSONException{

        LimitCouponItem result = new LimitCouponItem();
        result.id = code.getInt("id");
        result.name = code.optString("name_full");
        if (!code.isNull("logo"))
            result.logo = code.optString("logo", null);
        result.listinfo = code.optString("list_simple_info");
        result.price = (float)code.getDouble("price");
        result.wouyoujia = (float)code.getDouble("woyou_price");
        // status and time come from the short keys "p" and "t". time is the raw number, 0 when
        // absent.
        result.status = code.optString("p");
        result.time = code.optLong("t");
        result.womi = (float)code.getDouble("womi");
        result.ordernum = code.optInt("orders",0);
        return  result;
    }
    private OrderItem toOrderItem(JSONObject code) throws JSONException{
        // Maps an order row using only opt reads, so a missing key never throws.
        OrderItem result = new OrderItem();
        result.order_id = code.optString("order_id");
        // A missing numeric key yields NaN from optDouble, and that stays NaN after the cast to
        // float.
        result.need_price =(float) code.optDouble("need_price");
        result.use_womi = code.optInt("use_womi");
        result.subject = code.optString("coupon_name");
        result.body = code.optString("body"); //商品描述
        result.yuan_jia = (float)code.optDouble("yuan_price"); //原价
        result.price = (float)code.optDouble("price"); //沃优惠价格
        result.coupon_id = code.optInt("coupon_id");
        // logo is null rather than an empty string when absent.
        result.logo = code.optString("logo", null);
        result.buy_num = code.optInt("buy_number");
        result.info = code.optString("list_simple_info");
        result.max_use_womi = code.optInt("max_use_womi", 0);
        return result;

    }
    /**
     * Only "order_id" is required. Note that price comes from "woyou_price" here, while
     * toOrderItem reads "price".
     */
    private OrderCouponItem toOrderCouponItem(JSONObject code) throws JSONException{
        OrderCouponItem result = new OrderCouponItem();
        result.order_id = code.getString("order_id");
                result.need_price =(float) code.optDouble("need_price");
                result.used = code.optInt("used");
                result.coupon_name = code.optString("coupon_name");
                result.yuan_price =(float) code.optDouble("yuan_price"); //原价
                result.price =(float) code.optDouble("woyou_price"); //沃优惠价格
                result.coupon_id = code.optInt("coupon_id");
                result.logo = code.optString("logo", null);
                result.buy_number = code.optInt("buy_number");
                result.qrcode = code.optString("qrcode");
                // user_coupon_id is an int here, while CouponItem keeps it as a string. The type 4
                // branch of getMyCouponList_New turns it back into text.
                result.user_coupon_id = code.optInt("user_coupon_id");
                result.status_name = code.optString("status_name");
                result.info = code.optString("list_simple_info");
                //或者优惠券包状态
                result.type = code.optInt("status");
                //是否有有效期
                result.has_expira = code.optInt("has_expira");
        result.max_use_womi = code.optInt("max_use_womi", 0);
        return result;

    }

    /**
     * Same field mapping as toCouponItem, except that id comes from "coupon_id" instead of "id".
     * Nothing here throws JSONException, so badResponse is never reached.
     */
    private ArrayList<CouponItem> toGiftCouponItemList(HttpRequest request, JSONArray rows)
            throws HttpTransException {
        ArrayList<CouponItem> couponItems = new ArrayList<CouponItem>(rows.length());

        for (int i=0; i<rows.length(); ++i) {
            // Non-object entries are skipped, so the list can be shorter than rows.
            JSONObject o = rows.optJSONObject(i);
            if (o == null)
                continue ;
            CouponItem couponItem;

            couponItem = new CouponItem();
            couponItem.id = o.optInt("coupon_id");
            couponItem.name = o.optString("name_full");
            if (!o.isNull("logo"))
                couponItem.logo = o.optString("logo", null);
            couponItem.info = o.optString("simple_info");
            couponItem.listinfo= o.optString("list_simple_info");
            couponItem.price = (float)o.optDouble("price", 0d);
            couponItem.yuan_jia = (float)0;
            couponItem.wouyoujia = (float)o.optDouble("woyou_price", 0d);
            couponItem.womi = o.optInt("womi");
            couponItem.expire = o.optInt("expira");
            couponItem.addtime = o.optLong("add_time");
            couponItem.orders = o.optInt("orders");
            couponItem.nums = o.optInt("num");
            couponItem.needReserve = o.optInt("reservation",0) != 0;
            couponItem.kindcount = o.optString("kindcount");
            couponItem.name_full = o.optString("name_full");
            couponItem.branch_id = o.optInt("branch_id");
            couponItem.qrcode = o.optString("qrcode");
            couponItem.sid = o.optInt("sid");
            couponItem.membercount = o.optString("membercount");
            //优惠券包id赋值
            couponItem.user_coupon_id = o.optString("user_coupon_id");
            couponItem.max_use_womi = o.optInt("max_use_womi");
            //增加获取是否是会员信息
            couponItem.is_member = o.optInt("is_member");

            couponItems.add(couponItem);
        }

        return couponItems;
    }

    /**
     * Non-object rows are skipped silently. Rows that fail to map are reported through badResponse
     * and skipped. The result can therefore be shorter than rows; the initial capacity is only a
     * hint.
     */
    private ArrayList<CouponItem> toCouponItemList(HttpRequest request, JSONArray rows)
            throws HttpTransException {
        ArrayList<CouponItem> couponItems = new ArrayList<CouponItem>(rows.length());

        for (int i=0; i<rows.length(); ++i) {
            JSONObject o = rows.optJSONObject(i);
            if (o == null)
                continue ;
            CouponItem couponItem;
            try {
                couponItem = toCouponItem(o);
            } catch (JSONException e) {
                // TODO: should not be happened
                e.printStackTrace();
                badResponse(e, request, o.toString());
                continue;
            }
            couponItems.add(couponItem);
        }

        return couponItems;
    }

    /**
     * needwomi and allwomi come from the enclosing response and are copied onto every item.
     */
    private ArrayList<PrizeCouponItem> toPrizeItemList(HttpRequest request, JSONArray rows,String needwomi,long allwomi)
            throws HttpTransException {
        ArrayList<PrizeCouponItem> couponItems = new ArrayList<PrizeCouponItem>(rows.length());

        for (int i=0; i<rows.length(); ++i) {
            JSONObject o = rows.optJSONObject(i);
            if (o == null)
                continue ;
            PrizeCouponItem couponItem;
            try {
                couponItem =  new PrizeCouponItem();
                couponItem.id = o.optInt("coupon_id");
                couponItem.logo = o.optString("logo");
                // The name comes from coupon_name and the remaining count from rest, kept as text.
                couponItem.name = o.optString("coupon_name");
                couponItem.rest = o.optString("rest");
                couponItem.needwomi = needwomi;
                couponItem.alllwomi = allwomi;

            } catch (Exception e) {
                // TODO: should not be happened
                e.printStackTrace();
                badResponse(e, request, o.toString());
                continue;
            }
            couponItems.add(couponItem);
        }

        return couponItems;
    }

    /**
     * Rows are skipped or reported the same way as in toCouponItemList.
     */
    private ArrayList<ShopWithCouponList> toShopWithCouponLists(HttpRequest request, JSONArray rows)
            throws HttpTransException {
        ArrayList<ShopWithCouponList> couponItems = new ArrayList<ShopWithCouponList>(rows.length());

        for (int i=0; i<rows.length(); ++i) {
            JSONObject o = rows.optJSONObject(i);
            if (o == null)
                continue;
            ShopWithCouponList couponItem;
            try {
                // toShopCouponItem throws when one of a shop's coupon entries is not an object,
                // and badResponse then fails the whole call.
                couponItem = toShopCouponItem(o);
            } catch (JSONException e) {
                // TODO: should not be happened
                e.printStackTrace();
                badResponse(e, request, o.toString());
                continue;
            }
            couponItems.add(couponItem);
        }

        return couponItems;
    }

    /**
     * Builds limit items from every row. A failing row is passed to badResponse with the whole
     * array as its text, and that throw ends the call.
     */
    private ArrayList<LimitCouponItem> toLimitItemList(HttpRequest request, JSONArray rows)
            throws HttpTransException{
        ArrayList<LimitCouponItem> couponItems = new ArrayList<LimitCouponItem>(rows.length());
        for (int i=0; i<rows.length(); ++i){
            LimitCouponItem couponItem = new LimitCouponItem();
            try {
                // getJSONObject throws on a non-object row, so here such a row is reported through
                // badResponse instead of being skipped silently.
                JSONObject o = rows.getJSONObject(i);
                couponItem = toLimitItem(o);
            } catch (JSONException e) {
                // TODO: should not be happened
                e.printStackTrace();
                badResponse(e, request, rows.toString());
                continue;
            }
            couponItems.add(couponItem);
        }

        return  couponItems;

    }

    /**
     * Each row is round-tripped through its JSON text into WorkItem.restore. Any exception is
     * reported and the row is dropped.
     */
    private ArrayList<WorkItem> toWorkItemList(HttpRequest request, JSONArray rows)
            throws HttpTransException {
        ArrayList<WorkItem> workItems = new ArrayList<WorkItem>(rows.length());

        for (int i=0; i<rows.length(); ++i) {
            JSONObject o = rows.optJSONObject(i);
            if (o == null)
                continue ;
            WorkItem workItem;
            try {
                // WorkItem.restore parses the row's own JSON text, so the field mapping lives in
                // WorkItem.
                workItem = WorkItem.restore(o.toString());
            } catch (Exception e) {
                // TODO: should not be happened
                e.printStackTrace();
                // badResponse throws, so the first row that restore rejects ends the whole call
                // with BadResponse.
                badResponse(e, request, o.toString());
                continue;
            }
            workItems.add(workItem);
        }

        return workItems;
    }

    /**
     * On success, the response data is replaced by a DataWithCode whose code is "total" (0 if
     * missing) and whose data is the list. A missing "rows" gives an empty list, not null.
     */
    private WowRsp getFriendApplyList(HttpRequest request, TaskIndicator indicator)
            throws HttpTransException {
        ArrayList<WorkItem> workItemList;
        JSONObject data;
        DataWithCode result;
        WowRsp rsp = this.doDefaultTransfer(request, indicator);
        do {
            if (rsp.status() != 0)
                break ;
            data = rsp.tryGetData(JSONObject.class);
            JSONArray rows = data.optJSONArray("rows");
            if (rows == null)
                workItemList = new ArrayList<WorkItem>(0);
            else {
                workItemList = new ArrayList<WorkItem>(rows.length());
                for (int i=0; i<rows.length(); ++i) {
                    JSONObject rowo = rows.optJSONObject(i);
                    if (rowo == null)
                        continue ;
                    WorkItem workItem;
                    try {
                        workItem = new WorkItem();
                        // The applicant's id is read from from_uid into uid.
                        workItem.uid = rowo.optString("from_uid");
                        workItem.face = rowo.optString("face");
                        workItem.user_nick = rowo.optString("user_nick");
                    } catch (Exception e) {
                        // TODO: should not be happened
                        e.printStackTrace();
                        badResponse(e, request, rowo.toString());
                        continue;
                    }
                    workItemList.add(workItem);
                }
            }

            result = DataWithCode.create(data.optInt("total"), null);
            result.data = workItemList;
            rsp.setData(result); // override old
        } while (false);
        return rsp;
    }

    /**
     * On success, the data becomes a DataWithCode with the fixed code 1. Every item is marked
     * is_borrow = 1.
     */
    private WowRsp getNewRepayment(HttpRequest request, TaskIndicator indicator)
            throws HttpTransException {
        ArrayList<WorkItem> workItemList;
        JSONArray rows;
        JSONObject rowo;
        DataWithCode result;
        WowRsp rsp = this.doDefaultTransfer(request, indicator);
        do {
            if (rsp.status() != 0)
                break ;
            JSONObject data = rsp.tryGetData(JSONObject.class);
            rows = data.optJSONArray("rows");
            if (rows == null)
                workItemList = new ArrayList<WorkItem>(0);
            else {
                workItemList = new ArrayList<WorkItem>(rows.length());
                for (int i=0; i<rows.length(); ++i) {
                    rowo = rows.optJSONObject(i);
                    if (rowo == null)
                        continue ;
                    WorkItem workItem;
                    try {
                        workItem = new WorkItem();
                        // The borrow id bid goes into uid and borrow_name into user_nick, reusing
                        // the WorkItem fields.
                        workItem.uid = rowo.optString("bid");
                        workItem.user_nick = rowo.optString("borrow_name");
                        workItem.face = rowo.optString("face");
                        workItem.employ_womi = rowo.optString("employ_womi");
                        workItem.status = rowo.optString("status");
                        workItem.is_free = rowo.optString("is_free");
                        workItem.is_borrow = 1;
                        workItem.quota = rowo.optInt("quota");
                        workItem.borrow_womi= rowo.optInt("borrow_womi");
                        // The date is read from "borrow_date" here, while getBorrowApply reads
                        // "borrow_day".
                        workItem.borrow_date = rowo.optInt("borrow_date");
                        workItem.is_message = rowo.optString("is_message");
                    } catch (Exception e) {
                        e.printStackTrace();
                        badResponse(e, request, rowo.toString());
                        continue;
                    }
                    workItemList.add(workItem);
                }
            }
            // The fixed code 1 lets a shared list screen tell these rows from the ones
            // getBorrowApply tags with 2.
            result = DataWithCode.create(1, workItemList);
            rsp.setData(result);
        } while (false);
        return rsp;
    }

    /**
     * Same shape as getNewRepayment, but with the fixed code 2 and no "is_message".
     */
    private WowRsp getBorrowApply(HttpRequest request, TaskIndicator indicator)
            throws HttpTransException {
        ArrayList<WorkItem> workItemList;
        JSONArray rows;
        JSONObject rowo;
        DataWithCode result;
        WowRsp rsp = this.doDefaultTransfer(request, indicator);
        do {
            if (rsp.status() != 0)
                break ;
            JSONObject data = rsp.tryGetData(JSONObject.class);
            rows = data.optJSONArray("rows");
            if (rows == null)
                workItemList = new ArrayList<WorkItem>(0);
            else {
                workItemList = new ArrayList<WorkItem>(rows.length());
                for (int i=0; i<rows.length(); ++i) {
                    rowo = rows.optJSONObject(i);
                    if (rowo == null)
                        continue ;
                    WorkItem workItem;
                    try {
                        workItem = new WorkItem();
                        workItem.uid = rowo.optString("bid");
                        workItem.user_nick = rowo.optString("borrow_name");
                        workItem.face = rowo.optString("face");
                        workItem.employ_womi = rowo.optString("employ_womi");
                        workItem.status = rowo.optString("status");
                        workItem.is_free = rowo.optString("is_free");
                        workItem.is_borrow = 1;
                        workItem.quota = rowo.optInt("quota");
                        workItem.borrow_womi= rowo.optInt("borrow_womi");
                        workItem.borrow_date = rowo.optInt("borrow_day");
                    } catch (Exception e) {
                        e.printStackTrace();
                        badResponse(e, request, rowo.toString());
                        continue;
                    }
                    workItemList.add(workItem);
                }
            }
            result = DataWithCode.create(2, workItemList);
            rsp.setData(result);
        } while (false);
        return rsp;
    }

    /**
     * Like getFriendApplyList, but each row is mapped whole through toWorkItemList.
     */
    private WowRsp getNewFriend(HttpRequest request, TaskIndicator indicator)
            throws HttpTransException {
        ArrayList<WorkItem> workItemList;
        JSONObject data;
        DataWithCode result;
        WowRsp rsp = this.doDefaultTransfer(request, indicator);
        do {
            if (rsp.status() != 0)
                break ;
            data = rsp.tryGetData(JSONObject.class);
            JSONArray rows = data.optJSONArray("rows");
            if (rows == null)
                workItemList = new ArrayList<WorkItem>(0);
            else {
                // toWorkItemList skips non-object rows.
                workItemList = toWorkItemList(request, rows);
            }

            result = DataWithCode.create(data.optInt("total"), null);
            result.data = workItemList;
            rsp.setData(result); // override old
        } while (false);
        return rsp;
    }

    /**
     * Parses the list of strangers who can be employed. A failed status returns the response
     * untouched, and a missing array gives an empty list.
     */
    private WowRsp getStrangerList(HttpRequest request, TaskIndicator indicator)
            throws HttpTransException {
        ArrayList<WorkItem> workItemList = null;
        JSONObject data;
        WowRsp rsp = this.doDefaultTransfer(request, indicator);
        do {
            if (rsp.status() != 0)
                break ;
            data = rsp.tryGetData(JSONObject.class);
            // This endpoint names its array last_random_employ_list, not rows.
            JSONArray rows = data.optJSONArray("last_random_employ_list");
            if (rows == null)
                workItemList = new ArrayList<WorkItem>(0);
            else {
                workItemList = new ArrayList<WorkItem>();
                // "nextNeedWomi" is a single response-level value, copied onto every item.
                int nextNeedWomi = data.optInt("nextNeedWomi");
                for (WorkItem w : toWorkItemList(request, rows)) {
                    w.nextNeedWomi = nextNeedWomi;
                    workItemList.add(w);
                }
            }

            // The code is always 0 for this list.
            rsp.setData(DataWithCode.create(0, workItemList));
        } while (false);
        return rsp;
    }


    /**
     * 获取限时条约券数据
     */

    private WowRsp getLimitCoupon(HttpRequest request, TaskIndicator task)
            throws HttpTransException{
        JSONObject data;
        JSONArray eRows;
        JSONArray sRows;
        JSONArray rows;
        ArrayList<LimitCouponItem> couponItems;
        WowRsp rsp = this.doDefaultTransfer(request, task);
        do {
            if (rsp.status() != 0)
                break ;
            data = rsp.tryGetData(JSONObject.class);
            // rows is an object here that holds two arrays, e and s, which are joined with e
            // first.
            data = data.optJSONObject("rows");
            eRows = data.optJSONArray("e");
            sRows = data.optJSONArray("s");
            // joinJSONArray returns the other array when one side is null and null when both are.
            // It also gives null when an element is not an object, and null ends up as an empty
            // list.
            rows = joinJSONArray(eRows, sRows);
            if (rows == null)
                couponItems = new ArrayList<LimitCouponItem>(0);
            else
                couponItems = toLimitItemList(request, rows);
            // A missing total gives Integer.MAX_VALUE.
            rsp.setData(new DataWithCode(
                    data.optInt("total", Integer.MAX_VALUE), couponItems));
        } while (false);
        return rsp;
    }

	// Concatenates two arrays of JSON objects; yields null if either holds something else.
	public static JSONArray joinJSONArray(JSONArray mData, JSONArray array) {
		// A null first array returns the second as given. A null second array returns the first.
		if (mData != null) {
			if (array == null)
				array = mData;
			else {
				// The joined array is built as text and parsed again. For [{"a":1}] and [{"b":2}]
				// the text becomes [{"a":1},{"b":2}].
				StringBuffer buffer = new StringBuffer();
				try {
					int len, len2, i;
					JSONObject obj;
					len = mData.length();
					for (i = 0; i < len; i++) {
						// A non-object element fails this cast and sends control to the catch.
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

	/**
	 * Parses one page of gifts through toGiftCouponItemList into a DataWithCode of total and
	 * items.
	 */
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

	/**
	 * Common parser for the coupon list calls. Rows go through toCouponItemList and total becomes
	 * the code.
	 */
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
			// Integer.MAX_VALUE when total is absent.
			count = json.optInt("total", Integer.MAX_VALUE);
			rsp.setData(DataWithCode.create(count, items));
		}

		return rsp;
	}

	/**
	 * Parses the prize list. Each prize item also carries needWomi and total_womi from the reply.
	 */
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
				// getJSONObject throws when list is missing. The catch prints that and carries on,
				// and allwomi is read only when list exists.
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

	/**
	 * Parses nearby shops, each with its coupon list, into a DataWithCode of total and shops.
	 */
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

	/**
	 * Top coupons of the current city. cityid is sent as a string and type is fixed at "2".
	 */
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
		// The reply is parsed like any coupon list by getNewCoupon.
		return getNewCoupon(req, indicator);
	}

	/**
	 * Coupons of the current area, with rows fixed at 5.
	 */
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

	/**
	 * Public entry point that builds the token-only request and needs a login.
	 */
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

	/**
	 * Recommended shops near the current position, one page at a time, with the distance formatted
	 * for display.
	 */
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
			// The area comes from the current city info, not from the caller.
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
            // A missing total gives Integer.MAX_VALUE.
            int count = json.optInt("total", Integer.MAX_VALUE);

            if (array == null){
                items = new ArrayList<>(0);
            }else{
                items = new ArrayList<>(array.length());
                // The try wraps the whole loop, so the first row missing id, branch_id, name_full,
                // area_name, kind_name or distance stops parsing, and badResponse then throws.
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

	/**
	 * Limited-time coupons of the current area. The call works without a login because it uses
	 * tryGetToken.
	 */
	public WowRsp getLimitCouponList(TaskIndicator indicator) throws HttpTransException {
		HttpParamReq req;
		JSONStringer stringer;

		req = defaultReq("Shop/LimitSeckill");
		try {
			stringer = new JSONStringer().object();
			stringer.key("token").value(tryGetToken());
			// The area id is sent as a string.
			stringer.key("area_id").value(Integer.toString(getCurrentAreaId()));
			stringer.endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
		}
		return getLimitCoupon(req, indicator);
	}

	/**
	 * One page of the user's friends, parsed by getNewFriend.
	 */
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

	/**
	 * Repayment list requested with status 2 and parsed by getNewRepayment.
	 */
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

	/**
	 * Borrow applications from the BorrowApplyListByLender endpoint with status 1, parsed by
	 * getBorrowApply.
	 */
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

	/**
	 * Same parser and status as getBorrowApplyList, but from the BorrowApplyList endpoint.
	 */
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

	/**
	 * Asks the server to refresh the employ list and returns the reply unparsed.
	 */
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

	/**
	 * Sends an employ action for uid under the key hire_uid. The reply is returned unparsed and
	 * without predoResponse.
	 */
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

	/**
	 * Sends a scanned QR code and turns the reply into a ShopWithCouponList whose kindtype tells
	 * which of the three reply types arrived.
	 */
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
				// For the many-coupons type, data is an array whose first element carries the
				// display name.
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
							// couponlist is created at the first coupon element, so it stays null
							// when the reply holds only the name element.
							if (data.couponlist == null)
								data.couponlist = new ArrayList<>();
							for (int j = 0; j < res.length(); j++) {
								// This reuses json, so the outer response object is no longer
								// reachable after this point. The type was already read above.
								json = res.optJSONObject(j);
								citem = new CouponItem();
								// The coupon id comes from coupon_id and the user coupon id from
								// id.
								citem.id = json.optInt("coupon_id");
								citem.user_coupon_id = json.optString("id");
								// Only a status of exactly 1 marks the coupon as needing a
								// reservation. A missing status counts as 0.
								citem.needReserve = json
										.optInt("status", 0) == 1;
								// Display fields come from the keys Title, Description, PicUrl and
								// leixing.
								citem.name = json.optString("Title");
								citem.listinfo = json.optString("Description");
								citem.logo = json.optString("PicUrl");
								citem.womi = json.optInt("womi");
								citem.info = json.optString("leixing");
								citem.price = (float) json.optDouble("price");
								citem.name_full = json.optString("branch_name");
								// In this mapping branch_id is filled from sort and sid from
								// mac_id.
								citem.branch_id = json.optInt("sort");
								citem.sid = json.optInt("mac_id");
								citem.kindcount = json.optString("type");
								data.couponlist.add(citem);
							}
						}

					}
				}
			} else if (type.equals(CaptureActivity.ExtraNewsType)) {
				// The news type only sets kindtype. No other field is read.
				data.kindtype = CaptureActivity.ExtraNewsType;
			} else if (type.equals(CaptureActivity.ExtraTextType)) {
				data.kindtype = CaptureActivity.ExtraTextType;
				// The text type puts the whole data string into name_full.
				data.name_full = json.optString("data");
			}
		}
		rsp.setData(data);
		return rsp;
	}

	/**
	 * Fetches a prize's details. coupon_id is sent as the given string and the reply is returned
	 * unparsed.
	 */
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
		// The location is read once, so lon and lat come from the same update.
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
		// kind_id is sent as a string, so 0 goes out as "0".
		stringer.key("kind_id").value(String.valueOf(params.getKind()));
		// An area of 0 means the caller chose none, so the current area is used.
		int area = params.getArea();
		if (area == 0)
			area = getCurrentAreaId();
		stringer.key("area_id").value(String.valueOf(area));
		// womi_range is always "0".
		stringer.key("womi_range").value("0");
		stringer.key("order").value(params.getOrder());
		stringer.key("page").value(params.getPage());
		stringer.key("rows").value(params.getRows());
		// tryGetToken lets coupon lists load without a login.
		stringer.key("token").value(tryGetToken());
		return stringer;
	}

	/**
	 * One page of coupons filtered by params, parsed by getNewCoupon.
	 */
	public WowRsp getCouponList(GetCouponParams params, TaskIndicator indicator)
			throws HttpTransException {
		HttpParamReq req;
		JSONStringer stringer;

		req = defaultReq("Shop/GetCouponList");
		try {
			stringer = couponStringer(params);
			// couponStringer leaves the object open, so it is closed here before toString.
			stringer.endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
		}
		return getNewCoupon(req, indicator);
	}

	/**
	 * Coupons grouped by nearby shop. The request applies couponStringer's location, kind and area
	 * rules but builds its own object.
	 */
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
			// The same area fallback as couponStringer, but without the flag and womi_range keys.
			int area = params.getArea();
			if (area == 0)
				area = getCurrentAreaId();
			stringer.key("area_id").value(String.valueOf(area));
			stringer.key("order").value(params.getOrder());
			stringer.key("page").value(params.getPage());
			stringer.key("rows").value(params.getRows());
			stringer.key("token").value(tryGetToken()).endObject();
			req.addParameter("params", stringer.toString());
		} catch (JSONException e) {
		}
		return getNewCouponNearMe(req, indicator);
	}

	/**
	 * One page of prizes, parsed by getNewPrize.
	 */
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

	/**
	 * One page of the user's gift coupons, parsed by getMyGiftCoupon.
	 */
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

	/**
	 * Runs one lucky draw for the user and returns the reply unparsed.
	 */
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

	/**
	 * Saves keyword in the local search history and returns whatever the database reports.
	 */
	public boolean addSearchHistory(String keyword) {
		return infoDB.updateSearchHistory(keyword);
	}

	/**
	 * Same endpoint and filters as getCouponList, plus the keyword and the SearchType value.
	 */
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

	/**
	 * Maps a branch row. id and kind_id default to 0 and the texts to empty strings when absent.
	 */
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

	/**
	 * Builds CommentItems from the object rows. A null array gives an empty list.
	 */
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
						// The level comes from comment_level.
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
						// toCouponItem uses only opt reads, so every object row is converted.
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
		// Fetches one coupon's details together with its branch, shop and comments, and replaces
		// the data with a CouponDetail.
		HttpParamReq req = defaultReq("Shop/GetCouponInfo");
		try{
			JSONStringer js = new JSONStringer().object();
			// tryGetToken lets the detail load without a login.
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
		// A status 2 reply logs out and throws before any parsing.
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
					// The three texts stay null when absent.
					detail.packageInfo = jo.optString("package_info",null);
					detail.detailInfo = jo.optString("details_info",null);
					detail.shopNotice = jo.optString("notice_info",null);
					detail.recommend = jo.optBoolean("recommend");
					// add_time is in seconds, so 1500000000 becomes a Date at 1500000000000 ms. A
					// missing or non-positive value leaves addTime unset.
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
					// sid is required. A shop object without it throws into the catch.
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
						// comments stays unset when rows is absent, while total and avgscore are
						// still required.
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
			// Reached only when every section parsed, because the catch above always throws
			// through badResponse.
			rsp.setData(detail);
		}
		return rsp;
	}

	public WowRsp getListdetail(String orderid, TaskIndicator indicator) throws HttpTransException {
		// Lists the coupons of one order. The order id is sent under shop_id, and the reply data
		// is an array.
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
			// With no array the response keeps its raw data. The same holds for an empty array,
			// because setData runs only inside the loop.
			if (jd!=null ) {
				item = new ArrayList<CouponItem>();
				for (int i = 0; i < jd.length(); i++) {
					JSONObject data = jd.optJSONObject(i);
					CouponItem cp=new CouponItem();
					cp.id=data.optInt("id");
					cp.name = data.optString("name_full");
					cp.expire=data.optInt("expira");
					// add_time is read with optInt here, unlike the optLong reads elsewhere.
					cp.addtime = data.optInt("add_time");
					cp.user_coupon_id = data.optString("user_coupon_id");
					// info holds the expira_day text.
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
		// Fetches the user's score at a shop. predoResponse runs first, so status 2 throws instead
		// of giving null.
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
		// Converts score at a shop into womi. The shop id and the score are both sent as strings.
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
		// Fetches one branch's details with its coupons, comments and branch count into a
		// ShopDetail.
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
					// The same shop_info object feeds both the ShopItem and the BranchItem.
					detail.base = toShopItem(jo);
					detail.branch = toBranchItem(jo);
					detail.detailImg=jo.optString("shop_img");//店铺图片

				}

				jo = jd.optJSONObject("coupon");
				if(jo != null){
					JSONArray rows = jo .optJSONArray("rows");
					// toCouponItemList(JSONArray) turns a missing rows into an empty list.
					detail.coupons = toCouponItemList(rows);
					// total is required once a coupon object exists.
					detail.couponCount = jo.getInt("total");
				}

				//parse comments json object
				jo = jd.optJSONObject("comment");
				if(jo != null){
					JSONArray rows = jo.optJSONArray("rows");
					if(rows != null){
						// toShopCommentItemList rethrows when a row lacks id or score, which fails
						// the whole detail.
						detail.comments = toShopCommentItemList(rows);
					}

					// count is required once a comment object exists.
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

			// Reached only when parsing finished, since badResponse always throws.
			rsp.setData(detail);
		}
		return rsp;
	}

	/**
	 * One page of a shop's branches, as a DataWithCode of the server total and BranchItems.
	 */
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
				// total is required.
				int totalSize = subd.getInt("total");
				JSONArray jb = subd.optJSONArray("rows");
				// Capacity matches the row count; with no rows it is 0.
				ArrayList<BranchItem> items = new ArrayList<BranchItem>(jb == null ? 0 : jb.length());
				if(jb != null){
					for(int i = 0; i < jb.length(); ++i){
						// subd is reused for each row, so on a parse failure the text passed to
						// badResponse is the row that failed, not the whole response.
						subd = jb.getJSONObject(i);
						// toBranchItem can also throw NumberFormatException for bad coordinates.
						// This catch does not handle it, so it leaves the method as it is.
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

	/**
	 * One page of a coupon's comments. Here the reply data is a bare array.
	 */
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
				// A null array gives an empty list. A row missing id, uid or score throws into the
				// catch.
				ArrayList<CommentItem> clist = toCommentItemList(jd);

				// Code -1, because this list carries no total.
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
		// One page of the user's cards, each with the branches where it can be used.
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
						// getJSONObject fails on a non-object entry, which ends in badResponse.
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
						// Branches reuse CouponItem and fill only id, name_full and logo.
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
		// One page of a branch's comments. The code of the result is the page's own row count.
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
			// Reached only when the user holds no token. The stale session is cleared, and the
			// exception below follows.
			logout();
		}

		throw new HttpTransException("未登录或登录信息过期，请重新登录", RequestNeedLogin);
	}

	//发表评论
	public WowRsp publishComment(int user_coupon_id, float score, String conteng) throws HttpTransException {
		// Posts a comment for a user coupon. score is sent as a JSON number and the content as
		// given.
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

		// Sends device details for the logged-in user.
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
		// Changes the password and returns the reply unparsed, after predoResponse.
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
		// One page of the user's favourite shops near the current position, as a DataWithCode of
		// total and RecommendShopItems.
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
						// The first row missing id, branch_id, name_full, area_name, kind_name or
						// distance stops the loop and ends in badResponse.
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
		// One page of the user's favourite coupons, mapped through toCouponItemList.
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
		// Status 2 logs out and throws. Other replies go back unparsed.
		WowRsp rsp = doDefaultTransfer(req,null);
		predoResponse(rsp);
		return rsp;
	}

	/**
	 * Adds or removes a favourite branch and returns the reply unparsed.
	 */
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

	/**
	 * One page of the user's womi log, as a DataWithCode with code Integer.MAX_VALUE and
	 * WomiLogItems.
	 */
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
						// The item id is taken from uid. uid and womi are required.
						item.id = json_item.getInt("uid");
						item.womi = json_item.getInt("womi");
						item.remark = json_item.optString("remark");
						// add_time is in seconds: 1400000000 becomes 1400000000000 ms. A missing
						// or negative value falls back to the current time, already in ms.
						item.getTime = json_item.optLong("add_time", -1);
						// An add_time of 0 is not negative, so it becomes 0 ms rather than the
						// current time.
						if (item.getTime < 0)
							item.getTime = System.currentTimeMillis();
						else
							item.getTime *= 1000l;
						list.add(item);
					} catch (JSONException e) {
						// badResponse always throws, so a row missing uid or womi ends the whole
						// call.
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

	/**
	 * One page of the user's coupons of the given type, each with its ucid, wrapped with the
	 * server total.
	 */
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
		// One page of orders or coupons whose row format depends on type. Types 1 to 4 each build
		// their own OrderItem list.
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
				// total is required. Without it the raw data stays and badResponse throws.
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
							// toOrderItem reads only opt values, so only a non-object row can
							// throw here.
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
							// For type 2 the order id holds the shop sid and buy_num holds the
							// coupon count.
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
							// toOrderCouponItem requires only order_id.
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
							// type carries the coupon status that toOrderCouponItem read.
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
				// Reached when rows is missing or empty, whatever the type.
				result.data = list;
				rsp.setData(result);
			} catch (JSONException e) {
				e.printStackTrace();
				badResponse(e, req, json_item.toString());
			}
		}

		return rsp;
	}
	
	/**
	 * Hot search keywords as a String array in server order.
	 */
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

	/**
	 * Search suggestions for keywords as TipItems.
	 */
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

	/**
	 * Shop suggestions for card search. Each row needs name_full.
	 */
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
	/**
	 * One page of branches that take table bookings, filtered by keyword, kind and order, with the
	 * distance kept as a number.
	 */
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
					// distance is stored as a raw double in dis, with no unit formatting.
					tip.dis = object.optDouble("distance");
					// In this mapping the phone field holds dishbook_info and address holds area.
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
		// One page of the user's table orders. Each row needs branch_name.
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
					// branch_name is required. A row without it is printed and dropped.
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
		// A branch's dish categories as FoodTypeItems. Each row needs type_name.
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
		// All dishes of a branch as FoodTypeItems.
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
		// Status 2 logs out and throws before the reply is returned.
		predoResponse(rsp);
		// The response is returned without parsing; callers read its status and message.
		return rsp;
	}
	//获取在该门店的卡信息
	public WowRsp getCard(int sid,double total, TaskIndicator indicator) throws HttpTransException {
		// Fetches the user's card balance at a branch for the amount due and maps it to a
		// CardItem.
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
			// The card id, remaining times and status come from card_id, card_last_times and
			// card_status.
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
			// The order fields sit in a nested data object, while the dish list sits next to it in
			// the outer object.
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
					// opt returns the raw element, which is then cast to JSONObject.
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
	
	/**
	 * Places a table order at a branch. eattype decides whether the seat or the take time is sent.
	 */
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
	
	/**
	 * Pays a table order with the chosen pay type.
	 */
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
	
	/**
	 * Details of a shop that accepts cards: the card type, up to two user cards under the keys "1"
	 * and "2", and the branches.
	 */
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
			// card_type supplies the name and the two can_use flags.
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
						// Branches reuse CouponItem, and the branch id goes into branch_id.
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

	/**
	 * A shop's configurations of the given type, as CardConfigItems.
	 */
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
			// The rows array sits inside a config object.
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

	/**
	 * Reads the user's womi and game life and copies both into the cached user.
	 */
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
	
	/**
	 * Details of one game as a GameDetail.
	 */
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
				// gid and name_full are required.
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
	
	/**
	 * Sends a friend request by mobile number. AddFriend further down posts to the same endpoint.
	 */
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
	
	/**
	 * Closes an order. DeleteOrder posts to the same endpoint with an indicator and without
	 * predoResponse.
	 */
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
	
	/**
	 * One page of the friend ranking of the given type.
	 */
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
							// friend_uid and womi are required, and getString and getInt throw
							// into the catch.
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
						// badResponse throws, so one bad row ends the call with the whole array as
						// its text.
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

	/**
	 * One page of the global ranking of the given type, built like getFriendCharts.
	 */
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
							// face is read without the isNull check used in the friend ranking.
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
	
	/**
	 * One page of payments made with a card.
	 */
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
	
	/**
	 * One page of a card's recharges.
	 */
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
						// The recharge keys fill the same fields that getCousumeList fills from
						// the pay keys.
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
			// The data is a bare array here.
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

	/**
	 * Rate cached by getGameLifeRate, -1 until one has been fetched.
	 */
	private int lifeRate = -1;// 闲逛币兑生命的汇率

	/**
	 * 获取城市列表
	 */
	public WowRsp getCityList(int start, int length, TaskIndicator indicator)
			throws HttpTransException {
		// One page of open cities, each tagged with an upper-case sort letter taken from its first
		// character.
		HttpParamReq req = defaultReq("User/GetOpenCityList");
		try {
			JSONStringer js = new JSONStringer().object();
		
			js.key("page").value(start);
			js.key("rows").value(length).endObject();
			req.addParameter("params", js.toString());
		} catch (JSONException e) {

		}
		WowRsp rsp = doDefaultTransfer(req, indicator);
		if (rsp.status() == 0) {
			JSONObject data = rsp.tryGetData(JSONObject.class);
			JSONArray array = data.optJSONArray("rows");
			ArrayList<CityItem> list = new ArrayList<CityItem>(
					array == null ? 0 : array.length());
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					try {
						JSONObject json = array.getJSONObject(i);
						CityItem item = new CityItem();
						item.id = json.optInt("id");
						item.cityname = json.optString("cityname");
						item.shop_area_id = json.optInt("shop_area_id");
						item.status = json.optInt("status");

						// 以城市名首字的拼音首字母作为排序字母
						StringBuffer sb = new StringBuffer();
						// The first character of cityname is encoded in GBK for convert. An empty
						// name throws here, and the catch prints it and leaves the city out.
						byte[] bt = String.valueOf(json.optString("cityname").charAt(0))
								.getBytes("GBK");
						// convert returns '-' when the code falls outside its table, and
						// toUpperCase leaves '-' unchanged.
						sb.append(convert(bt));
						String hy = sb.toString();
						item.NameSort = hy.toUpperCase();
						list.add(item);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// A missing total gives Integer.MAX_VALUE.
			rsp.setData(new DataWithCode(data.optInt("total", Integer.MAX_VALUE),
					list));

		}
		return rsp;

	}

	/**
	 * 获取分店桌位列表
	 */
	public WowRsp getDeskList(int sid, TaskIndicator indicator)
			throws HttpTransException {
		// A branch's seats. Every DeskItem shares the seat picture url.
		HttpParamReq req = defaultReq("DishBook/GetBranchSeatList");
		try {
			JSONStringer js = new JSONStringer().object();
			js.key("branch_id").value(sid);
			js.key("token").value(getToken()).endObject();
			req.addParameter("params", js.toString());
		} catch (JSONException e) {

		}
		WowRsp rsp = doDefaultTransfer(req, indicator);
		if (rsp.status() == 0) {
			JSONObject json = rsp.tryGetData(JSONObject.class);
			JSONArray array = json.optJSONArray("seats_list");
			String pic = json.optString("seats_pic");
			ArrayList<DeskItem> list = new ArrayList<DeskItem>(
					array == null ? 0 : array.length());
			if (array == null || array.length() <= 0) {
				// With no seats the data is the picture url alone, still under code 0, so in this
				// case the data is a String and otherwise a list.
				rsp.setData(new DataWithCode(0, pic));
				return rsp;
			}
			for (int i = 0; i < array.length(); i++) {
				try {
					JSONObject obj = array.getJSONObject(i);
					DeskItem item = new DeskItem();
					item.id = obj.optInt("id");
					item.name = obj.optString("name_full");
					item.status = obj.optInt("status", 0);
					item.pic = pic;
					list.add(item);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			rsp.setData(new DataWithCode(0, list));
		}
		return rsp;

	}

	/**
	 * 获得商品明细信息
	 */
	public WowRsp getDishDetail(int did, TaskIndicator indicator)
			throws HttpTransException {
		// Fetches a dish's description text and sets it as the data.
		HttpParamReq req = defaultReq("DishBook/GetShopDishDetail");
		try {
			JSONStringer js = new JSONStringer().object();
			js.key("dish_id").value(did);
			js.key("token").value(getToken()).endObject();
			req.addParameter("params", js.toString());
		} catch (JSONException e) {

		}
		WowRsp rsp = doDefaultTransfer(req, indicator);
		predoResponse(rsp);
		if (rsp.status() == 0) {
			JSONObject json = rsp.tryGetData(JSONObject.class);
			String info = json.optString("desc");
			rsp.setData(info);
		}

		return rsp;
	}

	/**
	 * 获取可购买时间段
	 */
	public WowRsp getTimeList(int sid, TaskIndicator indicator)
			throws HttpTransException {
		// Bookable time slots of a branch, as strings.
		HttpParamReq req = defaultReq("DishBook/GetBranchTakeTime");
		try {
			JSONStringer js = new JSONStringer().object();
			js.key("branch_id").value(sid);
			js.key("token").value(getToken()).endObject();
			req.addParameter("params", js.toString());
		} catch (JSONException e) {

		}
		WowRsp rsp = doDefaultTransfer(req, indicator);
		if (rsp.status() == 0) {
			JSONArray array = rsp.tryGetData(JSONArray.class);
			ArrayList<String> list = new ArrayList<String>(
					array == null ? 0 : array.length());
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					try {
						// A non-string entry fails the cast and is printed and left out.
						String time = (String) array.get(i);
						list.add(time);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// The code is the number of slots read.
			rsp.setData(new DataWithCode(list.size(), list));
		}
		return rsp;
	}

	/**
	 * 将GB2312编码的字符转化成拼音首字母
	 */
	public static char convert(byte[] bytes) {
		// Each byte first has 160 subtracted in place. The first two are combined as first times
		// 100 plus second, and the result is looked up in the half-open ranges between
		// neighbouring values of this table.
		int[] secPosValueList = { 1601, 1637, 1833, 2078, 2274, 2302, 2433,
				2594, 2787, 3106, 3212, 3472, 3635, 3722, 3730, 3858, 4027,
				4086, 4390, 4558, 4684, 4925, 5249, 5600 };
		// 23 letters, one for each range between neighbouring table values.
		char[] firstLetter = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j',
				'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'w', 'x',
				'y', 'z' };
		// Returned when no range matches.
		char result = '-';
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] -= 160;

		}
		// Needs at least two bytes. A one-byte array throws ArrayIndexOutOfBoundsException, which
		// getCityList catches and prints.
		int secPosValue = bytes[0] * 100 + bytes[1];
		// j and j+1 both stay inside the 24 table values.
		for (int j = 0; j < 23; j++) {
			if (secPosValue >= secPosValueList[j]
					&& secPosValue < secPosValueList[j + 1]) {
				result = firstLetter[j];
				break;
			}
		}

		return result;
	}

	/**
	 * 获取消息列表
	 */
	public WowRsp getMessageList(int currentPage, int pageSize, int type,
			int state, int isRead, TaskIndicator indicator)
			throws HttpTransException {
		// One page of messages. It also syncs the cached user's unread count from the reply.
		HttpParamReq req = defaultReq("User/GetMessage");
		// Captured before sending, so the count update applies to this object even if a logout
		// happens in between.
		UserInfo user = getLoginUser();
		try {
			JSONStringer js = new JSONStringer().object();
			js.key("token").value(getToken());// token
			js.key("page").value(currentPage);// 页码
			js.key("is_read").value(state);// 已读未读状态
			js.key("read_all").value(isRead);// 是否读取全部消息
			js.key("type").value(String.valueOf(type));// 消息类型
			js.key("rows").value(pageSize).endObject();
			req.addParameter("params", js.toString());
		} catch (JSONException e) {

		}
		WowRsp rsp = doDefaultTransfer(req, indicator);
		predoResponse(rsp);
		if (rsp.status() == 0) {
			JSONObject json = rsp.tryGetData(JSONObject.class);
			int msgCount = -1;
			if (user != null) {
				// -1 marks an absent count, which changes nothing.
				msgCount = json.optInt("message_notread", -1);
				if (msgCount > -1) {
					// The broadcast goes out only when the count actually changed.
					if (user.message_notread != msgCount) {
						user.message_notread = msgCount;
						context.sendBroadcast(new Intent(
								"action.org.melneren.wow.client.userInfoChanged"));
					}
				}
			}
			try {
				// total is required.
				DataWithCode data = DataWithCode.create(json.getInt("total"),
						null);
				JSONArray array = json.optJSONArray("rows");
				ArrayList<MessageItem> tmp = new ArrayList<MessageItem>(
						array == null ? 0 : array.length());
				data.data = tmp;

				// The list is attached before it is filled, but badResponse throws on any bad row,
				// so a partly filled list is never returned.
				rsp.setData(data);
				if (array != null) {

					SimpleDateFormat fm = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm");

					for (int i = 0; i < array.length(); i++) {
						// json is reused for each row, so an error reports the failing row.
						json = array.getJSONObject(i);

						MessageItem msg = new MessageItem();
						msg.sendUid = json.getString("send_uid");
						msg.sendNick = json.optString("send_nick");
						msg.content = json.optString("simple_info");
						// send_uid, is_read and id are required. Only is_read equal to 1 counts as
						// read.
						msg.hasRead = json.getInt("is_read") == 1;
						msg.title = json.optString("title");
						msg.type = json.optString("type");
						msg.id = json.getInt("id");
						long time = json.optLong("add_time", -1);
						if (time > 0) {
							// add_time in seconds becomes a Date, is printed as yyyy-MM-dd HH:mm,
							// and is then reformatted by formatDisplayTime.
							msg.addTime = formatDisplayTime(
									fm.format(new Date(time * 1000)),
									"yyyy-MM-dd HH:mm");
						} else {
							msg.addTime = "未知";
						}
						tmp.add(msg);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				badResponse(e, req, json.toString());
			}
		}
		return rsp;
	}

	/**
	 * Turns a time string in paramDateFormat into a short label relative to now. A parse failure
	 * is printed and gives "".
	 */
	public static String formatDisplayTime(String paramTime,
			String paramDateFormat) {
		String xslt = "";
		String formatStyle = paramDateFormat;
		int tMin = 60 * 1000;
		int tHour = 60 * tMin;
		int tDay = 24 * tHour;
		if (paramTime != null) {
			try {
				Date tDate = new SimpleDateFormat(formatStyle)
						.parse(paramTime);
				Date today = new Date();
				SimpleDateFormat thisYearDf = new SimpleDateFormat("yyyy");
				SimpleDateFormat todayDf = new SimpleDateFormat("yyyy-MM-dd");

				// thisYear is midnight on the first day of the current year, and yesterday holds
				// midnight at the start of today, both in the default time zone.
				Date thisYear = new Date(thisYearDf.parse(
						thisYearDf.format(today)).getTime());
				Date yesterday = new Date(todayDf.parse(
						todayDf.format(today)).getTime());
				// beforeYes is one day before that midnight.
				Date beforeYes = new Date(yesterday.getTime() - tDay);

				if (tDate != null) {
					SimpleDateFormat halfDf = new SimpleDateFormat("yyyy-MM-dd");
					SimpleDateFormat Df = new SimpleDateFormat("HH:mm");

					long dTime = today.getTime() - tDate.getTime();

					// Checks run in this order: before this year gives yyyy/MM/dd; under a minute,
					// under an hour, or under a day and after today's midnight give HH:mm; between
					// the two midnights gives the yesterday label; anything else gives yyyy-MM-dd.
					// With the clock at 09:00, a message from 20:00 the previous evening is 13
					// hours old but before midnight, so it gets the yesterday label.
					if (tDate.before(thisYear)) {
						SimpleDateFormat yearDf = new SimpleDateFormat(
								"yyyy/MM/dd");
						xslt = yearDf.format(tDate);
					} else if (dTime < tMin) {
						xslt = Df.format(tDate);
					} else if (dTime < tHour) {
						xslt = Df.format(tDate);
					} else if (dTime < tDay && tDate.after(yesterday)) {
						xslt = Df.format(tDate);
					} else if (tDate.after(beforeYes)
							&& tDate.before(yesterday)) {
						xslt = "昨天";
					} else {
						xslt = halfDf.format(tDate);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return xslt;
	}

	/**
	 * Fetches one message. When the caller marks it unread, the cached unread count drops by one.
	 */
	public WowRsp getMessageInfo(int id, boolean isRead, TaskIndicator indicator)
			throws HttpTransException, JSONException {
		HttpParamReq req = defaultReq("User/GetMessageInfo");
		UserInfo user = getLoginUser();
		try {
			JSONStringer js = new JSONStringer().object();
			js.key("token").value(getToken());// token
			js.key("message_id").value(id).endObject();
			req.addParameter("params", js.toString());
		} catch (JSONException e) {

		}
		WowRsp rsp = doDefaultTransfer(req, indicator);
		predoResponse(rsp);
		if (rsp.status() == 0) {
			if (!isRead) {
				// Runs only on status 0 for an unread message. The clamp below keeps a count of 0
				// at 0.
				user.message_notread--;
				if (user.message_notread < 0) {
					user.message_notread = 0;
				}
				context.sendBroadcast(new Intent("action.org.melneren.wow.client.userInfoChanged"));
			}
			JSONObject json = rsp.tryGetData(JSONObject.class);

			MessageItem msg = new MessageItem();
			msg.hasRead = true;
			msg.sendNick = json.optString("send_nick");
			msg.content = json.optString("content");
			msg.title = json.optString("title");
			// id is required, and its JSONException leaves the method, which declares it.
			msg.id = json.getInt("id");
			long time = json.optLong("add_time", -1);
			if (time > 0) {
				SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd");
				// This view shows only the date, as yyyy-MM-dd.
				msg.addTime = fm.format(new Date(time * 1000));
			} else {
				msg.addTime = "未知";
			}

			rsp.setData(msg);
		}
		return rsp;
	}

	/**
	 * Returns the rate of womi to game life, fetched at most once an hour. A cached answer is a
	 * new WowRsp with status 0, null info and the rate as its data.
	 */
	public WowRsp getGameLifeRate() throws HttpTransException {
		WowRsp rsp;
		// 汇率缓存一小时
		if (lifeRate == -1
				|| System.currentTimeMillis() - lastRateTime >= 60 * 60 * 1000) {
			// For example, a rate fetched at 10:00 is served from the cache at 10:59, and a call
			// at 11:00 fetches it again.
			HttpParamReq req = defaultReq("Game/GameLifeRate");
			rsp = doDefaultTransfer(req, null);
			if (rsp.status() == 0) {
				JSONObject json = rsp.tryGetData(JSONObject.class);
				try {
					// rate is required, and the cache changes only after it has been read.
					int rate = json.getInt("rate");
					lifeRate = rate;
					lastRateTime = System.currentTimeMillis();
					rsp.setData(rate);
				} catch (JSONException e) {
					e.printStackTrace();
					badResponse(e, req, json.toString());
				}
			}
		} else {
			rsp = new WowRsp(0, null, lifeRate);
		}
		return rsp;
	}

	/**
	 * Buys game life points. On success the cached user is charged womi locally, or refetched from
	 * the server when womi is negative.
	 */
	public WowRsp buyGameLife(int life, int womi) throws HttpTransException {
		HttpParamReq req = defaultReq("Game/UpdateGameLife");
		try {
			JSONStringer js = new JSONStringer().object();
			js.key("token").value(getToken());
			js.key("point").value(life).endObject();
			req.addParameter("params", js.toString());
		} catch (JSONException e) {

		}
		WowRsp rsp = doDefaultTransfer(req, null);
		predoResponse(rsp);
		if (rsp.status() == 0) {
			UserInfo user = getLoginUser();
			if (user != null) {
				// For example womi 50 and life 5 turn 1000 womi and 3 lives into 950 and 8.
				if (womi >= 0) {
					user.womi -= womi;
					user.life += life;
					infoDB.updateUserWomi(user.uid, user.womi);
					context.sendBroadcast(new Intent("action.org.melneren.wow.client.userInfoChanged"));
				} else {
					try {
						// A negative womi means the cost is not known here, so getGameLife loads
						// the true values. Its failures are only printed.
						getGameLife(null);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}

		}
		return rsp;
	}

	/**
	 * Kinds stored in the client database, selected by flag.
	 */
	public ArrayList<DataWithCode> getKindList(int flag) {
		return infoDB.getKindList(flag);
	}

	/**
	 * Areas under parent, from the client database.
	 */
	public ArrayList<DataWithCode> getAreaList(int parent) {
		return infoDB.getAreaList(parent);
	}

	/**
	 * Renames the user. On success the nick is set locally, saved and announced.
	 */
	public WowRsp renameNick(String nick) throws HttpTransException {
		HttpParamReq req = defaultReq("User/ChangeNick");
		try {
			JSONStringer js = new JSONStringer().object();
			js.key("token").value(getToken());
			js.key("nick").value(nick).endObject();
			req.addParameter("params", js.toString());
		} catch (JSONException e) {

		}
		WowRsp rsp = doDefaultTransfer(req, null);
		predoResponse(rsp);
		if (rsp.status() == 0) {
			UserInfo user = getLoginUser();
			if (user != null) {
				user.nickName = nick;
				infoDB.updateUserNick(user.uid, nick);
				context.sendBroadcast(new Intent("action.org.melneren.wow.client.userInfoChanged"));
			}
		}
		return rsp;
	}

	/**
	 * Sends the same AddFriend request as addFriend, with the keys in the other order.
	 */
	public WowRsp AddFriend(String name) throws HttpTransException {
		HttpParamReq req = defaultReq("Game/AddFriend");
		try {
			JSONStringer js = new JSONStringer().object();
			js.key("mobile").value(name);
			js.key("token").value(getToken()).endObject();
			req.addParameter("params", js.toString());
		} catch (JSONException e) {

		}
		WowRsp rsp = doDefaultTransfer(req, null);
		predoResponse(rsp);
		return rsp;
	}

	/**
	 * Refreshes the user from the server and announces it on status 0.
	 */
	public WowRsp UpdateUserInfo() throws HttpTransException {
		WowRsp rsp = refreshUserInfo();
		if (rsp.status() == 0) {
			context.sendBroadcast(new Intent("action.org.melneren.wow.client.userInfoChanged"));
		}
		return rsp;
	}

	/**
	 * Uploads a bitmap as the new face through a multipart form. It then refreshes the user and
	 * seeds the image cache with the bitmap under the new face url.
	 */
	public WowRsp updateFace(Bitmap pic) throws HttpTransException {
		HttpMultiReq mutReq = new HttpMultiReq("http://api.app.example/index.php?s=AppV21/User/UpdateFace");
		// The multipart form carries encode and token as plain fields, since defaultReq is not
		// used here.
		mutReq.addFormField("encode", "0");
		mutReq.addFormField("token", getToken());
		mutReq.addFile("file", new PicItem(pic));
		WowRsp rsp = doDefaultTransfer(mutReq, null);
		predoResponse(rsp);
		if (rsp.status() == 0) {
			try {
				// A failed refresh is printed, and the upload reply is still returned.
				if (refreshUserInfo().status() == 0) {
					UserInfo user = getLoginUser();
					String face = user.face;
					if (face != null) {
						// Caching the uploaded bitmap under the new url lets the face show without
						// a download, and the login broadcast prompts listeners to redraw.
						ImgFactory.create(context).addToCache(face, pic);
						broadcastLoginState(true);
					}
				}
			} catch (HttpTransException e) {
				e.printStackTrace();
			}
		}
		return rsp;
	}

	/**
	 * Uploads a bitmap to the user's picture album with the same kind of multipart form.
	 */
	public WowRsp uploadPic(Bitmap pic) throws HttpTransException {
		HttpMultiReq mutReq = new HttpMultiReq("http://api.app.example/index.php?s=AppV21/User/AddMinePicture");
		mutReq.addFormField("encode", "0");
		mutReq.addFormField("token", getToken());
		mutReq.addFile("file", new PicItem(pic));
		WowRsp rsp = doDefaultTransfer(mutReq, null);
		predoResponse(rsp);
		return rsp;
	}

	/**
	 * Deletes a picture. The id is sent as a string.
	 */
	public WowRsp delPic(int pid) throws HttpTransException {
		HttpParamReq req = defaultReq("User/DeleteMinePic");
		try {
			JSONStringer js = new JSONStringer().object();
			js.key("token").value(getToken());
			js.key("picid").value(String.valueOf(pid)).endObject();
			req.addParameter("params", js.toString());
		} catch (JSONException e) {

		}
		WowRsp rsp = doDefaultTransfer(req, null);
		predoResponse(rsp);
		return rsp;
	}

	/**
	 * Saved search keywords from the client database.
	 */
	public ArrayList<String> getSearchHistory() {
		return infoDB.getSearchHistory();
	}

	/**
	 * true when at least one stored row was removed.
	 */
	public boolean deleteSearchHistory(String title) {
		return infoDB.deleteSearchHistory(title) > 0;
	}

	/**
	 * 获取手机充值套餐价格
	 */
	public WowRsp getPriceList(String mobile, TaskIndicator indicator)
			throws HttpTransException {
		// Top-up price options for a mobile number, as PriceItems.
		HttpParamReq req = defaultReq("MobileOnlinePay/getPriceByMobile");
		try {
			JSONStringer js = new JSONStringer().object();
			js.key("mobile").value(mobile).endObject();
			req.addParameter("params", js.toString());
		} catch (JSONException e) {

		}
		WowRsp rsp = doDefaultTransfer(req, indicator);
		predoResponse(rsp);
		if (rsp.status() == 0) {
			JSONArray array = rsp.tryGetData(JSONObject.class).optJSONArray("rows");
			ArrayList<PriceItem> list = new ArrayList<PriceItem>(
					array == null ? 0 : array.length());
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject js = array.optJSONObject(i);
					if (js != null) {
						try {
							PriceItem item = new PriceItem();
							item.id = js.optString("id");
							item.price = (float) js.optDouble("price");
							// woyou_price and back_womi are required. A row without them ends in
							// badResponse, which throws.
							item.woyou_price = (float) js.getDouble("woyou_price");
							item.couponname = js.optString("name");
							item.bwomi = (float) js.getDouble("back_womi");
							list.add(item);
						} catch (JSONException e) {
							e.printStackTrace();
							badResponse(e, req, js.toString());
						}
					}
				}
			}
			rsp.setData(list);
		}
		return rsp;
	}

	/**
	 * 获取活动列表
	 * 
	 * @throws HttpTransException
	 */
	public WowRsp getActivityList(TaskIndicator indicator) throws HttpTransException {
		// Activities of the current area, with join status and share info.
		HttpParamReq req = defaultReq("ActivityNew/GetActivityList");
		try {
			JSONStringer js = new JSONStringer().object();
			js.key("area_id").value(getCurrentAreaId());
			js.key("token").value(tryGetToken()).endObject();
			req.addParameter("params", js.toString());
		} catch (JSONException e) {

		}
		WowRsp rsp = doDefaultTransfer(req, indicator);
		predoResponse(rsp);
		if (rsp.status() == 0) {
			JSONArray json = rsp.tryGetData(JSONArray.class);
			ArrayList<ActivityItem> list = new ArrayList<ActivityItem>(
					json == null ? 0 : json.length());
			if (json != null) {
				for (int i = 0; i < json.length(); i++) {
					JSONObject js = json.optJSONObject(i);
					if (js != null) {
						try {
							ActivityItem item = new ActivityItem();
							// act_id, act_type, act_name and is_act are required.
							item.id = js.getInt("act_id");
							item.type = js.getInt("act_type");
							item.name = js.getString("act_name");
							item.joinStatus = js.getInt("is_act");
							if (!js.isNull("is_act_ch")) {
								item.joinTips = js.getString("is_act_ch");
							}
							if (!js.isNull("act_pic")) {
								item.pic = js.getString("act_pic");
							}
							item.url = js.optString("share_url");
							// The two womi texts default to "0" and starttime to "".
							item.forward_womi =js.optString("forward_womi", "0");
							item.act_womi =js.optString("act_womi", "0");
							item.startTime= js.optString("starttime","");
							list.add(item);
						} catch (JSONException e) {
							e.printStackTrace();
							badResponse(e, req, js.toString());
						}
					}
				}
			}
			rsp.setData(list);
		}
		return rsp;
	}

    /**
     * Changes in employment value for the logged-in user, requested by uid without a token.
     */
    public WowRsp getWorthList(TaskIndicator taskIndicator) throws HttpTransException,
            JSONException {
        HttpParamReq req = defaultReq("Employ/EmployWomiChangeDetail");
        try {
            // The uid is taken from the cached user, so this call needs a login.
            JSONStringer param = new JSONStringer().object().key("uid")
                    .value(getLoginUser().uid).endObject();
            req.addParameter("params", param.toString());
        } catch (JSONException e) {
            // unlikely
        }
        WowRsp rsp = doDefaultTransfer(req, taskIndicator);
        predoResponse(rsp);
        if (rsp.status() == 0) {
            JSONObject joRet = rsp.tryGetData(JSONObject.class);
            JSONArray jaList = joRet.optJSONArray("rows");
            ArrayList<WorthItem> list = new ArrayList<WorthItem>(
                    jaList == null ? 0 : jaList.length());
            if (jaList != null) {
                for (int i = 0; i < jaList.length(); i++) {
                    JSONObject jo = jaList.optJSONObject(i);
                    if (jo == null) {
                        continue;
                    }
                    WorthItem item = new WorthItem();
                    item.id = jo.optString("id");
                    item.uid = jo.optString("uid");
                    item.remark = jo.optString("remark");
                    item.time = jo.optString("time");
                    item.employ_womi = jo.optString("employ_womi");
                    list.add(item);
                }
            }
            rsp.setData(list);
        }
        return rsp;
    }

    /**
     * Employ log entries for one bid, as WorthItems.
     */
    public WowRsp getLogList(TaskIndicator taskIndicator,String bid)
            throws HttpTransException, JSONException {
        HttpParamReq req = defaultReq("Employ/EmployLogList");
        try {
            JSONStringer param = new JSONStringer().object()
                    .key("token").value(getToken())
                    .key("bid").value(bid).endObject();
            req.addParameter("params", param.toString());
        } catch (JSONException e) {
            // unlikely
        }
        WowRsp rsp = doDefaultTransfer(req, taskIndicator);
        predoResponse(rsp);
        if (rsp.status() == 0) {
            JSONObject joRet = rsp.tryGetData(JSONObject.class);
            JSONArray jaList = joRet.optJSONArray("rows");
            ArrayList<WorthItem> list = new ArrayList<WorthItem>(
                    jaList == null ? 0 : jaList.length());
            if (jaList != null) {
                for (int i = 0; i < jaList.length(); i++) {
                    JSONObject jo = jaList.optJSONObject(i);
                    if (jo == null) {
                        continue;
                    }
                    WorthItem item = new WorthItem();
                    item.time = jo.optString("action_time");
                    item.remark = jo.optString("remark");
                    item.employ_womi = jo.optString("employer_get_womi");
                    item.user_nick = jo.optString("user_nick");

                    list.add(item);
                }
            }
            rsp.setData(list);
        }
        return rsp;
    }

    /**
     * Phone numbers of the users stored in the client database.
     */
    public String[] getExistUsers() {
        return infoDB.getExistUsers();
    }

    /**
     * Removes a stored user by phone, except the one logged in now.
     */
    public void deleteUser(String phone) {
        UserInfo info = getLoginUser();
        // With no login any phone may be deleted. With one, only phones other than its mobile are
        // deleted.
        if (info == null || !info.mobile.equals(phone))
            infoDB.deleteUser(phone);
    }

    /**
     * Fetches an activity's link and sets it as the data, or null when linkURL is absent or JSON
     * null.
     */
    public WowRsp requestActDetail(int actId) throws HttpTransException {
        HttpParamReq req = defaultReq("ActivityNew/GetActivityDetail");
        try {
            JSONStringer param = new JSONStringer().object()
                    .key("token").value(getToken())
                    .key("act_id").value(actId).endObject();
            req.addParameter("params", param.toString());
        } catch (JSONException e) {
            // unlikely
        }
        WowRsp rsp = doDefaultTransfer(req, null);
        predoResponse(rsp);
        if (rsp.status() == 0) {
            JSONObject joRet = rsp.tryGetData(JSONObject.class);
            rsp.setData(joRet.isNull("linkURL") ? null : joRet.opt("linkURL"));
        }
        return rsp;
    }

    /**
     * Signs in for an activity. Action 1 also refreshes the user afterwards, whatever the status.
     */
    public WowRsp requestSignIn(int actId, int action) throws HttpTransException {
        HttpParamReq req = defaultReq("Activity/SignOneDay");
        try {
            JSONStringer param = new JSONStringer().object()
                    .key("token").value(getToken())
                    .key("user_action").value(String.valueOf(action))
                    .key("act_id").value(actId).endObject();
            req.addParameter("params", param.toString());
        } catch (JSONException e) {
            // won't happen
        }
        WowRsp rsp = doDefaultTransfer(req, null);
        predoResponse(rsp);
        if (action == 1) {
            UpdateUserInfo();
        }
        return rsp;
    }

    /**
     * Branch environment info, returned unparsed.
     */
    public WowRsp branchEnvironment(int branch_id, TaskIndicator indicator)
            throws HttpTransException {
        HttpParamReq req = defaultReq("Shop/GetBranchenvironment");
        try {
            JSONStringer param = new JSONStringer().object()
                    .key("branch_id").value(String.valueOf(branch_id)).endObject();
            req.addParameter("params", param.toString());
        } catch (JSONException e) {
            // unlikely
        }
        return doDefaultTransfer(req, indicator);
    }

    /**
     * Photo urls of a coupon. Entries without src are left out.
     */
    public WowRsp getCouponPhotos(int coupon_id, TaskIndicator indicator)
            throws HttpTransException {
        HttpParamReq req = defaultReq("Shop/GetCouponPhotoList");
        try {
            JSONStringer param = new JSONStringer().object()
                    .key("coupon_id").value(coupon_id).endObject();
            req.addParameter("params", param.toString());
        } catch (JSONException e) {
            // unlikely
        }
        WowRsp rsp = doDefaultTransfer(req, indicator);
        if (rsp.status() == 0) {
            JSONArray jaRet = rsp.tryGetData(JSONArray.class);
            ArrayList<String> list = new ArrayList<String>(
                    jaRet == null ? 0 : jaRet.length());
            if (jaRet != null) {
                for (int i = 0; i < jaRet.length(); i++) {
                    try {
                        // A non-object entry is printed and skipped.
                        String s = jaRet.getJSONObject(i).optString("src");
                        if (s != null && !s.isEmpty())
                            list.add(s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            rsp.setData(list);
        }
        return rsp;
    }

    /**
     * 查询手机充值信息
     *
     * @param mobile
     * @param indicator
     * @return WowRsp
     * @throws HttpTransException
     */
    public WowRsp getMobInfo(String mobile, TaskIndicator indicator)
            throws HttpTransException {
        // Mobile top-up info, returned unparsed and without predoResponse.
        HttpParamReq req = defaultReq("OnlinePay/getMobInfo");
        try {
            JSONStringer param = new JSONStringer().object()
                    .key("mobile").value(mobile).endObject();
            req.addParameter("params", param.toString());
        } catch (JSONException e) {
            // unlikely
        }
        WowRsp rsp = doDefaultTransfer(req, indicator);
        return rsp;
    }

    public WowRsp messageOnline(String bid, TaskIndicator indicator)
            throws HttpTransException {
        // Sends an online message for bid and returns the reply unparsed.
        HttpParamReq req = defaultReq("Employ/MessageOnline");
        try {
            JSONStringer param = new JSONStringer().object()
                    .key("token").value(getToken()).key("bid").value(bid)
                    .endObject();
            req.addParameter("params", param.toString());
        } catch (JSONException e) {
            // unlikely
        }
        WowRsp rsp = doDefaultTransfer(req, indicator);
        return rsp;
    }

    public WowRsp messageRepayment(String bid, TaskIndicator indicator)
            throws HttpTransException {
        // Sends a repayment message for bid and returns the reply unparsed.
        HttpParamReq req = defaultReq("Borrow/MessageRepayment");
        try {
            JSONStringer param = new JSONStringer().object()
                    .key("token").value(getToken()).key("bid").value(bid)
                    .endObject();
            req.addParameter("params", param.toString());
        } catch (JSONException e) {
            // unlikely
        }
        WowRsp rsp = doDefaultTransfer(req, indicator);
        return rsp;
    }

    public WowRsp userCouponCode(String ucid, TaskIndicator indicator)
            throws HttpTransException {
        // Fetches a user coupon's QR code text and sets it as the data.
        HttpParamReq req = defaultReq("User/GetUserCouponDetail");

        try {
            JSONStringer param = new JSONStringer().object()
                    .key("token").value(getToken())
                    .key("id").value(ucid).endObject();
            req.addParameter("params", param.toString());
        } catch (JSONException e) {
            // unlikely
        }
        WowRsp rsp = doDefaultTransfer(req, indicator);
        predoResponse(rsp);
        if (rsp.status() == 0) {
            JSONObject joData = rsp.tryGetData(JSONObject.class);
            try {
                // qrcode is required.
                rsp.setData(joData.getString("qrcode"));
            } catch (JSONException e) {
                e.printStackTrace();
                badResponse(e, req, joData.toString());
            }
        }
        return rsp;
    }

    public WowRsp branchInMap(int distance, int kindId, double[] lonlat, TaskIndicator indicator)
            throws HttpTransException {
        // Branches within distance of lonlat for a kind, as BranchItems whose sub-kinds are mapped
        // to their parents.
        HttpParamReq req = defaultReq("User/GetMapBranch");
        try {
            // distance, kind_id and both coordinates are sent as strings, with lonlat[0] as
            // longitude.
            JSONStringer param = new JSONStringer().object()
                    .key("distance").value(Integer.toString(distance))
                    .key("kind_id").value(Integer.toString(kindId))
                    .key("lon").value(Double.toString(lonlat[0]))
                    .key("lat").value(Double.toString(lonlat[1])).endObject();
            req.addParameter("params", param.toString());
        } catch (JSONException e) {
            // unlikely
        }
        WowRsp rsp = doDefaultTransfer(req, indicator);
        if (rsp.status() == 0) {
            JSONObject joData = rsp.tryGetData(JSONObject.class);
            JSONArray jaList = joData.optJSONArray("list");
            ArrayList<BranchItem> list = new ArrayList<BranchItem>(
                    jaList == null ? 0 : jaList.length());
            if (jaList != null) {
                // One database repeater serves every kind lookup in the loop and is closed in
                // finally, even when a row fails.
                ClientInfoDB.Repeater dbr = infoDB.createRepeater();
                try {
                    for (int i = 0; i < jaList.length(); i++) {
                        try {
                            JSONObject joItem = jaList.getJSONObject(i);
                            BranchItem bi = toBranchItem(joItem);
                            // sub-kinds (>= 2000, except 2020) are mapped to their parent kind
                            if (bi.kindId >= 2000 && bi.kindId != 2020)
                                bi.kindId = dbr.getKindParent(bi.kindId);
                            list.add(bi);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // badResponse throws, so a bad row ends the loop, and finally still
                            // closes the repeater.
                            badResponse(e, req, jaList.toString());
                        }
                    }
                } finally {
                    dbr.end();
                }
            }
            rsp.setData(list);
        }
        return rsp;
    }

    public WowRsp buyWomi(String mobile, int price, int type)
            throws HttpTransException {
        // Creates a womi purchase order and returns the payment string and its sign as a
        // two-element array.
        HttpParamReq req = defaultReq("WomiPay/order");
        try {
            // price is sent in hundredths
            JSONStringer paramsValue = new JSONStringer().object()
                    .key("token").value(getToken())
                    .key("mobile").value(mobile)
                    .key("pay_type").value(type).key("price").value(price * 100)
                    .endObject();
            req.addParameter("params", paramsValue.toString());
        } catch (JSONException e) {
            // won't happen
        }
        WowRsp rsp = doDefaultTransfer(req, null);
        predoResponse(rsp);
        // the Alipay order string and its sign, which ActivityBuyWomi pays with; the order id stays in info
        if (rsp.status() == 0) {
            // prestr and sign are both required.
            JSONObject joData = rsp.tryGetData(JSONObject.class);
            try {
                rsp.setData(new String[]{joData.getString("prestr"), joData.getString("sign")});
            } catch (JSONException e) {
                badResponse(e, req, joData.toString());
            }
        }
        return rsp;
    }

    /**
     * Feedback page address with the current token appended. With nobody logged in, tryGetToken
     * adds an empty string, so the address ends at "token=".
     */
    public String getFeedbackURL() {
        String url49 = "http://api20.app.example/index.php?s=AppV21/Feedbacks&token="
                + tryGetToken();
        return url49;
    }

    /**
     * Book page address with the current token, or with nothing after "token=" when nobody is
     * logged in.
     */
    public String getBookURL() {
        String UrlBook = "http://web.app.example/index.php?s=Reader/Read/bookIndex&token="
                + tryGetToken();
        return UrlBook;
    }

    /**
     * Game page address with the current token appended in the same way.
     */
    public String getJSBURL() {
        String UrlJSB = "http://game.app.example/webgame/womi_strone/index.html?token="
                + tryGetToken();
        return UrlJSB;
    }

    /**
     * Second game page address with the current token appended in the same way.
     */
    public String getBDXURL() {
        String UrlBDX = "http://game.app.example/webgame/womi_dice/index.html?token="
                + tryGetToken();
        return UrlBDX;
    }

    /**
     * Draw page address with the current token appended in the same way.
     */
    public String getDrawURL() {
        String UrlDraw = "http://api20.app.example/index.php?s=AppV21/Lottery/Lotter&token="
                + tryGetToken();
        return UrlDraw;
    }

    /**
     * Asks to borrow wominum from uid. On status 0 the user is refreshed and announced.
     */
    public WowRsp BorrowApply(int uid, String wominum)
            throws HttpTransException {
        HttpParamReq req = defaultReq("Borrow/BorrowApply");
        try {
            JSONStringer param = new JSONStringer().object()
                    .key("token").value(getToken()).key("repayment_uid")
                    .value(uid).key("womi").value(wominum).endObject();
            req.addParameter("params", param.toString());
        } catch (JSONException e) {
            // unlikely
        }
        WowRsp rsp = doDefaultTransfer(req, null);
        // No predoResponse here, so status 2 is returned like any other failure.
        if (rsp.status() == 0) {
            UpdateUserInfo();
        }
        return rsp;
    }

    /**
     * Repays borrow bid and refreshes the user on success.
     */
    public WowRsp Repayment(int bid) throws HttpTransException {
        HttpParamReq req = defaultReq("Borrow/Repayment");
        try {
            JSONStringer param = new JSONStringer().object()
                    .key("token").value(getToken()).key("bid")
                    .value(bid).endObject();
            req.addParameter("params", param.toString());
        } catch (JSONException e) {
            // unlikely
        }
        WowRsp rsp = doDefaultTransfer(req, null);
        if (rsp.status() == 0) {
            UpdateUserInfo();
        }
        return rsp;
    }

    /**
     * Cancels borrow application bid and refreshes the user on success.
     */
    public WowRsp ApplyCanle(String bid) throws HttpTransException {
        HttpParamReq req = defaultReq("Borrow/QuxiaoBorrowApply");
        try {
            JSONStringer param = new JSONStringer().object()
                    .key("token").value(getToken()).key("bid")
                    .value(bid).endObject();
            req.addParameter("params", param.toString());
        } catch (JSONException e) {
            // unlikely
        }
        WowRsp rsp = doDefaultTransfer(req, null);
        if (rsp.status() == 0) {
            UpdateUserInfo();
        }
        return rsp;
    }

    /**
     * Deletes a friend. The reply is unparsed and predoResponse is not called.
     */
    public WowRsp DelFriend(int uid) throws HttpTransException {
        HttpParamReq req = defaultReq("Game/DeleteFriend");
        try {
            JSONStringer param = new JSONStringer().object()
                    .key("token").value(getToken()).key("friend_uid")
                    .value(uid).endObject();
            req.addParameter("params", param.toString());
        } catch (JSONException e) {
            // unlikely
        }
        WowRsp rsp = doDefaultTransfer(req, null);
        return rsp;
    }

    /**
     * Applies action aid to borrow application bid and refreshes the user on success.
     */
    public WowRsp ActionApply(int bid, int aid) throws HttpTransException {
        HttpParamReq req = defaultReq("Borrow/ActionBorrowApply");
        try {
            JSONStringer param = new JSONStringer().object()
                    .key("token").value(getToken()).key("action_id")
                    .value(aid).key("bid").value(bid).endObject();
            req.addParameter("params", param.toString());
        } catch (JSONException e) {
            // unlikely
        }
        WowRsp rsp = doDefaultTransfer(req, null);
        if (rsp.status() == 0) {
            UpdateUserInfo();
        }
        return rsp;
    }

    /**
     * Applies action aid to the friend request from uid and returns the reply unparsed.
     */
    public WowRsp ActionApplyFriend(int uid, int aid) throws HttpTransException {
        HttpParamReq req = defaultReq("Game/ActionFriend");
        try {
            JSONStringer param = new JSONStringer().object()
                    .key("token").value(getToken()).key("action_id")
                    .value(aid).key("friend_uid").value(uid).endObject();
            req.addParameter("params", param.toString());
        } catch (JSONException e) {
            // unlikely
        }
        WowRsp rsp = doDefaultTransfer(req, null);
        return rsp;
    }

    /**
     * Starts an edit form from the cached user's profile, or from unset values when nobody is
     * logged in.
     */
    public UserUpdateParams createUserUpdate() {
        UserUpdateParams params = new UserUpdateParams();
        UserInfo info = getLoginUser();
        if (info != null) {
            params.sex = info.sex;
            params.city = info.cityId;
            params.cityName = info.cityName;
            params.area = info.areaId;
            params.areaName = info.areaName;
            params.birthday = info.birthday;
            params.reference = info.references;
            params.signature = info.signature;
        } else {
            // perfectUserInfo leaves these unset values out of the request: sex 0, ids of -1 and
            // null texts.
            params.sex = 0;
            params.area = -1;
            params.city = -1;
            params.areaName = null;
            params.cityName = null;
            params.reference = null;
            params.birthday = null;
        }
        return params;
    }

    public WowRsp perfectUserInfo(UserUpdateParams uup)
            throws HttpTransException {
        // Sends only the fields that are set. On success it copies the form into the cached user,
        // then announces, refreshes and saves it.
        HttpParamReq req = defaultReq("User/UpdateUserBaseInfo");
        UserInfo info = getLoginUser();
        if (info == null)
            throw new HttpTransException("未登录或登录信息过期，请重新登录", RequestNeedLogin);
        try {
            JSONStringer param = new JSONStringer().object()
                    .key("token").value(getToken());
            if (uup.reference != null)
                param.key("tjr_mobile").value(uup.reference);
            // sex 0, city or area of 0 or less, and a null text or birthday are left out of the
            // request.
            if (uup.sex != 0)
                param.key("sex").value(uup.sex);
            if (uup.city > 0)
                param.key("city").value(uup.city);
            if (uup.area > 0)
                param.key("area").value(uup.area);
            if (uup.birthday != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // The birthday is sent as yyyy-MM-dd.
                param.key("birthday").value(sdf.format(uup.birthday));
            }
            if (uup.signature != null)
                param.key("signature").value(uup.signature);
            req.addParameter("params", param.endObject().toString());
        } catch (JSONException e) {
            // won't happen
        }
        WowRsp rsp = doDefaultTransfer(req, null);
        predoResponse(rsp);
        if (rsp.status() == 0) {
            // Every field of the form is copied, whether it was sent or not.
            info.sex = uup.sex;
            info.cityId = uup.city;
            info.areaId = uup.area;
            info.cityName = uup.cityName;
            info.areaName = uup.areaName;
            info.birthday = uup.birthday;
            info.signature = uup.signature;
            broadcastLoginState(true);
            // UpdateUserInfo refreshes the same cached object from the server before it is saved.
            UpdateUserInfo();
            infoDB.updateUserInfo(info);
        }
        return rsp;
    }

    public WowRsp padMoney(String coupon_id, String womi, String num, int type)
            throws HttpTransException, JSONException {
        // Creates a coupon order and returns the whole reply object as the data, using its own
        // transfer instead of doDefaultTransfer.
        HttpParamReq req = defaultReq("Order/order_step_1");
        try {
            JSONStringer param = new JSONStringer().object()
                    .key("token").value(getToken()).key("coupon_id")
                    .value(coupon_id).key("use_womi").value(womi)
                    .key("buy_number").value(num).key("pay_type")
                    .value(type).endObject();
            req
                    .addParameter("params", param.toString());
        } catch (JSONException e) {
            Log.i("**********************************", e.toString());
        }
        // No indicator is given, so this transfer cannot be cancelled.
        HttpResponse res = doTransfer(req, strReader, null);
        int status = res.getRspCode();
        WowRsp rsp = null;
        if (status == 200) {
            String strRsp = res.getRspContent(String.class);
            if (strRsp != null) {
                // strip a leading byte order mark
                if (strRsp.startsWith("\uFEFF"))
                    strRsp = strRsp.substring(1);
            }
            try {
                JSONObject json = new JSONObject(strRsp);
                // The data is the complete reply object, status and info included.
                rsp = new WowRsp(json.getInt("status"), json.getString("info"),
                        json);
            } catch (JSONException e) {
                e.printStackTrace();
                badResponse(e, req, strRsp);
            }

        }
        // A 4xx gives BadRequest. Any other non-200 leaves rsp null and gives FailedResponseCode.
        if (status >= 400 && status < 500) {
            throw new HttpTransException(req.getURL(), BadRequest);
        }
        if (rsp == null) {
            throw new HttpTransException(req.getURL() + ">with code:" + status, FailedResponseCode);
        }
        // Status 2 logs out and throws here.
        predoResponse(rsp);
        return rsp;
    }

    public WowRsp padBookMoney(String bid, String price)
            throws HttpTransException {
        // Buys a book. Status 10000 means an order was created, and a second request pays for it.
        HttpParamReq req = defaultReq("Read/Buy");
        try {
            JSONStringer param = new JSONStringer().object()
                    .key("token").value(getToken()).key("bid")
                    .value(bid).key("price").value(price).endObject();
            req
                    .addParameter("params", param.toString());
        } catch (JSONException e) {
            Log.i("**********************************", e.toString());
        }
        WowRsp rsp = doDefaultTransfer(req, null);
        predoResponse(rsp);
        // 10000: order created, its id is in the data; pay for it next
        if (rsp.status() == 10000) {
            // Any first reply other than 10000 is returned as it is.
            req = defaultReq("Read/OrderPay");
            try {
                JSONStringer param = new JSONStringer().object()
                        .key("token").value(getToken()).key("order_id")
                        .value(rsp.tryGetData(String.class)).endObject();
                req
                        .addParameter("params", param.toString());
            } catch (JSONException e) {
                // unlikely
            }
            // The second reply replaces the first. On status 0 its data becomes the prestr and
            // sign pair.
            rsp = doDefaultTransfer(req, null);
            predoResponse(rsp);
            if (rsp.status() == 0) {
                JSONObject joData = rsp.tryGetData(JSONObject.class);
                try {
                    rsp.setData(new String[]{
                            joData.getString("prestr"),
                            joData.getString("sign"),});
                } catch (JSONException e) {
                    badResponse(e, req, joData.toString());
                }
            }
        }
        return rsp;
    }

    public WowRsp getCardOrderId(int sid, int did, int type, int times,
                                 int paytype, TaskIndicator indicator) throws HttpTransException {
        // Creates a card order and sets its order id as the data.
        HttpParamReq req = defaultReq("Card/AuthOrder");
        try {
            JSONStringer param = new JSONStringer().object()
                    .key("token").value(getToken()).key("shop_id")
                    .value(sid).key("discount_id").value(did)
                    .key("type").value(type).key("times").value(times).key("pay_type").value(paytype)
                    .key("from").value("app").endObject();
            req
                    .addParameter("params", param.toString());
        } catch (JSONException e) {
            Log.i("**********************************", e.toString());
        }
        WowRsp rsp = doDefaultTransfer(req, null);
        predoResponse(rsp);
        if (rsp.status() == 0) {
            // optString gives "" when order_id is absent.
            rsp.setData(rsp.tryGetData(JSONObject.class).optString("order_id"));
        }
        return rsp;
    }

	/**
	 * Returns the order id string as data on status 0, or null data when the server sent no
	 * object.
	 */
	public WowRsp padPhoneMoney(String coupon_id, String womi, String num, String mobile) throws HttpTransException, JSONException
	{

		// Same order endpoint as padMoney, with the mobile under online_account and no pay_type.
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

		// Creates a mobile top-up order and returns the reply unparsed.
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

		// Fetches an order's payment data. The reply is unparsed, after predoResponse.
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

		// Fetches a card order's payment data in the same way.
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

		// Fetches a womi order's payment data in the same way.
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

		// Fetches a mobile top-up order's payment data in the same way.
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
		// Requests a refund for a user coupon, always with canRefundMore set to 1.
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

		// Deletes messages by ids, passing is_all and type through, and lowers the cached unread
		// count by notReadCount on success.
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
		// Claims the womi for downloading game id. The same id is sent as both gid and order_id.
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
		// Closes order id. The reply is unparsed and predoResponse is not called.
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
		// Details of an unused user coupon: its state flags, the coupon and its QR codes.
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
		// QR code info for an order, unparsed after predoResponse.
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
		// Looks up a coupon from a scanned branch QR code and the user coupon id, filling an
		// UnuseCouponDetail.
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
		// Branch name for a scanned QR code, as a ShopItem.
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
				// Pays price at a branch with a card. On success the data becomes a CardOrderItem.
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
		// Checks a QR code at a branch and returns the reply unparsed.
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
		// Records a coupon share with or without a login, and refreshes the user on success.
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
		// Records an activity share and refreshes the user on success.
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
		// PayResult splits the raw result into a memo, which becomes the info text, and a result
		// status.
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
		// Big photo urls from a shop's album.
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
		// Start-up image url kept in the client database.
		return infoDB.getStartImage();
	}

	/**
	 * Update details from the client database, given the installed version name.
	 */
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

	/**
	 * A city's areas as a tree rooted at the area with parent_id 0. Each node's first child is an
	 * all-areas entry.
	 */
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
					// id, name_full and parent_id are required, and one bad row ends in
					// badResponse.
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
					// trim is applied to every area once the tree is complete.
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
		/**
		 * The bitmap to encode. It is held by reference, not copied.
		 */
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
