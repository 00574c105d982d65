/*
 * Stand-in for Baidu's LocationClient (location SDK, not to be had), a device: start() always answers the
 * registered listeners, on the UI thread, as a device's client answers each start: with the newest last known
 * location of any platform provider, with its address from the platform's geocoder where there is one, or,
 * when there is none or location access is not granted, with a BDLocation that carries no position (the
 * callers then go on with what the server makes of it, e.g. its default city). stop() drops a delivery not
 * yet made.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {
	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable delivery = new Runnable() {
		@Override
		public void run() {
			Location fix = lastKnownLocation();
			BDLocation location = new BDLocation(fix, fix == null ? null : address(fix));
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
				listener.onReceiveLocation(location);
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
		handler.removeCallbacks(delivery);
		handler.post(delivery);
	}

	public void stop() {
		handler.removeCallbacks(delivery);
	}

	private Address address(Location fix) {
		try {
			List<Address> found = Geocoder.isPresent()
					? new Geocoder(context, Locale.CHINA).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1) : null;
			return found == null || found.isEmpty() ? null : found.get(0);
		} catch (IOException e) {
			return null;
		}
	}

	private Location lastKnownLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : manager.getAllProviders()) {
			try {
				Location fix = manager.getLastKnownLocation(provider);
				if (fix != null && (best == null || fix.getTime() > best.getTime())) {
					best = fix;
				}
			} catch (SecurityException e) {
			}
		}
		return best;
	}
}
