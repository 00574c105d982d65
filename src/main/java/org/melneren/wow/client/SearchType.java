/*
 * Lists search categories with numeric codes 0 to 4; value() gives a constant's code and type()
 * maps a code back to a constant.
 */
package org.melneren.wow.client;

public enum SearchType {

	TypeAll(0), TypeShop(1), TypeCoupon(2), TypeArea(3), TypeKind(4);

	private final byte value;

	SearchType(int mValue) {
		value = (byte) mValue;
	}

	public int value() {
		return value;
	}

	/**
	 * Any code outside 1 to 4 falls back to TypeAll.
	 */
	public static SearchType type(int type) {
		switch (type) {
		case 1:
			return TypeShop;
		case 2:
			return TypeCoupon;
		case 3:
			return TypeArea;
		case 4:
			return TypeKind;
		default:
			return TypeAll;
		}
	}
}
