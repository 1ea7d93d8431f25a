/*
 * Turns a GPX or KML file into a list of Cache objects by walking it with an XmlPullParser. parse
 * checks the root tag and hands off to readGpx or readKml. Those loops build one Cache per wpt or
 * Placemark through readWpt or readPlacemark, then drop sub-waypoint types and points with a zero
 * coordinate. The instance fields are scratch space for the element being read, so the readers
 * must run one at a time on one instance. Every child the parser does not need is consumed through
 * skip or a reader, so each loop stays positioned at its own element's end tag.
 */
package dk.obtatia.geocacheplacer;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses GPX or KML files into Cache objects with an XmlPullParser. Fields hold the values of the
 * waypoint currently being read; only the time carries over between waypoints.
 */
public class ImportGpxFileParser {
	/**
	 * Uses the application class's simple name, so these logs share one tag with the rest of the
	 * app.
	 */
	private static final String TAG = GeocachePlacerApplication.class
			.getSimpleName();
	// We don't use namespaces
	private static final String ns = null;

	/**
	 * Set at construction, so if the file contains no time element, every cache is stamped with
	 * the moment the parser was created.
	 */
	private Date createdAt;
	private String description;
	private String url;
	private String urlname;
	private String type;
	private String sym;
	/**
	 * Latitude and longitude of 0 count as "no position" in readGpx and readKml.
	 */
	private double latitude;
	private double longitude;
	private double altitude;
	private String cachename;

	public ImportGpxFileParser() {
		createdAt = new Date();
	}

	/**
	 * The reader is closed in the finally block even when parsing throws. A root named "gpx" goes
	 * to readGpx; any other root goes to readKml, whose require throws unless the root is "kml".
	 */
	public ArrayList<Cache> parse(File in) throws XmlPullParserException,
			IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		FileReader reader = new FileReader(in);
		parser.setInput(reader);
		try {
			// Moves past the XML declaration and whitespace to the root start tag; it throws if
			// the first content is not a tag.
			parser.nextTag();
			String parserName = parser.getName();
			Log.d(TAG, "parser.getName=" + parserName);
			if (parserName.equals("gpx")) {
				return readGpx(parser);
			} else {
				return readKml(parser);
			}
		} finally {
			reader.close();
		}
	}

	private ArrayList<Cache> readKml(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		ArrayList<Cache> caches = new ArrayList<Cache>();
		parser.require(XmlPullParser.START_TAG, ns, "kml");
		// The loop runs to the end of the file: Document and Folder elements are entered, so the
		// placemarks inside them are read; every other child is fully consumed by a reader or skip.
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			// Text, comments and end tags are ignored here, including the end tags of Document and
			// Folder.
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("wpt") || name.equals("Placemark")) {
				Cache cache = name.equals("wpt") ? readWpt(parser) : readPlacemark(parser);
				// The six "Waypoint|..." types are extra points belonging to a cache rather than
				// caches, so they are dropped without a log.
				if (!(cache.getType().equals(
						"Waypoint|Parking Area")
						|| cache.getType().equals(
								"Waypoint|Stages of a Multicache")
						|| cache.getType().equals(
								"Waypoint|Reference Point")
						|| cache.getType()
								.equals("Waypoint|Trailhead")
						|| cache.getType()
								.equals("Waypoint|Final Location")
						|| cache.getType().equals(
								"Waypoint|Question to Answer"))) {
					// A latitude or longitude of exactly 0 is taken as missing, and the waypoint
					// is only logged.
					if ((cache.getLatitude() != 0)
							&& (cache.getLongitude() != 0)) {
						caches.add(cache);
					} else {
						Log.d(TAG, "Cachename=" + cache.getCachename()
								+ " does not have an position????");
					}

				}
			} else if (!name.equals("Document") && !name.equals("Folder")) {
				skip(parser);
			}
		}
		return caches;
	}

	private ArrayList<Cache> readGpx(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		ArrayList<Cache> caches = new ArrayList<Cache>();
		parser.require(XmlPullParser.START_TAG, ns, "gpx");
		// Stops at the first END_TAG at this level, which is </gpx>, because readWpt, readTime and
		// skip each consume their element up to its own end tag.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// Starts by looking for the wpt tag
			if (name.equals("wpt")) {
				// A top-level time read earlier becomes the default time for each following wpt
				// that has none.
				Cache cache = readWpt(parser);
				if (!(cache.getType().equals(
						"Waypoint|Parking Area")
						|| cache.getType().equals(
								"Waypoint|Stages of a Multicache")
						|| cache.getType().equals(
								"Waypoint|Reference Point")
						|| cache.getType()
								.equals("Waypoint|Trailhead")
						|| cache.getType()
								.equals("Waypoint|Final Location")
						|| cache.getType().equals(
								"Waypoint|Question to Answer"))) {
					if ((cache.getLatitude() != 0)
							&& (cache.getLongitude() != 0)) {
						caches.add(cache);
					} else {
						Log.d(TAG, "Cachename=" + cache.getCachename()
								+ " does not have an position????");
					}

				}
			} else if (name.equals("time")) {
				// Here we look for the time tag
				createdAt = readTime(parser);
			} else {
				// The whole element is consumed with its children, so a time nested inside one,
				// for example in metadata, is not read.
				skip(parser);
			}
		}
		return caches;
	}

	/**
	 * Requires a START_TAG and returns on its matching END_TAG by counting depth. Example: for
	 * <a><b/></a>, depth starts at 1, <b> makes it 2, </b> makes it 1, and </a> makes it 0.
	 */
	private void skip(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}

	/**
	 * If the element has no text, the previous createdAt is returned unchanged. Otherwise the text
	 * length picks the pattern; for example, "2013-05-01T12:00:00Z" has 20 characters and is
	 * parsed as UTC. The result is also stored in createdAt, which is how the time carries over.
	 */
	private Date readTime(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		if (parser.next() == XmlPullParser.TEXT) {
			String dateStr = parser.getText();
			// Moves onto the time element's end tag, so the caller's loop continues after it.
			parser.nextTag();
			Log.d(TAG, "dateStr=" + dateStr + " length=" + dateStr.length());
			try {

				// Times ending in 'Z' are read as UTC, the others in the device's default zone.
				if (dateStr.length() == 19) {
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ss",
							Locale.ENGLISH);
					createdAt = sdf.parse(dateStr);
				} else if (dateStr.length() == 20) {
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ss'Z'",
							Locale.ENGLISH);
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
					createdAt = sdf.parse(dateStr);
				} else if (dateStr.length() == 23) {
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ss.SSS",
							Locale.ENGLISH);
					createdAt = sdf.parse(dateStr);
				} else if (dateStr.length() == 24) {
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
							Locale.ENGLISH);
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
					createdAt = sdf.parse(dateStr);
				} else if (dateStr.length() == 28) {
					// Only the first three of the seven fraction digits, the milliseconds, are read.
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ss.SSS",
							Locale.ENGLISH);
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
					createdAt = sdf.parse(dateStr.substring(0, 23));
				} else {
					// Any other length, such as an offset form like "...T12:00:00+02:00" with 25
					// characters, falls back to the current time.
					createdAt = new Date();
				}
			} catch (ParseException e) {
                // Text of the right length that does not match its pattern also falls back to the
                // current time.
                createdAt = new Date();
                e.printStackTrace();
            }
		}
		return createdAt;
	}

	/**
	 * Reads one wpt element. Its own fields are reset first, so absent ones stay empty; a waypoint
	 * without a time keeps the previous time.
	 */
	private Cache readWpt(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		parser.require(XmlPullParser.START_TAG, ns, "wpt");
		// Latitude and longitude are attributes, so they must be read while the parser is still on
		// the wpt start tag, before next() moves on.
		readLatLon(parser);
		cachename = description = url = urlname = sym = type = null;
		altitude = 0;
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("time")) {
				createdAt = readTime(parser);
			} else if (name.equals("name")) {
				cachename = readText(parser);
			} else if (name.equals("desc")) {
				description = readText(parser);
			} else if (name.equals("url")) {
				url = readText(parser);
			} else if (name.equals("urlname")) {
				urlname = readText(parser);
			} else if (name.equals("sym")) {
				sym = readText(parser);
			} else if (name.equals("type")) {
				type = readText(parser);
			} else if (name.equals("ele")) {
				// Text in ele that is empty or not numeric throws NumberFormatException, which
				// propagates out of parse.
				altitude = Double.valueOf(readText(parser));
			} else if (name.equals("cmt")) {
				// cmt is read only to consume it.
				readText(parser);
			} else if (name.equals("groundspeak:cache")) {
				readGroundspeak(parser);
			} else if (name.equals("gsak:wptExtension")) {
				readGsakWptExtension(parser);
			} else {
				skip(parser);
			}

		}
		if (createdAt == null) {
			createdAt = new Date();
		}
		return new Cache(0, cachename, createdAt, latitude, longitude,
				altitude, 0, 0, 0, 1, description, url, urlname, sym, type,
				"GPX", 20, 0);
	}

	/**
	 * Reads one KML Placemark: its name, its description and the first "lon,lat[,alt]" of its
	 * coordinates. Like readWpt, it resets the fields first and keeps the previous time.
	 */
	private Cache readPlacemark(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		parser.require(XmlPullParser.START_TAG, ns, "Placemark");
		cachename = description = url = urlname = sym = type = null;
		// Reset so that a Placemark without coordinates yields 0, 0 and is filtered out by
		// readKml.
		latitude = longitude = altitude = 0;
		// Counts open tags as skip does, so the coordinates are found inside Point or any other
		// geometry element.
		int depth = 1;
		while (depth != 0) {
			int event = parser.next();
			if (event == XmlPullParser.END_TAG) {
				depth--;
			} else if (event != XmlPullParser.START_TAG) {
				continue;
			} else if (parser.getName().equals("name")) {
				cachename = readText(parser);
			} else if (parser.getName().equals("description")) {
				description = readText(parser);
			} else if (parser.getName().equals("coordinates")) {
				// Takes the first whitespace-separated tuple. For example, "12.5,55.7,3
				// 12.6,55.8,4" gives longitude 12.5, latitude 55.7 and altitude 3. A tuple with
				// fewer than two values makes c[1] throw.
				String[] c = readText(parser).trim().split("\\s+")[0].split(",");
				longitude = Double.valueOf(c[0]);
				latitude = Double.valueOf(c[1]);
				if (c.length > 2) {
					altitude = Double.valueOf(c[2]);
				}
			} else {
				// Any other child raises the depth, and its end tag lowers it again. The name,
				// description and coordinates branches do not, because readText has already
				// consumed their end tags.
				depth++;
			}
		}
		return new Cache(0, cachename, createdAt, latitude, longitude,
				altitude, 0, 0, 0, 1, description, url, urlname, sym, type,
				"GPX", 20, 0);
	}

	/**
	 * Reads a groundspeak:cache element; its type, logs, travelbugs and GSAK
	 * extension are consumed, all other children are skipped.
	 * 
	 * @throws XmlPullParserException
	 */
	private void readGroundspeak(XmlPullParser parser)
									throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "groundspeak:cache");
		// Ends at </groundspeak:cache>. The values read here are discarded, so this element does
		// not change the Cache being built.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("groundspeak:type")) {
				readText(parser);
			} else if (name.equals("groundspeak:logs")) {
				readGroundspeakLogs(parser);
			} else if (name.equals("groundspeak:travelbugs")) {
				readGroundspeakTravelbugs(parser);
			} else if (name.equals("gsak:wptExtension")) {
				readGsakWptExtensionInCache(parser);
			} else {
				skip(parser);
			}
		}

	}

	/**
	 * Only a child named exactly "groundspeak:logxxx" goes to readText; any other child is
	 * skipped. Either way nothing is stored.
	 */
	private void readGroundspeakLogs(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "groundspeak:logs");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("groundspeak:logxxx")) {
				readText(parser);
			} else {
				skip(parser);
			}
		}
	}

	/**
	 * Only a child named exactly "groundspeak:travelbugXXXX" goes to readText. Like the logs, the
	 * element is consumed without storing anything.
	 */
	private void readGroundspeakTravelbugs(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "groundspeak:travelbugs");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("groundspeak:travelbugXXXX")) {
				readText(parser);
			} else {
				skip(parser);
			}
		}

	}

	/**
	 * Handles a gsak:wptExtension that is a direct child of wpt. The FavPoints text is read and
	 * discarded.
	 */
	private void readGsakWptExtension(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "gsak:wptExtension");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("gsak:FavPoints")) {
				readText(parser);
			} else {
				skip(parser);
			}
		}

	}

	/**
	 * Same body as readGsakWptExtension, but reached from inside groundspeak:cache.
	 */
	private void readGsakWptExtensionInCache(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "gsak:wptExtension");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("gsak:FavPoints")) {
				readText(parser);
			} else {
				skip(parser);
			}
		}

	}

	private void readLatLon(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, "wpt");
		// If the lat or lon attribute is missing, getAttributeValue returns null and
		// Double.valueOf throws, so a wpt without coordinates makes parse fail.
		latitude = Double.valueOf(parser.getAttributeValue(null, "lat"))
				.doubleValue();
		longitude = Double.valueOf(parser.getAttributeValue(null, "lon"))
				.doubleValue();
	}

	// Extracts the text value of the current tag.
	private String readText(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		// Returns "" for an empty element. In that case the parser is left on the element's end
		// tag, which the caller's next() moves past.
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

	/**
	 * Opens a GET request with a 15-second connect timeout and a 10-second read timeout. It
	 * returns the response stream, which the caller must close.
	 */
	private InputStream downloadUrl(String urlString) throws IOException {
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setReadTimeout(10000 /* milliseconds */);
		conn.setConnectTimeout(15000 /* milliseconds */);
		conn.setRequestMethod("GET");
		conn.setDoInput(true);
		// Starts the query
		conn.connect();
		return conn.getInputStream();
	}

}
