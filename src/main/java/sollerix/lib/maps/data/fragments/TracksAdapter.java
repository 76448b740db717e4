/*
 * Binds a list of tracks to list rows in a full or a simple layout, and turns row taps into
 * updates of the adventures database and calls to a registered TrackAction listener. The
 * constructor reads the labels and the number format once. getView reuses a row only when its
 * holder belongs to the same track id, then fills the icon, name, distance and duration. In the
 * full layout it also fills the visibility, check, favourite, colour and menu controls. Bulk
 * selection and favourite toggling write each affected track's flag with one SQL update per track
 * and then ask the list to redraw, while check and visibility taps go only to the listener and are
 * dropped while no listener is set.
 */
package sollerix.lib.maps.data.fragments;

import sollerix.lib.Debug;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.Tracks;
import sollerix.lib.utils.LocaleUtils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.text.NumberFormat;

public class TracksAdapter extends BaseAdapter {
    private final Context context;
    private final Resources resources;
    private final String packageName;

	private final Tracks tracks;
	
	private final LayoutInflater inflater;
	private final String distanceFormat;
	/**
	 * getAscentTime fills this with hours, minutes and seconds, in that order.
	 */
	private final String ascentFormat;
	/**
	 * Locale number format with no fraction digits, used for the distance and the debug id; for
	 * example, 1234.6 prints as 1,235 in an English locale.
	 */
	private final NumberFormat format;
	private final String actionFavoritesAdd;
	private final String actionFavoritesRemove;
	private final String actionGotoMap;

	/**
	 * When true, the simple layout is used and the holder's full-layout views stay null; every use
	 * of them below sits behind a check on this flag.
	 */
	private final boolean simple;
	private final int layoutId;
	
	/**
	 * Callbacks raised from row taps: onItemSelected comes from the info button or the menu's
	 * go-to-map entry, and the others follow a toggle.
	 */
	public interface TrackAction {
		
		void onItemSelected(Track track, int position);
		void onCheckChange(Track track);
		void onVisibilityChange(Track track);
		void onFavouriteChange(Track track);
	}
	
	/**
	 * Null until setOnTrackAction is called; while null, detail, check and visibility taps do
	 * nothing, but favourite toggles are still saved.
	 */
	private TrackAction listener;

	public TracksAdapter(Context context, Tracks tracks) {
		this(context, tracks, false);
	}

	public TracksAdapter(Context context, Tracks tracks, boolean simple) {
		this.context = context;
        resources = context.getResources();
        packageName = context.getPackageName();
		inflater = LayoutInflater.from(context);
		distanceFormat = context.getString(R.string.label_length);
		ascentFormat = context.getString(R.string.label_duration_time);
		format = NumberFormat.getInstance(LocaleUtils.getLocale());
		format.setMinimumFractionDigits(0);
		format.setMaximumFractionDigits(0);
		actionFavoritesAdd = context.getString(R.string.action_favorites_add);
		actionFavoritesRemove = context.getString(R.string.action_favorites_remove);
		actionGotoMap = context.getString(R.string.menu_goto_adventure);

		this.tracks = tracks;
		this.simple = simple;
		layoutId = simple ? R.layout.list_item_track_simple : R.layout.list_item_track;
	}

	/**
	 * Checks exactly the tracks with this colour and unchecks all others, writing every track's
	 * flag through one writable connection that is closed before the redraw.
	 */
	public void selectByColor(int color) {
		SqlDatabase db = Database.openAdventuresWriteble();
		for (Track track : tracks) {
			track.setChecked(track.getColor() == color);
			checkTrack(db, track);
		}
		db.close();
		super.notifyDataSetChanged();
	}

	/**
	 * Same pass as selectByColor, but matches on activity type.
	 */
	public void selectByActivity(int type) {
		SqlDatabase db = Database.openAdventuresWriteble();
		for (Track track : tracks) {
			track.setChecked(track.getActivityType() == type);
			checkTrack(db, track);
		}
		db.close();
		super.notifyDataSetChanged();
	}

	/**
	 * Same pass as selectByColor, but matches on track type.
	 */
	public void selectByCategory(int type) {
		SqlDatabase db = Database.openAdventuresWriteble();
		for (Track track : tracks) {
			track.setChecked(track.getTrackType() == type);
			checkTrack(db, track);
		}
		db.close();
		super.notifyDataSetChanged();
	}
	
	/**
	 * The caller opens and closes db; this writes 1 or 0 for the track's in-memory checked flag to
	 * the row with the track's id.
	 */
	private void checkTrack(SqlDatabase db, Track track) {
		String sql = "update tracks set checked = " + (track.isChecked() ? "1" : "0") + " where _id = " + track.getId();
		db.execSQL(sql);
		
	}
	
	/**
	 * Returns the backing list itself, so any edit made through it is not shown until the adapter
	 * is notified.
	 */
	public Tracks getTracks() {
		return tracks;
	}
	
	/**
	 * Linear search for the first track with this id; an unknown id leaves the list and the view
	 * untouched, and only the in-memory list shrinks, since no database row is removed here.
	 */
	public void remove(long trackId) {
		int index = -1;
		for (int i = 0; i < tracks.size(); i++) {
			Track track = tracks.get(i);
			if (track.getId() == trackId) {
				index = i;
				break;
			}
		}
		if (index < 0) {
			return;
		}
		tracks.remove(index);
		super.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return tracks.size();
	}

	public Track getTrack(int position) {
		return tracks.get(position);
	}
	
	@Override
	public Object getItem(int position) {
		return tracks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the track's database id, which remove() and the holder check also rely on.
		return tracks.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Track track = tracks.get(position);
		Holder holder = null;
		// A recycled row is kept only if its holder was built for this same track id; otherwise a
		// fresh row is inflated, so the holder's views and id match the track being shown.
		if (convertView != null) {
			holder = (Holder) convertView.getTag();
			if (holder.id != track.getId()) {
				convertView = null;
				holder = null;
			}
		}
		if (convertView == null) {
			convertView = inflater.inflate(layoutId, null);
			holder = new Holder();
			holder.imgType = (ImageView) convertView.findViewById(R.id.imgType);
			holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
			holder.txtLength = (TextView) convertView.findViewById(R.id.txtLength);
			holder.imgAscent = (ImageView) convertView.findViewById(R.id.imgTime);
			holder.txtAscent = (TextView) convertView.findViewById(R.id.txtAscent);
			holder.info = (ImageView) convertView.findViewById(R.id.imgInfo);
			// Only the full layout has these views, so in simple mode they are never looked up.
			if (!simple) {
				holder.imgChecked = (ImageView) convertView.findViewById(R.id.imgChecked);
				holder.imgColor = (ImageView) convertView.findViewById(R.id.imgColor);
				holder.favorite = (ImageView) convertView.findViewById(R.id.imgFavorite);
				holder.menu = (ImageView) convertView.findViewById(R.id.imgMenu);
				holder.imgView = (ImageView) convertView.findViewById(R.id.imgView);
				// txtId is looked up only in debug-id mode, which matches where it is used further
				// down.
				if (Debug.ids()) {
					holder.txtId = (TextView) convertView.findViewById(R.id.txtId);
				}
			}
			holder.id = track.getId();
			convertView.setTag(holder);
		}

		// The icon falls back from adventure type to activity type when the former is 0, and
		// difficulty 0 is drawn as 1; for example, adventure 0, activity 3 and difficulty 0 draw
		// type 3 at level 1.
		int type = track.getAdventureType();
		if (type == 0) {
			type = track.getActivityType();
		}
		int diff = track.getTypeDifficulty();
		if (diff == 0) {
			diff = 1;
		}
		Bitmap d = SvgBitmap.createAdventureAndroidBitmap(type, diff); 
		holder.imgType.setImageBitmap(d);
		holder.txtName.setText(track.getName());
		holder.txtLength.setText(String.format(distanceFormat, format.format(track.getDistance())));
		long time = track.getDuration();
		// A zero duration hides the clock icon and its text rather than showing a zero time.
		if (time == 0) {
			holder.imgAscent.setVisibility(View.GONE);
			holder.txtAscent.setVisibility(View.GONE);
		} else {
			holder.txtAscent.setText(getAscentTime(time));
		}
		// Simple rows offer only the info button, which forwards the track and its position to the
		// listener.
		if (simple) {
			holder.info.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showDetails(track, position);
				}
			});
		} else {
			if (track.isVisible()) {
				holder.imgView.setImageResource(R.drawable.ic_btn_show);
			} else {
				holder.imgView.setImageResource(R.drawable.ic_btn_hide);
			}
			holder.imgView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					visibilityChange(track);
				}
			});

			if (track.isChecked()) {
				holder.imgChecked.setImageResource(R.drawable.ic_btn_check_on);
			} else {
				holder.imgChecked.setImageResource(R.drawable.ic_btn_check_off);
			}
			holder.imgChecked.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					checkedChanged(track);
				}
			});

			if (track.isFavorite()) {
				holder.favorite.setImageResource(R.drawable.ic_favorite_on_big);
			} else {
				holder.favorite.setImageResource(R.drawable.ic_favorite_off_big);
			}
			// Solid tracks show their own colour; any other style shows the colour-ramp drawable.
			if (track.getColorStyle() == Shared.TrackColor.Solid) {
				holder.imgColor.setBackgroundColor(track.getColor());
			} else {
				holder.imgColor.setBackgroundResource(R.drawable.color_ramp);
			}
			// Layouts without a menu button get direct info and favourite buttons. With a menu
			// button, both actions move into a popup built on each tap, so its favourite entry
			// reflects the track's current flag.
			if (holder.menu == null) {
				holder.info.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showDetails(track, position);
					}
				});
				holder.favorite.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						invertFavorite(track);
					}
				});
			} else {
				holder.menu.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						PopupMenu popup = new PopupMenu(context, v);
						popup.getMenu().add(0, R.id.action_location_center, 0, actionGotoMap);
						if (track.isFavorite()) {
							popup.getMenu().add(0, R.id.action_favorites_remove, 0, actionFavoritesRemove);
						} else {
							popup.getMenu().add(0, R.id.action_favorites_add, 0, actionFavoritesAdd);
						}
						popup.show();
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(final MenuItem item) {
								int id = item.getItemId();
								// Add and remove both toggle, because the popup offered only the
								// entry that is the opposite of the current state.
								if (id == R.id.action_favorites_add) {
									invertFavorite(track);
								} else if (id == R.id.action_favorites_remove) {
									invertFavorite(track);
								} else if (id == R.id.action_location_center) {
									showDetails(track, position);
								}
								return true;
							}
						});
					}
				});
			}
			if (Debug.ids()) {
				holder.txtId.setText(format.format(track.getId()));
			}
		}
		return convertView;
	}

	/**
	 * Does nothing without a listener; otherwise it reports the track and the position captured
	 * when the row was bound.
	 */
	private void showDetails(Track track, int position) {
		if (listener == null) {
			return;
		}
		listener.onItemSelected(track, position);
	}

	/**
	 * Flips the flag in memory first and then stores that new value through its own connection, so
	 * the database and the Track agree before the listener is told.
	 */
	private void invertFavorite(Track track) {
		track.setFavorite(!track.isFavorite());
		SqlDatabase db = Database.openAdventuresWriteble();
		String sql = "update tracks set favorite = " + (track.isFavorite() ? "1" : "0") + " where _id = " + track.getId();
		db.execSQL(sql);
		db.close();
		if (listener != null) {
			listener.onFavouriteChange(track);
		}
		super.notifyDataSetChanged();
	}
	
	/**
	 * Passes the tap on without changing the track or the database; the listener decides the new
	 * state, and the list then redraws.
	 */
	private void checkedChanged(Track track) {
		if (listener == null) {
			return;
		}
		listener.onCheckChange(track);
		super.notifyDataSetChanged();
	}
	
	private void visibilityChange(Track track) {
		if (listener == null) {
			return;
		}
		listener.onVisibilityChange(track);
		super.notifyDataSetChanged();
	}
	
	public void setOnTrackAction(TrackAction listener) {
		this.listener = listener;
	}
	
	/**
	 * Splits the value in steps of 60; for example, 3725 gives secs 5, then 62 gives min 2, then
	 * hour 1, which is formatted as 1, 2, 5.
	 */
	private String getAscentTime(long time) {
		int secs = (int) (time % 60);
		time /= 60;
		int min = (int) (time % 60);
		time /= 60;
		int hour = (int) (time);

		return String.format(ascentFormat, hour, min, secs);
	}
	
	/**
	 * Per-row view cache stored as the row's tag; id ties it to one track so that getView can
	 * refuse to reuse it for another track.
	 */
	private class Holder {
		public long id;
		public ImageView imgType;
		public TextView txtName;
		public TextView txtLength;
		public TextView txtAscent;
		public ImageView imgAscent;
		public ImageView favorite;
		public ImageView menu;
		public ImageView imgChecked;
		public ImageView imgColor;
		public ImageView imgView;
		public ImageView info;
		public TextView txtId;
	}
}
