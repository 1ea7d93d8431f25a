// Stand-in for the Google Maps Android API v2 map (the renderer cannot run here): keeps camera,
// markers, circles, lines and map type; shows info windows on the fragment's view.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

public final class GoogleMap {
	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	FrameLayout view;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Circle> circles = new ArrayList<Circle>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private int markerCount;
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private final UiSettings uiSettings = new UiSettings();
	private InfoWindowAdapter infoWindowAdapter;
	private OnMarkerClickListener markerClickListener;
	private OnMarkerDragListener markerDragListener;
	private OnCameraChangeListener cameraChangeListener;
	private View infoWindow;
	private Marker infoWindowMarker;

	GoogleMap() {
	}

	/**
	 * The camera jumps at once here, where the real map animates, and the change listener runs
	 * before this returns.
	 */
	public void animateCamera(CameraUpdate update) {
		camera = update.apply(camera);
		if (cameraChangeListener != null)
			cameraChangeListener.onCameraChange(camera);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		int width = view == null ? 0 : view.getWidth(), height = view == null ? 0 : view.getHeight();
		if (width == 0 || height == 0) {
			DisplayMetrics dm = (view == null ? Resources.getSystem() : view.getResources()).getDisplayMetrics();
			width = dm.widthPixels;
			height = dm.heightPixels;
		}
		return new Projection(camera, width, height);
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, "m" + markerCount++, options);
		markers.add(marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(this, options);
		circles.add(circle);
		return circle;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(this, options);
		polylines.add(polyline);
		return polyline;
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public List<Circle> getCircles() {
		return circles;
	}

	public List<Polyline> getPolylines() {
		return polylines;
	}

	public void clear() {
		showInfoWindow(null);
		markers.clear();
		circles.clear();
		polylines.clear();
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	/**
	 * Only stored here: no my-location dot or button is drawn, unlike the real map.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	/**
	 * Neither the marker click nor the drag listener is ever called in this stub, since the map
	 * view takes no touches on markers.
	 */
	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		markerDragListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	/** Used by Marker: shows its info window above it on the map view, replacing the one shown; null hides it. */
	public void showInfoWindow(Marker marker) {
		if (infoWindow != null && infoWindow.getParent() != null)
			((ViewGroup) infoWindow.getParent()).removeView(infoWindow);
		infoWindow = null;
		infoWindowMarker = null;
		// With no adapter, or when both adapter methods return null, this stub shows nothing,
		// where the real map shows its default window with title and snippet.
		if (marker == null || infoWindowAdapter == null || view == null)
			return;
		View window = infoWindowAdapter.getInfoWindow(marker);
		if (window == null)
			window = infoWindowAdapter.getInfoContents(marker);
		if (window == null)
			return;
		Point p = getProjection().toScreenLocation(marker.getPosition());
		window.measure(0, 0);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
		lp.leftMargin = p.x - window.getMeasuredWidth() / 2;
		lp.topMargin = p.y - window.getMeasuredHeight();
		view.addView(window, lp);
		infoWindow = window;
		infoWindowMarker = marker;
	}

	/** Used by Marker: the marker whose info window is shown, or null. */
	public Marker getInfoWindowMarker() {
		return infoWindowMarker;
	}
}
