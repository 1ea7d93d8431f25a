// Stand-in for the Google Maps Android API v2 map fragment (the renderer cannot run here): its
// view is a plain coloured map area; getMap() makes the GoogleMap on first call.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(0xffaad3df);
		getMap().view = view;
		return view;
	}

	public final GoogleMap getMap() {
		if (map == null)
			map = new GoogleMap();
		return map;
	}
}
