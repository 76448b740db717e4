/*
 * Shows projects as the groups of an expandable list and their tracks as the children, keeping
 * only projects that have at least one track. The selectBy methods check every track that matches
 * a color, activity type or track category and uncheck the rest. They write each checked flag to
 * the tracks table through one writable adventures database per call, then refresh the list once.
 * Each child row shows a track's icon, length, duration, color and its visible, checked and
 * favorite state. Its clicks go to the TrackAction listener given to setOnTrackAction. Favorites
 * are also written to the database here, but with no listener the check, visibility and details
 * clicks do nothing.
 */
package sollerix.lib.maps.data.fragments;

import sollerix.lib.Debug;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.signs.Project;
import sollerix.lib.signs.Projects;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.Tracks;
import sollerix.lib.utils.LocaleUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.text.NumberFormat;

public class ProjectTracksAdapter extends BaseExpandableListAdapter {

	private LayoutInflater inflater;
	private Projects projects;
	/**
	 * Filled by String.format with the track distance, already rendered by format with no fraction
	 * digits.
	 */
	private String distanceFormat;
	/**
	 * Filled with three integers (hours, minutes, seconds) by getAscentTime.
	 */
	private String ascentFormat;
    /**
     * Locale-aware formatter limited to zero fraction digits, so distances and debug ids show as
     * whole numbers with the locale's grouping.
     */
    private NumberFormat format;
    private Context context;
    /**
     * May stay null; showDetails, checkedChanged and visibilityChange then return at once.
     */
    private TracksAdapter.TrackAction listener;
    private String actionGotoMap;
    private String actionFavoritesAdd;
    private String actionFavoritesRemove;

	/**
	 * Cached views of a group row, stored as the row's tag so getGroupView can decide whether a
	 * recycled row may be reused.
	 */
	private class Holder {
		public long id;
		public TextView txtName;
		public ImageView imgExpand;
	}
	/**
	 * Cached views of a track row; id holds the track id the row was built for, and txtId is only
	 * looked up when Debug.ids() is true.
	 */
	private class ChildHolder {
        public long id;
        public ImageView imgType;
        public TextView txtName;
        public TextView txtLength;
        public ImageView imgAscent;
        public TextView txtAscent;
        public ImageView info;
        public ImageView imgChecked;
        public ImageView favorite;
        public ImageView menu;
		public ImageView imgColor;
		public ImageView imgView;
		public TextView txtId;
    }

	public ProjectTracksAdapter(Context context, Projects projects) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		distanceFormat = context.getString(R.string.label_length);
		ascentFormat = context.getString(R.string.label_duration_time);
		format = NumberFormat.getInstance(LocaleUtils.getLocale());
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(0);
        actionFavoritesAdd = context.getString(R.string.action_favorites_add);
        actionFavoritesRemove = context.getString(R.string.action_favorites_remove);
        actionGotoMap = context.getString(R.string.menu_goto_adventure);

        // Builds a separate list so projects without tracks never become groups; the groups added
        // are the caller's Project objects.
        this.projects = Projects.empty();
        for(Project group : projects){
            if(group.getTracks().size() > 0){
                this.projects.add(group);
            }
        }
	}

	/**
	 * Exclusive selection: each track in every group ends up checked exactly when its color equals
	 * the argument, and every new state is written before the single refresh.
	 */
	public void selectByColor(int color){
		SqlDatabase db = Database.openAdventuresWriteble();
		for(Project group : projects){
			for (Track track : group.getTracks()){
				track.setChecked(track.getColor() == color);
                checkTrack(db, track);
			}
		}
		// One connection serves all the updates in the loop and is closed only after the last one.
		db.close();
		super.notifyDataSetChanged();
	}

	public void selectByActivity(int type){
		SqlDatabase db = Database.openAdventuresWriteble();
		for(Project group : projects){
			for (Track track : group.getTracks()){
				track.setChecked(track.getActivityType() == type);
                checkTrack(db, track);
			}
		}
		db.close();
		super.notifyDataSetChanged();
	}

	public void selectByCategory(int type){
		SqlDatabase db = Database.openAdventuresWriteble();
		for(Project group : projects){
			for (Track track : group.getTracks()){
				track.setChecked(track.getTrackType() == type);
                checkTrack(db, track);
			}
		}
		db.close();
		super.notifyDataSetChanged();
	}

    /**
     * Stores the in-memory checked flag as 1 or 0 on the tracks row with the same _id, e.g. a
     * checked track with id 42 gives "update tracks set checked = 1 where _id = 42".
     */
    private void checkTrack(SqlDatabase db, Track track){
        String v = "update tracks set checked = " + (track.isChecked() ? "1" : "0");
        v += " where _id = " + track.getId();
        db.execSQL(v);
    }

	public Projects getProjects(){
		return projects;
	}

	/**
	 * The break leaves only the inner loop, so every group is searched and a later match replaces
	 * an earlier one. An unknown id changes nothing and skips the refresh. A group left without
	 * tracks stays in the list with zero children.
	 */
	public void remove(long id){
		int pos = -1;
		Project group = null;
		for(Project g : projects){
			Tracks ts = g.getTracks();
			for(int i=0; i<ts.size(); i++){
				Track t = ts.get(i);
				if(t.getId() == id){
					pos = i;
					group = g;
					break;
				}
			}
		}
		if(pos < 0) return;
		group.getTracks().remove(pos);
		super.notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return projects.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return projects.get(groupPosition).getTracks().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return projects.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return projects.get(groupPosition).getTracks().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return projects.get(groupPosition).getId();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		Project group = projects.get(groupPosition);
		return group.getTracks().get(childPosition).getId();
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// A recycled row is dropped when its holder's id differs from the project id, and a new
		// header row is inflated in its place.
		Project project = projects.get(groupPosition);
		Holder h = null;
		if(convertView != null) {
			h = (Holder)convertView.getTag();
			if(h.id != project.getId()) convertView = null;
		}

		if(convertView == null){
			convertView = inflater.inflate(R.layout.list_item_header_track, null);
			h = new Holder();
			h.id = groupPosition;
			h.txtName = (TextView)convertView.findViewById(R.id.txtName);
			h.imgExpand = (ImageView)convertView.findViewById(R.id.imgExpand);
			convertView.setTag(h);
		}
		h.txtName.setText(project.getName());
		// The expand arrow follows the expanded state the list passes in on every bind.
		h.imgExpand.setImageResource(isExpanded ? R.drawable.ic_list_expand_on : R.drawable.ic_list_expand_off);
		return convertView;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, 
			boolean isLastChild, View convertView, ViewGroup parent) {
        final Project group = projects.get(groupPosition);
        final Track track = group.getTracks().get(childPosition);
        ChildHolder holder = null;
		// Rows are reused only for the same track, because the holder id is compared with the
		// track id.
		if(convertView != null) {
			holder = (ChildHolder)convertView.getTag();
			if(holder.id != track.getId()) convertView = null;
		}

		if(convertView == null){
			convertView = inflater.inflate(R.layout.list_item_track, null);

            holder = new ChildHolder();
			holder.imgType = (ImageView)convertView.findViewById(R.id.imgType);
			holder.txtName = (TextView)convertView.findViewById(R.id.txtName);
			holder.txtLength = (TextView)convertView.findViewById(R.id.txtLength);
			holder.imgAscent = (ImageView)convertView.findViewById(R.id.imgTime);
			holder.txtAscent = (TextView)convertView.findViewById(R.id.txtAscent);
            holder.info = (ImageView)convertView.findViewById(R.id.imgInfo);
			holder.imgChecked = (ImageView)convertView.findViewById(R.id.imgChecked);
			holder.imgColor = (ImageView)convertView.findViewById(R.id.imgColor);
            holder.favorite = (ImageView)convertView.findViewById(R.id.imgFavorite);
            holder.menu = (ImageView)convertView.findViewById(R.id.imgMenu);
			holder.imgView = (ImageView)convertView.findViewById(R.id.imgView);
			if(Debug.ids()) holder.txtId = (TextView)convertView.findViewById(R.id.txtId);
			holder.id = track.getId();
			convertView.setTag(holder);
		}

		int adt = track.getAdventureType();
		// without an adventure type the activity type selects the icon
		int type = (adt == 0) ? track.getActivityType() : adt;
		// A difficulty of 0 is raised to 1 before the icon bitmap is made.
		int difficulty = track.getTypeDifficulty();
		if(difficulty == 0) difficulty = 1;
		Bitmap bmp = SvgBitmap.createAdventureAndroidBitmap(type, difficulty);
		holder.imgType.setImageBitmap(bmp);

		holder.txtName.setText(track.getName());
		// For example a distance of 1234.4 is formatted as 1,234 in an English locale and then put
		// into distanceFormat.
		holder.txtLength.setText(String.format(distanceFormat, format.format(track.getDistance())));

		long tAscent = track.getDuration();
		// A zero duration hides both the time icon and its text.
		if(tAscent == 0)
		{
			holder.imgAscent.setVisibility(View.GONE);
			holder.txtAscent.setVisibility(View.GONE);
		} else {
			holder.txtAscent.setText(getAscentTime(tAscent));
		}
		holder.imgView.setImageResource(track.isVisible() ? R.drawable.ic_btn_show : R.drawable.ic_btn_hide);
        // Listeners are set again on every bind so each click acts on the track currently shown in
        // the row.
        holder.imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                visibilityChange(track);
            }
        });
		holder.imgChecked.setImageResource(track.isChecked() ? R.drawable.ic_btn_check_on : R.drawable.ic_btn_check_off);
        holder.imgChecked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkedChanged(track);
            }
        });
        holder.favorite.setImageResource(track.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);
		// Solid tracks show their single color, and any other color style shows the color_ramp
		// drawable.
		if(track.getColorStyle() == Shared.TrackColor.Solid){
			holder.imgColor.setBackgroundColor(track.getColor());
		} else {
			holder.imgColor.setBackgroundResource(R.drawable.color_ramp);
		}

        // A layout without imgMenu uses separate info and favorite icons, and otherwise a popup
        // menu offers the same actions.
        if(holder.menu == null){
            holder.info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDetails(track, childPosition);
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
                    // The menu always offers "go to" and then only the favorite action that flips
                    // the current state.
                    popup.getMenu().add(Menu.NONE, R.id.action_location_center, Menu.NONE, actionGotoMap);
                    if (track.isFavorite()) {
                        popup.getMenu().add(Menu.NONE, R.id.action_favorites_remove, Menu.NONE, actionFavoritesRemove);
                    } else {
                        popup.getMenu().add(Menu.NONE, R.id.action_favorites_add, Menu.NONE, actionFavoritesAdd);
                    }
                    popup.show();
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int itemId = item.getItemId();
                            // Both favorite entries call invertFavorite, because only the entry
                            // matching the current state is in the menu.
                            if (itemId == R.id.action_favorites_add) {
                                invertFavorite(track);
                            } else if (itemId == R.id.action_favorites_remove) {
                                invertFavorite(track);
                            } else if (itemId == R.id.action_location_center) {
                                // "Go to" takes the same path as the info icon, passing the child
                                // position within its group.
                                showDetails(track, childPosition);
                            }
                            return true;
                        }
                    });
                }
            });
        }
		if(Debug.ids()) holder.txtId.setText(format.format(track.getId()));
		return convertView;
	}

    private void showDetails(Track track, int position) {
        if(listener == null) return;
        listener.onItemSelected(track, position);
    }

    /**
     * The in-memory flag is flipped first so the SQL stores the new value. This works without a
     * listener, and the listener is told only after the write.
     */
    private void invertFavorite(Track track){
        track.setFavorite(!track.isFavorite());
        SqlDatabase db = Database.openAdventuresWriteble();
        String v = "update tracks set favorite = " + (track.isFavorite() ? "1" : "0");
        v += " where _id = " + track.getId();
        db.execSQL(v);
        db.close();
        if(listener != null)
            listener.onFavouriteChange(track);
        super.notifyDataSetChanged();
    }

    /**
     * Only forwards the click, so any change to the checked state comes from the listener; the
     * refresh then shows it.
     */
    private void checkedChanged(Track track){
        if(listener == null) return;
        listener.onCheckChange(track);
        super.notifyDataSetChanged();
    }

    private void visibilityChange(Track track){
        if(listener == null) return;
        listener.onVisibilityChange(track);
        super.notifyDataSetChanged();
    }

    public void setOnTrackAction(TracksAdapter.TrackAction listener){
        this.listener = listener;
    }

	/**
	 * Splits seconds into hours, minutes and seconds, with hours unbounded, e.g. 3725 s gives
	 * seconds 5, then 62 minutes gives minutes 2, then hours 1.
	 */
	private String getAscentTime(long sec){
		int seconds = (int)(sec % 60);

		long t = sec / 60;
		int minutes = (int)(t % 60);

		t /= 60;
		int hours = (int)t;

		return String.format(ascentFormat, hours, minutes, seconds);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
