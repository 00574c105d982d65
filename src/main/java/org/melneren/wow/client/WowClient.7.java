package org.melneren.wow.client;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import galvorix.magi.network.http.FileItem;
import galvorix.magi.network.http.HttpMultiReq;
import galvorix.magi.network.http.HttpParamReq;
import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.network.http.HttpTransfer;
import galvorix.magi.task.TaskIndicator;
import galvorix.magi.utils.DataWithCode;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import org.melneren.wow.toolbox.ImgFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class WowClient extends HttpTransfer {

	private long lastRateTime;
	private int lifeRate = -1;// 闲逛币兑生命的汇率
	private UserInfo user;
	private Context context;
	private ClientInfoDB infoDB;

	private static class PicItem extends FileItem {

		private Bitmap mPic;

		public PicItem(Bitmap pic) {
			super("HeadPhoto.jpg");
			mPic = pic;
		}

		@Override
		protected void writeBody(OutputStream os, TaskIndicator indicator)
				throws IOException {
			if (!mPic.compress(Bitmap.CompressFormat.JPEG, 100, os)) {
				throw new IOException("write pic data error!");
			}
		}
	}

	/**
	 * 获取城市列表
	 */
	public WowRsp getCityList(int start, int length, TaskIndicator indicator)
			throws HttpTransException {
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
						byte[] bt = String.valueOf(json.optString("cityname").charAt(0))
								.getBytes("GBK");
						sb.append(convert(bt));
						String hy = sb.toString();
						item.NameSort = hy.toUpperCase();
						list.add(item);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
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
				rsp.setData(pic);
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
						String time = (String) array.get(i);
						list.add(time);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			rsp.setData(new DataWithCode(list.size(), list));
		}
		return rsp;
	}

	/**
	 * 将GB2312编码的字符转化成拼音首字母
	 */
	public static char convert(byte[] bytes) {
		int[] secPosValueList = { 1601, 1637, 1833, 2078, 2274, 2302, 2433,
				2594, 2787, 3106, 3212, 3472, 3635, 3722, 3730, 3858, 4027,
				4086, 4390, 4558, 4684, 4925, 5249, 5600 };
		char[] firstLetter = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j',
				'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'w', 'x',
				'y', 'z' };
		char result = '-';
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] -= 160;

		}
		int secPosValue = bytes[0] * 100 + bytes[1];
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
		HttpParamReq req = defaultReq("User/GetMessage");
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
				msgCount = json.optInt("message_notread", -1);
				if (msgCount > -1) {
					if (user.message_notread != msgCount) {
						user.message_notread = msgCount;
						context.sendBroadcast(new Intent(
								"action.org.melneren.wow.client.userInfoChanged"));
					}
				}
			}
			try {
				DataWithCode data = DataWithCode.create(json.getInt("total"),
						null);
				JSONArray array = json.optJSONArray("rows");
				ArrayList<MessageItem> tmp = new ArrayList<MessageItem>(
						array == null ? 0 : array.length());
				data.data = tmp;

				rsp.setData(data);
				if (array != null) {

					SimpleDateFormat fm = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm");

					for (int i = 0; i < array.length(); i++) {
						json = array.getJSONObject(i);

						MessageItem msg = new MessageItem();
						msg.sendUid = json.getString("send_uid");
						msg.sendNick = json.optString("send_nick");
						msg.content = json.optString("simple_info");
						msg.hasRead = json.getInt("is_read") == 1;
						msg.title = json.optString("title");
						msg.type = json.optString("type");
						msg.id = json.getInt("id");
						long time = json.optLong("add_time", -1);
						if (time > 0) {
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

				Date thisYear = new Date(thisYearDf.parse(
						thisYearDf.format(today)).getTime());
				Date yesterday = new Date(todayDf.parse(
						todayDf.format(today)).getTime());
				Date beforeYes = new Date(yesterday.getTime() - tDay);

				if (tDate != null) {
					SimpleDateFormat halfDf = new SimpleDateFormat("yyyy-MM-dd");
					SimpleDateFormat Df = new SimpleDateFormat("HH:mm");

					long dTime = today.getTime() - tDate.getTime();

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
			msg.id = json.getInt("id");
			long time = json.optLong("add_time", -1);
			if (time > 0) {
				SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd");
				msg.addTime = fm.format(new Date(time * 1000));
			} else {
				msg.addTime = "未知";
			}

			rsp.setData(msg);
		}
		return rsp;
	}

	public WowRsp getGameLifeRate() throws HttpTransException {
		WowRsp rsp;
		// 汇率缓存一小时
		if (lifeRate == -1
				|| System.currentTimeMillis() - lastRateTime >= 60 * 60 * 1000) {
			HttpParamReq req = defaultReq("Game/GameLifeRate");
			rsp = doDefaultTransfer(req, null);
			if (rsp.status() == 0) {
				JSONObject json = rsp.tryGetData(JSONObject.class);
				try {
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
				if (womi >= 0) {
					user.womi -= womi;
					user.life += life;
					infoDB.updateUserWomi(user.uid, user.womi);
					context.sendBroadcast(new Intent("action.org.melneren.wow.client.userInfoChanged"));
				} else {
					try {
						getGameLife(null);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}

		}
		return rsp;
	}

	public ArrayList<DataWithCode> getKindList(int flag) {
		return infoDB.getKindList(flag);
	}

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

	public WowRsp UpdateUserInfo() throws HttpTransException {
		WowRsp rsp = refreshUserInfo();
		if (rsp.status() == 0) {
			context.sendBroadcast(new Intent("action.org.melneren.wow.client.userInfoChanged"));
		}
		return rsp;
	}

	public WowRsp updateFace(Bitmap pic) throws HttpTransException {
		HttpMultiReq mutReq = new HttpMultiReq("http://api.app.example/index.php?s=AppV21/User/UpdateFace");
		mutReq.addFormField("encode", "0");
		mutReq.addFormField("token", getToken());
		mutReq.addFile("file", new PicItem(pic));
		WowRsp rsp = doDefaultTransfer(mutReq, null);
		predoResponse(rsp);
		if (rsp.status() == 0) {
			try {
				if (refreshUserInfo().status() == 0) {
					UserInfo user = getLoginUser();
					String face = user.face;
					if (face != null) {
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

	public WowRsp uploadPic(Bitmap pic) throws HttpTransException {
		HttpMultiReq mutReq = new HttpMultiReq("http://api.app.example/index.php?s=AppV21/User/AddMinePicture");
		mutReq.addFormField("encode", "0");
		mutReq.addFormField("token", getToken());
		mutReq.addFile("file", new PicItem(pic));
		WowRsp rsp = doDefaultTransfer(mutReq, null);
		predoResponse(rsp);
		return rsp;
	}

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

	public ArrayList<String> getSearchHistory() {
		return infoDB.getSearchHistory();
	}

	public boolean deleteSearchHistory(String title) {
		return infoDB.deleteSearchHistory(title) > 0;
	}

	/**
	 * 获取手机充值套餐价格
	 */
	public WowRsp getPriceList(String mobile, TaskIndicator indicator)
			throws HttpTransException {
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
							item.woyou_price = (float) js.getDouble("price");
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

}
