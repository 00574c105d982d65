/*
 * Pairs a SearchType with a name and a count.
 */
package org.melneren.wow.client;

public class TipItem {
	public SearchType searchType;
	public int count;
	public String name;
}
