package org.melneren.wow.client;

public class BorrowItem {
	public int id;// 借书记录id
	public int borrow_womi;// 借阅我米
	/**
	 * Unix seconds held in an int, not milliseconds.
	 */
	public int borrow_date; //借阅日期,unix时间戳;
}
