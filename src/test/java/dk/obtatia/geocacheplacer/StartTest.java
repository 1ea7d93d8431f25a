/*
 * Checks the first start: a cache saved before the app is created again shows up among the app's
 * visible Google markers, and the main screen shows its title, the Run button, the GPS fix status
 * and the ad container.
 */
package dk.obtatia.geocacheplacer;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startLoadsSavedPlacesAndShowsMainScreen() {
		AppRun run = new AppRun();
		CacheDatabase cd = new CacheDatabase(run.app);
		cd.insert(new Cache(0, "Oak", new Date(), 55.676, 12.568, 0, 0, 0, 0, 10, null, null, null, null, null, "GPS", 4, 0));
		cd.close();
		run.app.onCreate();
		run.start(55.6761, 12.5681, null);
		AppRun.run(1500);
		assertEquals("Geocache Placer", run.activity.getSupportActionBar().getTitle());
		assertEquals("Run", run.text(R.id.buttonRunStop));
		assertEquals("GPS has a fix", run.text(R.id.text_gps_status));
		assertEquals(View.VISIBLE, run.activity.findViewById(R.id.ads_container).getVisibility());
		// Only the first marker is read; with one saved cache it can only be Oak.
		assertEquals("Oak", run.app.visibleGoogleMarkers.values().iterator().next().getCachename());
		run.finish();
	}
}
