/*
 * Stand-in for Baidu's LocationClientOption (location SDK, not to be had). The stand-in LocationClient
 * hands over the device's last known fix once per start, so these settings change nothing.
 */
package com.baidu.location;

public class LocationClientOption {
	public void setOpenGps(boolean open) {
	}

	public void setCoorType(String type) {
	}

	public void setScanSpan(int millis) {
	}

	public void setIsNeedAddress(boolean need) {
	}
}
