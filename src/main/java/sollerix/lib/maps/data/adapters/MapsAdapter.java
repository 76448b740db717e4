/*
 * Backs the map selection list, building rows from a MapListItems with separators and showing each
 * map item's zoom range, size, info button and delete button. Construction starts a background
 * pass that validates each map size. After each item that pass refreshes the adapter on the main
 * thread. getView reuses a row only when its holder was built for the same item text and layout.
 */
package sollerix.lib.maps.data.adapters;

import sollerix.lib.R;
import sollerix.lib.activities.ActivitySelectMap;
import sollerix.lib.activities.DialogDeleteMap;
import sollerix.lib.maps.map.lib.MapItem;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.DialogHelper;
import sollerix.lib.utils.LocaleUtils;
import sollerix.lib.utils.ThemeColors;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MapsAdapter 
	extends BaseAdapter 
	{
	private final LayoutInflater inflater;
	private final NumberFormat format;
	private final int selectedColor;
	private final MapListItems list;
	private final String zoomString;
	ActivitySelectMap actvity;
	
	public MapsAdapter(ActivitySelectMap activity)
		{
		this.actvity = activity;
		inflater = LayoutInflater.from(activity);
		// Sizes always show two fraction digits in the app locale.
		format = NumberFormat.getInstance(LocaleUtils.getLocale());
		format.setMaximumFractionDigits(2);
		format.setMinimumFractionDigits(2);

		selectedColor = ThemeColors.getColor(activity, R.color.list_item_selected);
		list = new MapListItems(true);
		zoomString = actvity.getString(R.string.label_zooms_values);
		
		// Starts once the list is built, since the loader walks the same MapListItems instance.
		new MapSizeLoaderLoader(this, list).post();
		}
	
	@Override
	public int getCount() 
		{
		return list.size();
		}

	@Override
	public Object getItem(int position) 
		{				
		return list.get(position);		
		}

	@Override
	public long getItemId(int position) 
		{
		return position;
		}

	@Override
	public View getView(int position, View row, ViewGroup viewGroup) 
		{
		final MapListItem item = list.get(position);
		
		Holder holder = null;
		
		if (row != null)
			{
			holder = (Holder) row.getTag() ;
			// A recycled row is dropped when it was built for different text, so each row is
			// reused only for an item with the same name.
			if (!item.getText().equals(holder.id))
				row = null;
			}
		
		if (item.isSeparator())
			{
			// Separator rows inflate a LinearLayout root and map rows a RelativeLayout root, so
			// the class check forces re-inflation when the row kind differs.
			if (row == null || row.getClass() != LinearLayout.class)
				{
				row = inflater.inflate(R.layout.list_item_header, null);
				holder = new Holder();
				
				holder.id = item.getText();
				holder.txtName = (TextView) row.findViewById(R.id.txtName);
				row.setTag(holder);
				}
			}
		else
			{
			if (row == null || row.getClass() != RelativeLayout.class)
				{
				row = inflater.inflate(R.layout.list_item_map, null);
				holder = new Holder();

				holder.id = item.getText();
				holder.txtName = (TextView) row.findViewById(R.id.txtName);
				holder.txtSize = (TextView) row.findViewById(R.id.txtSize);
				holder.txtZooms = (TextView) row.findViewById(R.id.txtZooms);
				holder.imgAbout = (ImageView) row.findViewById(R.id.imgAbout);
				holder.imgDelete = (ImageView) row.findViewById(R.id.imgDelete);
				holder.frameSize = (LinearLayout) row.findViewById(R.id.frameSize);

				row.setTag(holder);
				}
			}

		holder.txtName.setText(item.getText());
		
		if (!item.isSeparator())
			{
			MapItem mapItem = item.getMapItem();
			
			if (mapItem != null)
				{
				holder.txtZooms.setText(String.format(zoomString, mapItem.getMinimumZoomLevel(), mapItem.getMaximumZoomLevel()));
				// A negative size leaves the size text untouched. Delete shows only when the size
				// is positive and the item supports deletion.
				long size = mapItem.size();
				
				if (size >= 0)
					holder.txtSize.setText(getSize(size));
					
				holder.imgDelete.setVisibility((size <= 0 || !mapItem.supportsDelete()) ? View.GONE : View.VISIBLE);
				}
			
			holder.imgAbout.setOnClickListener(new View.OnClickListener()
				{
				@Override
				public void onClick(View v)
					{
					showInfo(item.getMapItem());
					}
				});			
			
			holder.imgDelete.setOnClickListener(new View.OnClickListener()
				{
				@Override
				public void onClick(View v)
					{
					delete(item.getMapItem());
					}
				});
			
			// Highlights the row whose map id equals the map name stored in Preferences.
			if (item.getMapItem().getMapId().equals(Preferences.getMapName()))
				row.setBackgroundColor(selectedColor);
			}
		return row;
		}

	private void showInfo(MapItem item)
		{
		final View view = DialogHelper.setDialogTitle(inflater, item.getName());

		new AlertDialog.Builder(actvity)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setMessage("\n" + item.getDesrciption() + "\n")
			.setPositiveButton(R.string.label_ok, null)	
			.setCustomTitle(view)
			.show();		
		}
	
	/**
	 * After a deletion the adapter refreshes so the size and delete icon are rebuilt.
	 */
	private void delete(MapItem item)
		{
		DialogDeleteMap dialog = new DialogDeleteMap();
		dialog.setParams(item, new DialogDeleteMap.OnDeleteInterface()
			{
			@Override
			public void onDelete()
				{
				notifyDataSetChanged();
				}
			});
		dialog.show(actvity.getSupportFragmentManager(), "DeleteMap");
		}

	private static class Holder 
		{
		/**
		 * Holds the item text the row was inflated for, which getView compares to decide reuse.
		 */
		public String id;
		public TextView txtName;
		public TextView txtSize;
		public TextView txtZooms;
		public ImageView imgAbout;
		public ImageView imgDelete;
		public LinearLayout frameSize;
		}

	/**
	 * Reached through the loader's main-thread handler, so notifyDataSetChanged runs on the UI
	 * thread.
	 */
	public void onSize()
		{
		super.notifyDataSetChanged();
		}
	
	/**
	 * Divides by 1024 once per unit step. 1536 bytes gives 1.5, shown as "1.50 KB". 5242880 bytes
	 * gives 5120, which exceeds 1024, so it shows as "5.00 MB". Exactly 1048576 bytes stays at
	 * 1024 KB because the test is strict, and zero prints "0 KB".
	 */
	private String getSize(long size)
		{
		float dSize = ((float)size) / 1024;
		String dimension;
		
		if (dSize > 1024)
			{
			dimension = " MB";
			dSize /= 1024;
			}
		else
			dimension = " KB";
		
		if (dSize > 1024)
			{
			dimension = " GB";
			dSize /= 1024;
			}

		return (dSize == 0 ? "0": format.format(dSize)) + dimension;
		}
	
	/** Validates map sizes in the background and refreshes the adapter on the main thread. */
	private static class MapSizeLoaderLoader 
		implements Runnable
		{
		/**
		 * Static, so every message refreshes whichever adapter was constructed last.
		 */
		private static MapsAdapter adapter;
		private final MapListItems items;
		
		/**
		 * Bound to the main looper so handleMessage, and with it onSize, runs on the UI thread.
		 */
		private static final Handler handler  = new Handler(Looper.getMainLooper())
			{
			@Override
			public void handleMessage(Message message)
				{
				adapter.onSize();
				}			
			};
		
		MapSizeLoaderLoader(MapsAdapter adapter, MapListItems items)
			{
			MapSizeLoaderLoader.adapter = adapter;
			this.items = items;
			}
		
		private void post()
			{
			// A one-thread pool runs this task. Shutdown lets the queued task finish and then
			// releases the thread.
			ExecutorService executers = Executors.newFixedThreadPool(1);
			executers.execute(this);
			executers.shutdown();
			}
		
		@Override
		public void run()
			{
			for (MapListItem item : this.items)
				{
				if(item.isSeparator())
					continue;
				
				MapItem mapItem = item.getMapItem();
				
				if (mapItem == null)
					continue;
				
				mapItem.validateSize();
				// Sends one message per validated item, so the list refreshes after each size is
				// known; the handler ignores the message contents.
				handler.sendMessage(handler.obtainMessage(-1, null));	
				}
			}
		}
	}
