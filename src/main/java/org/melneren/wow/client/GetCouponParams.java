/*
 * Collects the query settings for a coupon list request: kind, area, sort order, page, rows per
 * page and type, each behind a getter and setter. The byte and int constants give the accepted
 * codes. The nested Order enum maps sort choices to their numeric codes and back.
 */
package org.melneren.wow.client;

public class GetCouponParams {

	public static final byte NoLimit = 0;
	public static final byte TypeFree = 1;
	public static final byte TypeHot = 2;
	public static final byte TypeGuess = 3;
	public static final byte TypeNew = 4;

	public enum Order {
		Default(0), CanUse(1), Newest(3), Hottest(4);
		private final byte value;

		Order(int mValue) {
			value = (byte) mValue;
		}

		/**
		 * Maps a numeric code back to its constant; any code not listed, such as 0 or the unused
		 * 2, yields Default.
		 */
		public static Order value(int value) {
			switch (value) {
			case 1:
				return CanUse;
			case 3:
				return Newest;
			case 4:
				return Hottest;
			default:
				return Default;
			}
		}
	}

	public static final byte TypeNone = 0;

	/**
	 * 餐厅
	 */
	public static final int KindFood = 1000;

	/**
	 * 酒店
	 */
	public static final int KindHotel = 1001;

	/**
	 * 娱乐
	 */
	public static final int KindEntertainment = 1002;

	/**
	 * 生活
	 */
	public static final int KindLife = 1003;

	/**
	 * 丽人
	 */
	public static final int KindBeauty = 1004;

	/**
	 * 旅游
	 */
	public static final int KindTour = 1005;

	public static final int KindMovie = 2020;

	private int kind;
	private int area;
	private Order order = Order.Default;
	/**
	 * Pages start at 1; rowsPerPage stays 0 until setRows is called.
	 */
	private int page = 1;
	private int rowsPerPage;
	private int type;

	public int getKind() {
		return kind;
	}

	public void setKind(int mKind) {
		kind = mKind;
	}

	public int getArea() {
		return area;
	}

	public void setArea(int mArea) {
		area = mArea;
	}

	/**
	 * Returns the enum's byte code widened to int, e.g. Hottest gives 4.
	 */
	public int getOrder() {
		return order.value;
	}

	public void setOrder(Order mOrder) {
		order = mOrder;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int mPage) {
		page = mPage;
	}

	public int getRows() {
		return rowsPerPage;
	}

	public void setRows(int rows) {
		rowsPerPage = rows;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

}
