/*
 * Stand-in for Getui's PushManager (push SDK, not to be had). No push service: the client id is one
 * made at the first initialize and kept for the install, so the login sends the same id each time.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
	private static final String KEY = "clientid";
	private static final PushManager instance = new PushManager();

	public static PushManager getInstance() {
		return instance;
	}

	public void initialize(Context context) {
		SharedPreferences prefs = prefs(context);
		if (!prefs.contains(KEY)) {
			prefs.edit().putString(KEY, UUID.randomUUID().toString().replace("-", "")).commit();
		}
	}

	public String getClientid(Context context) {
		return prefs(context).getString(KEY, null);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("push", Context.MODE_PRIVATE);
	}
}
