/*
 * Map marker for one work item. It copies the item's name, coordinates and drawable once at
 * construction, so later changes to the item do not move or relabel it. Before opening a
 * WorkItemInfoView it hands that bubble its item, and its hotspot is the centre.
 */
package sollerix.lib.signs.work;

import sollerix.lib.maps.providers.ExtendedOverlayItem;
import sollerix.lib.maps.providers.InfoWindow;

import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerSymbol;

public class WorkItemMarker extends ExtendedOverlayItem
{
    private WorkItem poi;

    public WorkItemMarker(WorkItem workItem)
    {
        super(workItem.getName(), "", new GeoPoint(workItem.getLatitude(), workItem.getLongitude()));
        poi = workItem;
        super.setImage(workItem.getDrawable());
    }

    public WorkItem getPoi()
    {
        return poi;
    }

    @Override
    public void showBubble(InfoWindow infoWindow, MapView mapView)
    {
        if (infoWindow instanceof WorkItemInfoView)
            ((WorkItemInfoView)infoWindow).setPoiInfo(poi);
        infoWindow.open(this, super.getImage());
    }

    public MarkerSymbol.HotspotPlace getMarkerHotspot()
    {
        return MarkerSymbol.HotspotPlace.CENTER;
    }
}
