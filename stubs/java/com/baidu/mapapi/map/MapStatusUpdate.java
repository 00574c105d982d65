/* Stand-in for Baidu's MapStatusUpdate (map SDK, not to be had): a whole new status, or a new centre at the same zoom. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {
	private final MapStatus status;
	private final LatLng target;

	MapStatusUpdate(MapStatus status, LatLng target) {
		this.status = status;
		this.target = target;
	}

	MapStatus applyTo(MapStatus current) {
		if (status != null) {
			return status;
		}
		return new MapStatus.Builder().zoom(current.zoom).target(target).build();
	}
}
