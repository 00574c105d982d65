/*
 * Holds one prize coupon's id, name, logo, needwomi, rest and alllwomi.
 */
package org.melneren.wow.client;

public class PrizeCouponItem {

	public int id;
	public String logo;
	public String name;
	public String needwomi;
	public String rest;
	public long alllwomi;
	
}
