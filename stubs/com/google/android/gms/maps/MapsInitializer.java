// Stand-in for the Google Maps Android API v2 MapsInitializer: nothing to initialise here.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

	public static void initialize(Context context) {
	}
}
