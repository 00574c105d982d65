package org.melneren.wow.client;

public class CityItem {
	public int shop_area_id;// String 城市Id
	public int status;
	/**
	 * Separate from shop_area_id, so lookups must pick the right id.
	 */
	public int id; //String 故宫Id
	public String cityname; // String 故宫名称 cityname 北京
	public String NameSort;
}
