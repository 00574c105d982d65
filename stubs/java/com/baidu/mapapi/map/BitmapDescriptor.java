/* Stand-in for Baidu's BitmapDescriptor (map SDK, not to be had): a marker icon, kept as its drawable id, so recycle has nothing to free. */
package com.baidu.mapapi.map;

public class BitmapDescriptor {
	final int resId;

	BitmapDescriptor(int resId) {
		this.resId = resId;
	}

	public void recycle() {
	}
}
