/*
 * Shows a list of Cache objects as rows built from the list_caches_row layout. Each row shows an
 * icon, a name, a description when there is one, coordinates in the format chosen by the
 * coordFormat preference, the number of positions and the creation date. The delete button asks
 * for confirmation, then removes the cache from the shared list, refreshes the view and deletes
 * the matching database row by its id.
 */
package dk.obtatia.geocacheplacer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CachesArrayAdapter extends ArrayAdapter<Cache> {

	private static final String TAG = GeocachePlacerApplication.class
			.getSimpleName();
	private Context context;
	private GeocachePlacerApplication app;
	/**
	 * The list passed in is kept by reference and also handed to ArrayAdapter, so removals in the
	 * delete handler change the caller's list too.
	 */
	private final ArrayList<Cache> caches;

	public CachesArrayAdapter(Context context, int textViewResourceId,
			ArrayList<Cache> caches) {
		super(context, textViewResourceId, caches);
		this.context = context;
		this.caches = caches;
	}

	@Override
	public int getCount() {
		return caches.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// A recycled row is reused, and only a missing one is inflated. Every field below is
		// therefore rebound on each call.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.list_caches_row, null);
		}
		ImageView iconView = (ImageView) rowView
				.findViewById(R.id.icon_in_listview_activity);
		TextView textViewValueCachename = (TextView) rowView
				.findViewById(R.id.text_value_cachename);
		TextView textViewValueCacheDescription = (TextView) rowView
				.findViewById(R.id.text_value_cache_description);
		TextView textViewValueAverage = (TextView) rowView
				.findViewById(R.id.text_value_average);
		TextView textViewValueNumberOfPositions = (TextView) rowView
				.findViewById(R.id.text_value_no_of_positions);
		TextView textViewCreatedAt = (TextView) rowView
				.findViewById(R.id.text_value_cache_created_at);
		app = (GeocachePlacerApplication) context.getApplicationContext();
		// The preference is stored as a string, default "2", and parsed with Integer.valueOf,
		// which throws on a non-numeric value.
		final int coordFormat = Integer.valueOf(app.prefs.getString("coordFormat",
				"2"));
		iconView.setImageDrawable(context.getResources().getDrawable(caches.get(position)
				.getIcon()));
		textViewValueCachename.setText(caches.get(position).getCachename());
		// The else branch sets the view visible again, because a recycled row may have been hidden
		// for an earlier cache.
		if (caches.get(position).getDescription() == null) {
			textViewValueCacheDescription.setVisibility(View.GONE);
		} else {
			textViewValueCacheDescription.setVisibility(View.VISIBLE);
			textViewValueCacheDescription.setText(caches.get(position).getDescription());
		}
		textViewValueAverage.setText(GPLibrary.formatCoordinates(
				caches.get(position).getLatitude(),
				caches.get(position).getLongitude(),
				coordFormat));
		textViewValueNumberOfPositions.setText(String.valueOf(caches.get(position)
				.getNumberOfPositions()));
	    // Uses Date.toString, and a null date would show the text "null".
	    textViewCreatedAt.setText(String.valueOf(caches.get(position).getCreatedAt()));

		ImageButton buttonDelete = (ImageButton) rowView.findViewById(R.id.button_delete);
		// The tag records the row's list position at bind time. The click handler reads it back,
		// because one button may be rebound to another position later.
		buttonDelete.setTag(Integer.valueOf(position));
		buttonDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final int i = (Integer) v.getTag();
				// i indexes the in-memory list and row is the database _id. Both are captured
				// before the dialog opens.
				final int row = caches.get(i).getId();
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(app
					.getString(R.string.text_do_you_want_to_delete_the_cache));
				builder.setCancelable(true);
				builder.setPositiveButton(context.getString(R.string.text_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The cache leaves the list first and the view refreshes. The row
								// is then deleted through a fresh CacheDatabase, which is closed
								// right away.
								caches.remove(i);
								notifyDataSetChanged();
								CacheDatabase cacheData = new CacheDatabase(context);
								cacheData.deleteRow(row);
								cacheData.close();
								dialog.cancel();
							}
						});
				builder.setNegativeButton(context.getString(R.string.text_no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// "No" only dismisses the dialog, and both the list and the
								// database stay unchanged.
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		return rowView;
	}
}
