/*
 * Lists the maps from MapsAdapter and returns the id of the tapped one to the calling screen with
 * RESULT_OK.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.maps.data.adapters.MapListItem;
import sollerix.lib.maps.data.adapters.MapsAdapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Map source chooser. The list shows every map grouped by provider (with size, zooms, info and
 * delete); a tap returns the map id as extra "MAP_SOURCE".
 */
public class ActivitySelectMap extends BaseActivity {

	public static final String ARGS_MAP_SOURCE = "MAP_SOURCE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_data);

		setTitle(R.string.app_name);
		setSubtitle(R.string.menu_map_source);
		setHomeButtonEnabled(true);

		// The adapter is built synchronously just below, so the wait frame is hidden at once and
		// the list made visible.
		findViewById(R.id.frameWait).setVisibility(View.GONE);
		final ListView list = (ListView) findViewById(R.id.list);
		list.setVisibility(View.VISIBLE);
		list.setAdapter(new MapsAdapter(this));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MapListItem item = (MapListItem) parent.getItemAtPosition(position);
				// Separator rows and rows without a map carry no id; tapping them leaves the
				// screen open.
				if (item.isSeparator() || item.getMapItem() == null)
					return;
				Intent result = new Intent();
				// The caller reads the id under ARGS_MAP_SOURCE.
				result.putExtra(ARGS_MAP_SOURCE, item.getMapItem().getMapId());
				closeForm(Activity.RESULT_OK, result);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up closes through closeForm without putting a map id.
		if (item.getItemId() == android.R.id.home)
			return closeForm();
		return super.onOptionsItemSelected(item);
	}
}
