/*
 * Wraps one entry of a favorites list. A value that is a Poi, Adventure, WayPoint, Track or Route
 * supplies its id and name. Any other value, including null, is kept with id 0 and empty text. The
 * string constructor makes a dummy entry that holds only display text, with id 0 and no value.
 */
package sollerix.lib.maps.data.adapters;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.routing.Route;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.WayPoint;

public class FavoriteListItem {
    private final long id;
    private final String text;
    private final boolean dummy;
    private final Object value;

    public FavoriteListItem(Object value) {
        if (value instanceof Poi) {
            Poi poi = (Poi) value;
            this.id = poi.getId();
            text = poi.getName();
        } else if (value instanceof Adventure) {
            Adventure adventure = (Adventure) value;
            this.id = adventure.getId();
            text = adventure.getName();
        } else if (value instanceof WayPoint) {
            WayPoint wayPoint = (WayPoint) value;
            this.id = wayPoint.getId();
            text = wayPoint.getName();
        } else if (value instanceof Track) {
            Track track = (Track) value;
            this.id = track.getId();
            text = track.getName();
        } else if (value instanceof Route) {
            Route route = (Route) value;
            this.id = route.getId();
            text = route.getName();
        } else {
            text = "";
            id = 0;
        }

        this.value = value;
        dummy = false;
    }

    public FavoriteListItem(String text) {
        id = 0;
        this.text = text;
        // isDummy lets callers tell these text-only entries apart from wrapped objects.
        dummy = true;
        value = null;
    }

    public long getId() {
        return id;
    }

    public Object getValue () { return value;}

    public String getText() {
        return text;
    }

    public boolean isDummy() {
        return dummy;
    }
}
