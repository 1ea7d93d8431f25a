/*
 * Covers stored places across screens: listing and picking them in ListCachesActivity, deleting
 * them, showing them as markers and circles, importing from the menu or a shared file, deleting
 * imported data, exporting and sharing. JUnit makes a new instance for each test, so each test has
 * its own AppRun and list controller. store() inserts rows and re-runs the application's onCreate
 * before the activity starts. stored() and names() compare sorted name lists, so row order does
 * not matter. myPlaces() and pick() replay the startActivityForResult round trip by hand.
 */
package dk.obtatia.geocacheplacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Jobs 6-8 and 14-18: places listed, deleted, shown on the map, imported, exported and shared. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	final AppRun run = new AppRun();
	/**
	 * A fixed creation time makes the created-at text in the list rows predictable.
	 */
	final Date created = new Date(1401624000000L);
	IntentForResult request;
	ActivityController<ListCachesActivity> list;

	Cache place(String name, String desc, double lat, double lon, String type, String source, int n) {
		// Every place gets altitude 12.5 and accuracy 4; only name, description, position, type,
		// source and count vary.
		return new Cache(0, name, created, lat, lon, 12.5, 0, 0, 0, n, desc, null, null, null, type, source, 4, 0);
	}

	void store(Cache... caches) {
		CacheDatabase cd = new CacheDatabase(run.app);
		cd.insert(new ArrayList<Cache>(Arrays.asList(caches)));
		cd.close();
		run.app.onCreate();
	}

	String stored() {
		CacheDatabase cd = new CacheDatabase(run.app);
		ArrayList<Cache> caches = cd.loadCachesFromDatabase(false);
		cd.close();
		return names(caches);
	}

	static String names(Iterable<Cache> caches) {
		ArrayList<String> names = new ArrayList<String>();
		for (Cache c : caches)
			names.add(c.getCachename());
		Collections.sort(names);
		return names.toString();
	}

	ListView myPlaces() {
		run.click(R.id.buttonMyPlaces);
		// The click only records the intent. The list activity is built here from that intent, and
		// its result is sent back in pick().
		request = shadowOf(run.activity).getNextStartedActivityForResult();
		assertEquals(ListCachesActivity.class.getName(), request.intent.getComponent().getClassName());
		list = Robolectric.buildActivity(ListCachesActivity.class, request.intent).setup();
		AppRun.idle();
		return (ListView) list.get().findViewById(R.id.list_caches_listview);
	}

	String row(ListView view, int i) {
		View row = view.getAdapter().getView(i, null, view);
		// A row is summed up as its icon's resource id followed by five texts, each shown as '-'
		// when its view is not visible, so hidden fields show up in the string.
		String s = String.valueOf(shadowOf(((ImageView) row.findViewById(R.id.icon_in_listview_activity)).getDrawable()).getCreatedFromResId());
		for (int id : new int[] { R.id.text_value_cachename, R.id.text_value_cache_description, R.id.text_value_average, R.id.text_value_no_of_positions, R.id.text_value_cache_created_at }) {
			TextView t = (TextView) row.findViewById(id);
			s += "|" + (t.getVisibility() == View.VISIBLE ? t.getText() : "-");
		}
		return s;
	}

	void pick(ListView view, int i) {
		view.performItemClick(null, i, i);
		assertTrue(list.get().isFinishing());
		// Clicking a row finishes the list; its result code and intent are handed to the main
		// activity for the recorded request, as the system would.
		shadowOf(run.activity).receiveResult(request.intent, shadowOf(list.get()).getResultCode(), shadowOf(list.get()).getResultIntent());
	}

	void await(int id, String expected) {
		// Polls up to 40 × 100 ms, because a picked place reaches the screen through background
		// work.
		for (int i = 0; i < 40 && !run.text(id).equals(expected); i++)
			AppRun.run(100);
		assertEquals(expected, run.text(id));
	}

	File file(String xml) throws Exception {
		File f = folder.newFile();
		FileWriter w = new FileWriter(f);
		w.write(xml);
		w.close();
		return f;
	}

	Marker marker(String name) {
		for (Map.Entry<Marker, Cache> e : run.app.visibleGoogleMarkers.entrySet())
			if (e.getValue().getCachename().equals(name))
				return e.getKey();
		return null;
	}

	@Test
	public void myPlacesListsGroupedPlacesAndPickedOneBecomesAverage() {
		run.app.prefs.edit().putString("coordFormat", "1").commit();
		store(place("Oak", null, 55.6765, 12.5685, null, "GPS", 10), place("beta", "Under a stone", 55.677, 12.569, "Geocache|Traditional Cache", "GPX", 1),
				place("apple", null, 55.6755, 12.5675, null, "GPS", 7), place("Alpha", null, 55.675, 12.567, "Geocache|Multi-cache", "GPX", 1));
		run.start(55.676, 12.568, null);
		ListView view = myPlaces();
		String at = "|" + created;
		// GPS places come before GPX ones, and each group is sorted by name regardless of case:
		// apple before Oak, Alpha before beta. A null description is hidden, and coordFormat 1
		// gives decimal degrees.
		assertEquals(R.drawable.ic_launcher + "|apple|-|55.67550 12.56750|7" + at, row(view, 0));
		assertEquals(R.drawable.ic_launcher + "|Oak|-|55.67650 12.56850|10" + at, row(view, 1));
		assertEquals(R.drawable.multi_cache + "|Alpha|-|55.67500 12.56700|1" + at, row(view, 2));
		assertEquals(R.drawable.traditional_cache + "|beta|Under a stone|55.67700 12.56900|1" + at, row(view, 3));
		// Row 1 is Oak, so its average and count of 10 become the screen's values.
		pick(view, 1);
		await(R.id.text_value_average, "55.67650 12.56850");
		assertEquals("10", run.text(R.id.text_value_no_of_positions));
		pick(myPlaces(), 3);
		await(R.id.text_value_average, "55.67700 12.56900");
		run.finish();
	}

	void delete(ListView view, int i, int button) {
		view.getAdapter().getView(i, null, view).findViewById(R.id.button_delete).performClick();
		AlertDialog dialog = AppRun.dialog();
		assertEquals("Delete this place?", AppRun.message(dialog));
		AppRun.press(dialog, button);
	}

	void importFile(String xml) throws Exception {
		importFile(Uri.fromFile(file(xml)));
	}

	void importFile(Uri uri) {
		// Menu item 3001 starts a content pick for a result with request code 2; the chosen uri is
		// returned as the result's data.
		shadowOf(run.activity).clickMenuItem(3001);
		IntentForResult pick = shadowOf(run.activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals(2, pick.requestCode);
		shadowOf(run.activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
	}

	Intent shared() throws Exception {
		// The share intent is held by ActionBarSherlock's ActivityChooserModel under
		// share_history.xml. Its static get and its getIntent are reached by reflection and made
		// accessible.
		Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
		Method get = model.getMethod("get", Context.class, String.class), intent = model.getMethod("getIntent");
		get.setAccessible(true);
		intent.setAccessible(true);
		return (Intent) intent.invoke(get.invoke(null, run.activity, "share_history.xml"));
	}

	@Test
	public void deletePlaceImportedThisSessionStaysGoneAfterRestart() throws Exception {
		store(place("Oak", null, 55.6765, 12.5685, null, "GPS", 10));
		run.start(55.676, 12.568, null);
		importFile("<gpx><wpt lat=\"55.6762\" lon=\"12.5683\"><name>GC1</name></wpt></gpx>");
		ListView view = myPlaces();
		// Row 1 is GC1, since GPS places are listed first; pressing no keeps it in the database.
		delete(view, 1, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("[GC1, Oak]", stored());
		delete(view, 1, AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, view.getCount());
		assertEquals("[Oak]", stored());
		// Once the list and the screen are destroyed, a fresh application start must not bring
		// back the deleted import.
		list.pause().stop().destroy();
		run.finish();
		run.app.onCreate();
		assertEquals("[Oak]", names(run.app.caches));
	}

	@Test
	public void placesInViewShownWithIconsCirclesAndInfoWindow() {
		run.app.prefs.edit().putString("coordFormat", "1").commit();
		store(place("Oak", null, 55.6762, 12.5683, null, "GPS", 10), place("GC1", "Big tree", 55.6758, 12.5679, "Geocache|Traditional Cache", "GPX", 1),
				place("GC2", null, 55.6763, 12.5677, "Geocache|Multi-cache", "GPX", 1), place("Far", null, 55.7, 12.6, "Geocache|Earth Cache", "GPX", 1));
		run.start(55.676, 12.568, null);
		// Only places inside the camera's view get markers, so Far, at 55.7, 12.6, is left out at
		// start.
		assertEquals("[GC1, GC2, Oak]", names(run.app.visibleGoogleMarkers.values()));
		for (Map.Entry<Marker, Cache> e : run.app.visibleGoogleMarkers.entrySet()) {
			assertTrue(run.map().getMarkers().contains(e.getKey()));
			// Each marker's icon is the drawable that its cache's getIcon returns.
			assertEquals(e.getValue().getIcon(), e.getKey().getIcon().resourceId);
		}
		assertEquals(R.drawable.traditional_cache, marker("GC1").getIcon().resourceId);
		for (int radius : new int[] { 161, 81, 0 }) {
			run.click(R.id.button_warning);
			ArrayList<Cache> circled = new ArrayList<Cache>();
			for (Map.Entry<Marker, Circle> e : run.app.visibleGoogleCircles.entrySet()) {
				circled.add(run.app.visibleGoogleMarkers.get(e.getKey()));
				assertEquals(radius, e.getValue().getRadius(), 0);
				assertTrue(run.map().getCircles().contains(e.getValue()));
			}
			// The circles follow the warning button's cycle of 161, 81 and 0. They are drawn for
			// GC1 and Oak but not for GC2, the multi-cache, and a radius of 0 leaves none at all.
			assertEquals(radius == 0 ? "[]" : "[GC1, Oak]", names(circled));
		}
		run.activity.onMarkerClick(marker("GC1"));
		await(R.id.text_value_average, "55.67580 12.56790");
		marker("GC1").showInfoWindow();
		assertEquals("GC1 Big tree", run.text(R.id.google_marker_info_window_cachename));
		assertEquals("55.67580 12.56790", run.text(R.id.google_marker_info_window_Average));
		// The info window shows the name with the description, the average in the chosen format,
		// and the type without its Geocache| prefix.
		assertEquals("Traditional Cache", run.text(R.id.google_marker_info_window_type));
		run.map().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(55.7, 12.6), 17));
		// Moving the camera to Far swaps the visible set and drops the markers that are now out of
		// view.
		assertEquals("[Far]", names(run.app.visibleGoogleMarkers.values()));
		run.finish();
	}

	@Test
	public void importFromMenuSkipsChildNoPositionAndDuplicates() throws Exception {
		store(place("Oak", null, 55.6761, 12.5681, null, "GPS", 10));
		run.start(55.676, 12.568, null);
		importFile("<gpx><wpt lat=\"55.6762\" lon=\"12.5683\"><name>GC1</name><type>Geocache|Traditional Cache</type></wpt>"
				+ "<wpt lat=\"55.6758\" lon=\"12.5679\"><name>GC2</name><type>Geocache|Multi-cache</type></wpt>"
				+ "<wpt lat=\"55.6759\" lon=\"12.568\"><name>P1</name><type>Waypoint|Parking Area</type></wpt>"
				+ "<wpt lat=\"0\" lon=\"0\"><name>GC3</name></wpt><wpt lat=\"55.6\" lon=\"12.5\"><name>Oak</name></wpt></gpx>");
		// Of the five waypoints, the parking child P1 and GC3 at 0, 0 are not counted at all. The
		// second Oak matches the stored place by name although its position differs, so it is
		// skipped as a duplicate.
		assertEquals("Places imported: 2\nDuplicates skipped: 1", AppRun.message(AppRun.dialog()));
		assertEquals("[GC1, GC2, Oak]", names(run.app.caches));
		assertEquals("[GC1, GC2, Oak]", stored());
		assertEquals("[GC1, GC2, Oak]", names(run.app.visibleGoogleMarkers.values()));
		Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/7");
		// This content uri is served from memory by the shadow resolver, so the import must read
		// it through the content resolver, not as a file path.
		shadowOf(run.context.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("<gpx><wpt lat=\"55.6757\" lon=\"12.5678\"><name>GC4</name></wpt></gpx>".getBytes()));
		importFile(picked);
		assertEquals("Places imported: 1\nDuplicates skipped: 0", AppRun.message(AppRun.dialog()));
		assertEquals("[GC1, GC2, GC4, Oak]", stored());
		run.finish();
	}

	@Test
	public void fileSharedToAppImportedAfterConfirm() throws Exception {
		Uri uri = Uri.fromFile(file("<kml><wpt lat=\"55.6762\" lon=\"12.5683\"><name>K1</name></wpt><wpt lat=\"55.6758\" lon=\"12.5679\"><name>K2</name></wpt></kml>"));
		// A file shared to MainActivity is imported only after a confirmation that names its uri.
		// A kml root holding wpt elements is accepted.
		run.start(55.676, 12.568, new Intent(run.context, MainActivity.class).setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri));
		AlertDialog confirm = AppRun.dialog();
		assertEquals("Import this file?", shadowOf(confirm).getTitle().toString());
		assertEquals(uri.toString(), AppRun.message(confirm));
		AppRun.press(confirm, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Places imported: 2\nDuplicates skipped: 0", AppRun.message(AppRun.dialog()));
		assertEquals("[K1, K2]", names(run.app.caches));
		assertEquals("[K1, K2]", stored());
		run.finish();
	}

	@Test
	public void deleteImportedDataKeepsGpsPlaces() {
		store(place("Oak", null, 55.6762, 12.5683, null, "GPS", 10), place("GC1", null, 55.6758, 12.5679, null, "GPX", 1), place("GC2", null, 55.6763, 12.5677, null, "GPX", 1));
		run.start(55.676, 12.568, null);
		assertEquals(3, run.app.visibleGoogleMarkers.size());
		// Menu item 3002 removes places with source GPX from the database, the app's list and the
		// map, and reports how many it removed; Oak, with source GPS, stays.
		shadowOf(run.activity).clickMenuItem(3002);
		assertEquals("Places deleted: 2", AppRun.toast());
		assertEquals("[Oak]", names(run.app.caches));
		assertEquals("[Oak]", stored());
		assertEquals("[Oak]", names(run.app.visibleGoogleMarkers.values()));
		for (Marker m : run.map().getMarkers())
			assertFalse(m.getTitle().startsWith("GC"));
		run.finish();
	}

	@Test
	public void exportGpxOfTheAverage() throws Exception {
		run.app.prefs.edit().putString("delay", "10").putString("numberOfRuns", "2").commit();
		run.start(55.6761, 12.5681, null);
		shadowOf(run.activity).clickMenuItem(3003);
		// Before any reading exists, export starts nothing.
		assertNull(shadowOf(run.activity).getNextStartedActivity());
		run.click(R.id.buttonRunStop);
		await(R.id.buttonRunStop, "Continue");
		shadowOf(run.activity).clickMenuItem(3003);
		Intent export = shadowOf(run.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, export.getAction());
		assertEquals("text/xml", export.getType());
		Cache c = new ImportGpxFileParser().parse(file(export.getStringExtra(Intent.EXTRA_TEXT))).get(0);
		// The export is GPX that the app's own parser reads back: the name Geocache Placer, the
		// average position, and altitude 20, which AppRun gives every reading.
		assertEquals("Geocache Placer 55.6761 12.5681 20.0", c.getCachename() + " " + c.getLatitude() + " " + c.getLongitude() + " " + c.getAltitude());
		run.finish();
	}

	@Test
	public void shareTheAverageOfPickedPlaceOrMarker() throws Exception {
		run.app.prefs.edit().putString("email", "me@example.com").commit();
		store(place("Oak", null, 55.6762, 12.5683, null, "GPS", 10), place("GC1", null, 55.6761, 12.5682, null, "GPX", 1));
		run.start(55.676, 12.568, null);
		pick(myPlaces(), 0);
		Intent share = shared();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The email preference becomes the share's recipient, and the subject carries the picked
		// place's name.
		assertEquals("me@example.com", share.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Geocache Placer - Oak", share.getStringExtra(Intent.EXTRA_SUBJECT));
		// The text gives the average in all four formats, five decimal places first and eight
		// last, then a map link with the plain coordinates.
		assertEquals("The average position was: \n55.67620 12.56830\nN 55\u00B0 40.572' E 012\u00B0 34.098'\nN 55\u00B0 40' 34.320\" E 012\u00B0 34' 05.880\"\n"
				+ "55.67620000 12.56830000\n\n\nGoogle maps: http://maps.google.com/maps?q=55.6762,12.5683", share.getStringExtra(Intent.EXTRA_TEXT));
		// Clicking a marker updates the share intent to that place without another pick.
		run.activity.onMarkerClick(marker("GC1"));
		share = shared();
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("q=55.6761,12.5682"));
		assertEquals("Geocache Placer - GC1", share.getStringExtra(Intent.EXTRA_SUBJECT));
		run.finish();
	}
}
