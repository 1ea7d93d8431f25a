/*
 * Shows the application's shared cache list sorted by source and then by name. A tap returns the
 * tapped row's position to the caller as "cache_id" and closes the screen. The list is sorted in
 * place, so that position indexes app.caches in its new order.
 */
package dk.obtatia.geocacheplacer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Collections;
import java.util.Comparator;

public class ListCachesActivity extends Activity implements View.OnClickListener,
    AdapterView.OnItemClickListener {

	private static final String TAG = GeocachePlacerApplication.class.getSimpleName();
	private CachesArrayAdapter cachesAdapter;
	private ListView listCachesView;
	private GeocachePlacerApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_caches_activity);
		app = (GeocachePlacerApplication)getApplication();
		Comparator<Cache> ORDER_BY_SOURCE = new Comparator<Cache>() {
	        public int compare(Cache cache1, Cache cache2) {
	                return cache1.getSource().compareTo(cache2.getSource());
	        }
		};
		Comparator<Cache> ORDER_BY_CACHENAME= new Comparator<Cache>() {
	        public int compare(Cache cache1, Cache cache2) {
	                return cache1.getCachename().compareToIgnoreCase(cache2.getCachename());
	        }
		};
		// Collections.sort is stable, so sorting by name and then by source gives source order
		// with names ordered within each source. For example, (B,"x"), (A,"z") and (A,"y") become
		// (A,"y"), (A,"z"), (B,"x").
		Collections.sort(app.caches, ORDER_BY_CACHENAME);
		Collections.sort(app.caches, ORDER_BY_SOURCE);

		cachesAdapter = new CachesArrayAdapter(this, R.layout.list_caches_row,
		        app.caches);
		listCachesView = (ListView)findViewById(R.id.list_caches_listview);
		listCachesView.setAdapter(cachesAdapter);
		// This anonymous listener, not the activity's own onItemClick, handles taps on the list.
		listCachesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Bundle conData = new Bundle();
                // A list position in the sorted app.caches, not a stored cache id.
                conData.putInt("cache_id", position);
                Intent intent = new Intent();
                intent.putExtras(conData);
                setResult(RESULT_OK, intent);
                finish();
				
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Log.d(TAG, "ListCachesActivity - Clicked on:" + position
		        + " View:" + v);

	}

	@Override
	public void onClick(View v) {
		// Only logs the clicked view's id.
		Integer clickedButton = v.getId();
		Log.d(TAG, "ListCachesActivity - onClicked Button:"	+ clickedButton.toString());
	}
}
