/*
 * Collects nearby or favorite items for an expandable list with five fixed groups: POIs,
 * adventures, waypoints, tracks and routes, plus sites when the app type is Sites. All loading
 * happens in the constructor, each private add method filling one collection. When not in "all"
 * mode, each loader keeps only items within meters of the given point. Bearings are then
 * initialized against the GPS point read at construction. The group and child accessors map
 * positions 0 to 4 onto those collections and give an empty group one placeholder child.
 */
package sollerix.lib.maps.data.adapters;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.controls.SearchLocationPoints;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Adventures;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.Routes;
import sollerix.lib.search.SearchType;
import sollerix.lib.sites.Site;
import sollerix.lib.sites.Sites;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracks;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPoints;

import java.util.ArrayList;

public class FavoriteListItems 
	extends ArrayList<Object>
	{
    /**
     * Filled only when the app type is Sites, and addSites may replace the whole instance with the
     * loaded set.
     */
    private Sites sites = new Sites();
    private Pois pois = new Pois();
    private final Adventures adventures = new Adventures();	
    private final Tracks tracks = Tracks.empty();	
    private WayPoints wayPoints = WayPoints.empty();
    private final Routes routes = new Routes();
	/**
	 * The negation of isAll; when true, every loader filters its items by distance from point
	 * against meters.
	 */
	private final boolean isNear;
    private final TrackPoint point;
    private final String text;
	private final int meters;
	private final SearchType.SortTypeEnum sortType;
    /**
     * Read once here, after the filter inputs are stored, and used only to initialize bearings
     * once filtering is done.
     */
    private final TrackPoint gpsPoint;
	
	public FavoriteListItems(boolean isAll, TrackPoint point, int meters, SearchType.SortTypeEnum sortType)
		{
		// Passes a null text, which reaches the POI, adventure and waypoint loaders unchanged.
		this(isAll, point, null, meters, sortType);
		}

	public FavoriteListItems(boolean isAll, TrackPoint point, String text, int meters, SearchType.SortTypeEnum sortType)
		{
		this.isNear = !isAll;
		this.point = point;
		this.text = text;
		this.meters = meters;
		this.sortType = sortType;
		this.gpsPoint = SearchLocationPoints.getPoint(false);

		// Sites load only for the Sites app type and adventures only for other types; POIs,
		// waypoints, tracks and routes always load.
		if (Shared.getConfig().applicationType() == Shared.AppType.Sites)
			addSites();
		
		addPois(isAll);
		
		if (Shared.getConfig().applicationType() != Shared.AppType.Sites)
			addAdventures(isAll);

		addPoints(isAll);		
		addTracks();		
		addRoutes();		
		}
	
	/**
	 * Linear scan of the loaded adventures, returning null when no id matches.
	 */
	public Adventure getAdventure(long id)
		{		
		for (Adventure item : adventures)
			{
			if (item.getId() ==id)
				return item;
			}
		return null;
		}
	
	public Poi getPoi(long id)
		{
		for (Poi item : pois)
			{
			if (item.getId() ==id)
				return item;
			}
		return null;
		}	

	/**
	 * Known groups report at least 1 so an empty group still shows its placeholder row. For
	 * example, no tracks gives 1 for group 3. Positions outside 0 to 4 give -1.
	 */
	public int getChildrenCount(int groupPosition) 
		{
		int result = -1;
		if (groupPosition == 0)
			result = pois.size();
		else if (groupPosition == 1)
			result = adventures.size();
		else if (groupPosition == 2)
			result = wayPoints.size();
		else if (groupPosition == 3)
			result = tracks.size();
		else if (groupPosition == 4)
			result = routes.size();
		
		if (result == 0)
			return 1;
		
		return result;
		}

	/**
	 * Unlike getChildrenCount, this gives the real size, so 0 for an empty group, and 0 for
	 * unknown positions.
	 */
	public int getGroupItemsCount(int groupPosition) 
		{
		if (groupPosition == 0)
			return pois.size();
		else if (groupPosition == 1)
			return adventures.size();
		else if (groupPosition == 2)
			return wayPoints.size();
		else if (groupPosition == 3)
			return tracks.size();
		else if (groupPosition == 4)
			return routes.size();
		
		return 0;
		}

	/**
	 * Returns 0 for a position outside 0 to 4.
	 */
	public int getGroupTextId(int groupPosition) 
		{
		if (groupPosition == 0)
			return R.string.menu_pois;
		else if (groupPosition == 1)
			return R.string.label_adventures;
		else if (groupPosition == 2)
			return R.string.label_data_points;
		else if (groupPosition == 3)
			return R.string.label_data_tracks;
		else if (groupPosition == 4)
			return R.string.label_routes;
		
		return 0;
		}
	
	public Object getGroup(int groupPosition) 
		{
		if (groupPosition == 0)
			return pois;
		if (groupPosition == 1)
			return adventures;
		else if (groupPosition == 2)
			return wayPoints;
		else if (groupPosition == 3)
			return tracks;
		else if (groupPosition == 4)
			return routes;
		
		return null;
		}

	/**
	 * When a group is empty it returns a placeholder built from a localized "no items" string,
	 * whatever childPosition is. Otherwise childPosition goes straight to the group's get, and an
	 * unknown group gives null.
	 */
	public Object getChild(int groupPosition, int childPosition) 
		{
		if (groupPosition == 0)
			{
			if (pois.size() == 0)
				return new FavoriteListItem(AppBase.context().getString(R.string.label_no_pois));

			return new FavoriteListItem(pois.get(childPosition));
			}
		else if (groupPosition == 1)
			{
			if (adventures.size() == 0)
				return new FavoriteListItem(AppBase.context().getString(R.string.label_no_adventures));
			return new FavoriteListItem(adventures.get(childPosition));
			}
		else if (groupPosition == 2)
			{
			if (wayPoints.size() == 0)
				return new FavoriteListItem(AppBase.context().getString(R.string.label_no_waypoints));

			return new FavoriteListItem(wayPoints.get(childPosition));
			}
		else if (groupPosition == 3)
			{
			if (tracks.size() == 0)
				return new FavoriteListItem(AppBase.context().getString(R.string.label_no_tracks));

			return new FavoriteListItem(tracks.get(childPosition));
			}
		else if (groupPosition == 4)
			{
			if (routes.size() == 0)
				return new FavoriteListItem(AppBase.context().getString(R.string.label_no_routes));

			return new FavoriteListItem(routes.get(childPosition));
			}
		return null;
		}

	/**
	 * Positions at or past the group size give id 0, which is the case for the placeholder child
	 * of an empty group.
	 */
	public long getChildId(int groupPosition, int childPosition) 
		{
		if (groupPosition == 0)
			{
			if (childPosition >= pois.size())
				return 0;

			return pois.get(childPosition).getId();
			}
		else if (groupPosition == 1)
			{
			if (childPosition >= adventures.size())
				return 0;

			return adventures.get(childPosition).getId();
			}
		else if (groupPosition == 2)
			{
			if (childPosition >= wayPoints.size())
				return 0;

			return wayPoints.get(childPosition).getId();
			}
		else if (groupPosition == 3)
			{
			if (childPosition >= tracks.size())
				return 0;

			return tracks.get(childPosition).getId();
			}
		else if (groupPosition == 4)
			{
			if (childPosition >= routes.size())
				return 0;

			return routes.get(childPosition).getId();
			}
		return 0;
		}

	public long getGroupId(int groupPosition)
		{
		return groupPosition;
		}

	/**
	 * Must match the five positions handled by the group and child accessors.
	 */
	public int getGroupCount()
  		{
		return 5;
		}
	
	/**
	 * Updates Poi and Site entries held in this list itself, then every entry in the pois and
	 * sites collections.
	 */
	public void initBearing(TrackPoint point)
		{
		for (Object item : this)
			{
			if (item instanceof Poi)
				((Poi)item).initBearing(point);
		    else if (item instanceof Site)
			    ((Site)item).initBearing(point);
			}
		
		for (Poi item : pois)
			item.initBearing(point);

		for (Site item : sites)
			item.initBearing(point);
		}
	
	public Sites getSites()
		{
		return sites;
		}

	private void addSites()
		{
		// Passes the "all" flag, the inverse of isNear, to the database load.
		Sites tmp = Sites.loadFromDb(!isNear);
		
		if (isNear)
			{			
			for (Site item : tmp)
			    {
				item.initBearing(point);
				// Distance comes from the initBearing call just above. A zero distance is dropped,
				// as is one at or beyond meters. With meters 5000, 4999 is kept and 5000 is not.
				float distance = item.getDistance();
				if (distance > 0 && distance < meters)
					sites.add(item);
				}
			}
		else
			sites = tmp;
        // Runs after the point-based filter, so the distance test has already used point before
        // bearings are set against gpsPoint.
        for (Site item : tmp)
        	item.initBearing(gpsPoint);		
		}

	public Pois getPois()
		{
		return pois;
		}
	
	private void addPois(boolean isAll)
		{
		Pois tmp = new Pois();
		// The load uses the all flag, the selected tags and the optional text.
		tmp.loadFromDb(isAll, Shared.getConfig().selectedTags().getTags(), text);
					
		if (isNear)
			{			
			for (Poi item : tmp)
			    {
				item.initBearing(point);
				float distance = item.getDistance();
				
				if (distance > 0 && distance < meters)
					pois.add(item);
			    }
			}
		else
			pois = tmp;
        for (Poi item : pois)
            item.initBearing(gpsPoint);		
		
		// Sorts after bearing init, using the order mapped from sortType.
		pois.sort(Pois.SortOrder.fromSearchType(sortType));
		}
	
	public Adventures getAdventures()
		{
		return adventures;
		}
	
	private void addAdventures(boolean isAll)
		{
		// Loads with the selected tag ids and text, and the near test is left to each adventure's
		// isNear.
		Adventures tmp = new Adventures(false, isAll, Shared.getConfig().selectedTags().getIds(), text);
		
		for (Adventure adventure : tmp)
			{
			if (isNear)
				{
				if (adventure.isNear(point, meters))
					adventures.add(adventure);
				}
			else
				adventures.add(adventure);
			}
        for (Adventure tag : adventures)
        	tag.initBearing(gpsPoint);
		}
	
	public Tracks getTracks()
		{
		return tracks;
		}
	
	private void addTracks()
		{
		// Near mode starts from new Tracks() filtered by isNear; otherwise every favorite track is
		// kept.
		Tracks tmp = isNear ? new Tracks() : Tracks.getFavorites();
		
		for (Track track : tmp)
			{
			if (!isNear)
				tracks.add(track);
			else if (track.isNear(point, meters))
				tracks.add(track);
			}
		}
	
	public WayPoints getWayPoints()
		{
		return wayPoints;
		}
	
	private void addPoints(boolean isAll)
		{
		// Near mode keeps waypoints strictly closer than meters, with no zero-distance exclusion,
		// unlike POIs and sites. All mode replaces the set with favorites, so text plays no part
		// there.
		WayPoints tmp = new WayPoints(text);
		
		if (isNear)
			{
			for (WayPoint point : tmp)
				{
				if (point.getPoint().distanceTo(this.point) < this.meters)
					wayPoints.add(point);
			    }
			}
		else if (isAll)
			wayPoints = WayPoints.getFavorites();
		else 
			wayPoints = tmp;

        for (WayPoint point : wayPoints)
        	point.initBearing(gpsPoint);
		}
	
	public Routes getRoutes()
		{
		return routes;
		}
	
	private void addRoutes()
		{
		// Near mode filters the loaded routes by isNear; otherwise every favorite route is kept.
		Routes tmp = isNear ? Routes.load() : Routes.getFavorites();
		
		for (Route route : tmp)
			{
			if (!isNear)
				routes.add(route);
			else if (route.isNear(point, meters))
				routes.add(route);
			}
		}
	}
