package dk.obtatia.geocacheplacer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen over res/xml/preferences.xml, stored in the default shared preferences.
 */
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
