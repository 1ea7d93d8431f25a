/*
 * Builds the content of a Google Maps info window for a cache marker. It looks up the cache in the
 * application's marker map and fills a layout with the cache's name and description, its
 * coordinates in the user's chosen format, and its type.
 */
package dk.obtatia.geocacheplacer;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

class GoogleMarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
	private LayoutInflater inflater = null;
	private static final String TAG = GeocachePlacerApplication.class
			.getSimpleName();
	private Context context;
	private GeocachePlacerApplication app;

	GoogleMarkerInfoWindowAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
		this.context = inflater.getContext();
		app = (GeocachePlacerApplication) context.getApplicationContext();
	}

	// Use default InfoWindow frame
	@Override
	public View getInfoWindow(Marker marker) {
		// Returning null keeps the map's default frame and makes it ask getInfoContents for the
		// inner view.
		return null;
	}

	// Defines the contents of the InfoWindow
	@Override
	public View getInfoContents(Marker marker) {
		View popup = inflater.inflate(R.layout.google_marker_info_window, null);

		Cache c = app.visibleGoogleMarkers.get(marker);

		if (c != null) {
			// The preference is stored as text; the default "2" selects degrees with decimal
			// minutes, and a non-numeric value would throw.
			int coordFormat = Integer.valueOf(app.prefs.getString(
					"coordFormat", "2"));

			String str;
			if (c.getDescription() == null)
				str = c.getCachename();
			else
				str = c.getCachename() + " " + c.getDescription();
			TextView tv = (TextView) popup
					.findViewById(R.id.google_marker_info_window_cachename);
			tv.setText(str);

			tv = (TextView) popup
					.findViewById(R.id.google_marker_info_window_Average);
			tv.setText(GPLibrary.formatCoordinates(c.getLatitude(),
					c.getLongitude(), coordFormat));

			tv = (TextView) popup
					.findViewById(R.id.google_marker_info_window_type);
			// Shows the text after the first '|'. With no '|', indexOf gives -1, so the substring
			// starts at 0 and the whole type is shown.
			if (c.getType() == null) {
				tv.setVisibility(View.GONE);
			} else
				tv.setText(c.getType().substring(c.getType().indexOf("|") + 1,
						c.getType().length()));
		} else {
			Log.d(TAG, "Missing information about the marker");
			// A null content view lets the map fall back to its default info window.
			popup = null;
		}
		return popup;
	}
}
