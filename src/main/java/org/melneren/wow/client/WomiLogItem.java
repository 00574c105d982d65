/*
 * Holds one log entry with its womi amount, remark and getTime.
 */
package org.melneren.wow.client;

public class WomiLogItem {

	public int id;
	public int womi;
	public String remark;
	public long getTime;
	
}
