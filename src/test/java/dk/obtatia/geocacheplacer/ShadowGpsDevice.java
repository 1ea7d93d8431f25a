package dk.obtatia.geocacheplacer;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The GPS device stand-in: Robolectric's location manager, which at SDK 35 refuses GpsStatus
 * listeners, plus what a device does for an app that targets SDK 30: it accepts each once, hands them
 * the events it is given and answers getGpsStatus with the satellites of the last status.
 */
@Implements(LocationManager.class)
public class ShadowGpsDevice extends ShadowLocationManager {
	private final List<GpsStatus.Listener> listeners = new ArrayList<GpsStatus.Listener>();
	private GnssStatus status = new GnssStatus.Builder().build();

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		return listeners.contains(listener) || listeners.add(listener);
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		listeners.remove(listener);
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus gpsStatus) {
		return GpsStatus.create(status, 0);
	}

	/** Sends a GpsStatus event; each flag is one satellite, true when it is used in the fix. */
	public void sendGpsEvent(int event, boolean... usedInFix) {
		GnssStatus.Builder builder = new GnssStatus.Builder();
		for (int i = 0; i < usedInFix.length; i++) {
			builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30, 45, 90, true, true,
					usedInFix[i], false, 0, false, 0);
		}
		status = builder.build();
		for (GpsStatus.Listener listener : new ArrayList<GpsStatus.Listener>(listeners)) {
			listener.onGpsStatusChanged(event);
		}
	}
}
