/*
 * Adapts a list of POI categories to an expandable list, with each category as a group row and its
 * POIs as child rows. The constructor starts a background loader that attaches a PoiLink to POIs
 * lacking one, then redraws the list so info buttons can appear. Callers push the current track
 * point and device orientation, which drive each child's distance text and bearing arrow. Category
 * visibility changes go through Preferences and trigger a map refresh. Row actions go to one
 * OnItemClickListener, and they do nothing until setOnItemClickListener has been called.
 */
package sollerix.lib.maps.data.adapters;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.PoiCategories;
import sollerix.lib.maps.data.adventures.PoiCategory;
import sollerix.lib.maps.data.adventures.PoiLink;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

public class PoiAdapter extends BaseExpandableListAdapter {		
	/**
	 * Builds links off the UI path, then calls notifyDataSetChanged in onPostExecute so rows
	 * re-read getPoiLink and show the info button or menu item.
	 */
	private static class PoiLoader  extends  AsyncTask<Pois, Void, Void> {
		private final PoiAdapter adapter;	
		
		public PoiLoader(PoiAdapter adapter) {			
			this.adapter=adapter;
		}		
		
		@Override
		protected void onPostExecute(Void result) {		
			adapter.notifyDataSetChanged();
		}
		
		@Override
		protected Void doInBackground(Pois... pois) {
			// Only the first argument is read; the constructor passes every POI from all
			// categories as one Pois.
			for(Poi poi:pois[0]) {
				// A POI that already has a link keeps it, so a second pass never rebuilds existing
				// links.
				if(poi.getPoiLink()!=null)
					continue;
				
				PoiLink poiLink=new PoiLink(poi.getLatitude(), poi.getLongitude(), poi.getTnId());
				// An invalid link is never stored, so that POI keeps a null link and shows no info
				// action.
				if(poiLink.isValid()) {					 
					poi.setPoiLink(poiLink);
				}				
			}		
			
			return null;
		}
	};
	
	/**
	 * Degrees subtracted from each POI bearing: a bearing of 90 with rotation 30 turns the arrow
	 * to 60.
	 */
	private float rotation;
	private final String actionFavoritesAdd;
	private final String actionFavoritesRemove;
	private final String actionShowToMap;
	private final String actionGoto;
	private final String action_info;
	private final PoiCategories items;	
	private final LayoutInflater inflater;
	private final Context context;
	/**
	 * Key passed to Preferences both for per-category visibility and as the current POI tag.
	 */
	private final String tag;
	private OnItemClickListener listener;
	/**
	 * Stays null until setTrackPoint is called; while null, child rows hide their distance and
	 * bearing.
	 */
	private TrackPoint point;	
	
	public PoiAdapter(Context context, PoiCategories pois, String tag) {			
		items=pois;
		this.context=context;		
        inflater = LayoutInflater.from(context);
        this.tag=tag;
        
        actionFavoritesAdd=context.getString(R.string.action_favorites_add);
        actionFavoritesRemove=context.getString(R.string.action_favorites_remove);
        actionShowToMap=context.getString(R.string.action_show_to_map);
        actionGoto=context.getString(R.string.action_goto_point);
        action_info=context.getString(R.string.action_info);
        
        // Started last, after every field is set, because onPostExecute calls back into this
        // adapter.
        new PoiLoader(this).execute(pois.all()); 
	}		
	
	/**
	 * On an empty category list this and isAllHidden both return true.
	 */
	public boolean isAllShown() {
		for(PoiCategory cat:items){
			if(!cat.isVisible())
				return false;
		}
		
		return true;
	}
	
	public boolean isAllHidden() {
		for(PoiCategory cat:items){
			if(cat.isVisible())
				return false;
		}
		
		return true;
	}	
	
	/**
	 * Only categories whose state differs are written and changed. The list and map refresh only
	 * if at least one changed, so calling this twice with the same value does no work the second
	 * time.
	 */
	public void showHideAll(boolean visible) {
		boolean changed=false;
		
		for(PoiCategory cat:items){
			if(cat.isVisible()!=visible){
				changed=true;
				Preferences.instance().setVisiblePoiCategory(tag, cat.getKey(), visible);
				cat.setVisible(visible);
			}						
		}		
		
		if(changed){			
			super.notifyDataSetChanged();
			ActivityMap.refreshVisiblePois();
		}
	}	
		
    public void clear(){
    	// Empties the PoiCategories object passed to the constructor, not a copy held here.
    	items.clear();
    	super.notifyDataSetChanged();
    }
    
    public void setOrientation(float value) {    	    		
    	rotation=value;
    	super.notifyDataSetChanged();
    }
    
    public void setTrackPoint(TrackPoint point) {
    	this.point=point;
    	// The categories receive the point before the redraw, so the rows read bearing and
    	// distance derived from it.
    	items.initBearing(point);
    	super.notifyDataSetChanged();
    }
    
    public void sort(Pois.SortOrder sortorder) {
    	items.sort(sortorder);
    	super.notifyDataSetChanged();
    }
    
	@Override
	public int getGroupCount() {	
		return items.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// An out-of-range group yields -1 rather than an index error.
		if(groupPosition>=getGroupCount())
			return -1;
		
		return items.get(groupPosition).getPois().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return items.get(groupPosition);		
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return items.get(groupPosition).getPois().get(childPosition);
	}

	/**
	 * Ids are plain positions; hasStableIds is false, so reordering by sort needs no id
	 * bookkeeping.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return items.get(groupPosition).getPois().get(childPosition).getId();
	}

	@Override
	public boolean hasStableIds() {		
		return false;
	}
		
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,	View convertView, ViewGroup parent) {
		final PoiCategory cat=items.get(groupPosition);
		CatHolder holder;

		// A recycled row is reused only if it was built for the same category id. The visibility
		// click listener below captures cat, so reusing another category's row would toggle the
		// wrong category.
		if(convertView!=null){
			holder=(CatHolder)convertView.getTag();

			if(holder==null || holder.id!=cat.getId())
				convertView=null;
		} else
			holder=null;

		if(convertView==null){
			convertView = inflater.inflate(R.layout.list_item_header_poi, null);

			holder=new CatHolder();
			holder.id=cat.getId();

			holder.imgExpand=(ImageView)convertView.findViewById(R.id.imgExpand);			
			holder.imgColor=(ImageView)convertView.findViewById(R.id.imgColor);
			holder.imgView=(ImageView)convertView.findViewById(R.id.imgView);
			holder.text=(TextView)convertView.findViewById(R.id.txtName);								
			convertView.setTag(holder);		

			holder.imgView.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					toggleVisibility(cat);
				}
			});
		}

		holder.text.setText(cat.getText(context));
		holder.imgExpand.setImageResource(isExpanded ?R.drawable.ic_list_expand_on : R.drawable.ic_list_expand_off);		
		holder.imgView.setImageResource(cat.isVisible() ?R.drawable.ic_btn_show_white : R.drawable.ic_btn_hide_white);
		
		// Dummy categories show a flat colour. Others show their icon, and a resource id of 0
		// leaves the image unchanged.
		if(cat.isDummy())
			holder.imgColor.setBackgroundColor(cat.getColor());
		else {
			final int resId=cat.getImageId(context);
			
			if(resId!=0)
				holder.imgColor.setImageResource(resId);
		}

		return convertView;
	}
	
	/**
	 * Updates the list first. An exception from the map refresh is ignored, so the new visibility
	 * in the list stands either way.
	 */
	private void toggleVisibility(PoiCategory cat) {		
		items.toggleVisibility(cat);		
		super.notifyDataSetChanged();		
		Preferences.instance().setCurrentPoisTag(tag);
		
		try {
			ActivityMap.refreshVisiblePois();
		}catch(Exception ex) {		
		}
	}
	
	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
		
		if(listener==null)
			return;		
		
		// A collapse is reported as group -1, meaning no group is expanded.
		listener.onGroupExpanded(-1);
	}
	
	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
		
		if(listener==null)
			return;		
		
		listener.onGroupExpanded(groupPosition);
	}
	
	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		final Poi poi=items.get(groupPosition).getPois().get(childPosition);		
		PoiHolder holder;

		// The same id check as for groups applies. Click listeners are reattached on every bind,
		// so they always hold the current poi and positions.
		if(convertView!=null){
			holder=(PoiHolder)convertView.getTag();

			if(holder==null || holder.id!=poi.getId())
				convertView=null;
		} else
			holder=null;

		if(convertView==null){
			convertView = inflater.inflate(R.layout.list_item_poi, null);

			holder=new PoiHolder();
			holder.id=poi.getId();

			holder.image=(ImageView)convertView.findViewById(R.id.imgType);			
			holder.text=(TextView)convertView.findViewById(R.id.txtName);
			holder.bearing=(ImageView)convertView.findViewById(R.id.imgBearing);
			holder.distance=(TextView)convertView.findViewById(R.id.txtDistance);
			holder.menu=(ImageView)convertView.findViewById(R.id.imgMenu);
			holder.favorite=(ImageView)convertView.findViewById(R.id.imgFavorite);
			holder.info=(ImageView)convertView.findViewById(R.id.imgInfo);
			
			// The layout comes in two forms, found by whether imgMenu exists: a popup menu button,
			// or separate favorite and info buttons.
			if(holder.menu!=null) {			
				holder.menu.setBackgroundResource(R.drawable.button_background_transparent);
			} else {
				holder.favorite.setBackgroundResource(R.drawable.button_background_transparent);
				holder.info.setBackgroundResource(R.drawable.button_background_transparent);
			}
			
			convertView.setTag(holder);		
		}

		holder.image.setImageResource(poi.getImage());
		holder.text.setText(poi.getName());
		
		if(point==null) {
			holder.bearing.setVisibility(View.INVISIBLE);
			holder.distance.setVisibility(View.INVISIBLE);
		} else {		
			float dist=poi.getDistance();
		
			// The arrow colour comes from distance bands. For example, 150000 gets the plain
			// arrow, 75000 green, 5000 blue, and 600 red.
			if(dist>100000)
				holder.bearing.setImageResource(R.drawable.ic_bearing_arrow);
			else if(dist>50000)
				holder.bearing.setImageResource(R.drawable.ic_bearing_arrow_green);
			else if(dist>1000)
				holder.bearing.setImageResource(R.drawable.ic_bearing_arrow_blue);
			else 
				holder.bearing.setImageResource(R.drawable.ic_bearing_arrow_red);
			
			// Below 500 the short distance format is used; 500 and above use the K format.
			if(dist<500)
				holder.distance.setText(TrackingData.getDistanceString(dist));
			else 
				holder.distance.setText(TrackingData.getDistanceStringK(dist));							
			
			holder.distance.setVisibility(View.VISIBLE);
			// Setting the arrow's rotation relative to the device heading makes it point toward
			// the POI on screen.
			holder.bearing.setRotation(poi.getBearing()-rotation);
			holder.bearing.setVisibility(View.VISIBLE);
		}		
		
		// Hidden until the loader has attached a link to this POI.
		holder.info.setVisibility(poi.getPoiLink()==null ? View.INVISIBLE : View.VISIBLE);
		
		if(holder.menu!=null) {
			holder.favorite.setImageResource(poi.isFavorite() ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);
			
			holder.menu.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View view) {
					// The menu is rebuilt on each click, so the favorite item matches the POI's
					// state at that moment, and the info item appears only once a link exists.
					PopupMenu menu=new PopupMenu(context, view);
			        
					menu.getMenu().add(0, R.id.action_location_center, 0, actionShowToMap);
					menu.getMenu().add(0, R.id.actions_poi_navigate, 0, actionGoto);
			        
			        if(poi.isFavorite())
			        	menu.getMenu().add(0, R.id.action_favorites_remove, 0, actionFavoritesRemove);
			        else
			        	menu.getMenu().add(0, R.id.action_favorites_add, 0, actionFavoritesAdd);
			        
			        if(poi.getPoiLink()!=null)
			        	menu.getMenu().add(0, R.id.action_info, 0, action_info);		        							
	
					menu.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener() {
						  public boolean onMenuItemClick(MenuItem item) {	
							 int id=item.getItemId();
							 
							 if(id==R.id.action_favorites_add)
								 raiseAddToFavorites(poi);
							 else if(id==R.id.action_favorites_remove)
								 raiseRemoveToFavorites(poi);
							 else if(id==R.id.action_location_center)
								 raiseOnItemClick(poi);							 
							 else if(id==R.id.actions_poi_navigate)
								 raiseOnNavigate(poi);								 
							 else if(id==R.id.action_info)
								 raiseOnOnShowInfo(poi, groupPosition, childPosition);
							 						 
						  // Every item counts as handled, including ids not matched above.
						  return true;						  
						 }
					});
					
					menu.show();
				}
			});					
		} else {
			holder.favorite.setImageResource(poi.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);
			
			holder.favorite.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					toogleFavorite(poi);					
				}
			});
			
			holder.info.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {								
					raiseOnOnShowInfo(poi, groupPosition, childPosition);					
				}
			});
		}		

		return convertView;
	}
	
	/**
	 * Chooses remove or add from the POI's current favorite flag.
	 */
	private void toogleFavorite(Poi poi) {	
		if(poi.isFavorite())
			raiseRemoveToFavorites(poi);
		else
			raiseAddToFavorites(poi);
	}
	
	private void raiseAddToFavorites(Poi poi) {				
		if(listener==null)
			return;
    	
    	// The listener is told first, then the local flag is flipped and the list redrawn. With no
    	// listener nothing changes, not even the icon.
    	listener.addToFavorites(poi.getId());
    	poi.setFavorite(!poi.isFavorite());
    	super.notifyDataSetChanged();
	}
	
	private void raiseRemoveToFavorites(Poi poi) {		
		if(listener==null)
			return;
    	
    	// Flips the flag rather than setting false, matching raiseAddToFavorites.
    	listener.removeFromFavorites(poi.getId());	
    	poi.setFavorite(!poi.isFavorite());
    	super.notifyDataSetChanged();
	}

	private void raiseOnItemClick(Poi poi) {		
		if(listener==null)
			return;
    	
    	listener.onItemClick(poi);
	}
	
	/**
	 * Passes positions rather than the POI. Those positions are the ones captured when the row was
	 * bound.
	 */
	private void raiseOnOnShowInfo(Poi poi, int groupPosition, int childPosition) {		
		if(listener==null)
			return;
    	
    	listener.onShowInfo(groupPosition, childPosition);
	}
	
	private void raiseGoToMap(String value) {		
		if(listener==null)
			return;
    	
    	listener.gotoMap(value);
	}
	
	private void raiseOnNavigate(Poi value) {		
		if(listener==null)
			return;
    	
    	listener.onNavigate(value);
	}	
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {		
		return true;
	}
	
	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener=listener;
	}
	
	public void setFavorite(Long id, boolean value) {									
		 // Stops at the first POI whose id matches, so only one row is updated even if an id
		 // occurs in several categories.
		 for(PoiCategory cat:items) {
			 for(Poi poi:cat.getPois()) {				 
				 if(poi.getId()==id) {
					 poi.setFavorite(value);
					 super.notifyDataSetChanged();	
					 return;					 
				 }
			 }			 
		 }	
	}
	
	/**
	 * Receives every row action. A collapse arrives through onGroupExpanded with -1.
	 */
	public interface OnItemClickListener {
		void onItemClick(Poi point);
		void gotoMap(String value);
		void addToFavorites(long id);
		void removeFromFavorites(long id);
		void onNavigate(Poi value);
		void onShowInfo(int group, int position);
		void onGroupExpanded(int groupPosition);
	}
	
	/**
	 * The id records which category the row was inflated for and decides whether getGroupView may
	 * reuse it.
	 */
	private static class CatHolder {
		public int id;		
		public TextView text;
		public ImageView imgExpand;
		public ImageView imgColor;
		public ImageView imgView;				
	}
	
	/**
	 * The id records which POI the row was built for. The menu field is null for layouts that use
	 * separate favorite and info buttons.
	 */
	private static class PoiHolder {
		public long id;
		public ImageView image;
		public ImageView info;
		public ImageView bearing;
		public TextView text;
		public TextView distance;
		public ImageView menu;
		public ImageView favorite;			
	}	
}
