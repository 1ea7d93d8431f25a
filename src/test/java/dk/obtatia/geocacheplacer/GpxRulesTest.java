/*
 * Checks what ImportGpxFileParser keeps from GPX and KML text, and how Cache.getIcon picks a
 * drawable. parse() writes the text to a temporary file and parses that file, so the parser reads
 * a real File. wpt() fixes the longitude at 12.5, so only latitude, name and extra elements vary
 * between waypoints.
 */
package dk.obtatia.geocacheplacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

/** Rules of ImportGpxFileParser and Cache.getIcon. */
@RunWith(RobolectricTestRunner.class)
public class GpxRulesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	ArrayList<Cache> parse(String xml) throws Exception {
		File f = folder.newFile();
		FileWriter w = new FileWriter(f);
		w.write(xml);
		w.close();
		return new ImportGpxFileParser().parse(f);
	}

	static String wpt(String lat, String name, String more) {
		return "<wpt lat=\"" + lat + "\" lon=\"12.5\"><name>" + name + "</name>" + more + "</wpt>";
	}

	@Test
	public void ruleParserReadsWaypointsAndTimesLeavingOutChildAndNoPosition() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The zone is pinned because times without Z are read in the default zone; it is restored
		// in finally.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Copenhagen"));
		try {
			String t = "<time>2014-06-01T12:00:00";
			// P and S carry Waypoint| types and Z sits at latitude 0. All three are left out,
			// which the name string ABCDEFG checks.
			ArrayList<Cache> c = parse("<gpx>" + t + "Z</time>" + wpt("55.1", "A", "<desc>Big tree</desc><ele>12.5</ele><type>Geocache|Traditional Cache</type>")
					+ wpt("55.2", "B", t + "</time>") + wpt("55.3", "P", "<type>Waypoint|Parking Area</type>") + wpt("55.3", "S", "<type>Waypoint|Final Location</type>")
					+ wpt("0", "Z", "") + wpt("55.4", "C", t + ".500</time>") + wpt("55.5", "D", t + ".500Z</time>") + wpt("55.6", "E", t + ".0000000Z</time>")
					+ wpt("55.7", "F", "") + wpt("55.8", "G", "<time>2014-06-01</time>") + "</gpx>");
			String names = "";
			for (Cache cache : c)
				names += cache.getCachename();
			assertEquals("ABCDEFG", names);
			// Copenhagen is two hours ahead of UTC for this time, so a zoneless time lands 7200000
			// ms earlier. B is local, C is local plus 500 ms, D with Z is utc plus 500, and E's
			// seven fraction digits still give utc. F has no time of its own and takes the
			// document's time.
			long utc = 1401624000000L, local = utc - 7200000;
			long[] times = { utc, local, local + 500, utc + 500, utc, utc };
			for (int i = 0; i < times.length; i++)
				assertEquals(c.get(i).getCachename(), times[i], c.get(i).getCreatedAt().getTime());
			// A date without a time of day is not read, so G's creation time is the moment of
			// parsing, checked to within ten seconds.
			assertTrue(Math.abs(c.get(6).getCreatedAt().getTime() - System.currentTimeMillis()) < 10000);
			assertEquals("Big tree 12.5 Geocache|Traditional Cache GPX 55.1 12.5", c.get(0).getDescription() + " " + c.get(0).getAltitude() + " "
					+ c.get(0).getType() + " " + c.get(0).getSource() + " " + c.get(0).getLatitude() + " " + c.get(0).getLongitude());
			assertNull(c.get(1).getDescription());
			// A waypoint without type or elevation gets an empty type and altitude 0.0, while a
			// missing description stays null.
			assertEquals(" 0.0", c.get(1).getType() + " " + c.get(1).getAltitude());
		} finally {
			TimeZone.setDefault(zone);
		}
		// In KML a Placemark's coordinates are read as longitude, latitude, altitude despite the
		// surrounding spaces. The Document's own name does not become a place, wpt elements inside
		// kml are read too, and Z at latitude 0 is dropped.
		ArrayList<Cache> kml = parse("<kml><Document><name>D</name><Folder><Placemark><name>PM</name><description>Oak</description><Point><extrude>1</extrude>"
				+ "<coordinates> 12.25,55.5,7 </coordinates></Point></Placemark></Folder></Document>" + wpt("55.1", "K", "") + wpt("0", "Z", "") + "</kml>");
		Cache pm = kml.get(0);
		assertEquals("PM Oak 55.5 12.25 7.0 GPX", pm.getCachename() + " " + pm.getDescription() + " " + pm.getLatitude() + " " + pm.getLongitude() + " "
				+ pm.getAltitude() + " " + pm.getSource());
		assertEquals("K GPX", kml.get(1).getCachename() + " " + kml.get(1).getSource());
		assertEquals(2, kml.size());
		// A root other than gpx or kml is rejected with XmlPullParserException rather than
		// returning an empty list.
		try {
			parse("<osm>" + wpt("55.1", "O", "") + "</osm>");
			fail();
		} catch (XmlPullParserException e) {
		}
	}

	/**
	 * Builds a cache with only type and source set, the two values these icon cases vary.
	 */
	static int icon(String type, String source) {
		return new Cache(0, "x", null, 1, 1, 0, 0, 0, 0, 1, null, null, null, null, type, source, 0, 0).getIcon();
	}

	@Test
	public void ruleIconBySourceAndBothTypeSpellings() {
		// Each GPX type maps to its drawable with or without the Geocache| prefix. Waypoint,
		// unknown and null types fall back to map_pin.
		String[] types = { "Geocache|Multi-cache", "Multi-cache", "Geocache|Unknown Cache", "Unknown Cache", "Geocache|Mystery Cache", "Earthcache",
				"Geocache|Traditional Cache", "Waypoint|Parking Area", "Strange", null };
		int[] icons = { R.drawable.multi_cache, R.drawable.multi_cache, R.drawable.mystery_cache, R.drawable.mystery_cache, R.drawable.mystery_cache,
				R.drawable.earth_cache, R.drawable.traditional_cache, R.drawable.map_pin, R.drawable.map_pin, R.drawable.map_pin };
		for (int i = 0; i < types.length; i++) {
			assertEquals(types[i], icons[i], icon(types[i], "GPX"));
			// Any type with source GPS gets the launcher icon, and so does a null source below.
			assertEquals(R.drawable.ic_launcher, icon(types[i], "GPS"));
		}
		assertEquals(R.drawable.ic_launcher, icon("Geocache|Multi-cache", null));
	}
}
