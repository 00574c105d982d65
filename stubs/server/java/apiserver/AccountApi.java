/*
 * Part of the API server replacement (ApiServer): the endpoints of the account screens: profile, password, photos, other users, open cities.
 */
package apiserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AccountApi {
	private final ApiServer s;

	AccountApi(ApiServer s) {
		this.s = s;
		s.route("User/GetOneUserInfo", this::oneUserInfo);
		s.route("User/UserPictureList", this::pictureList);
		s.route("User/DeleteMinePic", this::deletePicture);
		s.route("User/ChangePassword", this::changePassword);
		s.route("User/ChangeNick", this::changeNick);
		s.route("User/UpdateUserBaseInfo", this::updateBaseInfo);
		s.route("User/GetOpenCityList", this::openCities);
		s.route("Shop/GetShopAreaByCityid", this::cityAreas);
	}

	/** Friends are rows {uid, friend_uid, status 1}; status 0 is an application not yet answered. */
	private boolean friends(int uid, int other) {
		return !s.rows("friends", f -> f.optInt("status") == 1
				&& (f.optInt("uid") == uid && f.optInt("friend_uid") == other
						|| f.optInt("uid") == other && f.optInt("friend_uid") == uid)).isEmpty();
	}

	/** Another user's card; the birthday only for friends. */
	private Object oneUserInfo(ApiServer.Call c) throws JSONException {
		JSONObject me = c.user();
		JSONObject user = s.find("users", "uid", c.p.optString("uid"));
		if (user == null)
			throw new ApiServer.Fail(1, "该用户不存在");
		JSONObject view = s.userView(user);
		boolean friend = friends(me.getInt("uid"), user.getInt("uid"));
		JSONObject card = new JSONObject();
		for (String key : new String[] { "uid", "user_nick", "mobile", "sex", "area_name", "signature", "face" })
			card.put(key, view.opt(key));
		card.put("is_friend", friend ? 1 : 0).put("birthday", friend ? view.optString("birthday") : "");
		return card;
	}

	/** Type "0": one's own photos, under review too; type "1": the reviewed photos of the user sent. */
	private Object pictureList(ApiServer.Call c) throws JSONException {
		JSONObject me = c.user();
		boolean own = "0".equals(c.p.optString("type"));
		int uid = own ? me.getInt("uid") : c.p.optInt("uid");
		if (!own && s.find("users", "uid", uid) == null)
			throw new ApiServer.Fail(1, "该用户不存在");
		return s.page(c, s.rows("pictures", p -> p.optInt("uid") == uid && (own || p.optInt("status") == 1)));
	}

	private Object deletePicture(ApiServer.Call c) throws JSONException {
		int uid = c.user().getInt("uid");
		String id = c.p.optString("picid");
		JSONArray pictures = s.data().getJSONArray("pictures");
		for (int i = 0; i < pictures.length(); i++) {
			JSONObject p = pictures.getJSONObject(i);
			if (p.optString("id").equals(id) && p.optInt("uid") == uid) {
				pictures.remove(i);
				return new ApiServer.Ok("删除成功", null);
			}
		}
		throw new ApiServer.Fail(1, "相片不存在");
	}

	private Object changePassword(ApiServer.Call c) throws JSONException {
		JSONObject user = c.user();
		if (!user.getString("password").equals(c.p.optString("old_password")))
			throw new ApiServer.Fail(1, "原密码错误");
		String password = c.p.optString("new_password");
		if (password.length() < 6)
			throw new ApiServer.Fail(1, "新密码长度不能少于6位");
		user.put("password", password);
		return new ApiServer.Ok("密码修改成功", null);
	}

	private Object changeNick(ApiServer.Call c) throws JSONException {
		JSONObject user = c.user();
		String nick = c.p.optString("nick").trim();
		if (nick.isEmpty())
			throw new ApiServer.Fail(1, "昵称不能为空");
		if (nick.length() > 16)
			throw new ApiServer.Fail(1, "昵称不能超过16个字");
		user.put("user_nick", nick);
		return new ApiServer.Ok("昵称修改成功", null);
	}

	/** Each field sent is checked first; then all are stored. The referrer, once set, stays. */
	private Object updateBaseInfo(ApiServer.Call c) throws JSONException {
		JSONObject user = c.user();
		JSONObject p = c.p;
		String referrer = p.optString("tjr_mobile");
		String old = user.optString("tjr_mobile");
		if (!referrer.isEmpty() && !referrer.equals(old)) {
			if (!old.isEmpty())
				throw new ApiServer.Fail(1, "推荐人已设置，不能修改");
			if (referrer.equals(user.getString("mobile")))
				throw new ApiServer.Fail(1, "不能填写自己为推荐人");
			if (s.find("users", "mobile", referrer) == null)
				throw new ApiServer.Fail(1, "推荐人不存在");
		}
		if (p.has("sex") && p.optInt("sex") != 1 && p.optInt("sex") != 2)
			throw new ApiServer.Fail(1, "性别错误");
		if (p.has("city") && s.find("cities", "id", p.optInt("city")) == null)
			throw new ApiServer.Fail(1, "城市不存在");
		if (p.has("area") && s.find("areas", "id", p.optInt("area")) == null)
			throw new ApiServer.Fail(1, "领域不存在");
		String birthday = p.optString("birthday");
		if (!birthday.isEmpty()) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			format.setLenient(false);
			try {
				if (format.parse(birthday).getTime() > System.currentTimeMillis())
					throw new ApiServer.Fail(1, "生日不能大于当前日期");
			} catch (ParseException e) {
				throw new ApiServer.Fail(1, "生日格式错误");
			}
		}
		if (!referrer.isEmpty())
			user.put("tjr_mobile", referrer);
		for (String key : new String[] { "sex", "city", "area" })
			if (p.has(key))
				user.put(key, p.optInt(key));
		if (!birthday.isEmpty())
			user.put("birthday", birthday);
		if (p.has("signature"))
			user.put("signature", p.optString("signature"));
		return new ApiServer.Ok("个人信息保存成功", null);
	}

	/** The open cities by their pinyin, so that the list's letter groups each come in one run. */
	private Object openCities(ApiServer.Call c) throws JSONException {
		List<JSONObject> cities = s.rows("cities", r -> r.optInt("status") == 1);
		cities.sort(Comparator.comparing((JSONObject r) -> r.optString("pinyin")));
		return s.page(c, cities);
	}

	/** The city's area tree as a list, each area after its parent: the city's top area first. */
	private Object cityAreas(ApiServer.Call c) throws JSONException {
		JSONObject city = s.find("cities", "id", c.p.optString("cityid"));
		if (city == null)
			throw new ApiServer.Fail(1, "城市不存在");
		List<JSONObject> tree = new ArrayList<>(s.rows("areas", a -> a.optInt("id") == city.optInt("shop_area_id")));
		for (int i = 0; i < tree.size(); i++) {
			int parent = tree.get(i).optInt("id");
			tree.addAll(s.rows("areas", a -> a.optInt("parent_id") == parent));
		}
		return new JSONArray(tree);
	}
}
