/*
 * Runs the main screen of a GPS averaging tool: a background task polls a GPSTracker once a second
 * and redraws the current-position marker, while a second task folds successive fixes into a
 * running mean of latitude, longitude, altitude and accuracy that the user can save, share or
 * export as GPX. The map is Google Maps when the map field is 1 and an osmdroid MapView otherwise,
 * and nearly every drawing method branches on that field, so both paths must change together.
 * Saved places live in app.caches and a CacheDatabase, and loadAllMarkersInArea draws only those
 * inside the visible bounds, keeping drawn markers and radius circles in maps held by the
 * application object. Premium and donation state come from an IabHelper whose purchases count only
 * when their developer payload equals a stored Google account name. onCreate builds the views
 * before the map and the map before any camera move, and onStop and onDestroy cancel the tasks
 * that onResume and the buttons start.
 */
package dk.obtatia.geocacheplacer;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import dk.obtatia.geocacheplacer.util.IabHelper;
import dk.obtatia.geocacheplacer.util.IabResult;
import dk.obtatia.geocacheplacer.util.Inventory;
import dk.obtatia.geocacheplacer.util.Purchase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IMapController;
import org.osmdroid.api.IPosition;
import org.osmdroid.api.OnCameraChangeListener;
import org.osmdroid.bonuspack.overlays.MarkerInfoWindow;
import org.osmdroid.bonuspack.overlays.Polygon;
import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements two onCameraChange overloads: the CameraPosition one is fed by Google Maps, the
 * IPosition one belongs to osmdroid's listener type, and each reloads the cache markers for its
 * own kind of bounds.
 */
public class MainActivity extends SherlockFragmentActivity implements View.OnClickListener,
		SharedPreferences.OnSharedPreferenceChangeListener, GoogleMap.OnMarkerClickListener,
		GoogleMap.OnMarkerDragListener, GoogleMap.OnCameraChangeListener, OnCameraChangeListener {

	private static final String CALLBACK = "x-geocaching://oauth.callback/callback/";
	GeocachePlacerApplication app;
	private RequestTokenTask token;

	/**
	 * The tag is the application class's simple name, so log lines from this activity and from the
	 * application share one filter.
	 */
	private static final String TAG = GeocachePlacerApplication.class.getSimpleName();
	/**
	 * Product IDs looked up in the queried inventory and passed to launchPurchaseFlow; a purchase
	 * reaching mPurchaseFinishedListener is told apart by comparing its SKU with these.
	 */
	private static final String SKU_PREMIUM = "geocacheplacer.ads_free";
	private static final String SKU_DONATION = "geocacheplacer.donation";

	/**
	 * Public and static, so it outlives a recreated activity within the same process; it is set by
	 * the inventory query, by the purchase callback and by onActivityResult, and initialiseViews
	 * reads it to decide whether to load an ad.
	 */
	public static boolean mIsPremium = false;
	private static boolean mHasDonated = false;
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them, so each value
	 * must stay distinct from the others.
	 */
	private static final int REQUEST_DONATION = 6;
	private static final int REQUEST_PURCHASE_PREMIUM = 5;
	private static final int REQUEST_GOOGLE_EMAIL = 4;

	private static final int PICKFILE_RESULT_CODE = 2;
	private static final int PICK_CACHE_REQUEST = 1; // The request code

	/**
	 * Metres, compared with osmdroid GeoPoint.distanceTo results both when a measurement ends and
	 * when SpecialTask finishes.
	 */
	private static final int SPECIAL_TASK_MAX_DISTANCE = 10;

	/**
	 * Checked before every task start so that on Honeycomb and later tasks run on the thread pool;
	 * the default serial executor there would let the endless GpsService loop block every other
	 * task.
	 */
	private int currentApiVersion = android.os.Build.VERSION.SDK_INT;
	public static int THEME_LIGHT_DARK_ACTION_BAR = R.style.Theme_Sherlock_Light_DarkActionBar;
	public static int THEME_DARK = R.style.Theme_Sherlock;
	public static int THEME_LIGHT = R.style.Theme_Sherlock_Light;
	public static int THEME_NO_ACTION_BAR = R.style.Theme_Sherlock_NoActionBar;
	public static int THEME_LIGHT_NO_ACTION_BAR = R.style.Theme_Sherlock_Light_NoActionBar;

	/**
	 * The four parts are joined in order p1, p2, p3, p4 in onCreate into the single string handed
	 * to IabHelper.
	 */
	private String base64EncodedPublicKey_p1 = "YOUR_BASE64_PUBLIC_KEY_PART1";
	private String base64EncodedPublicKey_p2 = "YOUR_BASE64_PUBLIC_KEY_PART2";

	private String base64EncodedPublicKey_p3 = "YOUR_BASE64_PUBLIC_KEY_PART3";
	private String base64EncodedPublicKey_p4 = "YOUR_BASE64_PUBLIC_KEY_PART4";
	/**
	 * In-memory copy of the account name kept in the activity's private preferences; it is
	 * reloaded before every payload check and an empty string means no account has been chosen
	 * yet.
	 */
	private String googleEmailAccount = "";
	private IabHelper mHelper;

	/**
	 * Passed to AdRequest.Builder.addTestDevice together with the emulator ID.
	 */
	private static final String TEST_DEVICE_ID = "YOUR_TEST_DEVICE_ID_1";

	private static final String TEST_DEVICE_ID2 = "YOUR_TEST_DEVICE_ID_2";
	private static final String TEST_DEVICE_ID3 = "YOUR_TEST_DEVICE_ID_3";

	static final String OAUTH_CONSUMER_KEY = "YOUR_OAUTH_CONSUMER_KEY";
	private static final String OAUTH_CONSUMER_SECRET = "YOUR_OAUTH_CONSUMER_SECRET";
	private static final String OAUTH_URL = "https://staging.geocaching.com/oauth/mobileoauth.ashx";

	/**
	 * Static and only read by the login menu item, where null sends the request down the
	 * "Connection error" branch.
	 */
	private static String tokenUrl = null;

	// Preferences is managed by using awareness of changes
	SharedPreferences sharedPreferences;

	// The google map is updated using a fragment
	private SupportMapFragment smf;
	private GoogleMap gMap;
	private LatLngBounds gMapBounds;

	/**
	 * Caps every channel at 200, so GREEN is rgb(0, 200, 0) and YELLOW is rgb(200, 200, 0); these
	 * tint markers, circles, the progress bar and the GPS status text.
	 */
	public final int INTENSITET = 200;
	public final int GREEN = Color.rgb(0, INTENSITET, 0);
	public final int BLUE = Color.rgb(0, 0, INTENSITET);
	public final int RED = Color.rgb(INTENSITET, 0, 0);
	public final int YELLOW = Color.rgb(INTENSITET, INTENSITET, 0);
	public final int MAGENTA = Color.rgb(INTENSITET, 0, INTENSITET);

	/**
	 * 1 selects Google Maps, any other value osmdroid; it is read from the first character of the
	 * "pref_map" preference in initialiseViews and again when that preference changes.
	 */
	private int map = 1;

	private TextView textLabelAltitude;
	private TextView textValueAltitude;
	private TextView textLabelAccuracy;
	private TextView textValueAccuracy;
	private TextView textLabelNoOfSatellites;
	private TextView textValueNoOfSatellites;
	private TextView textGPSStatus;
	private TextView textLabelPosition;
	private TextView textValuePosition;
	private TextView textValueAverage;
	private TextView textLabelAverage;
	private TextView textValueDeviation;
	private TextView textLabelDeviation;
	private TextView textLabelNoOfPositions;
	private TextView textValueNoOfPositions;
	private Button buttonRun;
	private Button buttonSave;
	private Button buttonReset;
	private Button buttonMyPlaces;

	private View gMapView;
	private RelativeLayout oMapViewLayout;
	private GPSTracker gps;

	private ImageButton zoomButtonPlus;
	private ImageButton zoomButtonMinus;

	private ImageButton buttonHome;
	private ImageButton buttonWarning;
	private ImageButton buttonMoreInfo;

	private ProgressBar progressBar;
	private TextView textProgressBarStart;
	private TextView textProgressBarEnd;

	/**
	 * Toggled by the home button; while true every GpsService tick recentres the map on the
	 * current GPS position.
	 */
	private boolean followCurrentPos = false;

	/**
	 * Index into app.caches of the saved entry the current average came from, or -1 when the
	 * average belongs to no saved entry; the save button asks to overwrite only when it is not -1.
	 */
	private int currentMarkerId = -1;
	/**
	 * Name of the loaded or last saved place; it is appended to the share subject and cleared by
	 * resetNumbers.
	 */
	private String currentCachename = "";

	private MoveToHomeWhenGPSfix moveToHomeWhenGPSfix;
	private MeasureAverageLocation measureAverageLocation;
	private GpsService gpsService;
	private Thread sleepingThread;

	// A Marker for the current position using a Circle
	private Marker markerCurrentPos;
	/**
	 * Holds the radius circle around the current-position marker, whether that circle is 161 m or
	 * 81 m, so the next redraw can remove it first.
	 */
	private Circle circle161mCurrentPos;
	// A Marker for the Average position
	private Marker markerAveragePos;

	// OpenStreetMap variables
	private MapView oMap;
	private ResourceProxy mResourceProxy;
	private IMapController oMapController;
	private MyLocationNewOverlay oMapLocationOverlay;
	private ScaleBarOverlay oScaleBarOverlay;
	private org.osmdroid.bonuspack.overlays.Marker oMarker;
	private org.osmdroid.bonuspack.overlays.Marker oMarkerAvg;
	private Polyline oPolyline;
	private CompassOverlay compassOverlay;
	private Polygon oCircle;
	/**
	 * Refreshed from the osmdroid projection on every scroll, zoom or camera change and used to
	 * pick which caches get markers.
	 */
	BoundingBoxE6 oMapBounds; // (North, East, South, West)

	private String filePath;
	private String gpxString;

	/**
	 * Overlays created by osmdroid drags and measurement lines; clearMap empties these lists when
	 * it strips the map.
	 */
	ArrayList<org.osmdroid.bonuspack.overlays.Marker> movedOsmMarkers = new ArrayList<org.osmdroid.bonuspack.overlays.Marker>();
	ArrayList<Polyline> osmTrackingLine = new ArrayList<Polyline>();
	ArrayList<Polygon> currentOsmCircle = new ArrayList<Polygon>();

	/**
	 * Shared between the UI thread and MeasureAverageLocation's background loop; setting it false
	 * ends that loop at its next check, and it also decides whether markers may be dragged.
	 */
	private boolean averageRunning = false;
	/**
	 * Running mean state: the current average, its value before the last reading, and the
	 * difference between the two; all are zero until a first reading or a loaded cache fills them.
	 */
	private double averageLatitude = 0;
	private double previousAverageLatitude = 0;
	private double deltaLatitude = 0;
	private double averageLongitude = 0;
	private double previousAverageLongitude = 0;
	private double deltaLongitude = 0;
	private double averageAltitude = 0;
	private double previousAverageAltitude = 0;
	private double deltaAltitude = 0;
	private float averageAccuray = 0;
	private float previousAverageAccuracy = 0;
	private float deltaAccuracy = 0;

	/**
	 * Number of readings already folded into the average; it weights the old mean in each update,
	 * keeps growing across runs until reset, and the measurement loop stops at 1000.
	 */
	private int numberOfPositions = 0;
	/**
	 * Readings per run, parsed from the "numberOfRuns" preference string; a value that is not a
	 * number throws NumberFormatException at every parse.
	 */
	private int numberOfRuns = 0;
	/**
	 * Readings taken in the current run; it returns to 0 when a run completes, on reset, and when
	 * a cache is loaded.
	 */
	private int currentRun = 0;

	// progressbar Max = numberOfRuns
	private int progressBarStart = 0;
	/**
	 * Labels shown at the ends of the progress bar, always computed as numberOfPositions -
	 * currentRun and numberOfPositions + numberOfRuns - currentRun; with 25 stored readings, 10
	 * per run and none taken yet they read 25 and 35.
	 */
	private int progressBarSlut = 10;

	private boolean moreInfo = false;
	/**
	 * Cycled 0, 1, 2, 0 by the warning button; drawing code draws 161 m circles for 1, 81 m
	 * circles for 2 and removes circles for 0.
	 */
	private int showCircles = 0; // 0 = no circles, 1 = 161m circles, 2 = 81m circles

	/**
	 * Format selector passed to GPLibrary.formatCoordinates for every text and snippet; it comes
	 * from the "coordFormat" preference.
	 */
	private int coordFormat = 2;
	/**
	 * Starts false and nothing shown sets it, so the login menu item is added only when it is
	 * true.
	 */
	private Boolean geocachingEnabled = false;
	private SpecialTask specialTask;
	private View specialTaskContainer;
	/**
	 * Fixed points used after a measurement ends: an average within SPECIAL_TASK_MAX_DISTANCE of
	 * the start point starts SpecialTask guiding toward the end point.
	 */
	private final static GeoPoint SPECIAL_TASK_GP_START = new GeoPoint(55.24614083, 11.74518105);
	private final static GeoPoint SPECIAL_TASK_GP_END = new GeoPoint(55.24523746, 11.74178937);
	private boolean specialTaskFirstTaskDone;

	private AdView adView;
	private ShareActionProvider shareActionProvider;

	// Id for Action Bar menu
	private final int MENU_GROUP_ID = 500;
	/**
	 * IDs checked in onOptionsItemSelected; they are spaced by submenu so each submenu's entries
	 * sit just above its own ID.
	 */
	private final int MENU_ID_MENUITEM_TRANSLATION = 1000;
	private final int MENU_ID_SUBMENU_PURCHASE = 2000;
	private final int MENU_ID_MENUITEM_PURCHASE_ADS_FREE = 2001;
	private final int MENU_ID_MENUITEM_PURCHASE_DONATION = 2002;
	private final int MENU_ID_SUBMENU_GPX = 3000;
	private final int MENU_ID_MENUITEM_IMPORT_GPXFILE = 3001;
	private final int MENU_ID_MENUITEM_DELETE_IMPORTED_DATA = 3002;
	private final int MENU_ID_MENUITEM_EXPORT_GPXFILE = 3003;
	private final int MENU_ID_MENUITEM_SETTINGS = 4000;
	private final int MENU_ID_MENUITEM_ABOUT = 5000;
	private final int MENU_ID_MENUITEM_LOGIN = 6000;

	private Menu myMenu;

	/**
	 * Set by the first back press while averaging and cleared by a Handler two seconds later.
	 */
	private boolean doubleBackToExitPressedOnce = false;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		// The theme must be set before super.onCreate so the activity's views are inflated with
		// it.
		setTheme(THEME_LIGHT_DARK_ACTION_BAR);
		super.onCreate(savedInstanceState);
		app = (GeocachePlacerApplication) getApplication();

		// Only SUCCESS builds the screen; every other status shows a toast and an error dialog,
		// and most of them finish the activity.
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
		int requestCode = 10;

		// A separate preference file from app.prefs: this one stores translated UI strings under
		// "translation..." keys, while app.prefs holds the settings that the change listener
		// watches.
		sharedPreferences = getSharedPreferences("dk.obtatia.geocacheplacer", MODE_PRIVATE);
		// Check the Google play service availablility and only create the view if
		// google play service is available.
		switch (status) {

			case ConnectionResult.SUCCESS:

				mResourceProxy = new DefaultResourceProxyImpl(getApplicationContext());
				// Registered on app.prefs, not on sharedPreferences, so only settings changes
				// reach onSharedPreferenceChanged; it is unregistered first thing in onDestroy.
				app.prefs.registerOnSharedPreferenceChangeListener(this);
				coordFormat = Integer.valueOf(app.prefs.getString("coordFormat", "2"));
				numberOfRuns = Integer.valueOf(app.prefs.getString("numberOfRuns", "10"));
				// Created here so clearMap and the measurement progress can use it on either map
				// type without a null check.
				oPolyline = new Polyline(this);

				// Order matters: initialiseViews obtains gMap and reads the map type, setupMap
				// needs both, and moveMapTo needs the GPS tracker and the configured map.
				setupGPS();
				initialiseViews();
				setupMap();

				// Check if the application is started the first time
				// where it moves to GPS location and zoom = 17.0
				if (app.latitude == 0 && app.longitude == 0) {
					startMoveToHomeWhenGPSfix();
					moveMapTo(gps.getLatitude(), gps.getLongitude(), 17.0f);
				} else {
					Log.d(TAG, "onCreate moveMapTo:(" + app.latitude + "," + app.longitude + ") Zoom" + app.zoom);
					moveMapTo(app.latitude, app.longitude, app.zoom);
				}
				sleepingThread = new Thread();

				// With a zero average makeGpxString returns an empty string, so the export menu
				// does nothing until a real average exists.
				prepareShare(averageLatitude, averageLongitude, averageAltitude);
				getSupportActionBar().setTitle("Geocache Placer");

				Log.d(TAG, "Creating IAB helper.");
				mHelper = new IabHelper(this, base64EncodedPublicKey_p1 +
					base64EncodedPublicKey_p2 + base64EncodedPublicKey_p3 + base64EncodedPublicKey_p4);

				mHelper.enableDebugLogging(false);
				Log.d(TAG, "Starting setup.");
				// Setup is asynchronous; only on success is the inventory queried, and that
				// query's listener is what sets mIsPremium and mHasDonated.
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {
						Log.d(TAG, "Setup finished.");

						if (!result.isSuccess()) {
							// Oh noes, there was a problem.
							complain("Problem setting up in-app billing: " + result);
							return;
						}
						// Hooray, IAB is fully set up. Now, let's get an inventory
						// of stuff we own.
						Log.d(TAG, "Setup successful. Querying inventory.");
						mHelper.queryInventoryAsync(mGotInventoryListener);
					}
				});

				// Intent Filter for import of files sent to Geocache Placer
				Intent intent = getIntent();
				// When another app shares a file into this activity, the stream URI arrives as
				// EXTRA_STREAM and the user is asked before anything is imported.
				if (intent != null) {
					Log.d(TAG, "Intent=" + intent.toString());
					if (intent.hasExtra(Intent.EXTRA_STREAM)) {

						Bundle bundle = intent.getExtras();
						if (bundle != null) {
							Log.d(TAG, "Bundle=" + bundle.toString());
							Log.d(TAG, "Bundle=" + bundle.keySet().toString());
							
							final Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
							Log.d(TAG, "Uri=" + uri.toString());
							
							final File file = new File(uri.getPath());
							
							AlertDialog.Builder alert = new AlertDialog.Builder(this);
							// Set up the message and show the dialogue.
							alert.setTitle(getResources().getString(R.string.text_import_file));
							alert.setMessage(uri.toString());
							alert.setPositiveButton(getResources().getString(R.string.text_yes),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											// Goes through fileFromUri so a content URI is copied
											// to a readable file before the GPX parser opens it.
											importGpxFile(fileFromUri(uri));
											Log.d(TAG, "Import file: Path:" + file.getPath());
										}
									});

							alert.setNegativeButton(getResources().getText(R.string.text_no),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
										}
									});
							alert.show();
						}
					}
				}

				// Start with an empty map
				clearMap();

				break;
			// Disabled, invalid and missing services show the error dialog and then finish the
			// activity; only the update-required case below leaves the activity open with its
			// dialog showing.
			case ConnectionResult.SERVICE_DISABLED:
				Toast.makeText(this, "Google play services is disabled!", Toast.LENGTH_LONG).show();
				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
				dialog.show();
				dialog.dismiss();
				finish();
				break;
			case ConnectionResult.SERVICE_INVALID:
				Toast.makeText(this, "Google play services is invalid!", Toast.LENGTH_LONG).show();
				dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
				dialog.show();
				dialog.dismiss();
				finish();
				break;
			case ConnectionResult.SERVICE_MISSING:
				Toast.makeText(this, "Google play services is missing!", Toast.LENGTH_LONG).show();
				dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
				dialog.show();
				dialog.dismiss();
				finish();
				break;
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
				Toast.makeText(this, "Google play services needs to be updated!", Toast.LENGTH_LONG).show();
				dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
				dialog.show();
				break;
			// Unknown statuses still get a dialog when Play services reports them as
			// user-recoverable; otherwise the device is treated as unsupported and the activity
			// finishes.
			default:
				Toast.makeText(this, "Something is wrong with Google play services on your device - error:" + status, Toast.LENGTH_LONG).show();
				if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
					GooglePlayServicesUtil.getErrorDialog(status, this, 1).show();
				} else {
					Log.i(TAG, "This device is not supported.");
					finish();
				}
				break;
		}// switch

		// Add an AdWorker exception HANDLER
		final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Replaces the process-wide default handler: exceptions from threads whose name starts
		// with "AdWorker" are only logged, and all others go to the handler that was installed
		// before, which after a recreation is the previous wrapper; with none installed the
		// exception is rethrown wrapped.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			public void uncaughtException(Thread thread, Throwable ex) {
				if (thread.getName().startsWith("AdWorker")) {
					// if this handler is not supplied, any exception in AdWorker thread will cause
					// the application to crash
					Log.w("ADMOB", "AdWorker thread thrown an exception.", ex);
				} else {
					if (defaultHandler != null) {
						defaultHandler.uncaughtException(thread, ex);
					} else {
						throw new RuntimeException("No default uncaught exception handler.", ex);
					}
				}
			}
		});

	}

	/**
	 * A failed query only complains; otherwise each product counts as owned only if the inventory
	 * holds it and its payload equals the stored account name, and an owned premium hides the ad
	 * container.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			/*
			 * Check for items we own. Notice that for each purchase, we check
			 * the developer payload to see if it's correct! See
			 * verifyDeveloperPayload().
			 */

			// Check for upgrade to Premium purchase.
			Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
			mIsPremium = (premiumPurchase != null &&
					verifyDeveloperPayload(premiumPurchase));

			Log.d(TAG, "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));

			if (mIsPremium) {
				RelativeLayout rl = (RelativeLayout) findViewById(R.id.ads_container);
				rl.setVisibility(View.GONE);
			}
			// Check for donation purchase.
			Purchase donatedPurchase = inventory.getPurchase(SKU_DONATION);
			mHasDonated = (donatedPurchase != null &&
					verifyDeveloperPayload(donatedPurchase));
			Log.d(TAG, "User has " + (mHasDonated ? "DONATED" : "NOT DONATED"));

			setWaitScreen(false);
			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " +
					purchase);

			if (result.isFailure()) {
				complain("Error purchasing: " + result);
				setWaitScreen(false);
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				setWaitScreen(false);
				return;
			}

			Log.d(TAG, "Purchase successful.");

			if (purchase.getSku().equals(SKU_DONATION)) {
				Log.d(TAG, "The user donated money to the developer.");
			} else if (purchase.getSku().equals(SKU_PREMIUM)) {
				// bought the premium upgrade!
				Log.d(TAG, "Purchase is premium upgrade. Congratulating user.");
				alert("Thank you for upgrading to premium!");
				mIsPremium = true;
				setWaitScreen(false);
			}
		}
	};

	void setWaitScreen(boolean set) {
	}

	/**
	 * Writes to the activity's own private preferences, a third store besides app.prefs and
	 * sharedPreferences; commit writes synchronously before returning.
	 */
	void putGoogleEmailAccountInPrefs() {
		SharedPreferences.Editor spe = getPreferences(MODE_PRIVATE).edit();

		spe.putString("googleEmailAccount", googleEmailAccount);
		spe.commit();
		Log.d(TAG, "Saved googleEmailAccount in prefs=" + googleEmailAccount);
	}

	/**
	 * Falls back to an empty string, which callers treat as "no account chosen".
	 */
	void getGoogleEmailAccountFromPrefs() {
		googleEmailAccount = getPreferences(MODE_PRIVATE).getString("googleEmailAccount", "");
		Log.d(TAG, "Loaded googleEmailAccount from prefs=" + googleEmailAccount);
	}

	/** Verifies the developer payload of a purchase. */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		Log.d(TAG, "verify DelevoperPayload - payload=" + payload);
		getGoogleEmailAccountFromPrefs();
		Log.d(TAG, "verify DelevoperPayload - googleEmailAccount=" + googleEmailAccount);
		Log.d(TAG, "verifyDeveloperPayload - payload.equals(googleEmailAccount)=" + payload.equals(googleEmailAccount));

		// Return true if it matches the saved EmailAddress
		return payload.equals(googleEmailAccount);

	}

	/**
	 * Logs the message as an error and also shows it in an alert prefixed with "Error: ".
	 */
	void complain(String message) {
		Log.e(TAG, "ERROR!!! " + message);
		alert("Error: " + message);
	}

	/**
	 * The neutral button has no listener, so pressing it just dismisses the dialog.
	 */
	void alert(String message) {

		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton(getString(R.string.text_ok), null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	/**
	 * Import GPS Data to the app from a gpx file
	 * 
	 * @param file
	 * 
	 */
	private int importGpxFile(File file) {
		Log.d(TAG, "Import file: Path:" + file.getPath());
		ArrayList<Cache> importedCaches = new ArrayList<Cache>();
		int noOfDuplicates = 0;
		ImportGpxFileParser parser = new ImportGpxFileParser();
		try {
			importedCaches = parser.parse(file);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			alert("The file could not be imported.");
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			alert("The file could not be imported.");
			return 0;
		}
		if (importedCaches.size() > 0) {
			// Check for any duplicates before inserting imported caches into database
			for (int i = 0; i < app.caches.size(); i++) {
				for (int j = 0; j < importedCaches.size(); j++) {
					if (importedCaches.get(j).getCachename().equals(app.caches.get(i).getCachename())) {
						Log.d(TAG, "Forund duplicate:" + importedCaches.get(j).getCachename());
						importedCaches.remove(j);
						noOfDuplicates = noOfDuplicates + 1;
						break;
					}
				}

			}

			// Insert imported Caches into database
			if (importedCaches.size() > 0) {
				// The database insert and the in-memory list are updated together so app.caches
				// keeps matching what the database holds.
				CacheDatabase cd = new CacheDatabase(MainActivity.this);
				cd.insert(importedCaches);
				cd.close();
				app.caches.addAll(importedCaches);
			}

		}// if
		// The summary is shown even when nothing was imported, giving the added count and the
		// count of removed duplicates.
		alert(getResources().getString(R.string.text_number_of_caches_imported) + importedCaches.size() +
				"\n" + getResources().getString(R.string.text_number_of_duplicates) + noOfDuplicates);

		return importedCaches.size(); // return numbe of caches imported
	}

	/**
	 * A picker or a sharing app mostly hands on a content URI, whose path is no file path: its
	 * content is copied to a file in the cache folder. Any other URI's path is used as it is.
	 */
	private File fileFromUri(Uri uri) {
		// Only content URIs are copied; file and other schemes fall through to their path.
		if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			return new File(uri.getPath());
		}
		// The copy always goes to the same cache file and any old copy is deleted first, so a
		// failed copy cannot hand the parser a previous import's data.
		File file = new File(getCacheDir(), "import.gpx");
		file.delete();
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			// Copies in 8 KB chunks until read reports end of stream.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * zoom in or zoom out - with animation! - the map
	 * 
	 * @param zoom
	 *            the new zoom level
	 */

	private void zoomTo(float zoom) {

		// Google Maps animates to the fractional zoom, while osmdroid takes an int, so 17.6
		// becomes 17 there; app.zoom keeps the float either way.
		if (map == 1) {
			gMap.animateCamera(CameraUpdateFactory.zoomTo(zoom));
		} else {
			oMapController.setZoom((int) zoom);
		}
		app.zoom = zoom;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onStart() {
		super.onStart();
		// Analytics session start, matched by activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
		Log.d(TAG, "onStart");
	}

	@Override
	protected void onRestart() {
		Log.d(TAG, "onRestart");
		super.onRestart();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {

		Log.d(TAG, "onResume");
		super.onResume();

		// Start the background GPS service - only if not already started
		startBackgroundService();

		// ask for GPS data - only if previous stopped!
		if (gps == null) {
			gps = new GPSTracker(MainActivity.this);
		} else {
			gps.startGettingData();
		}
		if (adView != null) {
			adView.resume();
		}

		// OpenStreetMaps
		if (compassOverlay != null) {
			compassOverlay.enableCompass();
		}

		if (map == 2 && oMapLocationOverlay != null) {
			oMapLocationOverlay.enableMyLocation();
		}
		// averageRunning can be true here when the saved state was restored with a measurement in
		// progress; a new task is needed because an AsyncTask instance can run only once.
		if (averageRunning) {

			// start measure new average
			measureAverageLocation = new MeasureAverageLocation();

			if (currentApiVersion >= Build.VERSION_CODES.HONEYCOMB) {
				measureAverageLocation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			} else {
				measureAverageLocation.execute();
			}
		}

		// Load the markers from the GeocachesPlacer database again - in case any
		// geocaches have been imported
		loadAllMarkersInArea();

	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		if (adView != null) {
			adView.pause();
		}
		super.onPause();

	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		// Stop all background tasks only if they are running
		if (averageRunning) {
			stopMeasureAverageLocation();
			buttonRun.setText(sharedPreferences.getString("translationButtonRunContinue", getString(R.string.button_run_continue)));
			buttonRun.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(
					android.R.drawable.ic_media_play), null, null);
			averageRunning = false;
		}
		// Don't need the background service when the app is paused
		stopBackgroundService();

		// stop GPS updates
		gps.stopGettingData();

		if (map == 2 && oMapLocationOverlay != null) {
			oMapLocationOverlay.disableMyLocation();
		}

		EasyTracker.getInstance(this).activityStop(this);
		super.onStop();

	}

	@Override
	protected void onDestroy() {

		Log.d(TAG, "onDestroy");
		// Unregistered first so no preference callback runs against a half-destroyed activity.
		app.prefs.unregisterOnSharedPreferenceChangeListener(this);
		// Stop sleepingThread if running
		stopSleepingThread();

		// Stop AsyncTasks and measureAverageLocation if running
		if (averageRunning) {
			stopMeasureAverageLocation();
			averageRunning = false;
		}

		stopMoveToHomeWhenGPSfix();

		// destroy adView
		if (adView != null) {
			adView.destroy();
		}
		if (compassOverlay != null) {
			compassOverlay.disableCompass();
		}

		// The camera centre is kept in the application object, which onCreate reads to restore the
		// last view instead of jumping to the GPS.
		if (map == 1) {
			if (gMap != null) {
				app.latitude = gMap.getCameraPosition().target.latitude;
				app.longitude = gMap.getCameraPosition().target.longitude;
			}
		} else {
			app.latitude = oMap.getMapCenter().getLatitude();
			app.longitude = oMap.getMapCenter().getLongitude();

		}

		// very important:
		Log.d(TAG, "Destroying helper.");
		// Releases the billing helper's service connection; the field is nulled so later code sees
		// no helper.
		if (mHelper != null) {
			mHelper.dispose();
		}

		mHelper = null;

		super.onDestroy();
	}

	/**
	 * onCameraChange will be setup in setupMap method so that it gets called when the user stops changing the map
	 */

	@Override
	public void onCameraChange(CameraPosition position) {

		// Called when the Google camera settles; the visible bounds decide which cache markers are
		// kept and added.
		gMapBounds = gMap.getProjection().getVisibleRegion().latLngBounds;
		// Don't update app.zoom if zoom is reset to 3
		if (gMap.getCameraPosition().zoom != 3) {
			app.zoom = gMap.getCameraPosition().zoom;
		} else {
			Log.d(TAG, "onCameraChange was called, zoom=" + app.zoom);
		}
		loadAllMarkersInArea(gMapBounds);
	}

	@Override
	public void onCameraChange(IPosition position) {
		Log.d(TAG, "onCameraChange");
		// The osmdroid counterpart reads the current bounding box and reloads markers for it.
		oMapBounds = oMap.getProjection().getBoundingBox();
		loadAllMarkersInArea(oMapBounds);
	}

	/**
	 * Start the AsyncTask MoveToHomeWhenGPSfix. It will move the map to the current location and show the marker when the GPS is ready
	 */
	@SuppressLint("NewApi")
	public void startMoveToHomeWhenGPSfix() {
		Log.d(TAG, "startMoveToHomeWhenGPSfix");
		// Starts a new task only when none is running; a finished or cancelled one is replaced
		// because an AsyncTask instance can execute only once.
		if (moveToHomeWhenGPSfix == null || moveToHomeWhenGPSfix.getStatus() != AsyncTask.Status.RUNNING) {
			if (moveToHomeWhenGPSfix != null) {
				Log.d(TAG, "moveToHomeWhenGPSfix.status=" + moveToHomeWhenGPSfix.getStatus().name());
			} else {
				Log.d(TAG, "moveToHomeWhenGPSfix is null");
			}
			moveToHomeWhenGPSfix = new MoveToHomeWhenGPSfix();
			if (currentApiVersion >= Build.VERSION_CODES.HONEYCOMB) {
				moveToHomeWhenGPSfix.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				moveToHomeWhenGPSfix.execute();
			}
		}
	}

	/**
	 * Stop the AsyncTask MoveToHomeWhenGPSfix only if it is running
	 */
	public void stopMoveToHomeWhenGPSfix() {
		// cancel(true) interrupts the sleeping worker; its loop then sees isCancelled and exits,
		// and onCancelled runs instead of onPostExecute.
		if (moveToHomeWhenGPSfix != null && moveToHomeWhenGPSfix.getStatus() == AsyncTask.Status.RUNNING) {
			Log.d(TAG, "onStop - Stopping moveToHomeWhenGPSfix: " + moveToHomeWhenGPSfix.cancel(true));
		}
	}

	/**
	 * Start the background GPS service if not running
	 */
	@SuppressLint("NewApi")
	public void startBackgroundService() {
		// Same run-once pattern as the fix-wait task: a new GpsService is created whenever the
		// previous one is absent or no longer running.
		if (gpsService == null || gpsService.getStatus() != AsyncTask.Status.RUNNING) {
			gpsService = new GpsService();
			Log.d(TAG, "startBackgroundService");
			if (currentApiVersion >= Build.VERSION_CODES.HONEYCOMB) {
				gpsService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				gpsService.execute();

			}
		}
	}

	/**
	 * stop the background GPS service only if running
	 */
	public void stopBackgroundService() {
		if (gpsService != null && gpsService.getStatus() == AsyncTask.Status.RUNNING) {
			Log.d(TAG, "Stopping gpsService: " + gpsService.cancel(true));
		}
	}

	/**
	 * stop sleepingThread only if alive and not interrupted
	 */
	public void stopSleepingThread() {
		// Interrupts only a live thread that is not already interrupted.
		if (sleepingThread != null) {
			if (sleepingThread.isAlive() && !sleepingThread.isInterrupted()) {
				sleepingThread.interrupt();
				Log.d(TAG, "onDestroy - Stopping sleepThread");
			}
		}
	}

	/**
	 * stop average measurement only if running
	 */
	public void stopMeasureAverageLocation() {
		if (measureAverageLocation != null && measureAverageLocation.getStatus() == AsyncTask.Status.RUNNING) {
			Log.d(TAG, "onStop - Stopping MessureAverageLocation : " + measureAverageLocation.cancel(true));
		}
	}

	/**
	 * Called after every change of the average so the export text and the share menu always
	 * describe the same coordinates.
	 */
	private void prepareShare(double latitude, double longitude, double altitude) {
		gpxString = makeGpxString(latitude, longitude, altitude);
		setShareIntent(latitude, longitude);
	}

	private void setShareIntent(double latitude, double longitude) {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		
		// The recipient comes from the "email" setting and defaults to an empty address.
		String [] email = {app.prefs.getString("email", "")};
		shareIntent.putExtra(Intent.EXTRA_EMAIL, email);
		if (currentCachename == "") {
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Geocache Placer");
		} else {
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Geocache Placer - " + currentCachename);
		}
		// The body lists the average in coordinate formats 1 to 4 followed by a maps link built
		// from the raw degrees.
		String url = "http://maps.google.com/maps?q=" + latitude + "," + longitude;
		shareIntent.putExtra(Intent.EXTRA_TEXT, "The average position was: " + "\n" +
				GPLibrary.formatCoordinates(latitude, longitude, 1) + "\n" +
				GPLibrary.formatCoordinates(latitude, longitude, 2) + "\n" +
				GPLibrary.formatCoordinates(latitude, longitude, 3) + "\n" +
				GPLibrary.formatCoordinates(latitude, longitude, 4) + "\n\n" +
				"\n" +
				"Google maps: " + url);
		shareIntent.setType("text/plain");
		// The provider exists only after onCreateOptionsMenu, so calls made earlier build the
		// intent but do not install it.
		if (shareActionProvider != null) {

			shareActionProvider.setShareIntent(shareIntent);
		}
	}

	private String makeGpxString(double latitude, double longitude, double altitude) {

		String gpxString = "";
		// Either coordinate being exactly zero yields an empty string, which the export menu
		// treats as nothing to export.
		if (latitude != 0 && longitude != 0) {

			DecimalFormat df = new DecimalFormat("#0.00000000");
			DecimalFormat df2 = new DecimalFormat("#0.00");
			String wpt = " <wpt lat=\"" + df.format(latitude) + "\" lon=\"" + df.format(longitude) + "\">" + "\n";
			Calendar c = Calendar.getInstance();
			// The timestamp is the moment the string is built, in UTC with a literal Z;
			// Locale.ENGLISH keeps the digits and separators fixed.
			SimpleDateFormat df3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
			df3.setTimeZone(TimeZone.getTimeZone("UTC"));
			String formattedDate = df3.format(c.getTime());
			String ele = "\t<ele>" + df2.format(altitude) + "</ele>" + "\n";
			String time = "\t<time>" + formattedDate + "</time>" + "\n";
			String name = "\t<name>Geocache Placer</name>" + "\n";
			gpxString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n";
			gpxString = gpxString +
					"<gpx version=\"1.1\" creator=\"Geocache Placer\" xmlns=\"http://www.topografix.com/GPX/1/1\"" +
					" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"" +
					"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n";
			// The document holds one waypoint with elevation, time and a fixed name, e.g. lat
			// 55.24614083 gives the attribute lat="55.24614083".
			gpxString = gpxString + wpt + ele + time + name + "</wpt>\n";
			gpxString = gpxString +
					"</gpx>";
		} // if

		return gpxString;

	}

	// ===========================================================
	// Private methods and views
	// ===========================================================
	private void setupGPS() {
		// Creates the tracker, starts its updates and asks for a first location so the getters
		// have values before the first move.
		gps = new GPSTracker(MainActivity.this);
		gps.startGettingData();
		gps.getNewLocation();

	}

	/**
	 * get a handle to all views that need to be updated when GPS has new information
	 */
	private void initialiseViews() {
		// Show the main view
		setContentView(R.layout.main);

		// Relative Layouts
		gMapView = (RelativeLayout) findViewById(R.id.gMap_View);
		oMapViewLayout = (RelativeLayout) findViewById(R.id.oMap);
		// Active Google Map Fragment
		smf = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.gMap);
		// Spins until the fragment hands out its map; everything after this point assumes gMap is
		// set.
		while (gMap == null) {

			gMap = smf.getMap();
		}
		// map is determined in the preferences
		map = getMapFromPreferences();

		// TextViews and Buttons
		textLabelPosition = (TextView) findViewById(R.id.text_label_position);
		// Each label uses the user's stored translation when there is one and the bundled string
		// otherwise; updateTextView reapplies these on every tick.
		textLabelPosition.setText(sharedPreferences.getString("translationPosition", getString(R.string.text_label_position)));
		textLabelAverage = (TextView) findViewById(R.id.text_label_average);
		textLabelAverage.setText(sharedPreferences.getString("translationAverage", getString(R.string.text_label_average)));

		textLabelDeviation = (TextView) findViewById(R.id.text_label_deviation);
		textLabelDeviation.setText(sharedPreferences.getString("translationDeviation", getString(R.string.text_label_deviation)));

		textLabelAltitude = (TextView) findViewById(R.id.text_label_altitude);
		textLabelAltitude.setText(sharedPreferences.getString("translationAltitude", getString(R.string.text_label_altitude)));

		textLabelAccuracy = (TextView) findViewById(R.id.text_label_accuracy);
		textLabelAccuracy.setText(sharedPreferences.getString("translationAccuracy", getString(R.string.text_label_accuracy)));

		// Number of readings
		textLabelNoOfPositions = (TextView) findViewById(R.id.text_label_no_of_positions);
		textLabelNoOfPositions
				.setText(sharedPreferences.getString("translationNoOfPositions", getString(R.string.text_label_no_of_positions)));

		textLabelNoOfSatellites = (TextView) findViewById(R.id.text_label_no_of_satellites);
		textLabelNoOfSatellites
				.setText(sharedPreferences.getString("translationNoOfSatellites", getString(R.string.text_label_no_of_satellites)));

		// Text Values
		textValuePosition = (TextView) findViewById(R.id.text_value_position);
		textValueAverage = (TextView) findViewById(R.id.text_value_average);
		textValueDeviation = (TextView) findViewById(R.id.text_value_deviation);
		textValueAltitude = (TextView) findViewById(R.id.text_value_altitude);
		textValueAccuracy = (TextView) findViewById(R.id.text_value_accuracy);
		textValueNoOfPositions = (TextView) findViewById(R.id.text_value_no_of_positions);
		textValueNoOfSatellites = (TextView) findViewById(R.id.text_value_no_of_satellites);
		textGPSStatus = (TextView) findViewById(R.id.text_gps_status);

		// Buttons
		buttonRun = (Button) findViewById(R.id.buttonRunStop);
		buttonRun.setText(sharedPreferences.getString("translationButtonRunStart", getString(R.string.button_run_start)));
		buttonRun.setOnClickListener(this);

		buttonReset = (Button) findViewById(R.id.buttonReset);
		buttonReset.setText(sharedPreferences.getString("translationButtonReset", getString(R.string.button_reset)));
		buttonReset.setOnClickListener(this);

		buttonMyPlaces = (Button) findViewById(R.id.buttonMyPlaces);
		buttonMyPlaces.setText(sharedPreferences.getString("translationButtonMyPlaces", getString(R.string.button_my_places)));
		buttonMyPlaces.setOnClickListener(this);

		buttonSave = (Button) findViewById(R.id.buttonSave);
		buttonSave.setText(sharedPreferences.getString("translationButtonSave", getString(R.string.button_save)));
		buttonSave.setOnClickListener(this);

		buttonHome = (ImageButton) findViewById(R.id.button_home);
		Drawable drawable = getResources().getDrawable(android.R.drawable.ic_menu_mylocation);
		drawable.setColorFilter(null);
		buttonHome.setImageDrawable(drawable);

		buttonWarning = (ImageButton) findViewById(R.id.button_warning);
		drawable = getResources().getDrawable(android.R.drawable.ic_dialog_alert);
		// The icon tint mirrors showCircles: red for 161 m circles, green for 81 m circles,
		// untinted when off.
		if (showCircles == 1) {
			PorterDuffColorFilter filter = new PorterDuffColorFilter(RED, PorterDuff.Mode.SRC_ATOP);
			drawable.setColorFilter(filter);
		} else if (showCircles == 2) {
			PorterDuffColorFilter filter = new PorterDuffColorFilter(GREEN, PorterDuff.Mode.SRC_ATOP);
			drawable.setColorFilter(filter);
		} else {
			drawable.setColorFilter(null);
		}

		buttonWarning.setImageDrawable(drawable);

		zoomButtonPlus = (ImageButton) findViewById(R.id.zoomButtonPlus);
		// The zoom buttons replace both maps' built-in controls, which setupMap turns off.
		zoomButtonPlus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (map == 1) {
					gMap.animateCamera(CameraUpdateFactory.zoomIn());

				} else {
					oMapController.zoomIn();
				}
			}
		});

		zoomButtonMinus = (ImageButton) findViewById(R.id.zoomButtonMinus);
		zoomButtonMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (map == 1) {
					gMap.animateCamera(CameraUpdateFactory.zoomOut());

				} else {
					oMapController.zoomOut();
				}
			}
		});

		buttonMoreInfo = (ImageButton) findViewById(R.id.button_more_info);
		buttonMoreInfo.setOnClickListener(this);
		// Starts collapsed, matching moreInfo being false.
		expandOutputContainer(false);

		// ProgressBar
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		textProgressBarStart = (TextView) findViewById(R.id.progressbar_start);
		textProgressBarEnd = (TextView) findViewById(R.id.progressbar_end);
		progressBar.setProgress(0);
		textProgressBarStart.setText("0");
		textProgressBarEnd.setText(Integer.toString(numberOfRuns));

		if (buttonHome != null) {

			// Toggles following: turning it off recentres once and clears the tint, turning it on
			// tints the icon green and leaves recentring to each GpsService tick; either way the
			// marker is redrawn at the current position.
			buttonHome.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Drawable drawable = getResources().getDrawable(android.R.drawable.ic_menu_mylocation);

					if (followCurrentPos) {
						drawable.setColorFilter(null);

						moveMapTo(gps.getLatitude(), gps.getLongitude(), app.zoom);

						followCurrentPos = false;
					} else {

						PorterDuffColorFilter filter = new PorterDuffColorFilter(
								GREEN, PorterDuff.Mode.SRC_ATOP);
						drawable.setColorFilter(filter);

						followCurrentPos = true;
					}
					buttonHome.setImageDrawable(drawable);
					moveMarker(gps.getLatitude(), gps.getLongitude());

				}
			});
		}

		if (buttonWarning != null) {

			// Cycles the circle mode and then redraws both the cache circles and the
			// current-position circle so the change shows at once.
			buttonWarning.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Drawable drawable = getResources().getDrawable(android.R.drawable.ic_dialog_alert);

					if (showCircles == 0) {
						PorterDuffColorFilter filter = new PorterDuffColorFilter(RED, PorterDuff.Mode.SRC_ATOP);
						drawable.setColorFilter(filter);
						showCircles = 1;
						Toast.makeText(MainActivity.this, getResources().getText(R.string.button_circle_description), Toast.LENGTH_SHORT)
								.show();
					} else if (showCircles == 1) {
						PorterDuffColorFilter filter = new PorterDuffColorFilter(GREEN, PorterDuff.Mode.SRC_ATOP);
						drawable.setColorFilter(filter);
						showCircles = 2;
						Toast.makeText(MainActivity.this, getResources().getText(R.string.button_circle_description80), Toast.LENGTH_SHORT).show();

					} else {
						drawable.setColorFilter(null);
						showCircles = 0;
					}
					buttonWarning.setImageDrawable(drawable);
					loadAllMarkersInArea();
					moveMarker(gps.getLatitude(), gps.getLongitude());
				}
			});
		}

		// Defaults to keeping the screen on; onSharedPreferenceChanged applies the same rule when
		// the setting changes.
		if (app.prefs.getBoolean("forceDisplayOn", true)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// In a fresh process mIsPremium is still false here because the inventory query has not
		// answered yet, so an ad loads and the inventory listener hides the container later.
		if (!mIsPremium) {
			// Update Google Ad in main
			adView = (AdView) this.findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
					.addTestDevice(TEST_DEVICE_ID)
					.addTestDevice(TEST_DEVICE_ID2)
					.addTestDevice(TEST_DEVICE_ID3)
					.addKeyword("geocaching")
					.addKeyword("gps")
					.build();
			adView.loadAd(adRequest);
		} else {
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.ads_container);
			rl.setVisibility(View.GONE);
		}
		// Hidden until SpecialTask shows it.
		specialTaskContainer = findViewById(R.id.special_task_container);
		specialTaskContainer.setVisibility(View.GONE);

	}

	/**
	 * true shows altitude, satellite, reading count, accuracy and GPS status rows with a close
	 * icon; false hides them with an info icon.
	 */
	private void expandOutputContainer(boolean b) {
		if (b) {
			buttonMoreInfo.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
			textLabelAltitude.setVisibility(View.VISIBLE);
			textValueAltitude.setVisibility(View.VISIBLE);
			textLabelNoOfSatellites.setVisibility(View.VISIBLE);
			textValueNoOfSatellites.setVisibility(View.VISIBLE);
			textLabelNoOfPositions.setVisibility(View.VISIBLE);
			textValueNoOfPositions.setVisibility(View.VISIBLE);
			textLabelAccuracy.setVisibility(View.VISIBLE);
			textValueAccuracy.setVisibility(View.VISIBLE);
			textGPSStatus.setVisibility(View.VISIBLE);

		} else {
			buttonMoreInfo.setImageResource(android.R.drawable.ic_menu_info_details);
			textLabelAltitude.setVisibility(View.GONE);
			textValueAltitude.setVisibility(View.GONE);
			textLabelNoOfSatellites.setVisibility(View.GONE);
			textValueNoOfSatellites.setVisibility(View.GONE);
			textLabelNoOfPositions.setVisibility(View.GONE);
			textValueNoOfPositions.setVisibility(View.GONE);
			textLabelAccuracy.setVisibility(View.GONE);
			textValueAccuracy.setVisibility(View.GONE);
			textGPSStatus.setVisibility(View.GONE);

		}

	}

	private int getMapFromPreferences() {
		// "pref_map" holds values such as "2_MAPNIK"; the first character selects the map kind, so
		// that example yields 2, and an empty value would throw on substring.
		return Integer.valueOf(app.prefs.getString("pref_map", "1").substring(0, 1));
	}

	private void setMapTileSource(int map) {

		if (map == 1) {
			// substring(2) skips the digit and underscore, so "1_map_type_hybrid" gives
			// "map_type_hybrid"; an unset preference means satellite here and map 1 in
			// getMapFromPreferences.
			String maptype = app.prefs.getString("pref_map", "1_map_type_satellite").substring(2);
			Log.d(TAG, "maptype=" + maptype);
			if (maptype.equals("map_type_normal")) {
				gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			} else if (maptype.equals("map_type_satellite")) {
				gMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			} else if (maptype.equals("map_type_hybrid")) {
				gMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			} else if (maptype.equals("map_type_terrain")) {
				gMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			} else {
				// Unknown Google types fall back to hybrid silently, while unknown osmdroid
				// sources alert and fall back to MAPNIK.
				gMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			}
		} else {
			String osmTileSource = app.prefs.getString("pref_map", "2_MAPNIK").substring(2);
			Log.d(TAG, "osmTileSource=" + osmTileSource);
			if (osmTileSource.equals("MAPNIK")) {
				oMap.setTileSource(TileSourceFactory.MAPNIK);
			} else if (osmTileSource.equals("MAPQUESTOSM")) {
				oMap.setTileSource(TileSourceFactory.MAPQUESTOSM);
			} else if (osmTileSource.equals("CYCLEMAP")) {
				oMap.setTileSource(TileSourceFactory.CYCLEMAP);
			} else {
				alert("Error: the tile source was not found!");
				oMap.setTileSource(TileSourceFactory.MAPNIK);
			}
		}
	}

	/**
	 * setupMap will prepare either Google Maps or OpenStreetMaps based on the selection in the shared preferences. The default is Google Maps. The OnCameraChangeListener with callback to onCameraChange is set here as well.
	 */
	private void setupMap() {

		if (map == 1) {
			MapsInitializer.initialize(getApplicationContext());
			gMapView.setVisibility(View.VISIBLE);
			oMapViewLayout.setVisibility(View.GONE);
			setMapTileSource(map);

			// This activity handles marker clicks, drags and camera changes for the Google map.
			gMap.setOnMarkerClickListener(this);
			gMap.setOnMarkerDragListener(this);
			gMap.setOnCameraChangeListener(this);

			gMap.getUiSettings().setAllGesturesEnabled(true);
			// Built-in zoom controls and the my-location button are off because the layout's own
			// zoom and home buttons take their place; the blue location dot stays on.
			gMap.getUiSettings().setZoomControlsEnabled(false);
			gMap.getUiSettings().setCompassEnabled(true);
			gMap.getUiSettings().setMyLocationButtonEnabled(false);

			gMap.setMyLocationEnabled(true);

			gMap.setInfoWindowAdapter(new GoogleMarkerInfoWindowAdapter(getLayoutInflater()));
		} else {
			// A new MapView with 256-pixel tiles is created in code and added to the placeholder
			// layout.
			oMap = new MapView(this, 256, mResourceProxy);
			oMap.setUseSafeCanvas(true);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			oMap.setLayoutParams(params);
			oMapViewLayout.addView(oMap);
			oMapViewLayout.setVisibility(View.VISIBLE);
			gMapView.setVisibility(View.GONE);

			DisplayMetrics dm = this.getResources().getDisplayMetrics();

			setMapTileSource(map);
			oMap.setBuiltInZoomControls(false);
			oMap.setMultiTouchControls(true);
			// The map is not clickable; touch panning and pinch zoom still work through the
			// multi-touch controls.
			oMap.setClickable(false);
			oMap.setUseDataConnection(app.prefs.getBoolean("useDataConnection", true));

			oMapController = oMap.getController();
			oMapLocationOverlay = new MyLocationNewOverlay(getApplicationContext(), oMap);
			Log.d(TAG, "Add LocationOverlay");
			oMap.getOverlays().add(oMapLocationOverlay);
			oMapLocationOverlay.enableMyLocation();

			oScaleBarOverlay = new ScaleBarOverlay(this);
			oScaleBarOverlay.setCentred(true);
			// An offset of half the screen width with centring on places the scale bar in the
			// middle, 10 pixels from the top.
			oScaleBarOverlay.setScaleBarOffset(dm.widthPixels / 2, 10.0f);
			Log.d(TAG, "Add ScaleBarOffSet");
			oMap.getOverlays().add(oScaleBarOverlay);

			compassOverlay = new CompassOverlay(this, new InternalCompassOrientationProvider(this), oMap);
			compassOverlay.enableCompass();
			Log.d(TAG, "Add CompassOverlay");
			oMap.getOverlays().add(compassOverlay);

			// DelayedMapListener waits 100 ms after the last scroll or zoom event before calling
			// through, so markers reload once per gesture rather than on every frame.
			oMap.setMapListener(new DelayedMapListener(new MapListener() {

				@Override
				public boolean onZoom(ZoomEvent e) {
					Log.d(TAG, "onZoom zoomLevel=" + e.getZoomLevel());
					app.zoom = e.getZoomLevel();
					oMapBounds = oMap.getProjection().getBoundingBox();
					Log.d(TAG, "Bounds=" + oMapBounds);

					// If The bounds are not showing the BoundingBox will point to
					// (0,0) North, East, South,West
					if (oMapBounds.getDiagonalLengthInMeters() == 0) {

						startMoveToHomeWhenGPSfix();

					} else {
						loadAllMarkersInArea(oMapBounds);

					}

					// Returning true marks the event as handled.
					return true;
				}

				@Override
				public boolean onScroll(ScrollEvent e) {
					Log.d(TAG, "onScroll zoom=" + e.getSource().getZoomLevel());
					app.zoom = e.getSource().getZoomLevel();
					oMapBounds = oMap.getProjection().getBoundingBox();
					loadAllMarkersInArea(oMapBounds);

					return true;
				}

			}, 100L));

		}
	}

	/**
	 * moveMapTo will move the map to a location provided by coordinates latitude and longitude with the given zoom.
	 * 
	 * @param latitude
	 * @param longitude
	 * @param zoom
	 */
	public void moveMapTo(double latitude, double longitude, float zoom) {
		Log.d(TAG, "Moving map to: (" + latitude + "," + longitude + ") zoom=" + app.zoom);

		// Falls back in order: the given point unless both coordinates are zero, then the stored
		// app position, then the GPS; e.g. (0, 0) with a stored (55.2, 11.7) goes to the stored
		// point.
		if (latitude == 0 && longitude == 0) {
			if (app.latitude == 0 && app.longitude == 0) {
				if (map == 1) {
					gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(gps.getLatitude(), gps.getLongitude()), zoom));
				} else {
					// osmdroid needs the zoom set separately and truncated to an int before the
					// animated move.
					oMapController.setZoom((int) zoom);
					oMapController.animateTo(new GeoPoint(gps.getLatitude(), gps.getLongitude()));
				}
			} else {
				if (map == 1) {
					gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(app.latitude, app.longitude), zoom));
				} else {
					oMapController.setZoom((int) zoom);
					oMapController.animateTo(new GeoPoint(app.latitude, app.longitude));
				}
			}
		} else {
			if (map == 1) {
				gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
			} else {
				oMapController.setZoom((int) zoom);
				oMapController.animateTo(new GeoPoint(latitude, longitude));
			}
		}
	}

	public void startSpinner() {
	}

	public void stopSpinner() {
	}

	public void updateSpinner() {
	}

	/**
	 * genereate Intent for export to .gpx file
	 * 
	 * @param latitude
	 * @param longitude
	 * @return
	 */
	public Intent exportGpxFile(double latitude, double longitude) {

		// Create the Share Intent with the GPX text
		Intent exportIntent = new Intent();
		exportIntent.setAction(Intent.ACTION_SEND);
		exportIntent.setType("text/xml");
		exportIntent.putExtra(Intent.EXTRA_TEXT, gpxString);
		return exportIntent;
	}

	/**
	 * Move the current position marker (and the average marker) to a new location
	 * 
	 * @param latitude
	 * @param longitude
	 */

	public void moveMarker(double latitude, double longitude) {
		// Dispatches by map kind; both branches also redraw the average marker and recolour the
		// progress bar.
		if (map == 1) {
			moveGoogleMapMarker(latitude, longitude);
		} else {
			moveOsmMarker(latitude, longitude);
		}
	}

	private void moveGoogleMapMarker(double latitude, double longitude) {
		LatLng latLon = new LatLng(latitude, longitude);
		String latLonStr = GPLibrary.formatCoordinates(latitude, longitude, coordFormat);
		// After an activity recreation gMap may still be null, so the fragment is looked up again
		// and polled until it has a map.
		if (gMap == null) {
			smf = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.gMap);
		}
		if (smf != null) {
			while (gMap == null) {
				gMap = smf.getMap();
			}
			// Display a current position marker:

			if (gps.isGPSFixedBySat() || gps.isGPSFixedByTime()) {
				if (markerCurrentPos != null) {
					markerCurrentPos.remove();
				}

				// Green color
				markerCurrentPos = gMap.addMarker(new MarkerOptions()
						.position(latLon)
						.title(getString(R.string.marker_title))
						.snippet(latLonStr)
						.icon(BitmapDescriptorFactory.defaultMarker(120f)));

				progressBar.getProgressDrawable().setColorFilter(GREEN, PorterDuff.Mode.SRC_IN);
				// remove the old circle
				if (circle161mCurrentPos != null) {
					circle161mCurrentPos.remove();
				}
				if (showCircles == 1) { // 161m circle
					circle161mCurrentPos = gMap.addCircle(new CircleOptions()
							.center(latLon)
							.radius(161)
							.strokeColor(GREEN)
							.strokeWidth(5)
							.fillColor(this.getResources().getColor(R.color.Green_Transparent)));
				} else if (showCircles == 2) { // 81m circle
					circle161mCurrentPos = gMap.addCircle(new CircleOptions()
							.center(latLon)
							.radius(81)
							.strokeColor(GREEN)
							.strokeWidth(5)
							.fillColor(this.getResources().getColor(R.color.Green_Transparent)));
				}
			} else {
				if (gps.isGPSFixedExternal(app.prefs.getBoolean("gpstype", false))) {
					if (markerCurrentPos != null) {
						markerCurrentPos.remove();
					}
					// Blue color
					markerCurrentPos = gMap.addMarker(new MarkerOptions()
							.position(latLon)
							.title(getString(R.string.marker_title))
							.snippet(latLonStr)
							.icon(BitmapDescriptorFactory.defaultMarker(210f)));

					progressBar.getProgressDrawable().setColorFilter(BLUE, PorterDuff.Mode.SRC_IN);

					if (showCircles == 1) { // 161m circle
						Log.d(TAG, "remove circle around currentMarker");
						// remove the old circle
						if (circle161mCurrentPos != null) {
							circle161mCurrentPos.remove();
						}
						circle161mCurrentPos = gMap.addCircle(new CircleOptions()
								.center(latLon)
								.radius(161)
								.strokeColor(BLUE)
								.strokeWidth(5)
								.fillColor(this.getResources().getColor(R.color.Blue_Transparent)));
					} else if (showCircles == 2) { // 81m circle
						Log.d(TAG, "remove circle around currentMarker");
						// remove the old circle
						if (circle161mCurrentPos != null) {
							circle161mCurrentPos.remove();
						}
						circle161mCurrentPos = gMap.addCircle(new CircleOptions()
								.center(latLon)
								.radius(81)
								.strokeColor(BLUE)
								.strokeWidth(5)
								.fillColor(this.getResources().getColor(R.color.Blue_Transparent)));
					}
				} else {

					if (markerCurrentPos != null) {
						markerCurrentPos.remove();
					}
					// Red color
					markerCurrentPos = gMap.addMarker(new MarkerOptions()
							.position(latLon)
							.title(getString(R.string.marker_title_nofix))
							.snippet(latLonStr)
							.icon(BitmapDescriptorFactory.defaultMarker(0f)));

					progressBar.getProgressDrawable().setColorFilter(RED, PorterDuff.Mode.SRC_IN);
				}

			} // if fix
			// The current marker can be dragged only while no measurement runs.
			if (averageRunning) {
				markerCurrentPos.setDraggable(false);
			} else {
				markerCurrentPos.setDraggable(true);
			}

			// Display a average position marker:
			LatLng latLonAvg = new LatLng(averageLatitude, averageLongitude);
			// remove the old marker
			if (markerAveragePos != null) {
				markerAveragePos.remove();
			}
			// The average marker, hue 270, is drawn only when both average coordinates are
			// non-zero, i.e. after a reading, loaded cache or restored state.
			if (averageLatitude != 0 && averageLongitude != 0) {

				markerAveragePos = gMap.addMarker(new MarkerOptions()
						.position(latLonAvg)
						.title(getString(R.string.marker_title_average))
						.snippet(latLonStr)
						.icon(BitmapDescriptorFactory.defaultMarker(270f)));
			}
		}
	}

	private void moveOsmMarker(double latitude, double longitude) {
		GeoPoint gp = new GeoPoint(latitude, longitude);
		// Current Location Marker remove
		if (oMarker != null) {
			oMarker.remove(oMap);
		}
		// Current Location Marker
		oMarker = new org.osmdroid.bonuspack.overlays.Marker(oMap);
		oMarker.setPosition(gp);
		oMarker.setAnchor(org.osmdroid.bonuspack.overlays.Marker.ANCHOR_CENTER, org.osmdroid.bonuspack.overlays.Marker.ANCHOR_BOTTOM);

		oMarker.setTitle(getString(R.string.marker_title));
		oMarker.setSnippet(GPLibrary.formatCoordinates(latitude, longitude, coordFormat));
		oMarker.setInfoWindow(new MarkerInfoWindow(R.layout.bonuspack_bubble_black, oMap));
		oMarker.setDraggable(true);
		oMarker.setOnMarkerDragListener(new OnMarkerDragListenerDrawer());
		oMap.getOverlays().add(oMarker);
		// Current Display a circle around the current Position
		if (oCircle != null) {
			// currentOsmCircle tracks whether the circle is still registered, so a circle already
			// dropped by clearMap is not removed twice.
			if (currentOsmCircle.contains(oCircle)) {
				oMap.getOverlays().remove(oCircle);
				currentOsmCircle.clear();
				oCircle = null;
			}
		}
		if (showCircles != 0) {
			oCircle = new Polygon(this);
			double radius;
			if (showCircles == 1) {
				radius = 161;
			} else {
				radius = 81;
			}
			ArrayList<GeoPoint> circlePoints = new ArrayList<GeoPoint>();
			// 60 points, one every 6 degrees of bearing, at the chosen radius in metres form the
			// circle polygon.
			for (float f = 0; f < 360; f += 6) {
				circlePoints.add(new GeoPoint(latitude, longitude).destinationPoint(radius, f));
			}
			oCircle.setStrokeColor(GREEN);
			oCircle.setStrokeWidth(5);
			oCircle.setPoints(circlePoints);
			oMap.getOverlays().add(oCircle);
			currentOsmCircle.add(oCircle);
		}
		// Average Position marker
		if (oMarkerAvg != null) {
			oMarkerAvg.remove(oMap);
		}
		if (averageLatitude != 0 && averageLongitude != 0) {
			GeoPoint gpAvg = new GeoPoint(averageLatitude, averageLongitude);
			oMarkerAvg = new org.osmdroid.bonuspack.overlays.Marker(oMap);
			oMarkerAvg.setPosition(gpAvg);
			oMarkerAvg.setAnchor(org.osmdroid.bonuspack.overlays.Marker.ANCHOR_CENTER, org.osmdroid.bonuspack.overlays.Marker.ANCHOR_BOTTOM);
			oMarkerAvg.setTitle(getString(R.string.text_label_average));
			oMarkerAvg.setSnippet(GPLibrary.formatCoordinates(averageLatitude, averageLongitude, coordFormat));
			oMarkerAvg.setInfoWindow(new MarkerInfoWindow(R.layout.bonuspack_bubble_black, oMap));
			oMarkerAvg.setDraggable(true);
			oMarkerAvg.setOnMarkerDragListener(new OnMarkerDragListenerDrawer());
			oMap.getOverlays().add(oMarkerAvg);
			// The average marker keeps the same drag rule as the current marker: locked while
			// measuring.
			if (averageRunning) {
				oMarkerAvg.setDraggable(false);
			} else {
				oMarkerAvg.setDraggable(true);
			}
		}

		// osmdroid redraws only on invalidate, so the overlay changes above appear now.
		oMap.invalidate();

		// Same fix-to-colour rule as the Google branch, applied only to the progress bar here.
		if (gps.isGPSFixedBySat() || gps.isGPSFixedByTime()) {

			progressBar.getProgressDrawable().setColorFilter(GREEN, PorterDuff.Mode.SRC_IN);
		} else {
			if (gps.isGPSFixedExternal(app.prefs.getBoolean("gpstype", false))) {
				progressBar.getProgressDrawable().setColorFilter(BLUE, PorterDuff.Mode.SRC_IN);
			} else {
				progressBar.getProgressDrawable().setColorFilter(RED, PorterDuff.Mode.SRC_IN);
			}
		}

	}

	/**
	 * Update the information in the textviews
	 */
	public void updateTextView() {

		DecimalFormat df = null;

		if (gps != null) {
			// Missing preferences are reloaded and nothing else is drawn on that tick; missing
			// views skip drawing until initialiseViews has run.
			if (sharedPreferences == null) { // Work-around to avoid NullPointerExceptions
				sharedPreferences = getSharedPreferences("dk.obtatia.geocacheplacer", MODE_PRIVATE);

			} else if (textLabelPosition == null) {
				// views are not initialised yet

			} else {

				// Labels are reapplied on each tick so edits to the translations show without
				// restarting the activity.
				textLabelPosition.setText(sharedPreferences.getString("translationPosition", getString(R.string.text_label_position)));
				textValuePosition.setText(GPLibrary.formatCoordinates(gps.getLatitude(), gps.getLongitude(), coordFormat));

				textLabelAverage.setText(sharedPreferences.getString("translationAverage", getString(R.string.text_label_average)));
				textValueAverage.setText(GPLibrary.formatCoordinates(averageLatitude, averageLongitude, coordFormat));

				textLabelDeviation.setText(sharedPreferences.getString("translationDeviation", getString(R.string.text_label_deviation)));
				DecimalFormat df1 = new DecimalFormat("#0.0");
				DecimalFormat df2 = new DecimalFormat("0.0000");
				textLabelAccuracy.setText(sharedPreferences.getString("translationAccuracy", getString(R.string.text_label_accuracy)));
				// Shows the mean accuracy to one decimal and the last change in accuracy to four,
				// e.g. "±4.2m  d-0.0310m".
				textValueAccuracy.setText("±"
						+ df1.format(averageAccuray) + "m  d" + df2.format(deltaAccuracy) + "m");

				textLabelNoOfSatellites.setText(sharedPreferences.getString("translationNoOfSatellites",
						getString(R.string.text_label_no_of_satellites)));
				textValueNoOfSatellites.setText(String.valueOf(gps.getNumberOfVisibleSatellites()));

				// The deviation is the current position minus the average, printed with the
				// coordinate formatter; before any average exists it prints as 0, 0.
				if (averageLatitude == 0) {
					textValueDeviation.setText(GPLibrary.formatCoordinates(0, 0, coordFormat));
				} else {
					textValueDeviation.setText(GPLibrary.formatCoordinates(gps.getLatitude() - averageLatitude, gps.getLongitude() - averageLongitude,
							coordFormat));
				}
				textLabelNoOfPositions.setText(sharedPreferences.getString("translationNoOfPositions",
						getString(R.string.text_label_no_of_positions)));
				textValueNoOfPositions.setText(String.valueOf(numberOfPositions));

				df = new DecimalFormat("###0.00");

				textLabelAltitude.setText(sharedPreferences.getString("translationAltitude", getString(R.string.text_label_altitude)));
				// Altitude is the mean with the absolute size of its last change, e.g. "12.50m
				// ±0.30m".
				textValueAltitude.setText(df.format(averageAltitude) + "m ±" + df.format(Math.abs(deltaAltitude)) + "m");

				buttonReset.setText(sharedPreferences.getString("translationButtonReset", getString(R.string.button_reset)));
				buttonMyPlaces.setText(sharedPreferences.getString("translationButtonMyPlaces", getString(R.string.button_my_places)));
				buttonSave.setText(sharedPreferences.getString("translationButtonSave", getString(R.string.button_save)));

				// GPS off is red; with GPS on a satellite or time fix is black, the external state
				// blue, and no fix red.
				if (gps.isGPSEnabled())
				{
					if (gps.isGPSFixedBySat() || gps.isGPSFixedByTime()) {
						textGPSStatus.setText(sharedPreferences.getString("translationGpsHasFix", getString(R.string.text_gps_has_fix)));
						textGPSStatus.setTextColor(getResources().getColor(R.color.Black));
					} else {
						if (gps.isGPSFixedExternal(app.prefs.getBoolean("gpstype", false))) {
							textGPSStatus.setText(sharedPreferences.getString("translationGpsUnknownStatus", getString(R.string.text_gps_unknown_status)));
							textGPSStatus.setTextColor(BLUE);
						} else {
							textGPSStatus.setText(sharedPreferences.getString("translationGpsHasNoFix", getString(R.string.text_gps_has_no_fix)));
							textGPSStatus.setTextColor(RED);
						}
					}

				} else {
					textGPSStatus.setText(sharedPreferences.getString("translationGpsDisabled", getString(R.string.text_gps_disabled)));
					textGPSStatus.setTextColor(RED);
				}
			}
		}
	}

	/**
	 * resetNumbers
	 *
	 * Resets all average values
	 */
	private void resetNumbers() {
		// show that we don't have a Cache marked
		currentCachename = "";

		// Clears every running-mean value, so the next run starts a new average with weight 0.
		averageLatitude = 0.0;
		averageLongitude = 0.0;
		averageAltitude = 0.0;
		averageAccuray = 0;
		previousAverageLatitude = 0;
		previousAverageLongitude = 0;
		previousAverageAltitude = 0;
		previousAverageAccuracy = 0;
		deltaAltitude = 0;
		deltaLatitude = 0;
		deltaLongitude = 0;
		deltaAccuracy = 0;
		numberOfPositions = 0;
		currentRun = 0;
		// The activity's own count is zeroed, while MeasureAverageLocation reads its own count
		// from the preference when created and the end label shows the preference value.
		numberOfRuns = 0;
		currentMarkerId = -1;
		buttonRun.setText(sharedPreferences.getString("translationButtonRunStart", getString(R.string.button_run_start)));
		buttonRun.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(android.R.drawable.ic_media_play), null, null);
		textProgressBarStart.setText("0");
		textProgressBarEnd.setText(app.prefs.getString("numberOfRuns", "10"));
		Drawable drawable = getResources().getDrawable(android.R.drawable.ic_menu_mylocation);
		drawable.setColorFilter(null);
		buttonHome.setImageDrawable(drawable);
		followCurrentPos = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// All items share one group ID; titles come from the stored translations with the bundled
		// strings as defaults.
		menu.add(MENU_GROUP_ID, MENU_ID_MENUITEM_TRANSLATION, 0, sharedPreferences.getString("translateMenuitemTranslation", getString(R.string.menuitem_translation)));

		SubMenu purchaseMenu = menu.addSubMenu(MENU_GROUP_ID, MENU_ID_SUBMENU_PURCHASE, 0, sharedPreferences.getString("translateMenuitemPurchase", getString(R.string.menuitem_purchase)));
		purchaseMenu.add(MENU_GROUP_ID, MENU_ID_MENUITEM_PURCHASE_ADS_FREE, 0, sharedPreferences.getString("translateMenuitemPurchaseAdsFree", getString(R.string.menuitem_purchase_ads_free)));
		purchaseMenu.add(MENU_GROUP_ID, MENU_ID_MENUITEM_PURCHASE_DONATION, 0, sharedPreferences.getString("translateMenuitemPurchaseDonation", getString(R.string.menuitem_purchase_donation)));

		SubMenu gpxMenu = menu.addSubMenu(MENU_GROUP_ID, MENU_ID_SUBMENU_GPX, 0, sharedPreferences.getString("translateMenuitemGpx", getString(R.string.menuitem_gpx)));
		gpxMenu.add(MENU_GROUP_ID, MENU_ID_MENUITEM_IMPORT_GPXFILE, 0, sharedPreferences.getString("translateMenuitemImportGpxfile", getString(R.string.menuitem_import_gpxfile)));
		gpxMenu.add(MENU_GROUP_ID, MENU_ID_MENUITEM_DELETE_IMPORTED_DATA, 0, sharedPreferences.getString("translateMenuitemDeleteImportedData", getString(R.string.menuitem_delete_imported_data)));
		gpxMenu.add(MENU_GROUP_ID, MENU_ID_MENUITEM_EXPORT_GPXFILE, 0, sharedPreferences.getString("translateMenuitemExportGpxfile", getString(R.string.menuitem_export_gpxfile)));

		menu.add(MENU_GROUP_ID, MENU_ID_MENUITEM_SETTINGS, 0, sharedPreferences.getString("translateMenuitemSettings", getString(R.string.menuitem_settings)));
		menu.add(MENU_GROUP_ID, MENU_ID_MENUITEM_ABOUT, 0, sharedPreferences.getString("translateMenuitemAbout", getString(R.string.menuitem_about)));

		// The login item exists only when geocachingEnabled is true.
		if (geocachingEnabled) {
			menu.add(MENU_GROUP_ID, MENU_ID_MENUITEM_LOGIN, 0, R.string.menuitem_login);
		}

		// The XML menu holding the share action is inflated after the code-built items.
		getSupportMenuInflater().inflate(R.menu.actionbar, menu);
		
		// Locate MenuItem with ShareActionProvider
	    MenuItem item = menu.findItem(R.id.actionbar_actionshareprovider);
	    item.setTitle(sharedPreferences.getString("translateActionbarMenuitemShare", getString(R.string.actionbar_menuitem_share)));
	    // Get access to the Action Provider
	    shareActionProvider = (ShareActionProvider) item.getActionProvider();

	    // Set the file used for the share history
	    shareActionProvider.setShareHistoryFileName("share_history.xml");

		return true;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		int id = item.getItemId();
		Log.d(TAG, "menu pressed:" + id);

		if (id == MENU_ID_MENUITEM_IMPORT_GPXFILE) {
			try {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				// The picked file comes back to onActivityResult under PICKFILE_RESULT_CODE; with
				// no picker installed a toast is shown and the item counts as unhandled.
				intent.setType("file/");
				startActivityForResult(intent, PICKFILE_RESULT_CODE);
				handled = true;
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getBaseContext(), "The file could not be imported.", Toast.LENGTH_SHORT).show();
			}

		} else if (id == MENU_ID_MENUITEM_DELETE_IMPORTED_DATA) {

			// Imported entries are deleted from the database, the in-memory list is reloaded from
			// it, and the map is cleared so markers of deleted entries disappear.
			CacheDatabase cd = new CacheDatabase(MainActivity.this);
			int n = cd.deleteImportedGpxCaches();
			Toast.makeText(getBaseContext(), getResources().getString(R.string.text_number_of_caches_deleted) + n, Toast.LENGTH_LONG).show();
			app.caches = cd.loadCachesFromDatabase(false);
			cd.close();
			// Reload caches.
			clearMap();
			loadAllMarkersInArea();
			handled = true;

		} else if (id == MENU_ID_MENUITEM_EXPORT_GPXFILE) {
			// With no GPX text the item is left unhandled and false is returned.
			if (gpxString != null && gpxString.length() > 0) {

				Intent intentExport = exportGpxFile(averageLatitude, averageLongitude);
				startActivity(intentExport);

				handled = true;
			}
		} else if (id == MENU_ID_MENUITEM_SETTINGS) {
			Intent intentSettings = new Intent(this, SettingsActivity.class);
			startActivity(intentSettings);
			handled = true;
		} else if (id == MENU_ID_MENUITEM_ABOUT) {
			Intent intentAbout = new Intent(this, AboutActivity.class);
			startActivity(intentAbout);
			handled = true;
		} else if (id == MENU_ID_MENUITEM_LOGIN) {
			if (geocachingEnabled) {
				if (tokenUrl != null) {
					// token holds the task object returned by execute, so it is non-null as soon
					// as a task starts in this branch.
					if (currentApiVersion >= Build.VERSION_CODES.HONEYCOMB) {
						token = (RequestTokenTask) (new RequestTokenTask(this))
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						token = (RequestTokenTask) (new RequestTokenTask(this)).execute();
					}
				} else {
					Toast.makeText(this, "Connection error.", Toast.LENGTH_LONG).show();
					(new RequestTokenTask(this)).execute();
				}
			} else {
				Toast.makeText(this, "Under contruction.", Toast.LENGTH_LONG).show();
			}

			int loop = 0;
			// Wait loop to hopefully get a token
			while (token == null) {
				Log.d(TAG, "Token is null");
				if (loop > 30) {
					break;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				loop++;
			}

			if (token == null) {
				Toast.makeText(this, "Could not login. Check your internetconnection!", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, "Logged in!", Toast.LENGTH_LONG).show();
				Log.d(TAG, "Got Accesstoken");
			}

			// The login item always reports itself handled, whatever the result.
			return true;
		} else if (id == MENU_ID_MENUITEM_PURCHASE_ADS_FREE) {
			// Already-owned products only show an alert instead of launching a purchase.
			if (mIsPremium) {
				alert("You have already bought \"Ads free\"");
			} else {
				upgradeAppToPremium();
			}
			handled = true;
		} else if (id == MENU_ID_MENUITEM_PURCHASE_DONATION) {
			if (mHasDonated) {
				alert("You have already made a donation to the developer");
			} else {
				donateToDeveloper();
			}

			handled = true;
		} else if (id == MENU_ID_MENUITEM_TRANSLATION) {
			Intent intent = new Intent(this, TranslateActivity.class);
			startActivity(intent);
			handled = true;
		} else {
			// IDs not built here, including the share action, go to the superclass.
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged");
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.

		savedInstanceState.putDouble("averageLatitude", averageLatitude);
		savedInstanceState.putDouble("averageLongitude", averageLongitude);
		savedInstanceState.putDouble("averageAltitude", averageAltitude);
		savedInstanceState.putFloat("averageAccuracy", averageAccuray);
		savedInstanceState.putDouble("previousAverageLatitude", previousAverageLatitude);
		savedInstanceState.putDouble("previousAverageLongitude", previousAverageLongitude);
		savedInstanceState.putDouble("previousAverageAltitude", previousAverageAltitude);
		savedInstanceState.putFloat("previousAverageAccuracy", previousAverageAccuracy);
		savedInstanceState.putDouble("deltaLatitude", deltaLatitude);
		savedInstanceState.putDouble("deltaLongitude", deltaLongitude);
		savedInstanceState.putDouble("deltaAltitude", deltaAltitude);
		savedInstanceState.putFloat("deltaAccuracy", deltaAccuracy);

		savedInstanceState.putBoolean("averageRunning", averageRunning);
		savedInstanceState.putInt("numberOfPositions", numberOfPositions);
		savedInstanceState.putInt("numberOfRuns", numberOfRuns);
		savedInstanceState.putInt("currentRun", currentRun);
		savedInstanceState.putInt("progressBarStart", progressBarStart);
		savedInstanceState.putInt("progressBarSlut", progressBarSlut);

		// Save the map position and zoom
		if (map == 1) {
			if (gMap != null && gMap.getCameraPosition().target != null) {

				savedInstanceState.putDouble("latitude", gMap.getCameraPosition().target.latitude);
				savedInstanceState.putDouble("longitude", gMap.getCameraPosition().target.longitude);

			}
			savedInstanceState.putFloat("zoom", app.zoom);

		} else {
			savedInstanceState.putDouble("latitude", oMap.getMapCenter().getLatitude());
			savedInstanceState.putDouble("longitude", oMap.getMapCenter().getLongitude());
			savedInstanceState.putFloat("zoom", app.zoom);
		}
		savedInstanceState.putInt("showCircles", showCircles);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Restore UI state from the savedInstanceState.
		// This bundle has also been passed to onCreate.

		averageLatitude = savedInstanceState.getDouble("averageLatitude");
		averageLongitude = savedInstanceState.getDouble("averageLongitude");

		averageAltitude = savedInstanceState.getDouble("averageAltitude");
		averageAccuray = savedInstanceState.getFloat("averageAccuracy");

		previousAverageLatitude = savedInstanceState.getDouble("previousAverageLatitude");
		previousAverageLongitude = savedInstanceState.getDouble("previousAverageLongitude");
		previousAverageAltitude = savedInstanceState.getDouble("previousAverageAltitude");
		previousAverageAccuracy = savedInstanceState.getFloat("previousAverageAccuracy");
		deltaLatitude = savedInstanceState.getDouble("deltaLatitude");
		deltaLongitude = savedInstanceState.getDouble("deltaLongitude");
		deltaAltitude = savedInstanceState.getDouble("deltaAltitude");
		deltaAccuracy = savedInstanceState.getFloat("deltaAccuracy");

		averageRunning = savedInstanceState.getBoolean("averageRunning");
		numberOfPositions = savedInstanceState.getInt("numberOfPositions");
		numberOfRuns = savedInstanceState.getInt("numberOfRuns");
		currentRun = savedInstanceState.getInt("currentRun");
		progressBarStart = savedInstanceState.getInt("progressBarStart");
		progressBarSlut = savedInstanceState.getInt("progressBarSlut");
		showCircles = savedInstanceState.getInt("showCircles");

		// Assigned but not started; startMoveToHomeWhenGPSfix replaces it because its status is
		// not RUNNING.
		moveToHomeWhenGPSfix = new MoveToHomeWhenGPSfix();
		// Map: Latitude longitude zoomlevel
		double lat = savedInstanceState.getDouble("latitude");
		double lon = savedInstanceState.getDouble("longitude");
		float zoom = savedInstanceState.getFloat("zoom");
		if (map == 1) {
			gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), zoom));
		} else {
			oMapController.setCenter(new GeoPoint(lat, lon));
			oMapController.setZoom((int) zoom);
		}
		// Also stored in the application object, so moveMapTo's zero fallback and the next
		// onCreate use the restored centre.
		app.latitude = lat;
		app.longitude = lon;

		// Update markers in visible area
		loadAllMarkersInArea();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

			case(PICK_CACHE_REQUEST):
				// Make sure the request was successful
				if (resultCode == RESULT_OK) {
					// The extra is used as an index into app.caches, so the list activity must
					// return a position in that same list.
					int i = data.getExtras().getInt("cache_id");
					currentMarkerId = i;
					Log.d(TAG, "result from Load Cache:" + i);
					// The loaded entry becomes the current average and its stored reading count
					// becomes the weight, so pressing continue extends the saved average rather
					// than starting a new one.
					averageLatitude = app.caches.get(i).getLatitude();
					averageLongitude = app.caches.get(i).getLongitude();
					averageAltitude = app.caches.get(i).getAltitude();
					averageAccuray = app.caches.get(i).getAccuracy();

					previousAverageLatitude = averageLatitude;
					previousAverageLongitude = averageLongitude;
					previousAverageAltitude = averageAltitude;
					previousAverageAccuracy = averageAccuray;
					// Deltas here are the current position minus the stored values, not changes
					// between averages.
					deltaLatitude = gps.getLatitude() - averageLatitude;
					deltaLongitude = gps.getLongitude() - averageLongitude;
					deltaAltitude = gps.getAltitude() - averageAltitude;
					deltaAccuracy = gps.getAcurracy() - averageAccuray;
					numberOfPositions = app.caches.get(i).getNumberOfPositions();
					currentRun = 0;
					currentCachename = app.caches.get(i).getCachename();
					buttonRun.setText(sharedPreferences.getString("translationButtonRunContinue",
							getString(R.string.button_run_continue)));
					buttonRun.setCompoundDrawablesWithIntrinsicBounds(null,
							getResources().getDrawable(android.R.drawable.ic_media_play), null, null);
					numberOfRuns = Integer.valueOf(app.prefs.getString("numberOfRuns", "10"));
					// With 30 stored readings and 10 per run the labels become 30 and 40.
					progressBarStart = numberOfPositions - currentRun;
					progressBarSlut = numberOfPositions + numberOfRuns - currentRun;
					textProgressBarStart.setText(Integer.toString(progressBarStart));
					textProgressBarEnd.setText(Integer.toString(progressBarSlut));

					moveMapTo(averageLatitude, averageLongitude, app.zoom);

					moveMarker(averageLatitude, averageLongitude);
					followCurrentPos = false;
					Drawable drawable = getResources().getDrawable(
							android.R.drawable.ic_menu_mylocation);
					drawable.setColorFilter(null);
					buttonHome.setImageDrawable(drawable);

					prepareShare(averageLatitude, averageLongitude, averageAltitude);

				}
				loadAllMarkersInArea();
				break;
			case PICKFILE_RESULT_CODE:
				if (resultCode == RESULT_OK) {
					filePath = data.getData().getPath();
					// Uses fileFromUri so picked content URIs are copied to a readable file first.
					File file = fileFromUri(data.getData());
					importGpxFile(file);
				}
				break;
			case REQUEST_GOOGLE_EMAIL:
				// -1 is the value of RESULT_OK; the chosen account name is stored and later used
				// as the purchase payload.
				if (resultCode == -1) {
					googleEmailAccount = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					Log.d(TAG, "googleEmailAccount=" + googleEmailAccount + " has bought Premium");
					putGoogleEmailAccountInPrefs();
				} // if
				break;

			case REQUEST_PURCHASE_PREMIUM:

				if (resultCode == RESULT_OK) {

					// Pass on the activity result to the helper for handling
					if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
						// not handled, so handle it ourselves (here's where you'd
						// perform any handling of activity results not related to in-app
						// billing...
						mIsPremium = true;
						Log.d(TAG, "onActivity Premium was bought");
						super.onActivityResult(requestCode, resultCode, data);
					} else {
						Log.d(TAG, "onActivityResult handled by IABUtil.");
					}

				}
				break;
			case REQUEST_DONATION:
				if (resultCode == RESULT_OK) {
					Log.d(TAG, "onActivity User donated money");

				}
				break;

			// Any other request code, including the error-dialog codes used in onCreate, shows a
			// generic toast.
			default:
				Toast.makeText(this, "Something went wrong in onActivityResult!", Toast.LENGTH_LONG).show();
				break;
		}

		// Mark markers
		loadAllMarkersInArea();
	}

	/**
	 * The callback on changes to the preferences
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Figure out which preference changed
		Log.d(TAG, "MainActivity - Preferences changed:" + key);

		// The map is rebuilt and the centre of the map being left is carried over: switching to
		// Google reads osmdroid's centre and switching away reads the Google camera, with the GPS
		// position used when that map does not exist.
		if (key.equals("pref_map")) {
			map = getMapFromPreferences();
			Log.d(TAG, "map=" + map);
			setupMap();
			double lat = gps.getLatitude();
			double lon = gps.getLongitude();
			if (map == 1) {
				if (oMap != null) {
					lat = oMap.getMapCenter().getLatitude();
					lon = oMap.getMapCenter().getLongitude();
				}
			} else {
				if (gMap != null) {
					lat = gMap.getCameraPosition().target.latitude;
					lon = gMap.getCameraPosition().target.longitude;
				}

			}
			// make room for new markers
			clearMap();
			moveMapTo(lat, lon, app.zoom);
			moveMarker(gps.getLatitude(), gps.getLongitude());
			// reload markers
			loadAllMarkersInArea();

		} else if (key.equals("forceDisplayOn")) {
			// Activate the forceOnDisplay setting if it has changed

			if (app.prefs.getBoolean("forceDisplayOn", true)) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		} else if (key.equals("coordFormat")) {
			// Marker snippets are formatted when markers are added and visible markers are not
			// re-added, so the map is cleared to rebuild every snippet in the new format.
			coordFormat = Integer.valueOf(app.prefs.getString("coordFormat", "2"));
			clearMap();
			loadAllMarkersInArea();
		} else if (key.equals("useDataConnection")) {
			if (oMap != null) {
				oMap.setUseDataConnection(app.prefs.getBoolean("useDataConnection", true));
			}
		} else if (key.equals("numberOfRuns")) {

			// Recomputes the end label with the new count; a task already running keeps the count
			// it read when created.
			numberOfRuns = Integer.valueOf(app.prefs.getString("numberOfRuns", "10"));
			progressBarStart = numberOfPositions - currentRun;
			progressBarSlut = numberOfPositions + numberOfRuns - currentRun;
			textProgressBarStart.setText(Integer.toString(progressBarStart));
			textProgressBarEnd.setText(Integer.toString(progressBarSlut));
		} else {
			Log.d(TAG, "unhandled preference:" + key);
		}
	}

	/**
	 * Catches the user click on the Buttons
	 */
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {

		Integer clickedButton = v.getId();
		Log.d(TAG, "onClicked Button:" + clickedButton.toString());
		// Run toggles averaging: stopping only flips averageRunning, which ends the background
		// loop at its next check, while starting creates a new task because a task runs only once.
		if (clickedButton == buttonRun.getId()) {
			// Start AsyncTask to measure location for number of positions
			if (gps.canGetLocation()) {
				if (averageRunning) {
					averageRunning = false;

					Log.d(TAG, "translationButtonRunContinue=" + sharedPreferences.getString("translationButtonRunContinue", "error"));
					buttonRun.setText(sharedPreferences.getString("translationButtonRunContinue",
							getString(R.string.button_run_continue)));
					buttonRun.setCompoundDrawablesWithIntrinsicBounds(null,
							getResources().getDrawable(android.R.drawable.ic_media_play), null, null);
					if (map == 1) {
						if (markerCurrentPos != null) {
							markerCurrentPos.setDraggable(true);
						}
					} else {
						oMarker.setDraggable(true);
					}
				} else {
					averageRunning = true;

					buttonRun.setText(sharedPreferences.getString("translationButtonRunStop",
							getString(R.string.button_run_stop)));
					buttonRun.setCompoundDrawablesWithIntrinsicBounds(null,
							getResources().getDrawable(android.R.drawable.ic_media_pause), null, null);
					// start measure new average
					measureAverageLocation = new MeasureAverageLocation();
					if (currentApiVersion >= Build.VERSION_CODES.HONEYCOMB) {
						measureAverageLocation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						measureAverageLocation.execute();
					}
					if (map == 1) {
						if (markerCurrentPos != null) {
							markerCurrentPos.setDraggable(false);
						}
					} else {
						oMarker.setDraggable(false);
					}
				}
				// the marker can be dragged only while no measurement runs
				if (map == 1) {
					if (markerCurrentPos != null) {
						markerCurrentPos.setDraggable(!averageRunning);
					}
				} else {
					oMarker.setDraggable(!averageRunning);
				}
			} else {
				Toast.makeText(this, sharedPreferences.getString("translationGpsDisabled",
						getString(R.string.text_gps_disabled)), Toast.LENGTH_SHORT).show();
			}

		} else if (clickedButton == buttonReset.getId()) {
			// Reset the UI elements the currentPosition where a marker is placed
			buttonRun.setText(sharedPreferences.getString("translationButtonRunStart", getString(R.string.button_run_start)));
			buttonRun.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(android.R.drawable.ic_media_play),
					null, null);
			currentRun = 0;
			// resetNumbers clears the average, then the map is cleared and recentred on the GPS at
			// zoom 17 before markers are reloaded.
			resetNumbers();
			clearMap();
			moveMapTo(gps.getLatitude(), gps.getLongitude(), 17);
			loadAllMarkersInArea();
			moveMarker(gps.getLatitude(), gps.getLongitude());
			if (map == 1) {

				markerCurrentPos.setDraggable(true);
			}

			progressBar.setProgress(currentRun);
			// The progress bar's maximum comes back from the preference because resetNumbers
			// zeroed the activity's own count.
			progressBar.setMax(Integer.valueOf(app.prefs.getString("numberOfRuns", "10")));
			averageRunning = false;
			prepareShare(averageLatitude, averageLongitude, averageAltitude);

		} else if (clickedButton == buttonMyPlaces.getId()) {
			// Start an Activity to show the list of Caches stored in SQL Lite database
			Intent intentListCaches = new Intent(this, ListCachesActivity.class);
			// The chosen entry returns through onActivityResult under PICK_CACHE_REQUEST.
			startActivityForResult(intentListCaches, PICK_CACHE_REQUEST);

		} else if (clickedButton == buttonSave.getId()) {
			// Save only if an average position has been found and the average is not running

			if (averageLatitude != 0 && averageLongitude != 0) {
				// Saving is ignored while a measurement runs; an average tied to a saved entry
				// asks whether to overwrite it.
				if (!averageRunning) {

					// If existing Position is updated the previous position is Old
					if (currentMarkerId == -1) {
						saveCurrentPosition();

					} else {
						askOverWritePosition(currentMarkerId); // ask to update old position
					}

				}
			} else {
				Toast.makeText(this, getResources().getText(R.string.save_no_average_position)
						, Toast.LENGTH_SHORT).show();
			}

		} else if (clickedButton == buttonMoreInfo.getId()) {
			// Show/Hide more info at the bottem of the screen
			if (moreInfo) {
				expandOutputContainer(false);
				moreInfo = false;
			} else {
				expandOutputContainer(true);
				moreInfo = true;
			}
		}

	}

	private void askOverWritePosition(final int i) {

		// Ask if it is OK to update the new position with the old position

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		// Set up the message and show the dialogue.
		alert.setTitle(getResources().getString(R.string.text_update_position));
		alert.setMessage(app.caches.get(i).getCachename());
		alert.setPositiveButton(getResources().getString(R.string.text_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Update the new coordinates in the old Cache object which is put back into the
				// database
				Cache cache = new Cache(app.caches.get(i).getId(), app.caches.get(i).getCachename(),
						new Date(), averageLatitude, averageLongitude, averageAltitude, deltaLatitude,
						deltaLongitude, deltaAltitude, numberOfPositions, null, null, null, null, null, "GPS",
						averageAccuray, deltaAccuracy);

				CacheDatabase cd = new CacheDatabase(MainActivity.this);
				Log.d(TAG, "New Lat=" + averageLatitude);
				// The list entry and the database row are updated with the same Cache so both stay
				// alike.
				app.caches.get(i).setCache(cache);
				cd.update(cache);
				cd.close();
				clearMap();
				loadAllMarkersInArea();
				Toast.makeText(MainActivity.this,
						getResources().getText(R.string.text_saved), Toast.LENGTH_SHORT).show();
				currentCachename = app.caches.get(i).getCachename();

			}
		});

		alert.setNegativeButton(getResources().getText(R.string.text_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Declining the overwrite saves the average as a new entry under a name the user
				// enters.
				saveCurrentPosition();
			}
		});
		alert.show();
	}

	/**
	 * saveCurrentPosition - asks for name and save the latest positions in SQL Lite database
	 */
	private void saveCurrentPosition() {
		AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);

		alert.setTitle(getResources().getString(R.string.save_title));
		alert.setMessage(getResources().getString(R.string.save_text));

		// Set an EditText view to get user input
		final EditText input = new EditText(MainActivity.this);
		input.setHint(getResources().getString(R.string.save_hint));
		alert.setView(input);

		alert.setPositiveButton(getResources().getString(R.string.button_save), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String description = input.getText().toString();
				// ID 0 is passed for a new entry; the name may be whatever the user typed,
				// including an empty string.
				Cache cache = new Cache(0, description,
						new Date(), averageLatitude, averageLongitude, averageAltitude, deltaLatitude,
						deltaLongitude, deltaAltitude, numberOfPositions, null, null, null, null, null, "GPS",
						averageAccuray, deltaAccuracy);

				CacheDatabase cd = new CacheDatabase(MainActivity.this);
				Log.d(TAG, "SaveCurrentPosition lat=" + averageLatitude);
				cd.insert(cache);
				cd.close();
				app.caches.add(cache);
				Toast.makeText(MainActivity.this,
						getResources().getText(R.string.text_saved), Toast.LENGTH_SHORT).show();
				currentCachename = description;
				// Reload markers
				loadAllMarkersInArea();

			}
		});

		alert.setNegativeButton(getResources().getText(R.string.text_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});
		alert.show();

	}

	public void loadAllMarkersInArea() {

		// The Google map has no projection until laid out, in which case nothing is loaded.
		if (map == 1) {
			if (gMap != null) {
				if (gMap.getProjection() != null) {
					gMapBounds = gMap.getProjection().getVisibleRegion().latLngBounds;
					loadAllMarkersInArea(gMapBounds);
				}

			}
		} else {
			oMapBounds = oMap.getProjection().getBoundingBox();

			loadAllMarkersInArea(oMapBounds);
		}
	}

	/**
	 * Clear the existing map from all markers, circles and paths for the calculated average locations. Google and OpenStreetMap differs in how this is done.
	 */
	public void clearMap() {
		Log.d(TAG, "All markers removed");
		if (map == 1) {
			// clear() removes every Google marker, circle and line, including the current and
			// average markers, so the tracking maps are emptied to let the next load redraw all
			// caches.
			gMap.clear();
			app.visibleGoogleCircles.clear();
			app.visibleGoogleMarkers.clear();
		} else {

			// Only the location, scale bar and compass overlays survive; markers, circles and
			// lines are dropped along with their tracking lists.
			oMap.getOverlays().retainAll(Arrays.asList(oMapLocationOverlay, oScaleBarOverlay, compassOverlay));
			app.visibleOsmMarkers.clear();
			app.visibleOsmCircles.clear();
			movedOsmMarkers.clear();
			osmTrackingLine.clear();
			oPolyline.clearPath();
		}
	}

	public void loadAllMarkersInArea(LatLngBounds bounds) {

		// First pass: markers now outside the bounds are removed with their circles, and markers
		// inside get their circle redrawn to match the current showCircles value.
		if (app.visibleGoogleMarkers.size() > 0) {
			// Clear old markers and circles outside the view
			Iterator<Map.Entry<Marker, Cache>> it = app.visibleGoogleMarkers.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Marker, Cache> pair = it.next();

				if (!bounds.contains(pair.getValue().getLatLng())) {
					// The marker is outside the map bounds
					if (app.visibleGoogleCircles.containsKey(pair.getKey())) {
						Circle c = app.visibleGoogleCircles.get(pair.getKey());
						c.remove();
						app.visibleGoogleCircles.remove(pair.getKey());

					}
					// Then remove the marker
					pair.getKey().remove();
					// Removing through the iterator lets the entry go while the map is being
					// walked.
					it.remove();
				} else {
					// The marker is inside the screen
					if (showCircles != 0) {
						if (app.visibleGoogleCircles.containsKey(pair.getKey())) {
							// Remove the old circle
							Circle c = app.visibleGoogleCircles.get(pair.getKey());
							c.remove();
							app.visibleGoogleCircles.remove(pair.getKey());

						}
						Cache c = pair.getValue();
						// Multi, mystery and unknown caches never get a radius circle, whatever
						// the circle mode.
						if (!(c.getType().equals("Geocache|Multi-cache") ||
								c.getType().equals("Geocache|Mystery Cache") ||
								c.getType().equals("Geocache|Unknown Cache"))) {
							if (showCircles == 1) {
								Circle circle = gMap.addCircle(new CircleOptions()
										.center(new LatLng(pair.getValue().getLatitude(),
												pair.getValue().getLongitude()))
										.radius(161)
										.strokeColor(YELLOW)
										.strokeWidth(5)
										.fillColor(this.getResources().getColor(R.color.Yellow_Transparent)));
								app.visibleGoogleCircles.put(pair.getKey(), circle);

							} else if (showCircles == 2) {
								Circle circle = gMap.addCircle(new CircleOptions()
										.center(new LatLng(pair.getValue().getLatitude(),
												pair.getValue().getLongitude()))
										.radius(81)
										.strokeColor(YELLOW)
										.strokeWidth(5)
										.fillColor(this.getResources().getColor(R.color.Yellow_Transparent)));
								app.visibleGoogleCircles.put(pair.getKey(), circle);
							}
						}

					} else {
						if (app.visibleGoogleCircles.containsKey(pair.getKey())) {
							// The marker has a circle
							if (showCircles == 0) {
								// Remove the circle
								app.visibleGoogleCircles.get(pair.getKey()).remove();
								app.visibleGoogleCircles.remove(pair.getKey());
							}
						}
					}
				}

			}
		}// if - check for clearing markers

		// Add new markers with circle
		for (int i = 0; i < app.caches.size(); i++) {
			Cache c = app.caches.get(i);

			if (bounds.contains(c.getLatLng())) {
				// Add marker
				double lat = c.getLatitude();
				double lon = c.getLongitude();
				String title;
				// Check if Description = null which it will be on older markers
				if (c.getDescription() == null) {
					title = (c.getCachename());
				} else {
					title = c.getCachename() + " " + c.getDescription();
				}
				if (!app.visibleGoogleMarkers.containsValue(c)) {

					Marker marker = gMap.addMarker(new MarkerOptions()
							.position(new LatLng(lat, lon))
							.anchor(0.5f, 0.5f)
							.title(title)
							.snippet(
									GPLibrary.formatCoordinates(lat, lon, coordFormat))
							.icon(BitmapDescriptorFactory.fromResource(c.getIcon())));

					app.visibleGoogleMarkers.put(marker, app.caches.get(i));
					// Only if the marker has no circle already we will add a circle
					if (!app.visibleGoogleCircles.containsKey(marker)) {

						// Multi, mystery and unknown caches get no circle
						if (!(c.getType().equals("Geocache|Multi-cache") ||
								c.getType().equals("Geocache|Mystery Cache") ||
								c.getType().equals("Geocache|Unknown Cache"))) {

							if (showCircles == 1) {
								Circle circle = gMap.addCircle(new CircleOptions()
										.center(new LatLng(lat, lon))
										.radius(161)
										.strokeColor(YELLOW)
										.strokeWidth(5)
										.fillColor(
												this.getResources()
														.getColor(R.color.Yellow_Transparent)));
								app.visibleGoogleCircles.put(marker, circle);
							} else if (showCircles == 2) {
								Circle circle = gMap.addCircle(new CircleOptions()
										.center(new LatLng(lat, lon))
										.radius(81)
										.strokeColor(YELLOW)
										.strokeWidth(5)
										.fillColor(
												this.getResources()
														.getColor(R.color.Yellow_Transparent)));
								app.visibleGoogleCircles.put(marker, circle);
							}

						}
					}

				}// if 1 visible
			}
		}

	}

	public void loadAllMarkersInArea(BoundingBoxE6 bounds) {

		if (app.visibleOsmMarkers.size() > 0) {
			// Clear old markers and circles outside the view
			Iterator<Map.Entry<org.osmdroid.bonuspack.overlays.Marker, Cache>> it = app.visibleOsmMarkers.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<org.osmdroid.bonuspack.overlays.Marker, Cache> pair = it.next();

				// Same two passes as the Google version, with osmdroid overlays removed from the
				// overlay list instead of calling remove on each object.
				if (!bounds.contains(pair.getValue().getLatLngE6())) {
					// The marker is outside the map bounds
					if (app.visibleOsmCircles.containsKey(pair.getKey())) {
						oMap.getOverlays().remove(app.visibleOsmCircles.get(pair.getKey()));
						app.visibleOsmCircles.remove(pair.getKey());
					}
					// Then remove the marker
					it.remove();
					oMap.getOverlays().remove(pair.getKey());
					app.visibleOsmMarkers.remove(pair.getKey());
				} else {
					// The marker is inside the screen with or without circle
					if (showCircles != 0) {

						if (app.visibleOsmCircles.containsKey(pair.getKey())) {
							// The marker has a circle
							oMap.getOverlays().remove(app.visibleOsmCircles.get(pair.getKey()));
							app.visibleOsmCircles.remove(pair.getKey());
						}
						Cache c = pair.getValue();
						if (!(c.getType().equals("Geocache|Multi-cache") ||
								c.getType().equals("Geocache|Mystery Cache") ||
								c.getType().equals("Geocache|Unknown Cache"))) {

							// Add circle
							if (showCircles == 1) {

								double lat = c.getLatitude();
								double lon = c.getLongitude();
								Polygon circle = new Polygon(this);
								double radius = 161; // Meters

								ArrayList<GeoPoint> circlePointsAll = new ArrayList<GeoPoint>();
								// 60 points at 6-degree bearing steps approximate the circle at
								// the given radius in metres.
								for (float f = 0; f < 360; f += 6) { // 6 = 60 points
									circlePointsAll.add(new GeoPoint(lat, lon).destinationPoint(radius, f));
								}
								circle.setStrokeColor(YELLOW);
								circle.setStrokeWidth(5);
								circle.setPoints(circlePointsAll);
								oMap.getOverlays().add(circle);
								app.visibleOsmCircles.put(pair.getKey(), circle);

							} else if (showCircles == 2) {

								double lat = c.getLatitude();
								double lon = c.getLongitude();
								Polygon circle = new Polygon(this);
								double radius = 81; // Meters

								ArrayList<GeoPoint> circlePointsAll = new ArrayList<GeoPoint>();
								for (float f = 0; f < 360; f += 6) { // 6 = 60 points
									circlePointsAll.add(new GeoPoint(lat, lon).destinationPoint(radius, f));
								}
								circle.setStrokeColor(YELLOW);
								circle.setStrokeWidth(5);
								circle.setPoints(circlePointsAll);
								oMap.getOverlays().add(circle);
								app.visibleOsmCircles.put(pair.getKey(), circle);

							}
						}

					} else {
						if (app.visibleOsmCircles.containsKey(pair.getKey())) {
							// The marker has a circle
							if (showCircles == 0) {
								// Remove the circle
								oMap.getOverlays().remove(app.visibleOsmCircles.get(pair.getKey()));
								app.visibleOsmCircles.remove(pair.getKey());

							}

						}
					}
				}

			}
		}

		for (int i = 0; i < app.caches.size(); i++) {
			Cache c = app.caches.get(i);
			if (bounds.contains(c.getLatLngE6())) {
				if (!app.visibleOsmMarkers.containsValue(c)) {
					// Add marker
					double lat = c.getLatitude();
					double lon = c.getLongitude();
					GeoPoint gp = new GeoPoint(lat, lon);
					org.osmdroid.bonuspack.overlays.Marker oMarker = new org.osmdroid.bonuspack.overlays.Marker(oMap);

					if (c.getDescription() == null) {
						oMarker.setTitle(c.getCachename());
					} else {
						oMarker.setTitle(c.getCachename() + " " + c.getDescription());
					}
					oMarker.setPosition(gp);
					oMarker.setAnchor(org.osmdroid.bonuspack.overlays.Marker.ANCHOR_CENTER, org.osmdroid.bonuspack.overlays.Marker.ANCHOR_CENTER);

					oMarker.setSnippet(GPLibrary.formatCoordinates(lat, lon, coordFormat));

					oMarker.setIcon(this.getResources().getDrawable(c.getIcon()));
					oMarker.setInfoWindow(new MarkerInfoWindow(R.layout.bonuspack_bubble_black, oMap));
					String type = c.getType();
					if (type != null) {
						// Keeps the text after the first "|", so "Geocache|Multi-cache" shows
						// "Multi-cache"; a type without "|" gives indexOf -1, start 0, and is
						// shown whole.
						oMarker.setSubDescription(c.getType().substring(
								c.getType().indexOf("|") + 1, c.getType().length()));
					}
					// Cache markers are not draggable; only the current and average markers are.
					oMarker.setDraggable(false);
					oMarker.setOnMarkerDragListener(new OnMarkerDragListenerDrawer());
					oMap.getOverlays().add(oMarker);
					app.visibleOsmMarkers.put(oMarker, c);
					if (showCircles != 0) {
						// Multi, mystery and unknown caches get no circle
						if (!(c.getType().equals("Geocache|Multi-cache") ||
								c.getType().equals("Geocache|Mystery Cache") ||
								c.getType().equals("Geocache|Unknown Cache"))) {
							if (showCircles == 1) {

								Polygon circle = new Polygon(this);
								double radius = 161; // Meters

								ArrayList<GeoPoint> circlePointsAll = new ArrayList<GeoPoint>();
								for (float f = 0; f < 360; f += 6) { // 6 = 60 points
									circlePointsAll.add(gp.destinationPoint(radius, f));
								}
								circle.setStrokeColor(YELLOW);
								circle.setStrokeWidth(5);
								circle.setPoints(circlePointsAll);
								oMap.getOverlays().add(circle);
								app.visibleOsmCircles.put(oMarker, circle);

							} else if (showCircles == 2) {

								Polygon circle = new Polygon(this);
								double radius = 81; // Meters

								ArrayList<GeoPoint> circlePointsAll = new ArrayList<GeoPoint>();
								for (float f = 0; f < 360; f += 6) { // 6 = 60 points
									circlePointsAll.add(gp.destinationPoint(radius, f));
								}
								circle.setStrokeColor(YELLOW);
								circle.setStrokeWidth(5);
								circle.setPoints(circlePointsAll);
								oMap.getOverlays().add(circle);
								app.visibleOsmCircles.put(oMarker, circle);

							}
						}
					}

				}
			}
		}

	}

	// Will write the name of the clicked Cache in the UI.
	// IF the name is unknown = there is no name then the UI will be unchanged.
	@Override
	public boolean onMarkerClick(Marker marker) {

		Log.d(TAG, "onMarkerClick - marker clicked:" + marker.getId());
		// Only cache markers are in visibleGoogleMarkers; clicking the current, average or moved
		// marker yields null and changes nothing.
		Cache c = app.visibleGoogleMarkers.get(marker);

		if (c != null) {
			Log.d(TAG, "clicked cache is " + c.getCachename());

			// Loads the clicked cache as the current average exactly as picking it from the list
			// does, with deltas measured from the current GPS position.
			averageLatitude = c.getLatitude();
			averageLongitude = c.getLongitude();
			averageAltitude = c.getAltitude();
			averageAccuray = c.getAccuracy();

			previousAverageLatitude = averageLatitude;
			previousAverageLongitude = averageLongitude;
			previousAverageAltitude = averageAltitude;
			previousAverageAccuracy = averageAccuray;
			deltaLatitude = gps.getLatitude() - averageLatitude;
			deltaLongitude = gps.getLongitude() - averageLongitude;
			deltaAltitude = gps.getAltitude() - averageAltitude;
			deltaAccuracy = gps.getAcurracy() - averageAccuray;
			numberOfPositions = c.getNumberOfPositions();
			currentRun = 0;
			buttonRun.setText(sharedPreferences.getString("translationButtonRunContinue",
					getString(R.string.button_run_continue)));
			buttonRun.setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(android.R.drawable.ic_media_play), null, null);

			numberOfRuns = Integer.valueOf(app.prefs.getString("numberOfRuns", "10"));
			progressBarStart = numberOfPositions - currentRun;
			progressBarSlut = numberOfPositions + numberOfRuns - currentRun;
			textProgressBarStart.setText(Integer.toString(progressBarStart));
			textProgressBarEnd.setText(Integer.toString(progressBarSlut));
			moveMapTo(averageLatitude, averageLongitude, app.zoom);
			moveMarker(averageLatitude, averageLongitude);
			followCurrentPos = false;
			Drawable drawable = getResources().getDrawable(android.R.drawable.ic_menu_mylocation);
			drawable.setColorFilter(null);
			buttonHome.setImageDrawable(drawable);
			currentCachename = c.getCachename();
			prepareShare(averageLatitude, averageLongitude, averageAltitude);

		}
		// Returning false lets the map run its default click behaviour of showing the info window
		// and centring on the marker.
		return false;

	}

	@Override
	public void onMarkerDrag(Marker marker) {
		// Nothing
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		LatLng pos = marker.getPosition();

		// The marker which has been moved will be taken out and another marker for the moving marker will be added
		if (marker != null) {
			// The dragged marker is replaced by a new draggable marker, hue 330, titled as moved,
			// which shows its coordinates at once.
			marker.remove();
		}
		Marker markerMoved = gMap.addMarker(new MarkerOptions()
				.position(pos)
				.title(getString(R.string.marker_title_moved))
				.snippet(GPLibrary.formatCoordinates(pos.latitude, pos.longitude, coordFormat))
				.icon(BitmapDescriptorFactory.defaultMarker(330f))
				.draggable(true));
		markerMoved.showInfoWindow();

		// Polling resumes once the drag ends.
		startBackgroundService();

	}

	@Override
	public void onMarkerDragStart(Marker marker) {

		// Stop updating the GPS location information service
		stopBackgroundService();

		// get the start position
		LatLng pos = marker.getPosition();
		marker.setTitle(getString(R.string.marker_title_moving));
		marker.setSnippet(GPLibrary.formatCoordinates(pos.latitude, pos.longitude, coordFormat));
		marker.showInfoWindow();

	}

	/**
	 * A new listener is attached to each osmdroid marker; each drag fills its own trace of
	 * positions and its own line.
	 */
	class OnMarkerDragListenerDrawer implements org.osmdroid.bonuspack.overlays.Marker.OnMarkerDragListener {
		ArrayList<GeoPoint> mTrace;
		Polyline mPolyline;

		@Override
		public void onMarkerDrag(org.osmdroid.bonuspack.overlays.Marker marker) {
			// Every drag step appends the marker position to the trace started in
			// onMarkerDragStart.
			mTrace.add(marker.getPosition());
		}

		@Override
		public void onMarkerDragEnd(org.osmdroid.bonuspack.overlays.Marker marker) {
			GeoPoint pos = marker.getPosition();

			// The marker has been moved coordinates are put into the array list of Geopoint
			mTrace.add(marker.getPosition());
			marker.setTitle(getString(R.string.marker_title_moved));
			marker.setSnippet(GPLibrary.formatCoordinates(pos.getLatitude(), pos.getLongitude(), coordFormat));

			// The finished trace becomes the line's points, and the marker is re-added to the
			// overlays with its new title, snippet and a fresh listener.
			mPolyline.setPoints(mTrace);
			// Markers
			marker.setAnchor(org.osmdroid.bonuspack.overlays.Marker.ANCHOR_CENTER, org.osmdroid.bonuspack.overlays.Marker.ANCHOR_BOTTOM);

			marker.setInfoWindow(new MarkerInfoWindow(R.layout.bonuspack_bubble_black, oMap));

			marker.setDraggable(true);
			marker.setOnMarkerDragListener(new OnMarkerDragListenerDrawer());
			oMap.getOverlays().add(marker);
			movedOsmMarkers.add(marker);
			osmTrackingLine.add(mPolyline);
			oMap.invalidate();

			startBackgroundService();

		}

		@Override
		public void onMarkerDragStart(org.osmdroid.bonuspack.overlays.Marker marker) {
			Log.d(TAG, "OnMarkerDragStart");
			// A new trace and a translucent blue geodesic line are prepared for this drag,
			// starting at the marker's current point.
			mTrace = new ArrayList<GeoPoint>(100);
			mPolyline = new Polyline(oMap.getContext());
			mPolyline.setColor(0xAA0000FF);
			mPolyline.setWidth(2.0f);
			mPolyline.setGeodesic(true);
			// get the start position
			GeoPoint pos = marker.getPosition();
			marker.setTitle(getString(R.string.marker_title_moving));
			marker.setSnippet(GPLibrary.formatCoordinates(pos.getLatitude(), pos.getLongitude(), coordFormat));
			mTrace.add(marker.getPosition());
			stopBackgroundService();

			oMap.getOverlays().add(mPolyline);
		}

	}

	/**
	 * Measures the average position over a number of GPS readings.
	 */

	public class MeasureAverageLocation extends AsyncTask<Void, Integer, Boolean> {
		/**
		 * Read from preferences when the task is created and shadowing the activity's own count,
		 * so later preference changes do not affect a running task.
		 */
		int numberOfRuns = Integer.valueOf(app.prefs.getString("numberOfRuns", "10"));
		int delay = Integer.valueOf(app.prefs.getString("delay", "1000"));

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setProgress(currentRun);
			progressBar.setMax(numberOfRuns);
			// The labels show the span this run covers, e.g. 12 earlier readings and 10 per run
			// give 12 and 22.
			progressBarStart = numberOfPositions - currentRun;
			progressBarSlut = numberOfPositions + numberOfRuns - currentRun;
			textProgressBarStart.setText(Integer.toString(progressBarStart));
			textProgressBarEnd.setText(Integer.toString(progressBarSlut));
			averageRunning = true;
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// Calculate the average location up to numberOfPositions and have the
			// Asynctask running until cancelled or stopped or the medean reaches
			// the number of locations checked or numberOfPositions reaches 1000
			while (currentRun < numberOfRuns && averageRunning && numberOfPositions < 1000 && !isCancelled()) {

				// Losing the ability to get a location ends the run by clearing averageRunning.
				if (!gps.canGetLocation()) {
					averageRunning = false;
				} else {
					// add a position to the average
					if (gps.isGPSFixed(app.prefs.getBoolean("gpstype", false))) {
						gps.getNewLocation();
						previousAverageLatitude = averageLatitude;
						previousAverageLongitude = averageLongitude;
						previousAverageAltitude = averageAltitude;
						previousAverageAccuracy = averageAccuray;

						// Incremental mean: the old mean is weighted by the readings already
						// counted, e.g. mean 55.0 over 4 readings and a new 55.5 gives (55.0 * 4 +
						// 55.5) / 5 = 55.1, with delta 0.1.
						averageLatitude = (averageLatitude * numberOfPositions + gps.getLatitude()) /
								(numberOfPositions + 1);
						averageLongitude = (averageLongitude * numberOfPositions + gps.getLongitude()) /
								(numberOfPositions + 1);
						averageAltitude = (averageAltitude * numberOfPositions + gps.getAltitude()) /
								(numberOfPositions + 1);
						averageAccuray = (averageAccuray * numberOfPositions + gps.getAcurracy()) /
								(numberOfPositions + 1);
						deltaLatitude = averageLatitude - previousAverageLatitude;
						deltaLongitude = averageLongitude - previousAverageLongitude;
						deltaAltitude = averageAltitude - previousAverageAltitude;
						deltaAccuracy = averageAccuray - previousAverageAccuracy;
						Log.d(TAG, "No:" + numberOfPositions + " Lat:" + gps.getLatitude() + " Avg.lat:" +
								averageLatitude);
						numberOfPositions++;
						currentRun++;
						publishProgress(currentRun);
						try {
							// The pause between readings comes from the "delay" setting in
							// milliseconds; cancel(true) interrupts it and the restored flag lets
							// the loop exit.
							Thread.sleep(delay);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
					}
				}// if canGetLocation
			} // while
			  // End of run
			if (currentRun == numberOfRuns) {
				currentRun = 0;
				averageRunning = false;
				// play sound at end of measure period
				try {
					Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
					r.play();
				} catch (Exception e) {
				}
			}
			if (!isCancelled()) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Each reading advances the bar, redraws the markers and draws a red segment from the
			// previous average to the new one once both are non-zero.
			progressBar.setProgress(values[0]);
			// Update marker for each position found
			moveMarker(gps.getLatitude(), gps.getLongitude());

			// Gemerate line between marker at current and previous average position
			if (averageLatitude != 0 && averageLongitude != 0) {
				if (previousAverageLatitude != 0 && previousAverageLongitude != 0) {
					if (map == 1) {
						gMap.addPolyline(new PolylineOptions().
								add(new LatLng(averageLatitude, averageLongitude))
								.add(new LatLng(previousAverageLatitude, previousAverageLongitude))
								.width(5).color(RED));
					} else {
						oPolyline.addPoints(new GeoPoint(averageLatitude, averageLongitude),
								new GeoPoint(previousAverageLatitude, previousAverageLongitude));
						oPolyline.setWidth(2);
						oPolyline.setColor(RED);
						oMap.getOverlays().add(oPolyline);
						osmTrackingLine.add(oPolyline);
					}
				}
			}
			// On Google Maps each raw reading also gets a 1 m yellow circle, leaving a trail of
			// the readings.
			if (map == 1) {
				gMap.addCircle(new CircleOptions()
						.center(new LatLng(gps.getLatitude(), gps.getLongitude()))
						.radius(1)
						.strokeColor(YELLOW)
						.strokeWidth(2));
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Runs only when the task was not cancelled; the map recentres on a non-zero average
			// and the button offers to continue.
			if (averageLatitude != 0) {
				moveMapTo(averageLatitude, averageLongitude, app.zoom);
				moveMarker(gps.getLatitude(), gps.getLongitude());
				Toast.makeText(MainActivity.this, getString(R.string.text_avarage_position_updated),
						Toast.LENGTH_SHORT).show();
				buttonRun.setText(sharedPreferences.getString("translationButtonRunContinue",
						getString(R.string.button_run_continue)));
				buttonRun.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(android.R.drawable.ic_media_play), null, null);
			}

			// fill the string for sharing
			prepareShare(averageLatitude, averageLongitude, averageAltitude);
			averageRunning = false;

			// SpecialTask
			double distance = SPECIAL_TASK_GP_START.distanceTo(new GeoPoint(averageLatitude, averageLongitude));
			if (distance < SPECIAL_TASK_MAX_DISTANCE) {
				alert(getString(R.string.special_task_text_found_first_spot));
				startSpecialTask(SPECIAL_TASK_GP_END);
				specialTaskFirstTaskDone = true;
			} else if (specialTaskFirstTaskDone
					&& SPECIAL_TASK_GP_END.distanceTo(new GeoPoint(gps.getLatitude(), gps.getLongitude())) < SPECIAL_TASK_MAX_DISTANCE) {
				startSpecialTask(SPECIAL_TASK_GP_END);
			} else if (distance < 20) {
				alert(getString(R.string.special_task_text_very_close));
			}
			Log.d(TAG, "Distance to event=" + distance);

			return;
		}

		@Override
		protected void onCancelled(Boolean result) {
			// A cancelled run skips onPostExecute, so only the running flag is cleared here.
			averageRunning = false;
		}
	}

	/**
	 * Asynkronous Class that deal with getting a new GPS location from the GPSService every 1000ms (1 second)
	 */

	public class GpsService extends AsyncTask<Void, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@SuppressLint("NewApi")
		@Override
		protected Boolean doInBackground(Void... params) {

			// Loops until cancelled, once a second, each pass either asking for a new location or,
			// with GPS off while following, starting the fix-wait task.
			while (!isCancelled()) {

				if (gps == null) {
					setupGPS();

				}
				if (!gps.isGPSEnabled()) {
					Log.d(TAG, "GpsService is starting MoveToHomeWhenFix");
					if (followCurrentPos) {
						startMoveToHomeWhenGPSfix();
					}
				} else {
					gps.getNewLocation();
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();

				}
				// Progress is published after each sleep so the UI-thread updates below run about
				// once a second.
				publishProgress(0);
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Each tick refreshes the text panel, recentres when following, and redraws the
			// current marker.
			updateTextView();
			// Move map to new location if the app is set to do so
			if (followCurrentPos) {
				moveMapTo(gps.getLatitude(), gps.getLongitude(), app.zoom);
			}
			moveMarker(gps.getLatitude(), gps.getLongitude());
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			return;
		}

		@Override
		protected void onCancelled(Boolean result) {
			return;
		}
	}

	/**
	 * Asynkronous Class that moves the map to the GPS location every 1000ms (1 second) until the GPS has a fix, and then places the marker.
	 */

	public class MoveToHomeWhenGPSfix extends AsyncTask<Void, Integer, Boolean> {

		/**
		 * Maximum of the progress bar while waiting for a fix.
		 */
		final int RESETCOUNTER = 5;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressBar != null) {
				progressBar.setProgress(0);
				progressBar.setMax(RESETCOUNTER);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			int counter = 0;
			if (gps == null) {
				setupGPS();
			}
			// Waits while there is no fix or the latitude reads 0 or 360, asking for a location
			// once a second.
			while ((!gps.isGPSFixed(app.prefs.getBoolean("gpstype", false)) ||
					gps.getLatitude() == 0 || gps.getLatitude() == 360) && !isCancelled()) {
				gps.getNewLocation();
				int progress;
				// Progress climbs 0, 1, 2, 3, 4, 5 over the first six passes and then stays at 0
				// for every later pass.
				if (counter > RESETCOUNTER) {
					progress = 0;
				} else {
					progress = counter;
					counter++;
				}
				publishProgress(progress);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}

			if (gps.isGPSFixed(app.prefs.getBoolean("gpstype", false))) {
				Log.d(TAG, "GPS got fixpoint lat=" + gps.getLatitude());
				Log.d(TAG, "isGPSFixedSat=" + gps.isGPSFixedBySat() + "(" + gps.getNumberOfVisibleSatellites() + ")");
				Log.d(TAG, "isGPSFixedTime=" + gps.isGPSFixedByTime() + "(" + gps.getFixedTime() + ")");
				Log.d(TAG, "Test for EXT GPS & LATLON=" + gps.isGPSFixedExternal(app.prefs.getBoolean("gpstype", false)));
			}

			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (progressBar != null) {
				progressBar.setProgress(values[0]);
			}
			// Recentres only on a non-zero latitude and longitude, so the map does not jump to (0,
			// 0) while waiting.
			if (gps.getLatitude() != 0 && gps.getLongitude() != 0) {
				moveMapTo(gps.getLatitude(), gps.getLongitude(), app.zoom);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Runs only if not cancelled: the map recentres, the marker is placed, the bar returns
			// to run progress and markers are loaded for the new view.
			moveMapTo(gps.getLatitude(), gps.getLongitude(), app.zoom);
			moveMarker(gps.getLatitude(), gps.getLongitude());
			progressBar.setProgress(currentRun);
			progressBar.setMax(Integer.valueOf(app.prefs.getString("numberOfRuns", "10")));
			loadAllMarkersInArea();
			return;
		}

		@Override
		protected void onCancelled(Boolean result) {
			Log.d(TAG, "Waiting for the fixpoint was cancelled");
			return;
		}
	}

	public class SpecialTask extends AsyncTask<GeoPoint, Integer, Boolean> {
		GeoPoint gp_next;
		GeoPoint gp_here;
		/**
		 * Starts at 999 so the loop runs at least once before a real distance is measured.
		 */
		double distance = 999;
		TextView textSpecialTask;
		Button specialTaskButton;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Show the overlay Button
			textSpecialTask = (TextView) findViewById(R.id.special_task_text);
			specialTaskContainer.setVisibility(View.VISIBLE);
			specialTaskButton = (Button) findViewById(R.id.special_task_button);
			specialTaskButton.setText("No thanks");
			// "No thanks" cancels the task, whose onCancelled hides the container.
			specialTaskButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.d(TAG, "cliked specialtask Button");
					specialTask.cancel(true);

				}

			});
		}

		@Override
		protected Boolean doInBackground(GeoPoint... params) {
			gp_next = params[0];
			// Checks the distance to the target once a second until within 1 m or cancelled,
			// publishing each new distance.
			while (distance > 1) {

				gps.getNewLocation();
				gp_here = new GeoPoint(gps.getLatitude(), gps.getLongitude());
				if (isCancelled()) {
					break;
				}
				distance = gp_here.distanceTo(gp_next);
				publishProgress();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The text shows the distance in metres from the last pass.
			textSpecialTask.setText(getString(R.string.special_task_text) + distance +
					"m");
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			Log.d(TAG, "distance is=" + distance);
			specialTaskContainer.setVisibility(View.GONE);
			// Hides the container and congratulates only when the final distance is below
			// SPECIAL_TASK_MAX_DISTANCE.
			if (distance < SPECIAL_TASK_MAX_DISTANCE) {
				alert(getString(R.string.special_task_text_found));
			}
		}

		@Override
		protected void onCancelled(Boolean result) {
			Log.d(TAG, "The special task was canceled");
			specialTaskContainer.setVisibility(View.GONE);
		}

	}

	@Override
	public void onBackPressed() {
		// Leaves at once unless a measurement is running; while measuring a second press within
		// 2000 ms is needed.
		if (doubleBackToExitPressedOnce || !averageRunning) {
			super.onBackPressed();
			return;
		}
		this.doubleBackToExitPressedOnce = true;
		Toast.makeText(this, R.string.text_press_back_again, Toast.LENGTH_SHORT).show();
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				doubleBackToExitPressedOnce = false;
			}
		}, 2000);
	}

	/**
	 * Button to donate an amount of money to the developer.
	 */
	public void donateToDeveloper() {
		Log.d(TAG, "donateToDeveloper");
		setWaitScreen(true);

		// The stored account name is the payload; with none stored the user is asked to pick an
		// account, and the purchase is launched only on a later attempt once one is stored.
		String payload = "";
		getGoogleEmailAccountFromPrefs();
		payload = googleEmailAccount;
		Log.d(TAG, "donateToDeveloper: payload=" + payload + " test=" + payload.equals(""));

		if (payload.equals("")) {
			getGoogleEmailAdress();
		} else {
			Log.d(TAG, "Launching Purchase Flow for donation");
			mHelper.launchPurchaseFlow(this, SKU_DONATION, REQUEST_DONATION,
					mPurchaseFinishedListener, payload);
		}

	}

	/**
	 * Launches the purchase flow for the premium (ads free) upgrade
	 */
	public void upgradeAppToPremium() {
		Log.d(TAG, "Upgrade button clicked; launching purchase flow for upgrade.");
		setWaitScreen(true);

		// Get developer payload from User Google E-mail account
		String payload = "";
		getGoogleEmailAccountFromPrefs();
		payload = googleEmailAccount;
		if (payload.equals("")) {
			getGoogleEmailAdress();
		} else {
			mHelper.launchPurchaseFlow(this, SKU_PREMIUM, REQUEST_PURCHASE_PREMIUM,
					mPurchaseFinishedListener, payload);
		}

	}

	public void getGoogleEmailAdress() {

		// Check that Google E-mail account has been entered before
		getGoogleEmailAccountFromPrefs();
		// Does nothing when an account is already stored.
		if (googleEmailAccount.equals("")) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Alert");
			alert.setMessage(getResources().getString(R.string.text_get_google_email));
			alert.setNeutralButton(getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						// The picker lists only accounts of type "com.google"; the chosen name
						// comes back under REQUEST_GOOGLE_EMAIL, and a missing picker is ignored.
						final Intent intent = AccountPicker.newChooseAccountIntent(null, null,
								new String[] { "com.google" }, false,
								null, null, null, null);
						startActivityForResult(intent, REQUEST_GOOGLE_EMAIL);
					} catch (ActivityNotFoundException e) {
					}
				}
			});
			alert.show();
		}

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void startSpecialTask(GeoPoint gp) {
		Log.d(TAG, "startSpecialTask");

		// Same run-once pattern as the other tasks: a new SpecialTask is created unless one is
		// running, and the target point is passed as its parameter.
		if (specialTask == null || specialTask.getStatus() != AsyncTask.Status.RUNNING) {
			if (specialTask != null) {
				Log.d(TAG, "specialtask.status=" + specialTask.getStatus().name());
			} else {
				Log.d(TAG, "specialtask is null");
			}
			specialTask = new SpecialTask();
			if (currentApiVersion >= Build.VERSION_CODES.HONEYCOMB) {
				specialTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, gp);
			} else {
				specialTask.execute(gp);
			}
		}

	}

}
