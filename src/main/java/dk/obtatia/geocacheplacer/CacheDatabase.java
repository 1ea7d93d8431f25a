/*
 * Reads and writes Cache objects in a SQLite table named "caches" through a DbHelper. Each write
 * method gets a writable database, performs one statement and closes it again. insert(Cache) maps
 * every Cache field to a column and gives the Cache the row id the database assigned. update
 * writes the same columns back to the row with that id. loadCachesFromDatabase turns every row
 * back into a Cache, newest first. Rows are deleted one at a time by _id, or all at once for rows
 * whose source is 'GPX'.
 */
package dk.obtatia.geocacheplacer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;

public class CacheDatabase {

	private static final String TAG = GeocachePlacerApplication.class.getSimpleName();
	private Context context;
	private DbHelper dbHelper;
	public CacheDatabase(Context context) {
		this.context = context;
		dbHelper = new DbHelper(context);
	}
	
	/**
	 * Returns the row id that SQLiteDatabase.insert reports, which is -1 if the row could not be
	 * inserted.
	 */
	public long insert(ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long id = db.insert("caches", null, values);
		db.close();
		return id;
	}

	/**
	 * createdAt must not be null, since its time in milliseconds is stored. _id is left out so the
	 * database assigns it, and the Cache then takes the id its row got.
	 */
	public void insert(Cache currentCache) {
		// The row itself is written at the end through insert(ContentValues), which gets and
		// closes its own database handle.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("geocacheplacer_cachename", currentCache.getCachename());
		// The date is stored as milliseconds since the epoch, and loadCachesFromDatabase rebuilds
		// a Date from that long.
		values.put("geocacheplacer_created_at", currentCache.getCreatedAt().getTime());
		values.put("geocacheplacer_avg_latitude", currentCache.getLatitude());
		values.put("geocacheplacer_avg_longitude", currentCache.getLongitude());
		values.put("geocacheplacer_avg_altitude", currentCache.getAltitude());
		values.put("geocacheplacer_delta_latitude", currentCache.getDeltaLatitude());
		values.put("geocacheplacer_delta_longitude", currentCache.getDeltaLongitude());
		values.put("geocacheplacer_delta_altitude", currentCache.getDeltaAltitude());
		values.put("geocacheplacer_no_of_locations", currentCache.getNumberOfPositions());
		values.put("geocacheplacer_caches_description", currentCache.getDescription());
		values.put("geocacheplacer_caches_url", currentCache.getUrl());
		values.put("geocacheplacer_caches_urlname", currentCache.getUrlname());
		values.put("geocacheplacer_caches_sym", currentCache.getSym());
		// getType and getSource never return null, so these two columns get "" and "GPS" instead
		// of NULL when the fields are unset.
		values.put("geocacheplacer_caches_type", currentCache.getType());
		values.put("geocacheplacer_caches_source", currentCache.getSource());
		values.put("geocacheplacer_caches_accuracy", currentCache.getAccuracy());
		values.put("geocacheplacer_caches_delta_accuracy", currentCache.getDeltaAccuracy());
		// The long row id is narrowed to int. For example, a new row 42 makes the cache's id 42,
		// and a failed insert makes it -1.
		currentCache.setId((int) insert(values));
		db.close();
	}

	/**
	 * Inserts the caches one by one, each with its own open and close, so every Cache in the list
	 * ends up with its own row id.
	 */
	public void insert(ArrayList<Cache> caches) {
		for (int i = 0; i < caches.size(); i++) {
			insert(caches.get(i));
		}
	}

	/**
	 * true opens the database writable, false readable. The caller owns the returned
	 * cursor and must close it.
	 */
	public Cursor query(boolean writable) {
		SQLiteDatabase db;
		if (writable) {
			db = dbHelper.getWritableDatabase();
		} else {
			db = dbHelper.getReadableDatabase();
		}
		// Selects all columns of every row, newest created_at first. The database is not closed
		// here, because the returned cursor still reads from it.
		return db.query("caches", null, null, null, null, null, "geocacheplacer_created_at DESC");
	}

	/**
	 * Rewrites every column, including _id with its unchanged value, of the row whose _id equals
	 * the cache's id. If no row has that id, nothing is changed.
	 */
	public void update(Cache currentCache) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("_id", currentCache.getId());
		values.put("geocacheplacer_cachename", currentCache.getCachename());
		values.put("geocacheplacer_created_at", currentCache.getCreatedAt().getTime());
		values.put("geocacheplacer_avg_latitude", currentCache.getLatitude());
		values.put("geocacheplacer_avg_longitude", currentCache.getLongitude());
		values.put("geocacheplacer_avg_altitude", currentCache.getAltitude());
		values.put("geocacheplacer_delta_latitude", currentCache.getDeltaLatitude());
		values.put("geocacheplacer_delta_longitude", currentCache.getDeltaLongitude());
		values.put("geocacheplacer_delta_altitude", currentCache.getDeltaAltitude());
		values.put("geocacheplacer_no_of_locations", currentCache.getNumberOfPositions());
		values.put("geocacheplacer_caches_description", currentCache.getDescription());
		values.put("geocacheplacer_caches_url", currentCache.getUrl());
		values.put("geocacheplacer_caches_urlname", currentCache.getUrlname());
		values.put("geocacheplacer_caches_sym", currentCache.getSym());
		values.put("geocacheplacer_caches_type", currentCache.getType());
		values.put("geocacheplacer_caches_source", currentCache.getSource());
		values.put("geocacheplacer_caches_accuracy", currentCache.getAccuracy());
		values.put("geocacheplacer_caches_delta_accuracy", currentCache.getDeltaAccuracy());
		// The id is concatenated into the where clause, so id 7 gives "_id=7".
		db.update("caches", values, "_id=" + currentCache.getId(),null);
		db.close();
	}

	/**
	 * row is a database _id, not a list position. CachesArrayAdapter passes the cache's getId()
	 * here.
	 */
	public void deleteRow(int row) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("caches", "_id=" + row, null);
		db.close();
	}

	public int deleteImportedGpxCaches() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Only rows whose source is exactly 'GPX' go. Rows stored as "GPS", including those whose
		// source was null, stay. The number of deleted rows is returned.
		int rows = db.delete("caches", "geocacheplacer_caches_source='GPX'", null);
		db.close();
		return rows;
	}
	
	public void close() {
		dbHelper.close();
	}
	
	/**
	 * Column indexes are looked up once, before the loop. moveToNext starts before the first row,
	 * so each row is visited once. An empty table or a null cursor yields an empty list. The list
	 * keeps the query's newest-first order.
	 */
	public ArrayList<Cache> loadCachesFromDatabase(boolean writable) {
		ArrayList<Cache> caches = new ArrayList<Cache>();
		Cursor cursor = query(writable);
		if (cursor != null) {
			int colId = cursor.getColumnIndex("_id");
			int colCachename = cursor.getColumnIndex("geocacheplacer_cachename");
			int colCreatedAt = cursor.getColumnIndex("geocacheplacer_created_at");
			int colLat = cursor.getColumnIndex("geocacheplacer_avg_latitude");
			int colLon = cursor.getColumnIndex("geocacheplacer_avg_longitude");
			int colAlt = cursor.getColumnIndex("geocacheplacer_avg_altitude");
			int colDeltaLat = cursor.getColumnIndex("geocacheplacer_delta_latitude");
			int colDeltaLon = cursor.getColumnIndex("geocacheplacer_delta_longitude");
			int colDeltaAlt = cursor.getColumnIndex("geocacheplacer_delta_altitude");
			int colNoOfLoc = cursor.getColumnIndex("geocacheplacer_no_of_locations");
			int colDescription = cursor.getColumnIndex("geocacheplacer_caches_description");
			int colUrl = cursor.getColumnIndex("geocacheplacer_caches_url");
			int colUrlname = cursor.getColumnIndex("geocacheplacer_caches_urlname");
			int colSym = cursor.getColumnIndex("geocacheplacer_caches_sym");
			int colType = cursor.getColumnIndex("geocacheplacer_caches_type");
			int colSource = cursor.getColumnIndex("geocacheplacer_caches_source");
			int colAccuracy = cursor.getColumnIndex("geocacheplacer_caches_accuracy");
			int colDeltaAccuracy = cursor.getColumnIndex("geocacheplacer_caches_delta_accuracy");
			while (cursor.moveToNext()) {
				int id = cursor.getInt(colId);
				// created_at holds epoch milliseconds, which become a Date when the Cache is built
				// below.
				long createdAt = cursor.getLong(colCreatedAt);
				String cachename = cursor.getString(colCachename);
				double avgLatitude = cursor.getDouble(colLat);
				double avgLongitude = cursor.getDouble(colLon);
				double avgAltitude = cursor.getDouble(colAlt);
				double deltaLatitude = cursor.getDouble(colDeltaLat);
				double deltaLongitude = cursor.getDouble(colDeltaLon);
				double deltaAltitude = cursor.getDouble(colDeltaAlt);
				int numberOfLocations = cursor.getInt(colNoOfLoc);
				String description = cursor.getString(colDescription);
				String url = cursor.getString(colUrl);
				String urlname = cursor.getString(colUrlname);
				String sym = cursor.getString(colSym);
				String type = cursor.getString(colType);
				String source = cursor.getString(colSource);
				float accuracy = cursor.getFloat(colAccuracy);
				float deltaAccuracy = cursor.getFloat(colDeltaAccuracy);
				caches.add(new Cache(id, cachename, new Date(createdAt), avgLatitude, avgLongitude,
						avgAltitude, deltaLatitude, deltaLongitude, deltaAltitude, numberOfLocations,
							description, url, urlname, sym, type, source, accuracy, deltaAccuracy));
			}
			// The cursor is closed here, because query hands ownership of it to this method.
			cursor.close();
		}
		return caches;
	}
	
}
