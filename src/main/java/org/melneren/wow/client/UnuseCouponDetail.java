/*
 * Holds one bought coupon with its status, last use time, a list of DataWithCode, the canuse,
 * canreturn and canselfcheck flags, and canusetime.
 */
package org.melneren.wow.client;

import galvorix.magi.utils.DataWithCode;

import java.util.List;

public class UnuseCouponDetail {
	public CouponItem coupon;
	public int status; // 0：待审核 1：待邮寄（扫码) 2：待支付 3：已支付 4：已退款 5：已过期 6：退款中
	public String status_name;
	public String lastusetime;
	public List<DataWithCode> qrcodelist;
	public boolean canuse;
	public boolean canreturn;
	public boolean canselfcheck;
	public long canusetime;
}
