/*
 * Holds one shop comment with its score, coupon name, commenter, lev and add time.
 */
package org.melneren.wow.client;

import java.util.Date;

public class ShopCommentItem {

	public int id;
	public String content;
	public int score;
	public String coupon_name;
	public String comment_name;
	public int lev;
	public Date add_time;
	
}
