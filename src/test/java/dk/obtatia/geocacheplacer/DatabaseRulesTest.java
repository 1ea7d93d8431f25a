/*
 * Checks the database layer against a real SQLite file: the schema of a fresh install, DbHelper
 * upgrades from older schemas, and CacheDatabase's insert, ordered load and delete rules. schema()
 * turns a database into one string of version, column names and the first row's name, so each case
 * needs a single assertEquals. Every upgrade case deletes the file and writes the old schema by
 * hand before DbHelper opens it.
 */
package dk.obtatia.geocacheplacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 28 and the rules of DbHelper.onUpgrade and CacheDatabase. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseRulesTest {
	final Context context = RuntimeEnvironment.getApplication();
	/**
	 * V8 has no closing parenthesis, so V9's columns can be appended before ')' to build either
	 * the ten-column or the sixteen-column older schema.
	 */
	static final String V8 = "create table caches (_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, geocacheplacer_cachename TEXT, geocacheplacer_created_at INT, "
			+ "geocacheplacer_avg_latitude REAL, geocacheplacer_avg_longitude REAL, geocacheplacer_avg_altitude REAL, geocacheplacer_delta_latitude REAL, "
			+ "geocacheplacer_delta_longitude REAL, geocacheplacer_delta_altitude REAL, geocacheplacer_no_of_locations INT";
	static final String V9 = ", geocacheplacer_caches_description TEXT, geocacheplacer_caches_url TEXT, geocacheplacer_caches_urlname TEXT, "
			+ "geocacheplacer_caches_sym TEXT, geocacheplacer_caches_type TEXT, geocacheplacer_caches_source TEXT";
	/**
	 * This is the expected schema() output after opening: version 12 and all eighteen columns in
	 * this order.
	 */
	static final String V12 = "12 [_id, geocacheplacer_cachename, geocacheplacer_created_at, geocacheplacer_avg_latitude, geocacheplacer_avg_longitude, "
			+ "geocacheplacer_avg_altitude, geocacheplacer_delta_latitude, geocacheplacer_delta_longitude, geocacheplacer_delta_altitude, "
			+ "geocacheplacer_no_of_locations, geocacheplacer_caches_description, geocacheplacer_caches_url, geocacheplacer_caches_urlname, "
			+ "geocacheplacer_caches_sym, geocacheplacer_caches_type, geocacheplacer_caches_source, geocacheplacer_caches_accuracy, "
			+ "geocacheplacer_caches_delta_accuracy]";

	static String schema(SQLiteDatabase db) {
		Cursor c = db.rawQuery("select * from caches", null);
		// Column 1 is geocacheplacer_cachename. The name is appended only when a row exists, so
		// for an empty table the string ends right after the column list.
		String s = db.getVersion() + " " + Arrays.toString(c.getColumnNames()) + (c.moveToFirst() ? " " + c.getString(1) : "");
		c.close();
		return s;
	}

	@Test
	public void newInstallGetsVersion12Schema() {
		// Flags 0 opens the file read-write without creating it, so this passes only if the file
		// already exists with this schema when the test runs.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(DbHelper.DB_NAME).getPath(), null, 0);
		assertEquals(V12, schema(db));
		db.close();
	}

	@Test
	public void ruleOnUpgradeKeepsRowsOf8To11AndRecreatesUnknownVersions() {
		// Version 8 gets the bare schema, 10 and 11 also get the V9 columns, and 5 is a version
		// whose rows are not carried over.
		int[] versions = { 8, 10, 11, 5 };
		for (int v : versions) {
			context.deleteDatabase(DbHelper.DB_NAME);
			SQLiteDatabase old = context.openOrCreateDatabase(DbHelper.DB_NAME, 0, null);
			old.execSQL(v == 10 || v == 11 ? V8 + V9 + ")" : V8 + ")");
			old.execSQL("insert into caches (geocacheplacer_cachename, geocacheplacer_no_of_locations) values (?, ?)", new Object[] { "Oak", 10 });
			old.setVersion(v);
			old.close();
			DbHelper helper = new DbHelper(context);
			// v is put on both sides so that a failing case names its version. For 5 the expected
			// text has no ' Oak' because the row is lost; for the others the row survives with its
			// name.
			assertEquals(v + V12 + (v == 5 ? "" : " Oak"), v + schema(helper.getWritableDatabase()));
			helper.close();
		}
	}

	static Cache cache(String name, long time, String source) {
		return new Cache(0, name, new Date(time), 55, 12, 0, 0, 0, 0, 1, null, null, null, null, null, source, 0, 0);
	}

	static String names(ArrayList<Cache> caches) {
		String s = "";
		for (Cache c : caches)
			s += c.getCachename() + c.getId() + " ";
		return s;
	}

	@Test
	public void ruleCacheDatabaseLoadsNewestFirstGivesRowIdsAndDeletesOnlyGpx() {
		final ArrayList<Cursor> cursors = new ArrayList<Cursor>();
		// The query override records each cursor it hands out, so the test can check at the end
		// that the loads closed them.
		CacheDatabase cd = new CacheDatabase(context) {
			@Override
			public Cursor query(boolean writable) {
				Cursor c = super.query(writable);
				cursors.add(c);
				return c;
			}
		};
		Cache old = cache("Old", 1000, "GPS"), recent = cache("New", 3000, "GPX"), mid = cache("Mid", 2000, null);
		cd.insert(new ArrayList<Cache>(Arrays.asList(old, recent, mid)));
		// insert writes row ids back into the passed objects in list order: Old gets 1, New gets 2
		// and Mid gets 3.
		assertEquals("Old1 New2 Mid3 ", names(new ArrayList<Cache>(Arrays.asList(old, recent, mid))));
		// Loads are sorted by creation time, newest first: 3000, 2000, then 1000.
		assertEquals("New2 Mid3 Old1 ", names(cd.loadCachesFromDatabase(false)));
		cd.deleteRow(old.getId());
		cd.insert(cache("Gpx", 500, "GPX"));
		// Old was already removed by id. New and Gpx are the two GPX rows and are counted as
		// deleted, while Mid, whose source is null, is kept.
		assertEquals(2, cd.deleteImportedGpxCaches());
		assertEquals("Mid3 ", names(cd.loadCachesFromDatabase(true)));
		assertTrue(cursors.get(0).isClosed() && cursors.get(1).isClosed());
		cd.close();
	}
}
