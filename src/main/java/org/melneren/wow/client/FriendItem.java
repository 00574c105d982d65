/*
 * Holds one friend's profile, level, exp and womi figures as public fields.
 */
package org.melneren.wow.client;

public class FriendItem {

	public int level;
	public String uid;
	public String mobile;
	public String nickName;
	public String face;
	public String exp;
	public int womi;
	public String all_womi;

}
