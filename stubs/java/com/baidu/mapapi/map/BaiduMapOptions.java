/* Stand-in for Baidu's BaiduMapOptions (map SDK, not to be had). The stand-in map draws no scale or zoom controls, so these change nothing. */
package com.baidu.mapapi.map;

public class BaiduMapOptions {
	public BaiduMapOptions scaleControlEnabled(boolean enabled) {
		return this;
	}

	public BaiduMapOptions zoomControlsEnabled(boolean enabled) {
		return this;
	}
}
