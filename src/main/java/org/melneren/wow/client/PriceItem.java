/*
 * Holds one coupon's name, price figures, bwomi and max_num.
 */
package org.melneren.wow.client;

public class PriceItem {
	public String id;
	public String couponname;
	public float price;
	public float woyou_price;
	public float bwomi;
	public int max_num;
}
