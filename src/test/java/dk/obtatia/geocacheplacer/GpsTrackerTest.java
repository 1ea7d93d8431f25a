/*
 * Drives GPSTracker through the shadowed GPS device and checks its flags after each event. state()
 * gives the count of satellites used, followed by S, T, F and E for fix by satellites, by time,
 * fixed, and external fix. The order of events matters, because each step starts from the state
 * the previous one left.
 */
package dk.obtatia.geocacheplacer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GPSTracker's fix rules through the GPS device; state: satellites used, then fix by Sat, Time, Fixed, External. */
@RunWith(RobolectricTestRunner.class)
public class GpsTrackerTest {
	@Test
	public void ruleGpsFixBySatellitesTimeExternalAndInvalidLatitudes() {
		AppRun run = new AppRun();
		GPSTracker gps = new GPSTracker(run.context);
		locate(run, 55.6);
		// Two satellites are sent here, one flagged true and one false, and the expected count is
		// 1.
		run.gps.sendGpsEvent(GpsStatus.GPS_EVENT_FIRST_FIX, false, true);
		assertEquals("1 SFE", state(gps));
		run.gps.sendGpsEvent(GpsStatus.GPS_EVENT_SATELLITE_STATUS, false, false);
		assertEquals("0 E", state(gps));
		// A fresh location followed by a status event with no satellites sets the time-based fix,
		// while the satellite fix stays off.
		locate(run, 55.6);
		run.gps.sendGpsEvent(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		assertEquals("0 TFE", state(gps));
		// Four seconds of looper time are enough for the time-based fix to lapse; the external
		// flag still holds for the last latitude.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		run.gps.sendGpsEvent(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		assertEquals("0 E", state(gps));
		// Latitudes 0 and 360 are both rejected: the satellites still give S, but F and E stay
		// off.
		locate(run, 0);
		run.gps.sendGpsEvent(GpsStatus.GPS_EVENT_FIRST_FIX, true, true);
		assertEquals("2 S", state(gps));
		locate(run, 360);
		run.gps.sendGpsEvent(GpsStatus.GPS_EVENT_FIRST_FIX, true, true);
		assertEquals("2 S", state(gps));
	}

	private static void locate(AppRun run, double lat) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(12.5);
		run.gps.simulateLocation(location);
		AppRun.idle();
	}

	private static String state(GPSTracker gps) {
		return gps.getNumberOfVisibleSatellites() + " " + (gps.isGPSFixedBySat() ? "S" : "") + (gps.isGPSFixedByTime() ? "T" : "")
				+ (gps.isGPSFixed(false) ? "F" : "") + (gps.isGPSFixedExternal(true) ? "E" : "");
	}
}
