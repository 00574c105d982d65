/*
 * Holds one recommended shop's name, area, logo, kind, distance and branchId.
 */
package org.melneren.wow.client;

public class RecommendShopItem {
	public int id;
	public String name;
	public String area;
	public String logo;
	public String kind;
	public String distance;
	public int branchId;
}
