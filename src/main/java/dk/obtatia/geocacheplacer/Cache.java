/*
 * Holds one cache record: its position, the matching delta values, a count of positions, two
 * accuracy floats and descriptive text fields. The constructor stores every argument through its
 * setter, and setCache overwrites all fields from another instance. getIcon picks a drawable from
 * the source and the type, and it relies on getSource and getType replacing null with "GPS" and ""
 * so that its equals calls always have a string to compare. CacheDatabase builds these objects
 * from table rows and writes them back through the getters, so those null defaults are also what
 * reaches the database.
 */
package dk.obtatia.geocacheplacer;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

import org.osmdroid.util.GeoPoint;

public class Cache {
	
	private static final String TAG = GeocachePlacerApplication.class.getSimpleName();
	/**
	 * CacheDatabase stores latitude, longitude and altitude in columns named avg_*, next to the
	 * three delta values and numberOfPositions.
	 */
	private double altitude, latitude, longitude, deltaAltitude, deltaLatitude, deltaLongitude;
	private int id, numberOfPositions;
	private String cachename, description, url, urlname, sym, type, source;
	private Date createdAt;
	private float accuracy, deltaAccuracy;
	
	public Cache(int id, String cachename, Date createdAt, double latitude, double longitude, double altitude,
			double deltaLatitude, double deltaLongitude, double deltaAltitude, int numberOfPositions,
			String description, String url, String urlname, String sym, String type, String source, float accuracy, float deltaAccuracy){
		setId(id);
		setCachename(cachename);
		setCreatedAt(createdAt);
		setLatitude(latitude);
		setLongitude(longitude);
		setAltitude(altitude);
		setDeltaLatitude(deltaLatitude);
		setDeltaLongitude(deltaLongitude);
		setDeltaAltitude(deltaAltitude);
		setNumberOfPositions(numberOfPositions);
		setDescription(description);
		setUrl(url);
		setUrlname(urlname);
		setSym(sym);
		setType(type);
		setSource(source);
		setAccuracy(accuracy);
		setDeltaAccuracy(deltaAccuracy);
	}

	/**
	 * Copies every field, including id, so afterwards this object carries the other cache's
	 * identity. Strings are immutable, but createdAt is a Date, and only its reference is copied,
	 * so both objects share one Date.
	 */
	public void setCache(Cache newCache) {
			id = newCache.id;
			cachename = newCache.cachename;
			createdAt = newCache.createdAt;
			latitude = newCache.latitude;
			longitude = newCache.longitude;
			altitude = newCache.altitude;
			deltaLatitude = newCache.deltaLatitude;
			deltaLongitude = newCache.deltaLongitude;
			deltaAltitude = newCache.deltaAltitude;
			numberOfPositions = newCache.numberOfPositions;
			description = newCache.description;
			url = newCache.url;
			urlname = newCache.urlname;
			sym = newCache.sym;
			type = newCache.type;
			source = newCache.source;
			accuracy = newCache.accuracy;
			deltaAccuracy = newCache.deltaAccuracy;
	}
	
	/**
	 * Source is checked first, so any cache whose source is "GPS" or null gets the launcher icon
	 * whatever its type. Otherwise the type is compared case-sensitively, and most kinds accept
	 * both a "Geocache|..." form and a plain form. For example, source "GPX" with type
	 * "Multi-cache" gives multi_cache. A null type reads as "", matches nothing and falls through
	 * to map_pin.
	 */
	public int getIcon() {
		int icon = 0;
		if (getSource().equals("GPS")) {
			icon = R.drawable.ic_launcher;	
		} else {
			if (getType().equals("Cache In Trash Out Event")) {
				icon = R.drawable.cache_in_trash_out_cache;	
			} else if (getType().equals("Geocache|Earth Cache") || getType().equals("Earthcache")) {
				icon = R.drawable.earth_cache;
			} else if (getType().equals("Geocache|Event Cache") || getType().equals("Event Cache")) {
				icon = R.drawable.event_cache;
			} else if (getType().equals("Geocache|Letterbox Cache") || getType().equals("Letterbox Hybrid")) {
				icon = R.drawable.letterbox_cache;
			} else if (getType().equals("Geocache|Locationless Cache") || getType().equals("Locationless (Reverse) Cache")) {
				icon = R.drawable.locationless_cache;
			} else if (getType().equals("Lost and Found Event Caches")) {
				icon = R.drawable.map_pin;
			} else if (getType().equals("Geocache|Mega Cache") || getType().equals("Mega-Event Cache")) {
				icon = R.drawable.mega_cache;
			} else if (getType().equals("Geocache|Multi-cache") || getType().equals("Multi-cache")) {
				icon = R.drawable.multi_cache;
			} else if (getType().equals("Geocache|Mystery Cache")) {
				icon = R.drawable.mystery_cache;
			} else if (getType().equals("Waypoint|Parking Area")) {
				icon = R.drawable.map_pin;
			} else if (getType().equals("Geocache|Traditional Cache") || getType().equals("Traditional Cache")) {
				icon = R.drawable.traditional_cache;
			} else if (getType().equals("Geocache|Unknown Cache") || getType().equals("Unknown Cache")) {
				icon = R.drawable.mystery_cache;
			} else if (getType().equals("Geocache|Virtual Cache") || getType().equals("Virtual Cache")) {
				icon = R.drawable.virtual_cache;
			} else if (getType().equals("Geocache|Webcam Cache") || getType().equals("Webcam Cache")) {
				icon = R.drawable.webcam_cache;
			} else if (getType().equals("Geocache|Wherigo Cache") || getType().equals("Wherigo Cache")) {
				icon = R.drawable.wherigo_cache;
			} else {
				icon = R.drawable.map_pin;				
			}
		}
		return icon;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCachename() {
		return cachename;
	}

	public void setCachename(String cachename) {
		this.cachename = cachename;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public double getDeltaLatitude() {
		return deltaLatitude;
	}

	public void setDeltaLatitude(double deltaLatitude) {
		this.deltaLatitude = deltaLatitude;
	}

	public double getDeltaLongitude() {
		return deltaLongitude;
	}

	public void setDeltaLongitude(double deltaLongitude) {
		this.deltaLongitude = deltaLongitude;
	}

	public double getDeltaAltitude() {
		return deltaAltitude;
	}

	public void setDeltaAltitude(double deltaAltitude) {
		this.deltaAltitude = deltaAltitude;
	}

	public int getNumberOfPositions() {
		return numberOfPositions;
	}

	public void setNumberOfPositions(int numberOfPositions) {
		this.numberOfPositions = numberOfPositions;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrlname() {
		return urlname;
	}

	public void setUrlname(String urlname) {
		this.urlname = urlname;
	}

	public String getSym() {
		return sym;
	}

	public void setSym(String sym) {
		this.sym = sym;
	}

	public String getType() {
		// A null type reads as an empty string, so callers such as getIcon can call equals on it
		// directly, and CacheDatabase.insert stores "" rather than NULL.
		return (type != null ? type : "");
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSource() {
		// A null source reads as "GPS". Because CacheDatabase.insert writes getSource(), such a
		// cache is stored with source "GPS" and comes back from the database with that value.
		return (source == null ? "GPS" : source);
	}

	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * getLatLng and getPosition both build a new LatLng from the stored degrees on every call, one
	 * through the getters and one from the fields directly.
	 */
	public LatLng getLatLng() {
		return new LatLng(getLatitude(), getLongitude());
	}

	/**
	 * Returns an osmdroid GeoPoint built from the same latitude and longitude doubles.
	 */
	public GeoPoint getLatLngE6() {
		return new GeoPoint(getLatitude(), getLongitude());
	}

	public LatLng getPosition() {
		return new LatLng (latitude, longitude);
	}
	
	public float getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	public float getDeltaAccuracy() {
		return deltaAccuracy;
	}

	public void setDeltaAccuracy(float deltaAccuracy) {
		this.deltaAccuracy = deltaAccuracy;
	}
	
}
