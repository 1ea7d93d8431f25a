/*
 * Exercises MainActivity through AppRun as a user would. Each test starts the screen at a
 * position, clicks buttons or sends GPS events, lets the looper and background work run, then
 * reads back texts, toasts, dialogs and map objects. The helpers at the end store places before
 * start, wait for a fix or the end of a measurement, and find markers and circles by title or
 * radius. Most waits are AppRun.run(1100), so the tests expect the screen to refresh within just
 * over a second.
 */
package dk.obtatia.geocacheplacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs of the main screen: GPS display, measuring, saving, map buttons, rotation, back, special task. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * This is 55.6761, 12.5681 in the default degree-and-minute format: 0.6761 × 60 = 40.566 and
	 * 0.5681 × 60 = 34.086 minutes.
	 */
	static final String A = "N 55° 40.566' E 012° 34.086'";

	@Test
	public void liveGpsShowsPositionStatusAndMarkerByFix() {
		AppRun run = new AppRun();
		run.start(55.6751, 12.5671, null);
		// The start position differs from the one checked below, so the asserted text shows the
		// screen followed the new position.
		run.position(55.6761, 12.5681);
		AppRun.run(1100);
		assertEquals(A, run.text(R.id.text_value_position));
		assertEquals("4", run.text(R.id.text_value_no_of_satellites));
		assertEquals("GPS has a fix", run.text(R.id.text_gps_status));
		Marker m = marker(run, "My position");
		assertEquals(55.6761, m.getPosition().latitude, 1e-9);
		// The marker reflects the GPS state: hue 120 with a fix, hue 0 with a '(no fix)' title
		// once GPS stops, and hue 210 with the gpstype preference on.
		assertEquals(120f, m.getIcon().hue, 0);
		run.gps.sendGpsEvent(GpsStatus.GPS_EVENT_STOPPED);
		AppRun.run(1100);
		assertEquals("GPS has no fix", run.text(R.id.text_gps_status));
		assertEquals(0f, marker(run, "My position (no fix)").getIcon().hue, 0);
		// With gpstype true the screen reports the status as unknown instead of fix or no fix.
		run.app.prefs.edit().putBoolean("gpstype", true).commit();
		AppRun.run(1100);
		assertEquals("GPS status unknown", run.text(R.id.text_gps_status));
		assertEquals(210f, marker(run, "My position").getIcon().hue, 0);
		run.gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		AppRun.run(1100);
		assertEquals("GPS is disabled", run.text(R.id.text_gps_status));
		run.finish();
	}

	@Test
	public void measureAveragesReadingsAndEndsWithToast() {
		AppRun run = new AppRun();
		// Preferences are stored as strings: three readings per run with a delay of 10, so a
		// measurement ends inside the helper's wait.
		run.app.prefs.edit().putString("numberOfRuns", "3").putString("delay", "10").commit();
		run.start(55.6760, 12.5680, null);
		measure(run);
		assertEquals("Average position updated", AppRun.toast());
		run.position(55.6762, 12.5682);
		// The second run continues the first rather than restarting. The counters go from 3 to 6,
		// and the average of three readings at 55.6760 and three at 55.6762 is 55.6761, which
		// formats as A.
		measure(run);
		AppRun.run(1100);
		assertEquals("3", run.text(R.id.progressbar_start));
		assertEquals("6", run.text(R.id.progressbar_end));
		assertEquals("6", run.text(R.id.text_value_no_of_positions));
		assertEquals(A, run.text(R.id.text_value_average));
		assertEquals("Continue", run.text(R.id.buttonRunStop));
		assertEquals(55.6761, marker(run, "Average position").getPosition().latitude, 1e-9);
		assertTrue(run.map().getPolylines().size() >= 5);
		run.gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		AppRun.idle();
		// With GPS disabled, the run button does not start and says why in a toast.
		run.click(R.id.buttonRunStop);
		assertEquals("GPS is disabled", AppRun.toast());
		run.finish();
	}

	@Test
	public void resetClearsAverageAndMovesMapToGps() {
		AppRun run = new AppRun();
		place(run, "Oak", 55.6765, 12.5685);
		start(run, 55.6761, 12.5681);
		// Clicking a stored place's marker takes over its average and its count of 10 positions.
		run.activity.onMarkerClick(marker(run, "Oak"));
		run.click(R.id.zoomButtonMinus);
		AppRun.run(1100);
		assertEquals("10", run.text(R.id.text_value_no_of_positions));
		run.click(R.id.buttonReset);
		AppRun.run(1100);
		// Reset zeroes the average and the count, removes the average marker, and moves the camera
		// back to the GPS position at zoom 17, even though the zoom was changed before.
		assertEquals("N 0° 00.000' E 000° 00.000'", run.text(R.id.text_value_average));
		assertEquals("0", run.text(R.id.text_value_no_of_positions));
		assertEquals("Run", run.text(R.id.buttonRunStop));
		assertNull(marker(run, "Average position"));
		CameraPosition camera = run.map().getCameraPosition();
		assertEquals(55.6761, camera.target.latitude, 1e-9);
		assertEquals(17, camera.zoom, 0);
		run.finish();
	}

	@Test
	public void saveAsksNameOrUpdateAndStoresInDatabase() {
		AppRun run = new AppRun();
		run.app.prefs.edit().putString("numberOfRuns", "3").putString("delay", "10").commit();
		place(run, "Oak", 55.676, 12.568);
		start(run, 55.6773, 12.5693);
		run.click(R.id.buttonSave);
		assertEquals("No average position to save yet", AppRun.toast());
		run.click(R.id.buttonMyPlaces);
		Intent pick = shadowOf(run.activity).getNextStartedActivity();
		ListCachesActivity list = Robolectric.buildActivity(ListCachesActivity.class, pick).setup().get();
		shadowOf((ListView) list.findViewById(R.id.list_caches_listview)).performItemClick(0);
		shadowOf(run.activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		// Picking Oak makes its average and ten positions the starting point, so three more
		// readings at 55.6773 give (10 × 55.676 + 3 × 55.6773) / 13 = 55.6763.
		measure(run);
		run.click(R.id.buttonSave);
		AlertDialog dialog = AppRun.dialog();
		// With a place picked, save first asks whether to update it, showing the place's name.
		assertEquals("Oak", AppRun.message(dialog));
		AppRun.press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Saved", AppRun.toast());
		ArrayList<Cache> rows = rows(run);
		assertEquals(1, rows.size());
		assertEquals(55.6763, rows.get(0).getLatitude(), 1e-9);
		assertEquals(55.6763, marker(run, "Oak").getPosition().latitude, 1e-9);
		run.click(R.id.buttonSave);
		// Pressing no on the update question opens a name dialog whose text field gives the new
		// place's name.
		AppRun.press(AppRun.dialog(), AlertDialog.BUTTON_NEGATIVE);
		dialog = AppRun.dialog();
		((EditText) shadowOf(dialog).getView()).setText("Elm");
		AppRun.press(dialog, AlertDialog.BUTTON_POSITIVE);
		rows = rows(run);
		assertEquals(2, rows.size());
		// The names are concatenated in load order and Oak is removed, so the check holds
		// whichever row comes first.
		assertEquals("Elm", rows.get(0).getCachename() + rows.get(1).getCachename().replace("Oak", ""));
		assertEquals(55.6763, marker(run, "Elm").getPosition().latitude, 1e-9);
		run.finish();
	}

	@Test
	public void dragMarkerPausesGpsUpdatesUntilDropped() {
		AppRun run = new AppRun();
		run.start(55.6761, 12.5681, null);
		AppRun.run(1100);
		Marker m = marker(run, "My position");
		// During a drag the marker is titled Moving, and GPS updates must not change the shown
		// position.
		run.activity.onMarkerDragStart(m);
		assertEquals("Moving", m.getTitle());
		AppRun.run(100);
		run.position(55.6771, 12.5691);
		AppRun.run(1100);
		assertEquals(A, run.text(R.id.text_value_position));
		run.activity.onMarkerDragEnd(m);
		// Dropping replaces the dragged marker with a new Moved marker of hue 330. Afterwards GPS
		// updates show again: 0.6771 × 60 = 40.626'.
		assertEquals(330f, marker(run, "Moved").getIcon().hue, 0);
		assertFalse(run.map().getMarkers().contains(m));
		AppRun.run(1100);
		assertEquals("N 55° 40.626' E 012° 34.146'", run.text(R.id.text_value_position));
		run.finish();
	}

	@Test
	public void followMyPositionTogglesCameraFollowing() {
		AppRun run = new AppRun();
		start(run, 55.6761, 12.5681);
		// The home button toggles camera following. The first click turns it on; the second turns
		// it off and leaves the camera where it was.
		run.click(R.id.button_home);
		run.position(55.70, 12.60);
		AppRun.run(1100);
		assertEquals(55.70, run.map().getCameraPosition().target.latitude, 1e-9);
		run.click(R.id.button_home);
		run.position(55.72, 12.62);
		AppRun.run(1100);
		assertEquals(55.70, run.map().getCameraPosition().target.latitude, 1e-9);
		run.finish();
	}

	@Test
	public void circlesButtonCyclesNone161And81() {
		AppRun run = new AppRun();
		place(run, "Oak", 55.676, 12.568);
		place(run, "Elm", 55.6762, 12.5679);
		run.start(55.6761, 12.5681, null);
		run.click(R.id.button_warning);
		assertEquals("Circles of 161 m shown", AppRun.toast());
		// Three circles appear with two stored places, one more than the places. The button cycles
		// through 161 m, 81 m, then none.
		assertEquals("161 161 161 ", circles(run));
		run.click(R.id.button_warning);
		assertEquals("Circles of 81 m shown", AppRun.toast());
		assertEquals("81 81 81 ", circles(run));
		run.click(R.id.button_warning);
		assertEquals("", circles(run));
		run.finish();
	}

	@Test
	public void zoomButtonsChangeZoomByOne() {
		AppRun run = new AppRun();
		run.start(55.6761, 12.5681, null);
		run.click(R.id.zoomButtonPlus);
		// The camera starts at zoom 17, and each zoom button changes it by exactly one.
		assertEquals(18, run.map().getCameraPosition().zoom, 0);
		run.click(R.id.zoomButtonMinus);
		run.click(R.id.zoomButtonMinus);
		assertEquals(16, run.map().getCameraPosition().zoom, 0);
		run.finish();
	}

	@Test
	public void moreInfoShowsAndHidesDetails() {
		AppRun run = new AppRun();
		run.start(55.6761, 12.5681, null);
		for (int i = 0; i < 3; i++) {
			for (int id : new int[] { R.id.text_value_altitude, R.id.text_value_no_of_satellites,
					R.id.text_value_no_of_positions, R.id.text_value_accuracy, R.id.text_gps_status }) {
				// The details start hidden, show after the first click and hide again after the
				// second.
				assertEquals(i == 1 ? View.VISIBLE : View.GONE, run.activity.findViewById(id).getVisibility());
			}
			run.click(R.id.button_more_info);
		}
		run.finish();
	}

	@Test
	public void rotationKeepsAverageCountersCirclesAndMap() {
		AppRun run = new AppRun();
		place(run, "Oak", 55.6765, 12.5685);
		start(run, 55.6761, 12.5681);
		run.activity.onMarkerClick(marker(run, "Oak"));
		run.click(R.id.button_warning);
		run.click(R.id.zoomButtonPlus);
		// recreate builds a new activity instance, so run.activity must be fetched again before
		// any view is read.
		run.controller.recreate();
		run.activity = run.controller.get();
		run.position(55.6761, 12.5681);
		AppRun.run(1100);
		// This is Oak's average: 0.6765 × 60 = 40.590. The average, the count, the circles and the
		// camera on Oak at zoom 18 all survive the rebuild.
		assertEquals("N 55° 40.590' E 012° 34.110'", run.text(R.id.text_value_average));
		assertEquals("10", run.text(R.id.text_value_no_of_positions));
		assertEquals("161 161 ", circles(run));
		CameraPosition camera = run.map().getCameraPosition();
		assertEquals(55.6765, camera.target.latitude, 1e-9);
		assertEquals(18, camera.zoom, 0);
		run.finish();
	}

	@Test
	public void backWhileMeasuringAsksForSecondPress() {
		AppRun run = new AppRun();
		// A hundred readings with delay 50 keep the measurement running through every back press
		// below.
		run.app.prefs.edit().putString("numberOfRuns", "100").putString("delay", "50").commit();
		run.start(55.6761, 12.5681, null);
		run.click(R.id.buttonRunStop);
		back(run);
		assertEquals("Press back again to leave", AppRun.toast());
		assertFalse(run.activity.isFinishing());
		// 2100 ms of looper time outlasts the window opened by the first press, so the next press
		// only warns again; the third, pressed right after it, leaves.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		back(run);
		assertFalse(run.activity.isFinishing());
		back(run);
		assertTrue(run.activity.isFinishing());
		run.finish();
	}

	@Test
	public void specialTaskNearStartPointShowsOverlay() {
		AppRun run = new AppRun();
		run.app.prefs.edit().putString("numberOfRuns", "3").putString("delay", "10").commit();
		// 0.000135° of latitude is about 15 m north of the spot and gives the 'close' dialog; the
		// 0.00003°, about 3.3 m, used below counts as found.
		run.start(55.24614083 + 0.000135, 11.74518105, null);
		measure(run);
		assertEquals("You are very close to a special spot.", AppRun.message(AppRun.dialog()));
		run.click(R.id.buttonReset);
		run.position(55.24614083 + 0.00003, 11.74518105);
		measure(run);
		assertEquals("You found the first spot! Now find the next one.", AppRun.message(AppRun.dialog()));
		View overlay = run.activity.findViewById(R.id.special_task_container);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals("Distance to the next point: 238.0m", run.text(R.id.special_task_text));
		run.click(R.id.special_task_button);
		// The overlay is checked as hidden once 200 ms have passed after the button.
		AppRun.run(200);
		assertEquals(View.GONE, overlay.getVisibility());
		run.finish();
	}

	private static void start(AppRun run, double lat, double lon) {
		run.start(lat, lon, null);
		ProgressBar waitForFix = (ProgressBar) run.activity.findViewById(R.id.progressbar);
		// Polls every 20 ms, at most 100 times, until the progress bar's maximum is no longer 5,
		// the value this helper treats as still waiting for a fix.
		for (int i = 0; i < 100 && waitForFix.getMax() == 5; i++) {
			AppRun.run(20);
		}
	}

	private static void place(AppRun run, String name, double lat, double lon) {
		CacheDatabase cd = new CacheDatabase(run.app);
		cd.insert(new Cache(0, name, new Date(1000), lat, lon, 0, 0, 0, 0, 10, null, null, null, null, null, "GPS", 4, 0));
		cd.close();
		// Re-running the application's onCreate reads the inserted row into the app before the
		// activity starts.
		run.app.onCreate();
	}

	private static ArrayList<Cache> rows(AppRun run) {
		CacheDatabase cd = new CacheDatabase(run.app);
		ArrayList<Cache> rows = cd.loadCachesFromDatabase(false);
		cd.close();
		return rows;
	}

	private static Marker marker(AppRun run, String title) {
		for (Marker m : run.map().getMarkers()) {
			if (title.equals(m.getTitle())) {
				return m;
			}
		}
		return null;
	}

	private static String circles(AppRun run) {
		String s = "";
		for (Circle c : run.map().getCircles()) {
			s += (int) c.getRadius() + " ";
		}
		return s;
	}

	private static void measure(AppRun run) {
		run.click(R.id.buttonRunStop);
		// Polls every 20 ms, at most 100 times, while the button reads Stop. A longer measurement
		// lets the test go on early, and its later assertions then fail.
		for (int i = 0; i < 100 && run.text(R.id.buttonRunStop).equals("Stop"); i++) {
			AppRun.run(20);
		}
	}

	private static void back(AppRun run) {
		// A full press is a down event followed by an up event, dispatched as the system would.
		run.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		run.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppRun.idle();
	}
}
