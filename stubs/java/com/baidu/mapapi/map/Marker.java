/* Stand-in for Baidu's Marker (map SDK, not to be had): a marker that BaiduMap.addOverlay placed. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker {
	private final LatLng position;
	private final int zIndex;
	private final String title;

	Marker(MarkerOptions options) {
		position = options.position;
		zIndex = options.zIndex;
		title = options.title;
	}

	public LatLng getPosition() {
		return position;
	}

	public int getZIndex() {
		return zIndex;
	}

	public String getTitle() {
		return title;
	}
}
