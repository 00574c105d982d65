/*
 * Serializable record of one card payment: card, branch, payment time, payment type and price.
 */
package org.melneren.wow.client;

import java.io.Serializable;

public class CardOrderItem implements Serializable{
	public int card_id;
	public int branch_id;
	public String branch_name;
	public String pay_time;
	public String pay_type;
	public String price;
}
