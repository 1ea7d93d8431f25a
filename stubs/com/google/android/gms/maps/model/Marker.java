// Stand-in for the Google Maps Android API v2 Marker (the renderer cannot run here): a marker
// held in its GoogleMap's list; remove() takes it off, showInfoWindow() shows its window on the map view.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
	private final GoogleMap map;
	private final String id;
	private final LatLng position;
	private String title;
	private String snippet;
	private final BitmapDescriptor icon;
	private final float anchorU, anchorV;
	private boolean draggable;

	public Marker(GoogleMap map, String id, MarkerOptions options) {
		this.map = map;
		this.id = id;
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon;
		anchorU = options.anchorU;
		anchorV = options.anchorV;
		draggable = options.draggable;
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public boolean isDraggable() {
		return draggable;
	}

	public void setDraggable(boolean draggable) {
		this.draggable = draggable;
	}

	public void remove() {
		if (isInfoWindowShown())
			map.showInfoWindow(null);
		map.getMarkers().remove(this);
	}

	public void showInfoWindow() {
		map.showInfoWindow(this);
	}

	public boolean isInfoWindowShown() {
		return map.getInfoWindowMarker() == this;
	}
}
