/*
 * Runs the same expectations under a US and a German default locale, so output that switched to a
 * decimal comma under one of them would fail. Format 1 is decimal degrees with five places, 2 is
 * degrees and decimal minutes, 3 is degrees, minutes and seconds, and 4 is decimal degrees with
 * eight places.
 */
package dk.obtatia.geocacheplacer;

import static dk.obtatia.geocacheplacer.GPLibrary.formatCoordinates;
import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

/** Rule: GPLibrary.formatCoordinates, the text of every position the app shows or shares. */
public class FormatRulesTest {
	@Test
	public void ruleFormatCoordinatesAllFormatsHemispheresAndLocales() {
		Locale before = Locale.getDefault();
		try {
			for (Locale locale : new Locale[] { Locale.US, Locale.GERMANY }) {
				Locale.setDefault(locale);
				assertEquals("55.50000 12.25000", formatCoordinates(55.5, 12.25, 1));
				assertEquals("N 55° 30.000' E 012° 15.000'", formatCoordinates(55.5, 12.25, 2));
				assertEquals("N 55° 30' 00.000\" E 012° 15' 00.000\"", formatCoordinates(55.5, 12.25, 3));
				assertEquals("55.50000000 12.25000000", formatCoordinates(55.5, 12.25, 4));
				assertEquals("-33.85680 -151.21530", formatCoordinates(-33.8568, -151.2153, 1));
				assertEquals("S 33° 51.408' W 151° 12.918'", formatCoordinates(-33.8568, -151.2153, 2));
				assertEquals("S 33° 51' 24.480\" W 151° 12' 55.080\"", formatCoordinates(-33.8568, -151.2153, 3));
				assertEquals("-33.85680000 -151.21530000", formatCoordinates(-33.8568, -151.2153, 4));
				// A value between 0 and -1 still gets S and W, so the hemisphere comes from the
				// sign and not from the whole degrees. Longitude degrees are padded to three
				// digits; latitude degrees are not.
				assertEquals("S 0° 30.000' W 000° 15.000'", formatCoordinates(-0.5, -0.25, 2));
				// 0.15 × 60 gives 9 minutes, written zero-padded as 09 in this format.
				assertEquals("N 56° 09' 00.000\" E 010° 21' 00.000\"", formatCoordinates(56.15, 10.35, 3));
				// 55.9999999 is 55° 59.999994', which rounds to 60.000'. The expected text carries
				// that into the degrees instead.
				assertEquals("N 56° 00.000' E 013° 00.000'", formatCoordinates(55.9999999, 12.9999999, 2));
				assertEquals("S 33° 51.000' W 070° 39.000'", formatCoordinates(-33.85, -70.65, 2));
				// Whole minutes must come out whole: 51' 00.000" here, not 50' with a rounded-up
				// 60 seconds.
				assertEquals("S 33° 51' 00.000\" W 070° 39' 00.000\"", formatCoordinates(-33.85, -70.65, 3));
			}
		} finally {
			// The default locale is process-wide, so it is put back even when an assertion fails.
			Locale.setDefault(before);
		}
	}
}
