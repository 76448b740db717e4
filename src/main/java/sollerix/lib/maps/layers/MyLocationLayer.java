/*
 * Marker layer that shows a single position marker, replaced with a new item on each location
 * update. size always reports one and createItem returns the current item for any index, so
 * populate draws just that item. The symbol field is the default used by the setters that take no
 * symbol.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.tracking.TrackPoint;

import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerLayer;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;

public class MyLocationLayer extends MarkerLayer {
    private MarkerItem item;
    private MarkerSymbol symbol;
    public MyLocationLayer(Map map, MarkerSymbol symbol) {
        super(map, symbol);
        this.symbol = symbol;
    }

    public void setLocation(GeoPoint location) {
        setLocation(location, symbol);
    }

    public void setLocation(GeoPoint location, MarkerSymbol symbol) {
        // Null locations are ignored, leaving the previous marker in place.
        if (null == location) {
            return;
        }
        // A fresh item replaces the old one; populate re-reads it and updateMap asks the map to
        // update.
        item = new MarkerItem("", "", location);
        item.setMarker(symbol);
        super.populate();
        super.map().updateMap(false);
    }

    public void setLocation(TrackPoint location) {
        setLocation(location, symbol);
    }

    public void setLocation(TrackPoint location, MarkerSymbol symbol) {
        if (null == location) {
            return;
        }
        setLocation(new GeoPoint(location.getLatitude(), location.getLongitude()), symbol);
    }

    public void setSymbol(MarkerSymbol symbol) {
        this.symbol = symbol;
        // Before any location is set, only the default changes; otherwise the current marker is
        // restyled and repopulated without an updateMap call.
        if (null == item) {
            return;
        }
        item.setMarker(symbol);
        super.populate();
    }

    @Override
    public MarkerItem createItem(int index) {
        return item;
    }

    @Override
    public int size() {
        return 1;
    }
}
