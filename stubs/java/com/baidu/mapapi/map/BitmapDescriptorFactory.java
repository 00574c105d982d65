/* Stand-in for Baidu's BitmapDescriptorFactory (map SDK, not to be had). */
package com.baidu.mapapi.map;

public class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resId) {
		return new BitmapDescriptor(resId);
	}
}
