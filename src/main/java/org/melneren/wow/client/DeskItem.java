package org.melneren.wow.client;

public class DeskItem {
	public int id; // iint TableName 桌子id
	public String name;// String TableName 桌名
	/**
	 * 0 means unavailable and 1 means available.
	 */
	public int status;// 是否可用 status 0不可用,1可用
	public String pic; // pic 防伪码
}
