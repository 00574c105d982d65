/*
 * Part of the API server replacement (ApiServer): the endpoints of messages and games.
 * messages: {id, uid, send_uid, send_nick, title, content, type (1 system, 2 broadcast), is_read, add_time}.
 * games: the rows the game lists read, listed under list_type (the type sent), else under their own type.
 * game_rewards: {uid, gid} of each download reward paid.
 */
package apiserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MessageApi {
	private final ApiServer s;

	MessageApi(ApiServer s) {
		this.s = s;
		s.route("User/GetMessage", this::messages);
		s.route("User/GetMessageInfo", this::message);
		s.route("User/DeleteMessge", this::deleteMessages);
		s.route("Game/GetGameList", this::games);
		s.route("Game/GetGameInfo", this::game);
		s.route("Game/DownloadGameWomi", this::downloadWomi);
	}

	/**
	 * The caller's messages of the type sent, newest first: is_read 0 all, 1 read, 2 unread; read_all 1 marks
	 * them all read first.
	 */
	private Object messages(ApiServer.Call c) throws JSONException {
		JSONObject user = c.user();
		int uid = user.getInt("uid"), type = c.p.optInt("type"), read = c.p.optInt("is_read");
		List<JSONObject> mine = s.rows("messages", m -> m.optInt("uid") == uid && m.optInt("type") == type);
		if (c.p.optInt("read_all") == 1)
			for (JSONObject m : mine)
				m.put("is_read", 1);
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject m : mine)
			if (read == 0 || read == 1 && m.optInt("is_read") == 1 || read == 2 && m.optInt("is_read") == 0)
				list.add(new JSONObject().put("id", m.getInt("id")).put("send_uid", m.optInt("send_uid"))
						.put("send_nick", m.optString("send_nick")).put("title", m.optString("title"))
						.put("simple_info", m.optString("content")).put("type", m.optInt("type"))
						.put("is_read", m.optInt("is_read")).put("add_time", m.optLong("add_time")));
		list.sort((a, b) -> Long.compare(b.optLong("add_time"), a.optLong("add_time")));
		return s.page(c, list).put("message_notread", s.userView(user).getInt("message_notread"));
	}

	/** One message of the caller's, now read. */
	private Object message(ApiServer.Call c) throws JSONException {
		int uid = c.user().getInt("uid");
		JSONObject m = s.find("messages", "id", c.p.optString("message_id"));
		if (m == null || m.optInt("uid") != uid)
			throw new ApiServer.Fail(1, "消息不存在或已删除");
		m.put("is_read", 1);
		return new JSONObject().put("id", m.getInt("id")).put("send_nick", m.optString("send_nick")).put("title", m.optString("title"))
				.put("content", m.optString("content")).put("add_time", m.optLong("add_time"));
	}

	/** Deletes the caller's messages: all of the type sent when is_all is 1, else those of the ids sent (comma separated). */
	private Object deleteMessages(ApiServer.Call c) {
		int uid = c.user().optInt("uid"), type = c.p.optInt("type");
		List<String> ids = Arrays.asList(c.p.optString("ids").replace(" ", "").split(","));
		Predicate<JSONObject> chosen = c.p.optInt("is_all") == 1 ? m -> m.optInt("uid") == uid && m.optInt("type") == type
				: m -> m.optInt("uid") == uid && ids.contains(m.optString("id"));
		if (s.rows("messages", chosen).isEmpty())
			throw new ApiServer.Fail(1, "没有可删除的消息");
		s.remove("messages", chosen);
		return new ApiServer.Ok("删除成功", null);
	}

	private Object games(ApiServer.Call c) throws JSONException {
		int type = c.p.optInt("type");
		List<JSONObject> list = s.rows("games", g -> g.optInt("list_type", g.optInt("type")) == type);
		return new JSONObject().put("total", list.size()).put("rows", new JSONArray(list));
	}

	private JSONObject findGame(ApiServer.Call c) {
		JSONObject game = s.find("games", "gid", c.p.optString("gid"));
		if (game == null)
			throw new ApiServer.Fail(1, "游戏不存在");
		return game;
	}

	private Object game(ApiServer.Call c) {
		return findGame(c);
	}

	/** The download reward of a game, paid once to each user. */
	private Object downloadWomi(ApiServer.Call c) throws JSONException {
		JSONObject user = c.user();
		JSONObject game = findGame(c);
		int uid = user.getInt("uid"), gid = game.getInt("gid"), womi = game.optInt("download_womi");
		if (game.optInt("is_download_womi") != 1 || womi <= 0)
			throw new ApiServer.Fail(1, "该游戏没有下载奖励");
		if (!s.rows("game_rewards", r -> r.optInt("uid") == uid && r.optInt("gid") == gid).isEmpty())
			throw new ApiServer.Fail(1, "已经领取过该游戏的下载奖励");
		s.data().getJSONArray("game_rewards").put(new JSONObject().put("uid", uid).put("gid", gid));
		s.addWomi(user, womi, "下载" + game.optString("name_full"));
		return new ApiServer.Ok("下载奖励" + womi + "喔米已到账", null);
	}
}
