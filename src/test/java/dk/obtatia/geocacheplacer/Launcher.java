package dk.obtatia.geocacheplacer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as a device would and prints its main screen. Robolectric is the host; this class
 * acts as the GPS device. Not run by `mvn test`: run it with
 * mvn -q test -Dtest=Launcher [-Dlat=55.676 -Dlon=12.568 -Dseconds=5 -Dgpx=FILE]
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() throws Exception {
		double lat = Double.parseDouble(System.getProperty("lat", "55.676"));
		double lon = Double.parseDouble(System.getProperty("lon", "12.568"));
		int seconds = Integer.parseInt(System.getProperty("seconds", "5"));
		String gpx = System.getProperty("gpx", "");
		Context context = RuntimeEnvironment.getApplication();
		ShadowGpsDevice gps = Shadow.extract(context.getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		gps.simulateLocation(location(lat, lon, 0));

		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (gpx.length() > 0) {
			intent.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(gpx)));
		}
		ActivityController<?> controller = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(FragmentActivity.class), intent).setup();
		SherlockFragmentActivity activity = (SherlockFragmentActivity) controller.get();
		if (gpx.length() > 0) {
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("Import: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
		activity.findViewById(R.id.button_more_info).performClick();
		gps.sendGpsEvent(GpsStatus.GPS_EVENT_STARTED);
		for (int i = 1; i <= seconds * 10; i++) {
			if (i % 10 == 1) {
				gps.simulateLocation(location(lat, lon, i / 10));
				gps.sendGpsEvent(i == 1 ? GpsStatus.GPS_EVENT_FIRST_FIX : GpsStatus.GPS_EVENT_SATELLITE_STATUS, true, true, true, true, false);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		print(activity.findViewById(android.R.id.content));
		SupportMapFragment map = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.gMap);
		for (Marker marker : map.getMap().getMarkers()) {
			System.out.println("Marker: " + marker.getTitle() + " at " + marker.getPosition().latitude + ", " + marker.getPosition().longitude);
		}
		controller.pause().stop().destroy();
	}

	private static Location location(double lat, double lon, int second) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat + (second % 3 - 1) * 0.00001);
		location.setLongitude(lon + (second % 2) * 0.00001);
		location.setAltitude(20 + second % 2);
		location.setAccuracy(4);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && view.getId() != View.NO_ID) {
			System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
