/*
 * Shows a flat list of routes, each row with its type icon, name, color, length, time and its
 * checked, visible and favorite state. Clicking the check icon flips the route's checked state in
 * memory and reports it through onItemChecked. The visibility icon flips visibility in memory
 * only. Favorites are flipped and saved to the routes table. Details from the info icon, the popup
 * menu or showRoute go to onItemSelected. remove locks the routes list while it searches and
 * deletes.
 */
package sollerix.lib.maps.data.fragments;

import sollerix.lib.R;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.Routes;
import sollerix.lib.tracking.TrackingData;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

public class RoutesAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Routes routes;
	/**
	 * Filled with minutes and seconds by getTime.
	 */
	private String timeFormat;
	private OnItemSelectedInterface listener;
	private Context context;
	private String actionFavoritesAdd;
	private String actionFavoritesRemove;
	private String actionShowInfo;


	/**
	 * onItemSelected asks for a route's details, and onItemChecked reports a route whose checked
	 * state has just been flipped.
	 */
	public interface OnItemSelectedInterface{
		void onItemSelected(Route route, int position);
		void onItemChecked(Route route, int position);
	}

	private class Holder {
		long id;
		ImageView type;
		TextView name;
		TextView length;
		TextView time;
		ImageView checked;
		ImageView visible;
		ImageView favorite;
		ImageView menu;
		ImageView info;
		ImageView color;
	}

	public RoutesAdapter(Context context, Routes routes){
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.routes = routes;
		timeFormat = context.getString(R.string.label_ascent_time);
		actionFavoritesAdd = context.getString(R.string.action_favorites_add);
		actionFavoritesRemove = context.getString(R.string.action_favorites_remove);
		actionShowInfo = context.getString(R.string.action_info);
	}

	@Override
	public int getCount() {
		return routes.size();
	}
	@Override
	public Object getItem(int position) {
		return routes.get(position);
	}
	@Override
	public long getItemId(int position) {
		return routes.get(position).getId();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Route route = routes.get(position);
		Holder holder = null;
		// A recycled row is kept only when it carries a Holder for the same route id; otherwise a
		// new row is inflated.
		if(convertView != null) {
			holder = (Holder)convertView.getTag();
			if(holder == null || holder.id != route.getId()) convertView = null;
		}
		if(convertView == null || convertView.getTag() == null){
			convertView = inflater.inflate(R.layout.list_item_route_full, null);

			holder = new Holder();
			holder.id = route.getId();
			holder.type = (ImageView)convertView.findViewById(R.id.imgType);
			holder.name = (TextView)convertView.findViewById(R.id.txtName);
			holder.length = (TextView)convertView.findViewById(R.id.txtLength);
			holder.time = (TextView)convertView.findViewById(R.id.txtTime);
			holder.checked = (ImageView)convertView.findViewById(R.id.imgChecked);
			holder.visible = (ImageView)convertView.findViewById(R.id.imgView);
			holder.color = (ImageView)convertView.findViewById(R.id.imgColor);
			holder.favorite = (ImageView)convertView.findViewById(R.id.imgFavorite);
			holder.menu = (ImageView)convertView.findViewById(R.id.imgMenu);
			holder.info = (ImageView)convertView.findViewById(R.id.imgInfo);
		}
		holder.type.setBackgroundResource(route.getRouteType().getImageId());
		holder.name.setText(route.getName());
		holder.color.setBackgroundColor(route.getColor());
		holder.length.setText(TrackingData.getDistanceStringK(route.getLength()));
		holder.time.setText(getTime(route.getTime()));
		holder.checked.setImageResource(route.isChecked() ? R.drawable.ic_btn_check_on : R.drawable.ic_btn_check_off);
		// Click listeners capture this position, so they act on whichever route is at that index
		// when clicked.
		holder.checked.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toogleChecked(position);
			}
		});
		holder.visible.setImageResource(route.isVisible() ? R.drawable.ic_btn_show : R.drawable.ic_btn_hide);
		holder.visible.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toogleVisibility(position);
			}
		});
		holder.favorite.setImageResource(route.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);
		// Without imgMenu the info and favorite icons are clickable directly; otherwise one popup
		// menu carries both actions.
		if(holder.menu == null){
			holder.info.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDetails(route, position);
				}
			});
			holder.favorite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					invertFavorite(route);
				}
			});
		} else {
			holder.menu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PopupMenu popup = new PopupMenu(context, v);
					// The center entry is labelled with the info text and leads to showDetails.
					popup.getMenu().add(Menu.NONE, R.id.action_location_center, Menu.NONE, actionShowInfo);
					if (route.isFavorite()) {
						popup.getMenu().add(Menu.NONE, R.id.action_favorites_remove, Menu.NONE, actionFavoritesRemove);
					} else {
						popup.getMenu().add(Menu.NONE, R.id.action_favorites_add, Menu.NONE, actionFavoritesAdd);
					}
					popup.show();
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							int itemId = item.getItemId();
							// Both favorite entries flip the flag, since the menu only offers the
							// one that changes the current state.
							if (itemId == R.id.action_favorites_add) {
								invertFavorite(route);
							} else if (itemId == R.id.action_favorites_remove) {
								invertFavorite(route);
							} else if (itemId == R.id.action_location_center) {
								showDetails(route, position);
							}
							return true;
						}
					});
				}
			});
		}
		return convertView;
	}

	private void showDetails(Route route, int position) {
		if(listener == null) return;
		listener.onItemSelected(route, position);
	}

	/**
	 * Flips the flag before building the SQL so the new value is saved; unlike the track adapter,
	 * no listener is told.
	 */
	private void invertFavorite(final Route route){
		route.setFavorite(!route.isFavorite());
		SqlDatabase db = Database.openAdventuresWriteble();
		String v = "update routes set favorite = " + (route.isFavorite() ? "1" : "0");
		v += " where _id = " + route.getId();
		db.execSQL(v);
		db.close();
		super.notifyDataSetChanged();
	}

	/**
	 * The route is flipped before the listener sees it, so onItemChecked gets the new state; the
	 * refresh runs even with no listener.
	 */
	private void toogleChecked(int position){
		routes.get(position).invertChecked();
		if(listener != null){
			listener.onItemChecked(routes.get(position), position);
		}
		super.notifyDataSetChanged();
	}

	/**
	 * Changes only the in-memory route: nothing is written to the database and the listener is not
	 * called.
	 */
	public void toogleVisibility(int position){
		routes.get(position).invertVisibility();
		super.notifyDataSetChanged();
	}

	/**
	 * Minutes are not capped at 60, e.g. 3725 s gives 62 minutes and 5 seconds.
	 */
	private String getTime(long sec){
		int seconds = (int)(sec % 60);

		int minutes = (int)(sec / 60);

		return String.format(timeFormat, minutes, seconds);
	}

	public void remove(long id){
		// Holding the routes object as the lock keeps the search and the removal in one step for
		// other code that locks the same object.
		synchronized(routes){
			int ind = -1;
			for(int i=0; i<routes.size(); i++){
				Route t = routes.get(i);
				if(t.getId() == id){
					ind = i;
					break;
				}
			}
			// An unknown id leaves the list unchanged and skips the refresh; only the first match
			// is removed.
			if(ind < 0) return;
			routes.remove(ind);
			super.notifyDataSetChanged();
		}
	}

	public Routes getRoutes() {
		return routes;
	}

	public void setOnItemSelectedInterface(OnItemSelectedInterface listener) {
		this.listener = listener;
	}

	/**
	 * Sends the first route with the given id to onItemSelected. Unlike showDetails it has no null
	 * check, so a listener must be set before calling it.
	 */
	public void showRoute(long id){
		Routes rts = getRoutes(); if(rts == null) return;
		int count = rts.size();
		for(int i=0; i<count; i++){
			Route r = routes.get(i);
			if(r.getId() == id) {
				listener.onItemSelected(r, i);
				break;
			}
		}
	}
}
