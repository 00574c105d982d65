/*
 * Holds the signed-in user's profile together with a session token that lapses after a given
 * number of seconds.
 */
package org.melneren.wow.client;

import java.util.Date;

public class UserInfo {
	public static final byte SexUnknow = 0;
	public static final byte SexMale = 1;
	public static final byte SexFemale = 2;

	public UserInfo(String mToken, int Expired) {
		token = mToken;
		// A non-positive lifetime stores -1, which token() treats as never expiring. Otherwise a
		// value such as 3600 becomes now plus 3600000 ms, and the 1000L factor keeps the product
		// in long.
		expire = Expired <= 0 ? -1L : (System.currentTimeMillis() + Expired * 1000L);
	}

	String token;
	long expire;
	public String uid;
	public String mobile;
	public String nickName;
	public String face;
	public Date birthday;
	public byte sex;
	public String references;
	public int womi;
	public int quota;
	public int exp;
	public int nextexp;
	public int lev;
	public String signature;
	public String lastLogin;
	public String areaName;
	public int areaId;
	public String cityName;
	public int cityId;
	public int message_notread;
	public int life;

	/**
	 * Once the deadline has passed the token is cleared, so this call and every later one return
	 * null.
	 */
	public String token() {
		if (expire > 0 && System.currentTimeMillis() >= expire)
			token = null;
		return token;
	}

	/**
	 * An expire of 1 lies in the past, so token() keeps returning null after this.
	 */
	void invalid() {
		expire = 1;
		token = null;
	}
}
