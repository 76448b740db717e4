/*
 * Gathers the near-search results around a point and wraps each of the four lists in a
 * SearchBaseAdapter, indexed by the type's id. The constructor takes the lists from
 * FavoriteListItems, narrows the tracks by name, adds index places within the radius, prepares
 * bearings and then sorts every list once. sort re-sorts one list later and refreshes its adapter.
 * POI and trail lists use their own sort methods, while waypoints and tracks go through a
 * comparator built on SearchBaseAdapter's name and locate helpers.
 */
package sollerix.lib.search;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.controls.SearchLocationPoints;
import sollerix.lib.maps.data.adapters.FavoriteListItems;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Adventures;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.maps.map.MapIndex;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracks;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPoints;
import sollerix.lib.utils.LocaleUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.oscim.core.BoundingBox;

/**
 * The results of one search, one list per type: points of interest (the region's POIs and the
 * places of the current map's index), trails, my waypoints and my tracks, each kept within
 * meters of the search point and matching the text by name (an empty text matches everything).
 * Built on a worker thread; each list is shown through its own SearchBaseAdapter.
 */
public class SearchResults {

    /**
     * Each id is also the index into adapters, so the ids must stay 0 to 3 with no gaps.
     */
    public enum SearchTypeEnum {
        Pois(0, R.string.menu_pois),
        Adventures(1, R.string.label_adventures),
        WayPoints(2, R.string.label_data_points),
        Tracks(3, R.string.label_data_tracks);

        private final int id;
        private final int textId;

        SearchTypeEnum(int id, int textId) {
            this.id = id;
            this.textId = textId;
        }

        public int getId() {
            return id;
        }

        public int getTextId() {
            return textId;
        }

        /**
         * An unknown id gives Pois.
         */
        public static SearchTypeEnum fromId(long id) {
            for (SearchTypeEnum type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return Pois;
        }
    }

    private final TrackPoint point;
    private final Pois pois;
    private final Adventures adventures;
    private final WayPoints wayPoints;
    private final Tracks tracks;
    /**
     * One adapter slot per type, sized by the enum so every id has a place.
     */
    private final SearchBaseAdapter[] adapters = new SearchBaseAdapter[SearchTypeEnum.values().length];

    public SearchResults(ActivityMap map, String text, boolean useGps, int meters, SearchType.SortTypeEnum sort) {
        // Later steps read point without null checks, so the constructor relies on getPoint
        // returning a point.
        point = SearchLocationPoints.getPoint(useGps);
        text = text == null ? "" : text.trim();

        // The near search of the favourites list filters the region's POIs, trails and waypoints by
        // text and distance, and the tracks by distance.
        FavoriteListItems items = new FavoriteListItems(false, point, text, meters, sort);
        pois = items.getPois();
        adventures = items.getAdventures();
        wayPoints = items.getWayPoints();
        tracks = items.getTracks();

        // Tracks are matched case-insensitively in the app locale: "lake" keeps a track named
        // "Blue Lake Loop". Walking backwards means remove(i) never shifts an index that has not
        // been visited yet.
        if (text.length() > 0) {
            String upper = text.toUpperCase(LocaleUtils.getLocale());
            for (int i = tracks.size() - 1; i >= 0; i--) {
                String name = tracks.get(i).getName();
                if (name == null || !name.toUpperCase(LocaleUtils.getLocale()).contains(upper)) {
                    tracks.remove(i);
                }
            }
        }

        // Places from the index of the current map, within the same circle.
        BoundingBox box = new BoundingBox(point.getLatitude(), point.getLongitude(), point.getLatitude(), point.getLongitude()).extendMeters(meters);
        for (Poi poi : MapIndex.searchMap(map, text, box)) {
            // The test is strictly less than meters, so a place exactly on the radius is dropped.
            if (point.distanceTo(new TrackPoint(poi.getLatitude(), poi.getLongitude())) < meters) {
                pois.add(poi);
            }
        }
        // Bearings are prepared only for POIs and trails, and after the index places are added, so
        // those places get one too.
        for (Poi poi : pois) {
            poi.initBearing(point);
        }
        for (Adventure adventure : adventures) {
            adventure.initBearing(point);
        }

        adapters[SearchTypeEnum.Pois.id] = new SearchBaseAdapter(map, SearchTypeEnum.Pois, pois, point);
        adapters[SearchTypeEnum.Adventures.id] = new SearchBaseAdapter(map, SearchTypeEnum.Adventures, adventures, point);
        adapters[SearchTypeEnum.WayPoints.id] = new SearchBaseAdapter(map, SearchTypeEnum.WayPoints, wayPoints, point);
        adapters[SearchTypeEnum.Tracks.id] = new SearchBaseAdapter(map, SearchTypeEnum.Tracks, tracks, point);
        for (SearchTypeEnum type : SearchTypeEnum.values()) {
            order(sort, type);
        }
    }

    public SearchBaseAdapter get(SearchTypeEnum type) {
        return adapters[type.id];
    }

    public void sort(SearchType.SortTypeEnum sort, SearchTypeEnum type) {
        order(sort, type);
        // The adapter is refreshed so the list redraws in its new order.
        adapters[type.id].notifyDataSetChanged();
    }

    /**
     * POIs and trails use their own sort orders; Length and Difficulty apply to trails only, and
     * waypoints and tracks sort by name, type or distance.
     */
    private void order(SearchType.SortTypeEnum sort, SearchTypeEnum type) {
        if (type == SearchTypeEnum.Pois) {
            pois.sort(Pois.SortOrder.fromSearchType(sort));
        } else if (type == SearchTypeEnum.Adventures) {
            if (sort == SearchType.SortTypeEnum.Name) {
                adventures.sortByName();
            } else if (sort == SearchType.SortTypeEnum.Type) {
                adventures.sortByType();
            } else if (sort == SearchType.SortTypeEnum.Length) {
                adventures.sortByLength();
            } else if (sort == SearchType.SortTypeEnum.Difficulty) {
                adventures.sortByDifficulty();
            } else {
                adventures.sortByDistance(point);
            }
        } else {
            sort(type == SearchTypeEnum.WayPoints ? wayPoints : tracks, sort);
        }
    }

    private void sort(List<?> list, final SearchType.SortTypeEnum sort) {
        Collections.sort(list, new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                if (sort == SearchType.SortTypeEnum.Name) {
                    return SearchBaseAdapter.name(a).compareToIgnoreCase(SearchBaseAdapter.name(b));
                }
                if (sort == SearchType.SortTypeEnum.Type) {
                    return Long.compare(type(a), type(b));
                }
                // Any other sort, distance included, orders by distance; an item without a
                // position gets Float.MAX_VALUE and so goes last.
                return Float.compare(distance(a), distance(b));
            }
        });
    }

    private float distance(Object item) {
        TrackPoint to = SearchBaseAdapter.locate(item);
        return to == null ? Float.MAX_VALUE : point.distanceTo(to);
    }

    private static long type(Object item) {
        if (item instanceof WayPoint) {
            return ((WayPoint) item).getSymbol();
        }
        // Anything that is not a WayPoint is cast to Track; this comparator only ever sees the
        // waypoint and track lists.
        Track track = (Track) item;
        return track.getAdventureType() != 0 ? track.getAdventureType() : track.getActivityType();
    }
}
