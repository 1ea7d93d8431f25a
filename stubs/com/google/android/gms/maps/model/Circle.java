// Stand-in for the Google Maps Android API v2 Circle: a circle (radius in metres) held in its
// GoogleMap's list; remove() takes it off.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Circle {
	private final GoogleMap map;
	private final LatLng center;
	private final double radius;
	private final int strokeColor, fillColor;
	private final float strokeWidth;

	public Circle(GoogleMap map, CircleOptions options) {
		this.map = map;
		center = options.center;
		radius = options.radius;
		strokeColor = options.strokeColor;
		strokeWidth = options.strokeWidth;
		fillColor = options.fillColor;
	}

	public LatLng getCenter() {
		return center;
	}

	public double getRadius() {
		return radius;
	}

	public void remove() {
		map.getCircles().remove(this);
	}
}
