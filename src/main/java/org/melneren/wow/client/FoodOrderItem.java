/*
 * Holds one food order's seat, status, payment and price fields together with the list of
 * FoodTypeItem entries in it.
 */
package org.melneren.wow.client;

import java.util.List;

public class FoodOrderItem {
	public int id;
	public String order_id;
	public String seat_name;
	public int seat;
	public int type;
	public int status;
	public int shop_status;
	public String take_time;
	public String order_time;
	public int pay_type;
	public String name;
	public double price;
	public List<FoodTypeItem> foodlist;

}
