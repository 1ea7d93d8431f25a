// Stand-in for the Google Maps Android API v2 marker icon: holds the default marker's hue
// or the drawable resource id it is made from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	public final float hue;
	public final int resourceId;

	BitmapDescriptor(float hue, int resourceId) {
		this.hue = hue;
		this.resourceId = resourceId;
	}
}
