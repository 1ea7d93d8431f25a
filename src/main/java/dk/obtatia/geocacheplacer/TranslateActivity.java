/*
 * An Android screen where users type their own wording for a fixed set of on-screen labels, button
 * texts and menu-item texts, pick a target language from the ISO 639 codes, and then either store
 * everything locally or hand it to a mail app. onCreate binds each text field to a layout view,
 * fills the language spinner, sets up or hides the ad banner, and last restores earlier input with
 * loadTranslationFromPrefs. Saving and loading share one private preferences file, and each field
 * has a fixed key constant. Sending reads the live field contents, not the stored copy, so unsaved
 * edits are included in the message.
 */
package dk.obtatia.geocacheplacer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Arrays;
import java.util.Locale;

/**
 * The activity is its own click listener for the two buttons and its own selection listener for
 * the language spinner, so all user input passes through onClick and onItemSelected.
 */
public class TranslateActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * The log tag comes from GeocachePlacerApplication's simple name, not this class, so log lines
	 * from this screen carry that tag.
	 */
	private static final String TAG = GeocachePlacerApplication.class.getSimpleName();
	GeocachePlacerApplication app;
	/**
	 * Each of these text fields pairs with exactly one key constant below and one resource name in
	 * sendTranslationToDev; adding a label means touching the layout binding, the save branch, the
	 * load line and the send line together.
	 */
	EditText translationPosition;
	EditText translationAverage;
	EditText translationDeviation;
	EditText translationAccuracy;
	EditText translationAltitude;
	EditText translationNoOfSatellites;
	EditText translationNoOfPositions;
	EditText translationGpsHasFix;
	EditText translationGpsHasNoFix;
	EditText translationGpsUnknownStatus;
	EditText translationGpsDisabled;
	EditText translationButtonRunStart;
	EditText translationButtonRunStop;
	EditText translationButtonRunContinue;
	EditText translationButtonReset;
	EditText translationButtonMyPlaces;
	EditText translationButtonSave;
	EditText translationActionbarMenuitemShare;
	EditText translationMenuitemPurchase;
	EditText translationMenuitemPurchaseAdsFree;
	EditText translationMenuitemPurchaseDonation;
	EditText translationMenuitemTranslation;
	EditText translationMenuitemGpx;
	EditText translationMenuitemImportGpxfile;
	EditText translationMenuitemExportGpxfile;
	EditText translationMenuitemDeleteImportedData;
	EditText translationMenuitemSettings;
	EditText translationMenuitemAbout;
	/**
	 * Free text for the recipient; it goes only into the sent message and is never written to
	 * preferences.
	 */
	EditText commentToDev;
	/**
	 * Both buttons are compared by view id in onClick, so each needs a distinct id in the layout.
	 */
	Button buttonTranslationSave;
	/**
	 * The language key is written on every save, even when every text field is empty.
	 */
	static final String TRANSLATION_LANGUAGE = "language";
	/**
	 * Keys are package-visible, so any class in this package can look up a stored translation
	 * under the same string.
	 */
	static final String TRANSLATION_POSITION = "translationPosition";
	static final String TRANSLATION_AVERAGE = "translationAverage";
	static final String TRANSLATION_DEVIATION = "translationDeviation";
	static final String TRANSLATION_ACCURACY = "translationAccuracy";
	static final String TRANSLATION_ALTITUDE = "translationAltitude";
	static final String TRANSLATION_NO_OF_SATELLITES = "translationNoOfSatellites";
	static final String TRANSLATION_NO_OF_POSITIONS = "translationNoOfPositions";
	static final String TRANSLATION_GPS_HAS_FIX = "translationGpsHasFix";
	static final String TRANSLATION_GPS_HAS_NO_FIX = "translationGpsHasNoFix";
	static final String TRANSLATION_GPS_UNKNOWN_STATUS = "translationGpsUnknownStatus";
	static final String TRANSLATION_GPS_DISABLED = "translationGpsDisabled";
	static final String TRANSLATION_BUTTON_RUN_START = "translationButtonRunStart";
	static final String TRANSLATION_BUTTON_RUN_STOP = "translationButtonRunStop";
	static final String TRANSLATION_BUTTON_RUN_CONTINUE = "translationButtonRunContinue";
	static final String TRANSLATION_BUTTON_RESET = "translationButtonReset";
	static final String TRANSLATION_BUTTON_MY_PLACES = "translationButtonMyPlaces";
	static final String TRANSLATION_BUTTON_SAVE = "translationButtonSave";
	/**
	 * Menu-item keys begin with "translate" where the label keys begin with "translation"; save
	 * and load both go through these constants, so the stored key strings must stay as they are or
	 * earlier saved values stop loading.
	 */
	static final String TRANSLATION_ACTIONBAR_MENUITEM_SHARE = "translateActionbarMenuitemShare";
	static final String TRANSLATION_MENUITEM_PURCHASE = "translateMenuitemPurchase";
	static final String TRANSLATION_MENUITEM_PURCHASE_ADS_FREE = "translateMenuitemPurchaseAdsFree";
	static final String TRANSLATION_MENUITEM_PURCHASE_DONATION = "translateMenuitemPurchaseDonation";
	static final String TRANSLATION_MENUITEM_TRANSLATION = "translateMenuitemTranslation";
	static final String TRANSLATION_MENUITEM_GPX = "translateMenuitemGpx";
	static final String TRANSLATION_MENUITEM_IMPORT_GPXFILE = "translateMenuitemImportGpxfile";
	static final String TRANSLATION_MENUITEM_EXPORT_GPXFILE = "translateMenuitemExportGpxfile";
	static final String TRANSLATION_MENUITEM_DELETE_IMPORTED_DATA = "translateMenuitemDeleteImportedData";
	static final String TRANSLATION_MENUITEM_SETTINGS = "translateMenuitemSettings";
	static final String TRANSLATION_MENUITEM_ABOUT = "translateMenuitemAbout";
	/**
	 * Stays null when the user is premium, which is why every lifecycle method checks it before
	 * use.
	 */
	private AdView adView;
	/**
	 * These three ids plus the emulator are registered on the ad request as test devices.
	 */
	private static final String TEST_DEVICE_ID =
			"E8F87B6F49AB0A290619DB9574EE5733";
	private static final String TEST_DEVICE_ID2 =
			"48C13969DDCDB7B6BEBC5360A013A4A1";
	private static final String TEST_DEVICE_ID3 =
			"75BD57A1468AAA37D759AA531F83468E";
	/**
	 * Current target-language code; starts as "us", is replaced by the stored value in
	 * loadTranslationFromPrefs, and afterwards follows the spinner through onItemSelected.
	 */
	String language = "us";
	Spinner spinner;
	/**
	 * Used both as the spinner's data and as the lookup table that turns a stored language code
	 * back into a spinner position, so both uses must refer to the same array.
	 */
	String[] isoLanguages;
	/**
	 * Starts the mail hand-off; unlike the save button it writes nothing to preferences.
	 */
	Button buttonSendTranslation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (GeocachePlacerApplication) getApplication();
		// The layout must be inflated before any findViewById call, or those lookups return null
		// and the later setText and listener calls fail.
		setContentView(R.layout.translate_activity);
		// Every cast assumes the layout id refers to an EditText; a missing or mismatched id shows
		// up as a null field or a ClassCastException here.
		translationPosition = (EditText) findViewById(R.id.edit_position_suggestion);
		translationAverage = (EditText) findViewById(R.id.edit_average_suggestion);
		translationDeviation = (EditText) findViewById(R.id.edit_deviation_suggestion);
		translationAccuracy = (EditText) findViewById(R.id.edit_accuracy_suggestion);
		translationAltitude = (EditText) findViewById(R.id.edit_altitude_suggestion);
		translationNoOfSatellites = (EditText) findViewById(R.id.edit_no_of_satellites_suggestion);
		translationNoOfPositions = (EditText) findViewById(R.id.edit_no_of_positions_suggestion);
		translationGpsHasFix = (EditText) findViewById(R.id.edit_gps_has_fix_suggestion);
		translationGpsHasNoFix = (EditText) findViewById(R.id.edit_gps_has_no_fix_suggestion);
		translationGpsUnknownStatus = (EditText) findViewById(R.id.edit_gps_unknown_status_suggestion);
		translationGpsDisabled = (EditText) findViewById(R.id.edit_gps_disabled_suggestion);
		translationButtonRunStart = (EditText) findViewById(R.id.edit_button_run_start_suggestion);
		translationButtonRunStop = (EditText) findViewById(R.id.edit_button_run_stop_suggestion);
		translationButtonRunContinue = (EditText) findViewById(R.id.edit_button_run_continue_suggestion);
		translationButtonReset = (EditText) findViewById(R.id.edit_button_reset_suggestion);
		translationButtonMyPlaces = (EditText) findViewById(R.id.edit_button_my_places_suggestion);
		translationButtonSave = (EditText) findViewById(R.id.edit_button_save_suggestion);
		translationActionbarMenuitemShare = (EditText) findViewById(R.id.edit_actionbar_menutiem_share_suggestion);
		translationMenuitemDeleteImportedData = (EditText) findViewById(R.id.edit_menuitem_delete_imported_data_suggestion);
		translationMenuitemExportGpxfile = (EditText) findViewById(R.id.edit_menuitem_export_gpxfile_suggestion);
		translationMenuitemGpx = (EditText) findViewById(R.id.edit_menuitem_gpx_suggestion);
		translationMenuitemImportGpxfile = (EditText) findViewById(R.id.edit_menuitem_import_gpxfile_suggestion);
		translationMenuitemPurchase = (EditText) findViewById(R.id.edit_menuitem_purchase_suggestion);
		translationMenuitemPurchaseAdsFree = (EditText) findViewById(R.id.edit_menuitem_purchase_ads_free_suggestion);
		translationMenuitemPurchaseDonation = (EditText) findViewById(R.id.edit_menuitem_purchase_donation_suggestion);
		translationMenuitemSettings = (EditText) findViewById(R.id.edit_menuitem_settings_suggestion);
		translationMenuitemTranslation = (EditText) findViewById(R.id.edit_menuitem_translation_suggestion);
		translationMenuitemAbout = (EditText) findViewById(R.id.edit_menuitem_about_suggestion);
		buttonTranslationSave = (Button) findViewById(R.id.button_save_translation);
		// Both buttons send their clicks to this activity's onClick, which tells them apart by
		// view id.
		buttonTranslationSave.setOnClickListener(this);
		commentToDev = (EditText) findViewById(R.id.edit_comment_to_developer);
		buttonSendTranslation = (Button) findViewById(R.id.button_send_translation);
		// The spinner lists the raw two-letter codes from Locale.getISOLanguages, not display
		// names, so the stored language value is one of those codes.
		buttonSendTranslation.setOnClickListener(this);
		// Spinner element
		spinner = (Spinner) findViewById(R.id.edit_language_new_translation);
		// Spinner item selection Listener
		spinner.setOnItemSelectedListener(this);

		// Spinner Drop down elements
		isoLanguages = Locale.getISOLanguages();

		// Creating adapter for spinner
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, isoLanguages);

		// Drop down layout style
		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// attaching data adapter to spinner
		spinner.setAdapter(adapter);
		// Premium status is read once from MainActivity's static flag at creation; a change to it
		// while this screen is open takes effect only when the screen is created again.
		if (!MainActivity.mIsPremium) {
			// Create an ad.
			adView = (AdView)findViewById(R.id.adView);

			// Initiate a generic request to load it with an ad.
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
					.addTestDevice(TEST_DEVICE_ID)
					.addTestDevice(TEST_DEVICE_ID2)
					.addTestDevice(TEST_DEVICE_ID3)
					.addKeyword("geocaching").addKeyword("gps").build();
			// Loading is asynchronous; the pause, resume and destroy calls below forward the
			// lifecycle to this view while it is alive.
			adView.loadAd(adRequest);
		} else {
			// For premium users the banner's container is hidden with GONE so it takes no space;
			// the null check lets a layout without that container still work.
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.ads_container);
			if (rl != null) {
				rl.setVisibility(View.GONE);
			}
		}
		// Runs last because it selects a spinner row by index into isoLanguages and fills the text
		// fields bound above.
		loadTranslationFromPrefs();
	}

	/**
	 * These lifecycle overrides only call through to the superclass and add no behaviour.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		// The banner is resumed before the superclass call and, in onPause, paused before it.
		if (adView != null) {
			adView.resume();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The banner is released before the activity is torn down; when premium it was never set
		// up, so nothing is released.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
	
	/**
	 * Mirrors the text fields into preferences: a non-empty field is stored under its key, an
	 * empty one has its key removed. Removing rather than storing "" means a later load falls back
	 * to its "" default, so a cleared field comes back cleared. For example, clearing the altitude
	 * field and saving deletes the altitude key, and the next load sets that field to "".
	 */
	void saveTranslationInPrefs() {
		SharedPreferences.Editor spe;
		// Save in sharedPreferences
		spe = getSharedPreferences("dk.obtatia.geocacheplacer",
				Context.MODE_PRIVATE).edit();
		// The check is an exact comparison with the empty string, so a field holding only spaces
		// counts as filled and is stored.
		if (!translationPosition.getText().toString().equals("")) {
			spe.putString(TranslateActivity.TRANSLATION_POSITION, translationPosition
					.getText().toString());
		} else {
			spe.remove(TranslateActivity.TRANSLATION_POSITION);
		}
		if (!translationAverage.getText().toString().equals("")) {
			spe.putString(TranslateActivity.TRANSLATION_AVERAGE, translationAverage
					.getText().toString());
		} else {
			spe.remove(TranslateActivity.TRANSLATION_AVERAGE);
		}
		if (!translationDeviation.getText().toString().equals("")) {
			spe.putString(TranslateActivity.TRANSLATION_DEVIATION, translationDeviation
					.getText().toString());
		} else {
			spe.remove(TranslateActivity.TRANSLATION_DEVIATION);
		}
		if (!translationAccuracy.getText().toString().equals("")) {
			spe.putString(TranslateActivity.TRANSLATION_ACCURACY, translationAccuracy
					.getText().toString());
		} else {
			spe.remove(TranslateActivity.TRANSLATION_ACCURACY);
		}
		if (!translationAltitude.getText().toString().equals("")) {
			spe.putString(TranslateActivity.TRANSLATION_ALTITUDE, translationAltitude
					.getText().toString());
		} else {
			spe.remove(TranslateActivity.TRANSLATION_ALTITUDE);
		}
		if (!translationNoOfSatellites.getText().toString().equals("")) {
			spe.putString(TranslateActivity.TRANSLATION_NO_OF_SATELLITES,
					translationNoOfSatellites.getText().toString());
		} else {
			spe.remove(TranslateActivity.TRANSLATION_NO_OF_SATELLITES);
		}
		if (!translationNoOfPositions.getText().toString().equals("")) {
			spe.putString(TranslateActivity.TRANSLATION_NO_OF_POSITIONS,
					translationNoOfPositions.getText().toString());
		} else {
			spe.remove(TranslateActivity.TRANSLATION_NO_OF_POSITIONS);
		}
		if (!translationGpsHasFix.getText().toString().equals("")) {
			spe.putString(TranslateActivity.TRANSLATION_GPS_HAS_FIX, translationGpsHasFix
					.getText().toString());
		} else {
			spe.remove(TranslateActivity.TRANSLATION_GPS_HAS_FIX);
		}
		if (!translationGpsHasNoFix.getText().toString().equals("")) {
			spe.putString(TranslateActivity.TRANSLATION_GPS_HAS_NO_FIX,
					translationGpsHasNoFix.getText().toString());
		} else {
			spe.remove(TranslateActivity.TRANSLATION_GPS_HAS_NO_FIX);
		}
		if (!translationGpsUnknownStatus.getText().toString().equals("")) {
			spe.putString(TranslateActivity.TRANSLATION_GPS_UNKNOWN_STATUS,
					translationGpsUnknownStatus.getText().toString());
		} else {
			spe.remove(TranslateActivity.TRANSLATION_GPS_UNKNOWN_STATUS);
		}
		if (!translationGpsDisabled.getText().toString().equals("")) {
			spe.putString(TranslateActivity.TRANSLATION_GPS_DISABLED,
					translationGpsDisabled.getText().toString());
		} else {
			spe.remove(TranslateActivity.TRANSLATION_GPS_DISABLED);
		}
		if (!translationButtonRunStart.getText().toString().equals("")) {
			spe.putString(TranslateActivity.TRANSLATION_BUTTON_RUN_START,
					translationButtonRunStart.getText().toString());
		} else {
			spe.remove(TranslateActivity.TRANSLATION_BUTTON_RUN_START);
		}
		if (!translationButtonRunStop.getText().toString().equals("")) {
			spe.putString(TranslateActivity.TRANSLATION_BUTTON_RUN_STOP,
					translationButtonRunStop.getText().toString());
		} else {
			spe.remove(TranslateActivity.TRANSLATION_BUTTON_RUN_STOP);
		}
		if (!translationButtonRunContinue.getText().toString().equals("")) {
			spe.putString(TranslateActivity.TRANSLATION_BUTTON_RUN_CONTINUE,
					translationButtonRunContinue.getText().toString());
		} else {
			spe.remove(TranslateActivity.TRANSLATION_BUTTON_RUN_CONTINUE);
		}
		if (!translationButtonReset.getText().toString().equals("")) {
			spe.putString(TranslateActivity.TRANSLATION_BUTTON_RESET, translationButtonReset
					.getText().toString());
		} else {
			spe.remove(TranslateActivity.TRANSLATION_BUTTON_RESET);
		}
		if (!translationButtonMyPlaces.getText().toString().equals("")) {
			spe.putString(TranslateActivity.TRANSLATION_BUTTON_MY_PLACES,
					translationButtonMyPlaces.getText().toString());
		} else {
			spe.remove(TranslateActivity.TRANSLATION_BUTTON_MY_PLACES);
		}
		if (!translationButtonSave.getText().toString().equals("")) {
			spe.putString(TranslateActivity.TRANSLATION_BUTTON_SAVE, translationButtonSave
					.getText().toString());
		} else {
			spe.remove(TranslateActivity.TRANSLATION_BUTTON_SAVE);
		}
		if (!translationActionbarMenuitemShare.getText().toString().equals("")) {
			spe.putString(TranslateActivity.TRANSLATION_ACTIONBAR_MENUITEM_SHARE,
					translationActionbarMenuitemShare.getText().toString());
		} else {
			spe.remove(TranslateActivity.TRANSLATION_ACTIONBAR_MENUITEM_SHARE);
		}
		if (!translationMenuitemDeleteImportedData.getText().toString()
				.equals("")) {
			spe.putString(TranslateActivity.TRANSLATION_MENUITEM_DELETE_IMPORTED_DATA,
					translationMenuitemDeleteImportedData.getText().toString());
		} else {
			spe.remove(TranslateActivity.TRANSLATION_MENUITEM_DELETE_IMPORTED_DATA);
		}
		if (!translationMenuitemExportGpxfile.getText().toString().equals("")) {
			spe.putString(TranslateActivity.TRANSLATION_MENUITEM_EXPORT_GPXFILE,
					translationMenuitemExportGpxfile.getText().toString());
		} else {
			spe.remove(TranslateActivity.TRANSLATION_MENUITEM_EXPORT_GPXFILE);
		}
		if (!translationMenuitemGpx.getText().toString().equals("")) {
			spe.putString(TranslateActivity.TRANSLATION_MENUITEM_GPX, translationMenuitemGpx
					.getText().toString());
		} else {
			spe.remove(TranslateActivity.TRANSLATION_MENUITEM_GPX);
		}
		if (!translationMenuitemImportGpxfile.getText().toString().equals("")) {
			spe.putString(TranslateActivity.TRANSLATION_MENUITEM_IMPORT_GPXFILE,
					translationMenuitemImportGpxfile.getText().toString());
		} else {
			spe.remove(TranslateActivity.TRANSLATION_MENUITEM_IMPORT_GPXFILE);
		}
		if (!translationMenuitemPurchase.getText().toString().equals("")) {
			spe.putString(TranslateActivity.TRANSLATION_MENUITEM_PURCHASE,
					translationMenuitemPurchase.getText().toString());
		} else {
			spe.remove(TranslateActivity.TRANSLATION_MENUITEM_PURCHASE);
		}
		if (!translationMenuitemPurchaseAdsFree.getText().toString().equals("")) {
			spe.putString(TranslateActivity.TRANSLATION_MENUITEM_PURCHASE_ADS_FREE,
					translationMenuitemPurchaseAdsFree.getText().toString());
		} else {
			spe.remove(TranslateActivity.TRANSLATION_MENUITEM_PURCHASE_ADS_FREE);
		}
		if (!translationMenuitemPurchaseDonation.getText().toString().equals("")) {
			spe.putString(TranslateActivity.TRANSLATION_MENUITEM_PURCHASE_DONATION,
					translationMenuitemPurchaseDonation.getText().toString());
		} else {
			spe.remove(TranslateActivity.TRANSLATION_MENUITEM_PURCHASE_DONATION);
		}
		if (!translationMenuitemSettings.getText().toString().equals("")) {
			spe.putString(TranslateActivity.TRANSLATION_MENUITEM_SETTINGS,
					translationMenuitemSettings.getText().toString());
		} else {
			spe.remove(TranslateActivity.TRANSLATION_MENUITEM_SETTINGS);
		}
		if (!translationMenuitemTranslation.getText().toString().equals("")) {
			spe.putString(TranslateActivity.TRANSLATION_MENUITEM_TRANSLATION, 
					translationMenuitemTranslation.getText().toString());
		} else {
			spe.remove(TranslateActivity.TRANSLATION_MENUITEM_TRANSLATION);
		}
		if (!translationMenuitemAbout.getText().toString().equals("")) {
			spe.putString(TranslateActivity.TRANSLATION_MENUITEM_ABOUT,
					translationMenuitemAbout.getText().toString());
		} else {
			spe.remove(TranslateActivity.TRANSLATION_MENUITEM_ABOUT);
		}
		// The selected language is stored as is on every save, so a later load moves the spinner
		// back to it.
		spe.putString(TranslateActivity.TRANSLATION_LANGUAGE, language );
		// commit writes synchronously before returning, so the toast shown by onClick appears only
		// after the data is on disk.
		spe.commit();
	}	
	
	/**
	 * Reverse of saveTranslationInPrefs: each field receives its stored text, or "" when the key
	 * is missing, so a first run shows all fields empty. The spinner must already have its
	 * adapter, because the stored language is turned into a row index in isoLanguages.
	 */
	void loadTranslationFromPrefs() {
		SharedPreferences sp = getSharedPreferences("dk.obtatia.geocacheplacer",
				Context.MODE_PRIVATE);
		// Calling setText on every field replaces anything the layout or the system may already
		// have placed there.
		translationPosition.setText(sp.getString(
				TranslateActivity.TRANSLATION_POSITION, ""));
		translationAverage.setText(sp.getString(
				TranslateActivity.TRANSLATION_AVERAGE, ""));
		translationDeviation.setText(sp.getString(
				TranslateActivity.TRANSLATION_DEVIATION, ""));
		translationAccuracy.setText(sp.getString(
				TranslateActivity.TRANSLATION_ACCURACY, ""));
		translationAltitude.setText(sp.getString(
				TranslateActivity.TRANSLATION_ALTITUDE, ""));
		translationNoOfSatellites.setText(sp.getString(
				TranslateActivity.TRANSLATION_NO_OF_SATELLITES, ""));
		translationNoOfPositions.setText(sp.getString(
				TranslateActivity.TRANSLATION_NO_OF_POSITIONS, ""));
		translationGpsHasFix.setText(sp.getString(
				TranslateActivity.TRANSLATION_GPS_HAS_FIX, ""));
		translationGpsHasNoFix.setText(sp.getString(
				TranslateActivity.TRANSLATION_GPS_HAS_NO_FIX, ""));
		translationGpsUnknownStatus.setText(sp.getString(
				TranslateActivity.TRANSLATION_GPS_UNKNOWN_STATUS, ""));
		translationGpsDisabled.setText(sp.getString(
				TranslateActivity.TRANSLATION_GPS_DISABLED, ""));
		translationButtonRunStart.setText(sp.getString(
				TranslateActivity.TRANSLATION_BUTTON_RUN_START, ""));
		translationButtonRunStop.setText(sp.getString(
				TranslateActivity.TRANSLATION_BUTTON_RUN_STOP, ""));
		translationButtonRunContinue.setText(sp.getString(
				TranslateActivity.TRANSLATION_BUTTON_RUN_CONTINUE, ""));
		translationButtonReset.setText(sp.getString(
				TranslateActivity.TRANSLATION_BUTTON_RESET, ""));
		translationButtonMyPlaces.setText(sp.getString(
				TranslateActivity.TRANSLATION_BUTTON_MY_PLACES, ""));
		translationButtonSave.setText(sp.getString(
				TranslateActivity.TRANSLATION_BUTTON_SAVE, ""));
		translationActionbarMenuitemShare.setText(sp.getString(
				TranslateActivity.TRANSLATION_ACTIONBAR_MENUITEM_SHARE, ""));
		translationMenuitemTranslation.setText(sp.getString(
				TranslateActivity.TRANSLATION_MENUITEM_TRANSLATION, ""));
		translationMenuitemGpx.setText(sp.getString(
				TranslateActivity.TRANSLATION_MENUITEM_GPX, ""));
		translationMenuitemImportGpxfile.setText(sp.getString(
				TranslateActivity.TRANSLATION_MENUITEM_IMPORT_GPXFILE, ""));
		translationMenuitemDeleteImportedData.setText(sp.getString(
				TranslateActivity.TRANSLATION_MENUITEM_DELETE_IMPORTED_DATA, ""));
		translationMenuitemExportGpxfile.setText(sp.getString(
				TranslateActivity.TRANSLATION_MENUITEM_EXPORT_GPXFILE, ""));
		translationMenuitemPurchase.setText(sp.getString(
				TranslateActivity.TRANSLATION_MENUITEM_PURCHASE, ""));
		translationMenuitemPurchaseAdsFree.setText(sp.getString(
				TranslateActivity.TRANSLATION_MENUITEM_PURCHASE_ADS_FREE, ""));
		translationMenuitemPurchaseDonation.setText(sp.getString(
				TranslateActivity.TRANSLATION_MENUITEM_PURCHASE_DONATION, ""));
		translationMenuitemSettings.setText(sp.getString(
				TranslateActivity.TRANSLATION_MENUITEM_SETTINGS, ""));
		translationMenuitemAbout.setText(sp.getString(
				TranslateActivity.TRANSLATION_MENUITEM_ABOUT, ""));
		// "us" is the default when no language has been saved yet, matching the field's starting
		// value.
		language = sp.getString(
				TranslateActivity.TRANSLATION_LANGUAGE, "us");
		// Finds the stored code's position in the same array the adapter shows; indexOf gives -1
		// when the code is not in the list.
		int i = Arrays.asList(isoLanguages).indexOf(language);
		// With -1 the spinner keeps its current row, and once it reports that row through
		// onItemSelected, language takes that code instead of the stored one.
		if (i >= 0) {
			spinner.setSelection(i);
		}
		// Logs after all fields and the spinner have been set, marking that the restore finished.
		Log.d(TAG, "Loaded translationPosition from prefs="
				+ translationPosition);
	}


	/**
	 * Tells the two buttons apart by view id; a click from any other view matches neither branch
	 * and does nothing beyond the log line.
	 */
	@Override
	public void onClick(View v) {
		// The id is boxed to Integer only for the toString in the log; the comparisons below unbox
		// it back to int.
		Integer clickedButton = v.getId();
		Log.d(TAG, "onClicked Button:" + clickedButton.toString());
		if (clickedButton == buttonTranslationSave.getId()) {
			saveTranslationInPrefs();
			// The toast is shown only after the save has returned, so it confirms a finished
			// write.
			Toast.makeText(getBaseContext(), getString(R.string.text_saved), Toast.LENGTH_SHORT).show();
		} else if (clickedButton == buttonSendTranslation.getId()) {
			sendTranslationToDev();
		}
	}

	/**
	 * Keeps language in step with the spinner; position indexes isoLanguages, which is also the
	 * adapter's data, so row 0 yields isoLanguages[0].
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Only the in-memory value changes here; the choice is stored when the save button is
		// pressed, and is read from this field when sending.
		language = this.isoLanguages[position];
	}

	/**
	 * Nothing to do when the selection is cleared; language keeps its last value.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Builds a plain-text message from the live fields and hands it to an app that accepts
	 * ACTION_SEND. The body begins with the language code and the comment, then one Android
	 * string-resource line for each non-empty field. For example, with language "da" and the
	 * position field holding "Position", the body holds "language=da" and then the line <string
	 * name="text_label_position">Position</string>.
	 */
	private void sendTranslationToDev() {
		Intent shareIntent = new Intent();
		// ACTION_SEND with recipient, subject and text extras lets a mail app fill in the whole
		// message; the intent is passed to startActivity as is, with no chooser.
		shareIntent.setAction(Intent.ACTION_SEND);
		String[] email = { "developer@geocacheplacer.example" };
		shareIntent.putExtra(Intent.EXTRA_EMAIL, email);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT,
				"Geocache Placer - Translation");
		// The text/plain type limits which apps can receive the intent to those that accept plain
		// text.
		shareIntent.setType("text/plain");
		// The comment goes in even when it is empty, which leaves "Comment to dev:" with nothing
		// after it.
		String s = "Translation Module: \n\n" 
				  + "language=" + language + "\n\n" 
				  +	"Comment to dev:" + commentToDev.getText() + "\n\n";
		// Empty fields are left out, so the message lists only the strings the user actually
		// filled in, each under its resource name.
		if (!translationPosition.getText().toString().equals("")) {
			s += "<string name=\"text_label_position\">" + translationPosition.getText() + "</string>\n";
		}
		if (!translationAverage.getText().toString().equals("")) {
			s += "<string name=\"text_label_average\">" + translationAverage.getText() + "</string>\n";
		}
		if (!translationDeviation.getText().toString().equals("")) {
			s += "<string name=\"text_label_deviation\">" + translationDeviation.getText() + "</string>\n";
		}
		if (!translationAccuracy.getText().toString().equals("")) {
			s += "<string name=\"text_label_accuracy\">" + translationAccuracy.getText() + "</string>\n";
		}
		if (!translationAltitude.getText().toString().equals("")) {
			s += "<string name=\"text_label_altitude\">" + translationAltitude.getText() + "</string>\n";
		}
		if (!translationNoOfSatellites.getText().toString().equals("")) {
			s += "<string name=\"text_label_no_of_satellites\">" + translationNoOfSatellites.getText() + "</string>\n";
		}
		if (!translationNoOfPositions.getText().toString().equals("")) {
			s += "<string name=\"text_label_no_of_positions\">" + translationNoOfPositions.getText() + "</string>\n";
		}
		if (!translationGpsHasFix.getText().toString().equals("")) {
			s += "<string name=\"text_gps_has_fix\">" + translationGpsHasFix.getText() + "</string>\n";
		}
		if (!translationGpsHasNoFix.getText().toString().equals("")) {
			s += "<string name=\"text_gps_has_no_fix\">" + translationGpsHasNoFix.getText() + "</string>\n";
		}
		if (!translationGpsUnknownStatus.getText().toString().equals("")) {
			s += "<string name=\"text_gps_unknown_status\">" + translationGpsUnknownStatus.getText() + "</string>\n";
		}
		if (!translationGpsDisabled.getText().toString().equals("")) {
			s += "<string name=\"text_gps_disabled\">" + translationGpsDisabled.getText() + "</string>\n";
		}
		if (!translationButtonRunStart.getText().toString().equals("")) {
			s += "<string name=\"button_run_start\">" + translationButtonRunStart.getText() + "</string>\n";
		}
		if (!translationButtonRunStop.getText().toString().equals("")) {
			s += "<string name=\"button_run_stop\">" + translationButtonRunStop.getText() + "</string>\n";
		}
		if (!translationButtonRunContinue.getText().toString().equals("")) {
			s += "<string name=\"button_run_continue\">" + translationButtonRunContinue.getText() + "</string>\n";
		}
		if (!translationButtonReset.getText().toString().equals("")) {
			s += "<string name=\"button_reset\">" + translationButtonReset.getText() + "</string>\n";
		}
		if (!translationButtonMyPlaces.getText().toString().equals("")) {
			s += "<string name=\"button_my_places\">" + translationButtonMyPlaces.getText() + "</string>\n";
		}
		if (!translationButtonSave.getText().toString().equals("")) {
			s += "<string name=\"button_save\">" + translationButtonSave.getText() + "</string>\n";
		}
		// This heading is added every time, so it appears even when no menu item was filled in.
		s += "\n\nMenuitems\n";
		// The menu items are listed in a different order from saveTranslationInPrefs, which
		// affects only the message layout, not what is stored.
		if (!translationActionbarMenuitemShare.getText().toString().equals("")) {
			s += "<string name=\"actionbar_menuitem_share\">" + translationActionbarMenuitemShare.getText() + "</string>\n";
		}
		if (!translationMenuitemTranslation.getText().toString().equals("")) {
			s += "<string name=\"menuitem_translation\">" + translationMenuitemTranslation.getText() + "</string>\n";
		}
		if (!translationMenuitemGpx.getText().toString().equals("")) {
			s += "<string name=\"menuitem_gpx\">" + translationMenuitemGpx.getText() + "</string>\n";
		}
		if (!translationMenuitemImportGpxfile.getText().toString().equals("")) {
			s += "<string name=\"menuitem_import_gpxfile\">" + translationMenuitemImportGpxfile.getText() + "</string>\n";
		}
		if (!translationMenuitemDeleteImportedData.getText().toString().equals("")) {
			s += "<string name=\"menuitem_delete_imported_data\">" + translationMenuitemDeleteImportedData.getText() + "</string>\n";
		}
		if (!translationMenuitemExportGpxfile.getText().toString().equals("")) {
			s += "<string name=\"menuitem_export_gpxfile\">" + translationMenuitemExportGpxfile.getText() + "</string>\n";
		}
		if (!translationMenuitemPurchase.getText().toString().equals("")) {
			s += "<string name=\"menuitem_purchase\">" + translationMenuitemPurchase.getText() + "</string>\n";
		}
		if (!translationMenuitemPurchaseAdsFree.getText().toString().equals("")) {
			s += "<string name=\"menuitem_purchase_ads_free\">" + translationMenuitemPurchaseAdsFree.getText() + "</string>\n";
		}
		if (!translationMenuitemPurchaseDonation.getText().toString().equals("")) {
			s += "<string name=\"menuitem_purchase_donation\">" + translationMenuitemPurchaseDonation.getText() + "</string>\n";
		}
		if (!translationMenuitemSettings.getText().toString().equals("")) {
			s += "<string name=\"menuitem_settings\">" + translationMenuitemSettings.getText() + "</string>\n";
		}
		if (!translationMenuitemAbout.getText().toString().equals("")) {
			s += "<string name=\"menuitem_about\">" + translationMenuitemAbout.getText() + "</string>\n";
		}

		// The finished body goes in EXTRA_TEXT, which is the message text the receiving app
		// receives.
		shareIntent.putExtra(Intent.EXTRA_TEXT, s);
		// Control passes to the receiving app; this screen stays open underneath with its fields
		// unchanged.
		startActivity(shareIntent);
	}

}
