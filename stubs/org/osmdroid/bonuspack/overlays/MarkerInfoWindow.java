// Stand-in for the OSMBonusPack MarkerInfoWindow: the given bubble layout shown on the map
// at a marker's position with its title, description and sub-description; a tap closes it.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.osmdroid.views.MapView;

public class MarkerInfoWindow {
	View mView;
	MapView mMapView;
	boolean mIsOpen;

	public MarkerInfoWindow(int layoutResId, MapView mapView) {
		mMapView = mapView;
		mView = LayoutInflater.from(mapView.getContext()).inflate(layoutResId, null);
		mView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
	}

	public void open(Marker marker) {
		close();
		setText("bubble_title", marker.getTitle());
		setText("bubble_description", marker.getSnippet());
		// The sub-description view is always left visible, even for null text, where the real
		// window hides it when the text is empty.
		setText("bubble_subdescription", marker.getSubDescription());
		int offsetY = -(int) (marker.mIcon.getIntrinsicHeight() * marker.mAnchorV);
		mMapView.addView(mView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				marker.getPosition(), MapView.LayoutParams.BOTTOM_CENTER, 0, offsetY));
		mIsOpen = true;
	}

	void setText(String name, String text) {
		Context ctx = mMapView.getContext();
		View v = mView.findViewById(ctx.getResources().getIdentifier(name, "id", ctx.getPackageName()));
		if (v instanceof TextView) ((TextView) v).setText(text);
	}

	public void close() {
		if (mIsOpen) mMapView.removeView(mView);
		mIsOpen = false;
	}

	public boolean isOpen() {
		return mIsOpen;
	}
}
