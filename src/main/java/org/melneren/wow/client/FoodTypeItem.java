/*
 * Holds one food entry with its type, price, count, logo and position; it is Serializable.
 */
package org.melneren.wow.client;

import java.io.Serializable;

public class FoodTypeItem implements Serializable {

	public int id;
	public String name;
	public int tid;
	public String type_name;
	public int status;
	public double price;
	public int count;
	public String logo;
	public int pos;

}
