/*
 * Stand-in for Baidu's BaiduMap (map SDK, not to be had), a renderer without tiles: it keeps the map status,
 * the markers, the info window and the device's dot as views in its MapView, placed by their offset from the
 * centre at the zoom level. A click on a marker reaches the marker-click listener with that marker.
 */
package com.baidu.mapapi.map;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.mapapi.model.LatLng;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BaiduMap {
	private static final int DOT_SIZE = 24;

	private final MapView mapView;
	private final Map<View, LatLng> places = new HashMap<View, LatLng>();
	private MapStatus status = new MapStatus.Builder().build();
	private boolean myLocationEnabled;
	private View locationDot;
	private View infoView;
	private OnMarkerClickListener markerClickListener;

	BaiduMap(MapView mapView) {
		this.mapView = mapView;
	}

	public void setMapStatus(MapStatusUpdate update) {
		status = update.applyTo(status);
		place();
	}

	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public void setTrafficEnabled(boolean enabled) {
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		if (locationDot != null) {
			locationDot.setVisibility(enabled ? View.VISIBLE : View.GONE);
		}
	}

	public void setMyLocationData(MyLocationData data) {
		if (locationDot == null) {
			GradientDrawable dot = new GradientDrawable();
			dot.setShape(GradientDrawable.OVAL);
			dot.setColor(Color.BLUE);
			locationDot = new View(mapView.getContext());
			locationDot.setBackground(dot);
			locationDot.setVisibility(myLocationEnabled ? View.VISIBLE : View.GONE);
		}
		put(locationDot, new LatLng(data.latitude, data.longitude), DOT_SIZE);
	}

	public Marker addOverlay(MarkerOptions options) {
		final Marker marker = new Marker(options);
		ImageView icon = new ImageView(mapView.getContext());
		icon.setImageResource(options.icon.resId);
		icon.setContentDescription(options.title);
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (markerClickListener != null) {
					markerClickListener.onMarkerClick(marker);
				}
			}
		});
		put(icon, marker.getPosition(), LayoutParams.WRAP_CONTENT);
		return marker;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void showInfoWindow(final InfoWindow window) {
		if (infoView != null) {
			places.remove(infoView);
			mapView.removeView(infoView);
		}
		infoView = window.view;
		if (window.listener != null) {
			infoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					window.listener.onInfoWindowClick();
				}
			});
		}
		put(infoView, window.position, LayoutParams.WRAP_CONTENT);
	}

	/** Removes the markers and the info window; the device's dot stays. */
	public void clear() {
		Iterator<View> views = places.keySet().iterator();
		while (views.hasNext()) {
			View view = views.next();
			if (view != locationDot) {
				mapView.removeView(view);
				views.remove();
			}
		}
		infoView = null;
	}

	private void put(View view, LatLng position, int size) {
		if (view.getParent() == null) {
			mapView.addView(view, new FrameLayout.LayoutParams(size, size));
		}
		places.put(view, position);
		place(view, position);
	}

	void place() {
		for (Map.Entry<View, LatLng> entry : places.entrySet()) {
			place(entry.getKey(), entry.getValue());
		}
	}

	/** Puts the view's bottom centre on the point: 256 pixels span the whole world at zoom 0. */
	private void place(View view, LatLng position) {
		double pixelsPerDegree = 256 * Math.pow(2, status.zoom) / 360;
		double x = mapView.getWidth() / 2 + (position.longitude - status.target.longitude) * pixelsPerDegree;
		double y = mapView.getHeight() / 2 - (position.latitude - status.target.latitude) * pixelsPerDegree;
		view.setTranslationX((float) x - view.getWidth() / 2);
		view.setTranslationY((float) y - view.getHeight());
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}
}
