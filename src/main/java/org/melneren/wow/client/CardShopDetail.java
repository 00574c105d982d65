/*
 * Holds two card items, each with its own type value, plus a coupon list and a name.
 */
package org.melneren.wow.client;

import java.util.List;

public class CardShopDetail {
	public CardItem item1;
	public int type1;

	public CardItem item2;
	public int type2;

	public List<CouponItem> coupons;

	public String name;
}
