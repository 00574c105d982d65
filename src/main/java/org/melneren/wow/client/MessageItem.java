/*
 * Holds one message with its sender, type, read state and a selected flag.
 */
package org.melneren.wow.client;

public class MessageItem {
	
	public int id;
	public String title;
	public String content;
	public String sendNick;
	public String sendUid;
	public String type;
	public boolean hasRead;
	public String addTime;
	public boolean selected;
	
}
