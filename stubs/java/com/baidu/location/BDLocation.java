/*
 * Stand-in for Baidu's BDLocation (location SDK, not to be had): a platform fix as the callers read it.
 * Coordinates are the platform's own (no bd09ll shift). There is no geocoder, so the address parts are null.
 */
package com.baidu.location;

import android.location.Location;

public class BDLocation {
	private final Location fix;

	BDLocation(Location fix) {
		this.fix = fix;
	}

	public double getLatitude() {
		return fix.getLatitude();
	}

	public double getLongitude() {
		return fix.getLongitude();
	}

	public float getRadius() {
		return fix.getAccuracy();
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
