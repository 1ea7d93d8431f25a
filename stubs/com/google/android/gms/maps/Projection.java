// Stand-in for the Google Maps Android API v2 Projection: Web Mercator for the camera and the
// map view's size in pixels (256 px tiles: at zoom z the world is 256 * 2^z px wide).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	private final double world, cx, cy;
	private final int width, height;

	Projection(CameraPosition camera, int width, int height) {
		world = 256 * Math.pow(2, camera.zoom);
		cx = x(camera.target.longitude);
		cy = y(camera.target.latitude);
		this.width = width;
		this.height = height;
	}

	private double x(double lng) {
		return (lng + 180) / 360 * world;
	}

	private double y(double lat) {
		double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
	}

	private double lat(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
	}

	private double lng(double x) {
		double lng = x / world * 360 - 180;
		return lng < -180 ? lng + 360 : lng > 180 ? lng - 360 : lng;
	}

	public Point toScreenLocation(LatLng point) {
		return new Point((int) Math.round(x(point.longitude) - cx + width / 2.0),
				(int) Math.round(y(point.latitude) - cy + height / 2.0));
	}

	/**
	 * Only the bounds are filled; the real VisibleRegion also gives the four corner points, which
	 * this stub does not have.
	 */
	public VisibleRegion getVisibleRegion() {
		double south = lat(Math.min(world, cy + height / 2.0)), north = lat(Math.max(0, cy - height / 2.0));
		double west = -180, east = 180;
		if (width < world) {
			west = lng(cx - width / 2.0);
			east = lng(cx + width / 2.0);
		}
		return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
	}
}
