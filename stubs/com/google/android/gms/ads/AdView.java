// Stand-in for the Google Mobile Ads banner view (the ad service is not reached): a plain
// View usable from XML; loadAd shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		Log.d("AdView", "loadAd: no ad service here");
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
