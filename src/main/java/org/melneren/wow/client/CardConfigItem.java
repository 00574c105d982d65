package org.melneren.wow.client;

public class CardConfigItem {

	public int id; //id
	public int condition;//充值条件
	/**
	 * Held as float, so amounts may round in the last decimal places.
	 */
	public float need_price; //需求值
	public int give;//赠送我米
	public String name_full;
}
