/*
 * Runs the app end to end and prints what a user would see. It reads position, duration and an
 * optional file from system properties, and starts MainActivity with the GPS device at that
 * position. When a file is given it imports it through the share path. It then opens the details,
 * feeds one slightly moved position per second, and prints the action bar title, each visible text
 * view with an id, and each map marker.
 */
package dk.obtatia.geocacheplacer;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Starts the app as a device would and prints its main screen. Robolectric is the host; AppRun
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
		AppRun run = new AppRun();
		Intent intent = run.context.getPackageManager().getLaunchIntentForPackage(run.context.getPackageName());
		if (gpx.length() > 0) {
			// The file is handed over the way another app shares one, which makes MainActivity ask
			// for confirmation at start.
			intent.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(gpx)));
		}
		run.start(lat, lon, intent);
		if (gpx.length() > 0) {
			// The first dialog is the import confirmation; after pressing yes, the latest dialog
			// is the import result.
			AppRun.press(AppRun.dialog(), AlertDialog.BUTTON_POSITIVE);
			System.out.println("Import: " + AppRun.message(AppRun.dialog()));
		}
		run.click(R.id.button_more_info);
		for (int i = 0; i < seconds; i++) {
			// i % 3 - 1 cycles through -1, 0 and 1, and i % 2 through 0 and 1. Latitude therefore
			// wanders 0.00001° to either side and longitude 0.00001° east; for i = 2 the offsets
			// are +0.00001 and 0.
			run.position(lat + (i % 3 - 1) * 0.00001, lon + (i % 2) * 0.00001);
			AppRun.run(1000);
		}
		System.out.println("Title: " + run.activity.getSupportActionBar().getTitle());
		print(run.activity.findViewById(android.R.id.content));
		for (Marker marker : run.map().getMarkers()) {
			System.out.println("Marker: " + marker.getTitle() + " at " + marker.getPosition().latitude + ", " + marker.getPosition().longitude);
		}
		run.finish();
	}

	private static void print(View view) {
		// A hidden view hides its whole subtree, so nothing below it is printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only text views with an id are printed, named by their resource entry so the output
		// reads like the layout.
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
