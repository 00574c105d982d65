/*
 * Serializable record of one shop's name, coordinates, distance, kind and order number, together
 * with its coupon list.
 */
package org.melneren.wow.widget;

import java.io.Serializable;
import java.util.List;

import org.melneren.wow.client.CouponItem;

public class ShopWithCouponList  implements Serializable {
		public int ordernum;
		public String lat;
		public String name_full;
		public String lon;
		public String distance;
		public String kindtype;
	
		public List<CouponItem> couponlist;

}
