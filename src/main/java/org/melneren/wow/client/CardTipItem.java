package org.melneren.wow.client;

public class CardTipItem {
	public int sid; // String Card集合的sid	商家id
	public String name; // String Card集合的name	商家名字
	public String logo; // String Card集合的logo	商家logo
	/**
	 * Count of cards for the shop given by sid.
	 */
	public int count; // String Card集合的count	张数
}
