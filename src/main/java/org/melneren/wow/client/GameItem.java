/*
 * Describes one game, either an installable app or a web game, and round-trips part of it through
 * JSON. The constructor starts installed at StateUnknow, and setType forces it to StateInstalled
 * for web games. toString writes gid, name, an optional logo, type, playtimes, the package name
 * and size. restore reads those back plus score and list_simple_info, and returns null when a
 * required key is missing.
 */
package org.melneren.wow.client;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class GameItem {
	public static final byte TypeApp = 1;
	public static final byte TypeWeb = 2;

	public static final byte StateUninstalled = -1;
	public static final byte StateUnknow = 0;
	public static final byte StateInstalled = 1;

	public GameItem() {
		installed = StateUnknow;
	}

	public int gid;
	public String name;
	public String logo;
	public byte type;
	public float size;
	public int score;
	public String playtimes;
	public String packageName;
	public byte installed;
	public int is_play_womi_app;
	public int is_download_womi;
	public String list_info;
	public int is_recharge_womi;
	public String info;

	/**
	 * Web games have nothing to install, so choosing TypeWeb marks the item installed; other types
	 * leave installed unchanged.
	 */
	public void setType(byte mType) {
		type = mType;
		if (type == TypeWeb)
			installed = StateInstalled;
	}

	public String toString() {
		JSONStringer stringer = new JSONStringer();
		try {
			stringer.object();
			stringer.key("gid").value(gid);
			stringer.key("name").value(name);
			// Logo is written only when set, which matches restore's isNull check on the same key.
			if (logo != null)
				stringer.key("logo").value(logo);
			stringer.key("type").value(type);
			stringer.key("playtimes").value(playtimes);
			stringer.key("package_name").value(packageName);
			stringer.key("size").value(size).endObject();
		} catch (JSONException e) {
		}
		return stringer.toString();
	}

	public static GameItem restore(String data) {
		if (data == null)
			return null;
		GameItem item = null;
		try {
			JSONObject obj = new JSONObject(data);
			item = new GameItem();
			// gid, name, type and size are read with get* and throw when absent, which makes
			// restore return null.
			item.gid = obj.getInt("gid");
			item.name = obj.getString("name");
			if (!obj.isNull("logo"))
				item.logo = obj.getString("logo");
			// type is assigned directly rather than through setType, so a restored web game keeps
			// installed at StateUnknow.
			item.type = (byte) obj.getInt("type");
			item.size = (float) obj.getDouble("size");
			item.score = obj.optInt("score");
			item.playtimes = obj.optString("playtimes");
			item.packageName = obj.optString("package_name");
			item.list_info = obj.optString("list_simple_info");
		} catch (JSONException e) {
			item = null;
			e.printStackTrace();
		}
		return item;
	}
}
