/*
 * Stand-in for Baidu's BDLocation (location SDK, not to be had): a platform fix as the callers read it.
 * Coordinates are the platform's own (no bd09ll shift). There is no geocoder, so the address parts are null.
 * Without a fix it carries no position: latitude, longitude and radius are 0.
 */
package com.baidu.location;

import android.location.Location;

public class BDLocation {
	private final Location fix;

	BDLocation(Location fix) {
		this.fix = fix;
	}

	public double getLatitude() {
		return fix == null ? 0 : fix.getLatitude();
	}

	public double getLongitude() {
		return fix == null ? 0 : fix.getLongitude();
	}

	public float getRadius() {
		return fix == null ? 0 : fix.getAccuracy();
	}

	public String getCity() {
		return null;
	}

	public String getAddrStr() {
		return null;
	}

	public String getDistrict() {
		return null;
	}

	public String getStreet() {
		return null;
	}

	public String getStreetNumber() {
		return null;
	}
}
