/*
 * Creates and migrates the single SQLite table of caches, which stores each placed cache's name,
 * creation time, averaged position with spreads, position count, descriptive text fields and
 * accuracy. Other code uses the column constants to read and write rows. onCreate builds the
 * current schema. onUpgrade moves older schemas forward through a switch whose cases fall through,
 * so each step runs after the earlier ones. Versions it cannot migrate, and tables that fail a
 * read check, are dropped and rebuilt empty.
 */
package dk.obtatia.geocacheplacer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class DbHelper extends SQLiteOpenHelper {

	private static final String TAG = GeocachePlacerApplication.class
			.getSimpleName();
	public static final String TABLE = "caches";
	public static final String DB_NAME = "geocacheplacer.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so every upgrade
	 * path must end with the same columns that onCreate builds.
	 */
	private static final int DB_VERSION = 12;

	// Column names
	public static final String C_ID = BaseColumns._ID;
	public static final String C_CACHENAME = "geocacheplacer_cachename";
	public static final String C_CREATED_AT = "geocacheplacer_created_at";
	public static final String C_LATITUDE = "geocacheplacer_avg_latitude";
	public static final String C_LONGITUDE = "geocacheplacer_avg_longitude";
	public static final String C_ALTITUDE = "geocacheplacer_avg_altitude";
	public static final String C_DELTA_LATITUDE = "geocacheplacer_delta_latitude";
	public static final String C_DELTA_LONGITUDE = "geocacheplacer_delta_longitude";
	public static final String C_DELTA_ALTITUDE = "geocacheplacer_delta_altitude";
	public static final String C_NO_OF_POSITIONS = "geocacheplacer_no_of_locations";
	public static final String C_CACHES_DESCRIPTION = "geocacheplacer_caches_description";
	public static final String C_CACHES_URL = "geocacheplacer_caches_url";
	public static final String C_CACHES_URLNAME = "geocacheplacer_caches_urlname";
	public static final String C_CACHES_SYM = "geocacheplacer_caches_sym";
	public static final String C_CACHES_TYPE = "geocacheplacer_caches_type";
	public static final String C_CACHES_SOURCE = "geocacheplacer_caches_source";
	public static final String C_CACHES_ACCURACY = "geocacheplacer_caches_accuracy";
	public static final String C_CACHES_DELTA_ACCURACY = "geocacheplacer_caches_delta_accuracy";

	private Context context;

	public DbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The placeholders pair up with the arguments in order: the id first, then the 17 named
		// columns. Adding a column means adding both a type and an argument at the same position.
		final String SQL_CREATE = String
				.format("create table %s (%s INTEGER PRIMARY KEY ASC AUTOINCREMENT, %s TEXT, %s INT, %s REAL, %s REAL, %s REAL, %s REAL, %s REAL, %s REAL, %s INT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s REAL, %s REAL)",
						TABLE, C_ID, C_CACHENAME, C_CREATED_AT, C_LATITUDE,
						C_LONGITUDE, C_ALTITUDE, C_DELTA_LATITUDE,
						C_DELTA_LONGITUDE, C_DELTA_ALTITUDE, C_NO_OF_POSITIONS,
						C_CACHES_DESCRIPTION, C_CACHES_URL, C_CACHES_URLNAME,
						C_CACHES_SYM, C_CACHES_TYPE, C_CACHES_SOURCE,
						C_CACHES_ACCURACY, C_CACHES_DELTA_ACCURACY);
		Log.d(TAG, "onCreate"
				+ " sql="
				+ SQL_CREATE);
		db.execSQL(SQL_CREATE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "onUpgrade SQLiteDatabase" + " oldVersion=" + oldVersion
				+ " and newVersion=" + newVersion);

		// No case breaks until case 11, so an old version runs its own step and every later one.
		// Example: version 8 adds the six text columns, then passes the read check, then adds the
		// two accuracy columns.
		switch (oldVersion) {
		case 0:
		case 8:
			Log.d(TAG, "Upgrading database from version 8 to 9");
			db.execSQL("ALTER TABLE caches ADD COLUMN geocacheplacer_caches_description TEXT");
			db.execSQL("ALTER TABLE caches ADD COLUMN geocacheplacer_caches_url TEXT");
			db.execSQL("ALTER TABLE caches ADD COLUMN geocacheplacer_caches_urlname TEXT");
			db.execSQL("ALTER TABLE caches ADD COLUMN geocacheplacer_caches_sym TEXT");
			db.execSQL("ALTER TABLE caches ADD COLUMN geocacheplacer_caches_type TEXT");
			db.execSQL("ALTER TABLE caches ADD COLUMN geocacheplacer_caches_source TEXT");
		case 9:
		case 10:
			// Verify that the columns from version 9 exist; if reading the
			// table fails, it is dropped and recreated.
			Log.d(TAG, "Checking consistence of database. Database version=10");
			Cursor c = null;
			try {
				// Any exception here leads to the drop below. That includes a missing description
				// column, an empty table (moveToFirst fails, so getString has no row to read) and
				// a position count that is null or not an integer.
				c = db.rawQuery("select * from caches", null);
				c.moveToFirst();
				c.getColumnIndexOrThrow(C_CACHES_DESCRIPTION);
				int n = Integer.valueOf(c.getString(c
						.getColumnIndex(C_NO_OF_POSITIONS)));
				c.close();
				Log.d(TAG, "The table is OK! n=" + n);
			} catch (Exception e) {
				e.printStackTrace();
				if (c != null) {
					c.close();
				}
				Log.d(TAG,
						"SOMETHING IS WRONG. C_CACHES_DESCRIPTION did not exist!"
								+ " caches is dropped and recreated.");
				// Rebuilding discards every stored cache. The new table already has the accuracy
				// columns, so the case 11 step that follows fails and is only logged.
				db.execSQL("drop table if exists " + TABLE);
				onCreate(db);
			}
		case 11:
			Log.d(TAG, "Upgrading database from version 11 to 12");
			// ALTER fails when a column already exists, as after the rebuild above. The exception
			// is logged and the upgrade still finishes normally.
			try {
				db.execSQL("ALTER TABLE caches ADD COLUMN geocacheplacer_caches_accuracy REAL");
				db.execSQL("ALTER TABLE caches ADD COLUMN geocacheplacer_caches_delta_accuracy REAL");
			} catch (Exception e) {
				Log.d(TAG,
						"SOMETHING IS WRONG. C_CACHES_ACCURACY or C_CACHES_DELTA_ACCURACY"
								+ " exists already in caches.");
			}
			break;
		// Reached for versions 1 through 7 and any other value not listed; all rows are lost.
		default:
			Log.d(TAG,
					"SOMETHING IS WRONG. TABLES ARE DROPPED AND RECREATED. oldVersion: was not handled!");
			db.execSQL("drop table if exists " + TABLE);
			onCreate(db);
			break;
		}
	}

	/**
	 * Never returns: the statement it runs is not SQLite syntax, so execSQL throws an SQLException.
	 */
	public boolean isDatabaseValid(SQLiteDatabase db) {
		db.execSQL("IF EXISTS(SELECT * FROM sys.columns WHERE [name] = N'geocacheplacer_caches_description' AND [object_id] = OBJECT_ID(N'caches'))"
				+ "BEGIN"
				+ "-- Column Exists"
				+ "END");

		return true;
	}

	/**
	 * Returns the schema version compiled into this helper, not the version read from the opened
	 * file.
	 */
	public int getDatabaseVersion() {
		return DB_VERSION;
	}
}
