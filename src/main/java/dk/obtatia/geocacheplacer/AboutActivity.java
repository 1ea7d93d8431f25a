/*
 * Shows the about screen by inflating the about layout when the activity is created.
 */
package dk.obtatia.geocacheplacer;

import android.app.Activity;
import android.os.Bundle;

/**
 * A plain about screen.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
