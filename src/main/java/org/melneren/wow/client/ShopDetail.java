/*
 * Groups a ShopItem with its average score, counts, one BranchItem, lists of CouponItem and
 * ShopCommentItem, and a few flags.
 */
package org.melneren.wow.client;

import java.util.ArrayList;

public class ShopDetail {

	public ShopItem base;
	public float avgscore;
	public int branchCount;
	public int couponCount;
	public int commentCount;
	public BranchItem branch;
	public ArrayList<CouponItem> coupons;
	public ArrayList<ShopCommentItem> comments;
	public boolean isSub;
	public String detailImg;
	public int iscanrechargeself;
}
