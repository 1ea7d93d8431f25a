// Stand-in for the Google Maps Android API v2 CameraUpdate: a move of the camera to a target
// and/or zoom, or by a zoom step; zoom kept within the map's 2..21.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	private final LatLng target;
	private final float zoom, zoomBy;

	CameraUpdate(LatLng target, float zoom, float zoomBy) {
		this.target = target;
		this.zoom = zoom;
		this.zoomBy = zoomBy;
	}

	CameraPosition apply(CameraPosition camera) {
		float z = Float.isNaN(zoom) ? camera.zoom + zoomBy : zoom;
		return new CameraPosition(target != null ? target : camera.target, Math.max(2f, Math.min(21f, z)));
	}
}
