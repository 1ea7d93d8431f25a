package dk.obtatia.geocacheplacer;

import java.text.DecimalFormat;

public class GPLibrary {

	// Logging
	private static final String TAG = GeocachePlacerApplication.class
			.getSimpleName();

	// Format a coordinate as a String ready to be printed to a user
	public static String formatCoordinates(double lat, double lon, int format) {
		String output1;
		String output2;
		if (format == 1) {
			DecimalFormat dc = new DecimalFormat("#0.00000");
			output1 = dc.format(lat);
			output2 = dc.format(lon);
		} else if (format == 4) {
			DecimalFormat dc = new DecimalFormat("#0.00000000");
			output1 = dc.format(lat);
			output2 = dc.format(lon);
		} else {
			// Rounding to the printed thousandths of minutes (format 2) or seconds (format 3)
			// before splitting carries whole minutes and seconds into the next minute and degree.
			// Example: 56.15 (56.1499999... as a double) gives 09' 00.000", not 08' 60.000".
			// The % keeps the sign of lat, so for negative values minutes come out negative and
			// are negated when printed. Example: -55.5 gives deg -55 and mins -30.0.
			double unit = (format == 2) ? 60 : 3600;
			double total1 = Math.rint(lat * unit * 1000) / 1000;
			double mins1 = (total1 % unit) * 60 / unit;
			int deg1 = (int) (total1 / unit);

			double total2 = Math.rint(lon * unit * 1000) / 1000;
			double mins2 = (total2 % unit) * 60 / unit;
			int deg2 = (int) (total2 / unit);

			DecimalFormat dd = new DecimalFormat("000");
			DecimalFormat dm = new DecimalFormat("00.000");
			if (format == 2) {
				if (lat < 0) {
					output1 = "S " + (-deg1) + "\u00B0 " + dm.format(-mins1)
							+ "'";
				} else {
					output1 = "N " + deg1 + "\u00B0 " + dm.format(mins1) + "'";
				}
				if (lon < 0) {
					output2 = "W " + dd.format(-deg2) + "\u00B0 "
							+ dm.format(-mins2) + "'";
				} else {
					output2 = "E " + dd.format(deg2) + "\u00B0 "
							+ dm.format(mins2) + "'";
				}
			} else {
				// Seconds come from the fractional minutes. Example: 12.3456 gives 20.736 minutes,
				// so 20' and 44.160".
				double secs1 = (mins1 % 1) * 60;
				int min1 = (int) mins1;

				double secs2 = (mins2 % 1) * 60;
				int min2 = (int) mins2;

				DecimalFormat dmm = new DecimalFormat("00");
				DecimalFormat ds = new DecimalFormat("00.000");
				if (lat < 0) {
					output1 = "S " + (-deg1) + "\u00B0 " + dmm.format(-min1)
							+ "\' " + ds.format(-secs1) + "\"";
				} else {
					output1 = "N " + deg1 + "\u00B0 " + dmm.format(min1)
							+ "\' " + ds.format(secs1) + "\"";
				}
				if (lon < 0) {
					output2 = "W " + dd.format(-deg2) + "\u00B0 "
							+ dmm.format(-min2) + "\' " + ds.format(-secs2)
							+ "\"";
				} else {
					output2 = "E " + dd.format(deg2) + "\u00B0 "
							+ dmm.format(min2) + "\' " + ds.format(secs2) + "\"";
				}
			}
		}
		// Replacing commas gives a dot decimal separator in locales where DecimalFormat writes a
		// comma.
		return (output1 + " " + output2).replace(",", ".");
	}

	/**
	 * Any hemisphere other than "W" or "S", null included, is taken as positive.
	 */
	public double DMSToDecimal(String sHemisphereOUMeridien, double sDegres,
			double sMinutes, double sSecondes) {
		double vSigneRetour = 1.0;
		if ("W".equals(sHemisphereOUMeridien) || "S".equals(sHemisphereOUMeridien)) {
			vSigneRetour = -1.0;
		}
		// Degrees and minutes are floored, so any fraction in them is dropped and only seconds
		// keep a fraction. Example: N 55, 30, 36 gives 55.51.
		double vValeurRetour = vSigneRetour
				* (Math.floor(sDegres) + Math.floor(sMinutes) / 60 + sSecondes / 3600);

		return vValeurRetour;
	}

}
