// Stand-in for the Google Maps Android API v2 LatLngBounds: a lat/lng rectangle, which may
// cross the 180th meridian (west > east).
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public boolean contains(LatLng point) {
		if (point.latitude < southwest.latitude || point.latitude > northeast.latitude)
			return false;
		double west = southwest.longitude, east = northeast.longitude;
		if (west <= east)
			return point.longitude >= west && point.longitude <= east;
		return point.longitude >= west || point.longitude <= east;
	}
}
