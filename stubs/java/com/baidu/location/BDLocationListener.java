/* Stand-in for Baidu's BDLocationListener (location SDK, not to be had); see LocationClient. */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
