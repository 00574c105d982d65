/*
 * Stand-in for Baidu's BDLocation (location SDK, not to be had): a platform fix as the callers read it.
 * Coordinates are the platform's own (no bd09ll shift). The address parts are those of the platform's geocoder
 * (android.location.Geocoder), null where it has none.
 * Without a fix it carries no position: latitude, longitude and radius are 0.
 */
package com.baidu.location;

import android.location.Address;
import android.location.Location;

public class BDLocation {
	private final Location fix;
	private final Address address;

	BDLocation(Location fix, Address address) {
		this.fix = fix;
		this.address = address;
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
		return address == null ? null : address.getLocality();
	}

	public String getAddrStr() {
		return address == null ? null : address.getAddressLine(0);
	}

	public String getDistrict() {
		return address == null ? null : address.getSubLocality();
	}

	public String getStreet() {
		return address == null ? null : address.getThoroughfare();
	}

	public String getStreetNumber() {
		return address == null ? null : address.getSubThoroughfare();
	}
}
