/*
 * Tracks the device's GPS position and judges whether it counts as a fix. Creating it gets the
 * LocationManager and registers two listeners. One receives every location update, with no minimum
 * time or distance, and keeps the current fix, the previous fix and the time of the last update.
 * The other reacts to satellite status events and sets the fixed-by-satellite and fixed-by-time
 * flags from that shared state. Callers read the position and flags through getters;
 * stopGettingData unregisters both listeners and startGettingData registers them again.
 */
package dk.obtatia.geocacheplacer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

public class GPSTracker extends Service {

	private static final String TAG = GeocachePlacerApplication.class
			.getSimpleName();
	private final Context mContext;

	// Flag for GPS status
	private boolean isGPSEnabled = false;
	private boolean isGPSFixedBySat = false;
	private boolean isGPSFixedByTime = false;
	private int noOfVisibleSatellites = 0;
	private boolean canGetLocation = false;

	private Location location; // location

	protected Location mLastLocation = null;
	protected long mLastLocationMillis = 0;
	/**
	 * Milliseconds since the last location update, refreshed on status events. The large start and
	 * reset values keep isGPSFixedByTime false until a real measurement arrives.
	 */
	protected long fixedTime = 1000000;

	// The minimum distance to change Updates in meters
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0; // 0 meters
	// The minimum time between updates in milliseconds
	private static final long MIN_TIME_BW_UPDATES = 0; // 0 seconds

	// Declaring a Location Manager
	protected LocationManager locationManager;

	GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
		int minimumSats = 0;

		@Override
		public void onGpsStatusChanged(int event) {
			// The satellite count restarts at zero on every event, so after STARTED or STOPPED it
			// stays 0 until the next FIRST_FIX or SATELLITE_STATUS event.
			GpsStatus status = locationManager.getGpsStatus(null);
			Iterable<GpsSatellite> satellites = status.getSatellites();
			noOfVisibleSatellites = 0;
			switch (event) {
			case GpsStatus.GPS_EVENT_STARTED:
				isGPSFixedBySat = false;
				isGPSFixedByTime = false;
				fixedTime = 100000;
				// When no location exists yet, updates are requested again. initGPS clears
				// canGetLocation, and startGettingData sets it back when the request succeeds.
				if (location == null) {
					initGPS();
					startGettingData();
				}
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				isGPSFixedBySat = false;
				isGPSFixedByTime = false;
				fixedTime = 100000;
				canGetLocation = false;
				break;
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				for (GpsSatellite gpsSat : satellites) {
					if (gpsSat.usedInFix())
						noOfVisibleSatellites += 1;
				}
				// With minimumSats at 0, one satellite used in the fix is enough.
				isGPSFixedBySat = noOfVisibleSatellites > minimumSats;
				if (mLastLocation != null && location != null
						&& location.getLatitude() != 0.0) {
					if (location.getLatitude() != 360) {
						fixedTime = SystemClock.elapsedRealtime()
								- mLastLocationMillis;
						isGPSFixedByTime = fixedTime < 3000;
						canGetLocation = true;
					} else {
						canGetLocation = false;
					}
				}
				break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				for (GpsSatellite gpsSat : satellites) {
					if (gpsSat.usedInFix())
						noOfVisibleSatellites += 1;
				}
				isGPSFixedBySat = noOfVisibleSatellites > minimumSats;
				if (location != null && mLastLocation != null
						&& location.getLatitude() != 0.0
						&& location.getLatitude() != 360) {
					// Example: a last update at 10,000 ms of elapsed time and this event at 11,500
					// ms give 1,500, which is below 3,000, so the fix counts by time. Once updates
					// are more than 3 s old the flag clears.
					fixedTime = SystemClock.elapsedRealtime()
							- mLastLocationMillis;
					isGPSFixedByTime = fixedTime < 3000;
				}
				canGetLocation = true;
				break;
			}
		}
	};

	public GPSTracker(Context context) {
		this.mContext = context;
		initGPS();
		startGettingData();
	}

	/**
	 * Only the first call obtains the manager and adds the status listener. startGettingData needs
	 * locationManager set by this method first.
	 */
	public void initGPS() {
		if (locationManager == null) {
			try {
				locationManager = (LocationManager) mContext
						.getSystemService(LOCATION_SERVICE);
				locationManager.addGpsStatusListener(gpsStatusListener);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		canGetLocation = false;
	}

	public void startGettingData() {
		isGPSEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);

		Log.d(TAG, "start getting data");
		// Registered again after stopGettingData removed it.
		locationManager.addGpsStatusListener(gpsStatusListener);
		// If the request throws, canGetLocation stays false and location is not seeded. Otherwise
		// location starts as the provider's last known fix, which may be null.
		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES,
					mLocationListener);
			canGetLocation = true;
		} catch (Exception e) {
			Log.d(TAG, "ERROR ERROR ERROR in startGPS");
			e.printStackTrace();
			canGetLocation = false;
		}
		if (canGetLocation) {
			location = getNewLocation();
		}
	}

	private LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location loc) {
			// The previous fix is kept only once one exists, so mLastLocation stays null until the
			// second update, and fixedTime is measured only after that.
			mLastLocationMillis = SystemClock.elapsedRealtime();
			if (location != null)
				mLastLocation = location;
			location = loc;
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.d(TAG, "onProviderDisabled: " + provider);
			// Clears all fix state, so the getters report no fix until the provider is enabled and
			// status events arrive again.
			canGetLocation = false;
			isGPSEnabled = false;
			isGPSFixedBySat = false;
			isGPSFixedByTime = false;
			noOfVisibleSatellites = 0;
			fixedTime = 100000;
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.d(TAG, "onProviderEnabled: " + provider);
			startGettingData();
			location = getNewLocation();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (status != LocationProvider.AVAILABLE)
				Log.d(TAG, "onStatusChanged: provider:" + provider + " - status:"
						+ status);
		}
	};

	public void stopGettingData() {
		if (locationManager != null) {
			Log.d(TAG, "stop getting data");
			locationManager.removeUpdates(mLocationListener);
			locationManager.removeGpsStatusListener(gpsStatusListener);
		} else {
			Log.d(TAG, "GPS was not on???");
		}
		canGetLocation = false;
	}

	public Boolean isGPSEnabled() {
		return isGPSEnabled;
	}

	/**
	 * Replaces the current location with the last known GPS fix, which may be null or older than
	 * the newest update.
	 */
	public Location getNewLocation() {
		location = locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		return location;
	}

	/**
	 * Function to get latitude
	 * */
	public double getLatitude() {
		double lat;
		if (location != null) {
			lat = location.getLatitude();
		} else {
			lat = 0;
		}
		return lat;
	}

	/**
	 * Function to get longitude
	 * */
	public double getLongitude() {
		double lon;
		if (location != null) {
			lon = location.getLongitude();
		} else {
			lon = 0;
		}
		return lon;
	}

	public double getAltitude() {
		double alt;
		if (location != null) {
			alt = location.getAltitude();
		} else {
			alt = 0;
		}
		return alt;
	}

	public float getAcurracy() {
		float acc;
		if (location != null) {
			acc = location.getAccuracy();
		} else {
			// With no location, a default accuracy of 20 is reported instead of 0.
			acc = 20;
		}
		return acc;
	}

	public float getBearing() {
		float b;
		if (location != null) {
			b = location.getBearing();
		} else {
			b = 0;
		}
		return b;
	}

	public float getSpeed() {
		float s;
		if (location != null) {
			s = location.getSpeed();
		} else {
			s = 0;
		}
		return s;
	}

	public long getFixedTime() {
		return fixedTime;
	}

	/**
	 * Function to check available location information
	 * 
	 * @return boolean
	 * */
	public boolean canGetLocation() {
		return this.canGetLocation;
	}

	/**
	 * A fix needs a location whose latitude is neither exactly 0 nor 360, plus any one of the
	 * satellite, time or caller-supplied flags. The caller's flag can override the internal checks
	 * but not a missing or excluded location.
	 */
	public boolean isGPSFixed(boolean isGpsFixedExternal) {
		return location != null
				&& (isGPSFixedBySat() || isGPSFixedByTime() || isGpsFixedExternal)
				&& location.getLatitude() != 0 && location.getLatitude() != 360;
	}

	public boolean isGPSFixedBySat() {
		return isGPSFixedBySat;
	}

	public boolean isGPSFixedByTime() {
		return isGPSFixedByTime;
	}

	public boolean isGPSFixedExternal(boolean isGpsFixedExternal) {
		return location != null && isGpsFixedExternal && location.getLatitude() != 0
				&& location.getLatitude() != 360;
	}

	public int getNumberOfVisibleSatellites() {
		return noOfVisibleSatellites;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind");
		// Binding yields no interface; the tracker is driven through its constructor and public
		// methods.
		return null;
	}
}
