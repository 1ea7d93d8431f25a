// Stand-in for the Google Maps Android API v2 UiSettings: keeps the settings the app makes.
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean gestures = true, zoomControls = true, compass = true, myLocationButton = true;

	public void setAllGesturesEnabled(boolean enabled) {
		gestures = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}
}
