/*
 * Holds app-wide state shared by the app's screens: the default preferences, the cache list, the
 * last map zoom and center, and maps from the Google and osmdroid markers now shown to their
 * caches and accuracy circles. On start it turns on ACRA crash reporting as configured by the
 * class annotation, then loads the caches once from the database.
 */
package dk.obtatia.geocacheplacer;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;
import org.osmdroid.bonuspack.overlays.Polygon;

@ReportsCrashes(formUri = "https://crashreports.example:5984/acra-geocacheplacer/_design/acra-storage/_update/report", reportType = HttpSender.Type.JSON, httpMethod = HttpSender.Method.PUT, formUriBasicAuthLogin = "YOUR_ACRA_LOGIN", formUriBasicAuthPassword = "YOUR_ACRA_PASSWORD", formKey = "")
public class GeocachePlacerApplication extends Application {
	private static final String TAG = GeocachePlacerApplication.class
			.getSimpleName();

	SharedPreferences prefs;

	/**
	 * Keyed by marker object, so an info window can find the cache behind a tapped marker; markers
	 * drawn without an entry get no popup content.
	 */
	Map<Marker, Cache> visibleGoogleMarkers = new HashMap<Marker, Cache>();
	Map<Marker, Circle> visibleGoogleCircles = new HashMap<Marker, Circle>();
	Map<org.osmdroid.bonuspack.overlays.Marker, Cache> visibleOsmMarkers = new HashMap<org.osmdroid.bonuspack.overlays.Marker, Cache>();
	Map<org.osmdroid.bonuspack.overlays.Marker, Polygon> visibleOsmCircles = new HashMap<org.osmdroid.bonuspack.overlays.Marker, Polygon>();

	ArrayList<Cache> caches = new ArrayList<Cache>();

	float zoom = 17.0f;
	double latitude = 0;
	double longitude = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		ACRA.init(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Open Database to retrieve all caches
		CacheDatabase cd = new CacheDatabase(this);
		// Loading runs on the main thread during start, and the database is closed right after.
		caches = cd.loadCachesFromDatabase(true);
		cd.close();
		Log.d(TAG, "Number o Caches read from Database=" + caches.size());

	}
}
