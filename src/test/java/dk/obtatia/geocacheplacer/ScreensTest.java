/*
 * Drives the app under Robolectric: every test but the crash-report one starts the main screen
 * through an AppRun at a fixed position. Other screens are reached with open, which clicks a menu
 * item, checks which class the started intent targets and builds that screen from it. Assertions
 * then read views, preferences, dialogs and started intents. The map test saves caches first and
 * uses frame to advance the main looper and draw the window so the osmdroid MapView places its
 * overlays, which overlays reads back as names. MainActivity.mIsPremium is static state shared by
 * all tests, so the ads test restores it to false.
 */
package dk.obtatia.geocacheplacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.internal.view.menu.MenuBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 19-24 and 29: the screens reached from the main screen's menu, the OSM map and crash reports. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Test
	public void settingsShowPreferencesAndActAtOnce() {
		AppRun run = new AppRun();
		run.start(55.5, 12.25, null);
		AppRun.run(1500);
		// Masking the window flags with FLAG_KEEP_SCREEN_ON gives the flag's value when it is set
		// and 0 when it is not, so the two asserts tell set from cleared.
		int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		assertEquals(keepOn, run.activity.getWindow().getAttributes().flags & keepOn);
		// Minutes come from the fractional degrees: 0.5 × 60 = 30.000' and 0.25 × 60 = 15.000';
		// the longitude is padded to three degree digits.
		assertEquals("N 55° 30.000' E 012° 15.000'", run.text(R.id.text_value_position));
		SettingsActivity s = open(run, 4000, SettingsActivity.class);
		for (String key : new String[] { "pref_map", "coordFormat", "numberOfRuns", "delay", "forceDisplayOn", "useDataConnection", "gpstype", "email" }) {
			assertNotNull(key, s.findPreference(key));
		}
		((ListPreference) s.findPreference("coordFormat")).setValue("1");
		((EditTextPreference) s.findPreference("numberOfRuns")).setText("5");
		((CheckBoxPreference) s.findPreference("forceDisplayOn")).setChecked(false);
		// The main screen stays open and is only run forward, so the new format, run count and
		// cleared screen flag must take effect without the screen being restarted.
		AppRun.run(1500);
		assertEquals("55.50000 12.25000", run.text(R.id.text_value_position));
		assertEquals("5", run.text(R.id.progressbar_end));
		assertEquals(0, run.activity.getWindow().getAttributes().flags & keepOn);
		run.finish();
	}

	@Test
	public void osmMapWithOverlaysPlacesZoomAndUnknownTileSource() {
		AppRun run = new AppRun();
		CacheDatabase cd = new CacheDatabase(run.app);
		cd.insert(new Cache(0, "Oak", new Date(), 55.676, 12.568, 0, 0, 0, 0, 10, null, null, null, null, null, "GPS", 4, 0));
		cd.insert(new Cache(0, "Elm", new Date(), 55.6765, 12.5685, 0, 0, 0, 0, 1, "tree", null, null, null, "Geocache|Traditional Cache", "GPX", 4, 0));
		cd.close();
		// Created again after the inserts, so that start-up sees both saved caches.
		run.app.onCreate();
		run.app.prefs.edit().putString("pref_map", "2_MAPNIK").putBoolean("useDataConnection", false).commit();
		run.start(55.6761, 12.5681, null);
		AppRun.run(1500);
		frame(run);
		ViewGroup layout = (ViewGroup) run.activity.findViewById(R.id.oMap);
		assertEquals(View.VISIBLE, layout.getVisibility());
		assertEquals(View.GONE, run.activity.findViewById(R.id.gMap_View).getVisibility());
		MapView map = (MapView) layout.getChildAt(0);
		assertTrue(overlays(map).containsAll(Arrays.asList("Marker Oak", "Marker Elm tree")));
		run.click(R.id.zoomButtonPlus);
		frame(run);
		assertEquals(18, map.getZoomLevel());
		// After zooming in to 18, Oak's marker is still listed and Elm's is not; zooming back out
		// to 17 brings Elm's marker back.
		assertTrue(overlays(map).contains("Marker Oak") && !overlays(map).contains("Marker Elm tree"));
		run.click(R.id.zoomButtonMinus);
		frame(run);
		assertEquals(17, map.getZoomLevel());
		assertTrue(overlays(map).contains("Marker Elm tree"));
		run.app.prefs.edit().putString("pref_map", "2_NOSUCH").commit();
		assertEquals("Error: the tile source was not found!", AppRun.message(AppRun.dialog()));
		// A bad tile source shows an error dialog and a new MapView with the MAPNIK source, added
		// as the layout's last child, so the map is fetched again.
		map = (MapView) layout.getChildAt(layout.getChildCount() - 1);
		assertSame(TileSourceFactory.MAPNIK, map.getTileProvider().getTileSource());
		frame(run);
		assertTrue(overlays(map).containsAll(Arrays.asList("MyLocationNewOverlay", "ScaleBarOverlay", "CompassOverlay", "Marker Oak", "Marker Elm tree")));
		// After the coordinate format changes, the location overlay and both markers must still be
		// on the map.
		run.app.prefs.edit().putString("coordFormat", "1").commit();
		assertTrue(overlays(map).containsAll(Arrays.asList("MyLocationNewOverlay", "Marker Oak", "Marker Elm tree")));
		run.finish();
	}

	@Test
	public void aboutShowsItsScreen() {
		AppRun run = new AppRun();
		run.start(55.5, 12.25, null);
		ArrayList<View> found = new ArrayList<View>();
		open(run, 5000, AboutActivity.class).getWindow().getDecorView().findViewsWithText(found, "average GPS position", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		run.finish();
	}

	@Test
	public void translationsSavedSentAndShownOnMainScreenAndMenu() {
		AppRun run = new AppRun();
		SharedPreferences sp = run.context.getSharedPreferences("dk.obtatia.geocacheplacer", 0);
		sp.edit().putString("translationAverage", "Snit").commit();
		run.start(55.5, 12.25, null);
		TranslateActivity t = open(run, 1000, TranslateActivity.class);
		int[] ids = { R.id.edit_position_suggestion, R.id.edit_button_reset_suggestion, R.id.edit_menuitem_settings_suggestion,
				R.id.edit_menuitem_purchase_ads_free_suggestion, R.id.edit_actionbar_menutiem_share_suggestion, R.id.edit_average_suggestion };
		String[] texts = { "Sted", "Nulstil", "Indstillinger", "Reklamefri", "Del", "" };
		for (int i = 0; i < ids.length; i++) {
			((EditText) t.findViewById(ids[i])).setText(texts[i]);
		}
		((Spinner) t.findViewById(R.id.edit_language_new_translation)).setSelection(Arrays.asList(Locale.getISOLanguages()).indexOf("da"));
		// Idling delivers the spinner selection before the save reads it.
		AppRun.idle();
		t.findViewById(R.id.button_save_translation).performClick();
		assertEquals("Saved", AppRun.toast());
		assertEquals("Del", sp.getString("translateActionbarMenuitemShare", null));
		assertEquals("da", sp.getString("language", null));
		// The average suggestion was left empty, so saving removes the seeded "Snit"; the
		// restarted screen then shows the default "Average".
		assertFalse(sp.contains("translationAverage"));
		t.findViewById(R.id.button_send_translation).performClick();
		Intent send = shadowOf(t).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// Each <string name="..."> entry in the sent text must name a real string resource; five
		// are expected, one for each non-empty suggestion.
		Matcher m = Pattern.compile("<string name=\"(\\w+)\">").matcher(send.getStringExtra(Intent.EXTRA_TEXT));
		int n = 0;
		for (; m.find(); n++) {
			assertTrue(m.group(1), t.getResources().getIdentifier(m.group(1), "string", t.getPackageName()) != 0);
		}
		assertEquals(5, n);
		run.finish();
		// Restarted so the main screen and its menu read the saved translations.
		run.start(55.5, 12.25, null);
		assertEquals("Sted", run.text(R.id.text_label_position));
		assertEquals("Average", run.text(R.id.text_label_average));
		assertEquals("Nulstil", run.text(R.id.buttonReset));
		MenuBuilder menu = new MenuBuilder(run.activity);
		run.activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		assertEquals("Indstillinger", menu.findItem(4000).getTitle());
		assertEquals("Reklamefri", menu.findItem(2001).getTitle());
		assertEquals("Del", menu.findItem(R.id.actionbar_actionshareprovider).getTitle());
		assertEquals("da", ((Spinner) open(run, 1000, TranslateActivity.class).findViewById(R.id.edit_language_new_translation)).getSelectedItem());
		run.finish();
	}

	@Test
	public void buyAdsFreeAsksAccountThenBillingAnswersUnpaid() {
		AppRun run = new AppRun();
		run.start(55.5, 12.25, null);
		shadowOf(run.activity).clickMenuItem(2001);
		AlertDialog ask = AppRun.dialog();
		assertEquals("Please choose your Google account first.", AppRun.message(ask));
		AppRun.press(ask, AlertDialog.BUTTON_NEUTRAL);
		Intent chooser = shadowOf(run.activity).getNextStartedActivity();
		// Only the component is compared, against the framework's account chooser asked for
		// "com.google" accounts.
		assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, false, null, null, null, null).getComponent(), chooser.getComponent());
		shadowOf(run.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@example.com"));
		assertEquals("ann@example.com", run.activity.getPreferences(Activity.MODE_PRIVATE).getString("googleEmailAccount", null));
		shadowOf(run.activity).clickMenuItem(2001);
		// The second purchase, with an account now stored, fails, so premium stays off and the ad
		// container stays visible.
		assertTrue(AppRun.message(AppRun.dialog()).startsWith("Error: Error purchasing"));
		assertFalse(MainActivity.mIsPremium);
		assertEquals(View.VISIBLE, run.activity.findViewById(R.id.ads_container).getVisibility());
		run.finish();
	}

	@Test
	public void adsShownUnlessPremium() {
		AppRun run = new AppRun();
		// mIsPremium is static; the finally block sets it back so a failed assert here cannot
		// leave the other tests running as premium.
		try {
			run.start(55.5, 12.25, null);
			assertEquals(View.VISIBLE, run.activity.findViewById(R.id.ads_container).getVisibility());
			assertEquals(View.VISIBLE, open(run, 1000, TranslateActivity.class).findViewById(R.id.ads_container).getVisibility());
			MainActivity.mIsPremium = true;
			assertEquals(View.GONE, open(run, 1000, TranslateActivity.class).findViewById(R.id.ads_container).getVisibility());
			run.finish();
			run.start(55.5, 12.25, null);
			assertEquals(View.GONE, run.activity.findViewById(R.id.ads_container).getVisibility());
			run.finish();
		} finally {
			MainActivity.mIsPremium = false;
		}
	}

	@Test
	public void crashReportsSetUpFromAnnotation() {
		// The crash reporter's live config must match the formUri on the application class's own
		// annotation and must send JSON by PUT over https.
		ReportsCrashes annotation = new AppRun().app.getClass().getAnnotation(ReportsCrashes.class);
		assertNotNull(ACRA.getErrorReporter());
		assertEquals(annotation.formUri(), ACRA.getConfig().formUri());
		assertTrue(ACRA.getConfig().formUri().startsWith("https://"));
		assertEquals(HttpSender.Type.JSON, ACRA.getConfig().reportType());
		assertEquals(HttpSender.Method.PUT, ACRA.getConfig().httpMethod());
	}

	/**
	 * Builds the screen with Robolectric's setup, which takes it through creation to resumed, and
	 * returns it.
	 */
	private static <T extends Activity> T open(AppRun run, int menuItem, Class<T> screen) {
		shadowOf(run.activity).clickMenuItem(menuItem);
		Intent intent = shadowOf(run.activity).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Three rounds of advancing the main looper by one second and drawing the decor view into a
	 * bitmap; createBitmap throws when the decor has zero width or height, so the window must be
	 * laid out first.
	 */
	private static void frame(AppRun run) {
		View decor = run.activity.getWindow().getDecorView();
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		}
	}

	/**
	 * Markers are named "Marker " plus their title and other overlays by their simple class name,
	 * so one list can be checked for both.
	 */
	private static ArrayList<String> overlays(MapView map) {
		ArrayList<String> names = new ArrayList<String>();
		for (Overlay o : map.getOverlays()) {
			names.add(o instanceof org.osmdroid.bonuspack.overlays.Marker ? "Marker " + ((org.osmdroid.bonuspack.overlays.Marker) o).getTitle() : o.getClass().getSimpleName());
		}
		return names;
	}
}
