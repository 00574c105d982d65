/*
 * Holds one gift's id, name, logo, needwomi and rest.
 */
package org.melneren.wow.client;

public class GiftItem {

	public int id;
	public String name;
    public String logo;
    public String needwomi;
    public String rest;
	
}
