/*
 * Drives the app under Robolectric for the tests: it enables the GPS provider, feeds positions and
 * satellite events through the shadowed location service, builds MainActivity, and pumps the main
 * looper. A test calls start first, then position, click and run to move the app forward, and
 * finish last. The controller and activity fields are null until start sets them. run and idle are
 * static because the main queue and the background threads belong to the whole process, not to one
 * instance.
 */
package dk.obtatia.geocacheplacer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as the launcher does and plays the GPS device for the tests. */
class AppRun {
	final Context context = RuntimeEnvironment.getApplication();
	final GeocachePlacerApplication app = (GeocachePlacerApplication) context;
	/**
	 * The location service's shadow is cast to ShadowGpsDevice, so each location and GPS status
	 * event the app receives in these tests comes through this object.
	 */
	final ShadowGpsDevice gps = Shadow.extract(context.getSystemService(Context.LOCATION_SERVICE));
	ActivityController<MainActivity> controller;
	MainActivity activity;

	AppRun() {
		// The provider is enabled before any activity exists, so the app starts with GPS enabled
		// unless a test turns it off.
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** The device has a fix at lat, lon; then the main screen is started from its launcher intent. */
	MainActivity start(double lat, double lon, Intent intent) {
		position(lat, lon);
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// setup() takes the activity through create, start, resume and visible, so its listeners
		// are registered when this returns.
		controller = Robolectric.buildActivity(MainActivity.class, intent != null ? intent : launch).setup();
		activity = controller.get();
		// The first position was sent before the activity and its listeners existed; this one
		// arrives after setup.
		position(lat, lon);
		return activity;
	}

	/** A new position from the device, with four satellites used in the fix. */
	void position(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAltitude(20);
		location.setAccuracy(4);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		gps.simulateLocation(location);
		gps.sendGpsEvent(GpsStatus.GPS_EVENT_FIRST_FIX, true, true, true, true);
		idle();
	}

	/** Lets the app's background tasks run for ms milliseconds of real time. */
	static void run(long ms) {
		// This waits on the wall clock rather than looper time, because work on other threads runs
		// in real time. Idling the main looper every 20 ms delivers whatever that work posts back.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	GoogleMap map() {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.gMap)).getMap();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	void finish() {
		controller.pause().stop().destroy();
	}
}
