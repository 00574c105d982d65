/*
 * Carries a response's status code, info text and an untyped payload; the constructor is
 * package-private, so instances are built only inside this package, while setData can replace the
 * payload later.
 */
package org.melneren.wow.client;

public class WowRsp {
	
	public static final byte StatusSuccess = 0;
	public static final byte StatusFailedNotify = 1;
	public static final byte StatusFailedLogout = 2; 
	public static final byte StatusFailedExit = 3;
	
	//签到返回成功码
	public static final int StatusSignSuccess = 10000;
	
	
	private int status;
	private String info;
	private Object data;

	WowRsp(int mStatus, String mInfo, Object mData) {
		status = mStatus;
		info = mInfo;
		data = mData;
	}

	public int status() {
		return status;
	}
	
	public String info() {
		return info;
	}

	public void setData(Object mData) {
		data = mData;
	}
	
	/**
	 * The isInstance check guards the cast, so a null payload or one of another type returns null
	 * instead of throwing.
	 */
	public <T> T tryGetData(Class<T> klass) {
		if (klass.isInstance(data)) {
			return (T)data;
		}
		return null;
	}
}
