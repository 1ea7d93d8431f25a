// Stand-in for the Google Maps Android API v2 Polyline: a line held in its GoogleMap's list; remove() takes it off.
package com.google.android.gms.maps.model;

import java.util.List;

import com.google.android.gms.maps.GoogleMap;

public final class Polyline {
	private final GoogleMap map;
	private final List<LatLng> points;
	private final float width;
	private final int color;

	public Polyline(GoogleMap map, PolylineOptions options) {
		this.map = map;
		points = options.points;
		width = options.width;
		color = options.color;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public void remove() {
		map.getPolylines().remove(this);
	}
}
