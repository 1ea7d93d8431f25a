// Stand-in for the Google Maps Android API v2 BitmapDescriptorFactory: makes the icons markers hold.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(hue, 0);
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(Float.NaN, resourceId);
	}
}
