/*
 * An info window for map POIs that inflates the bubble_map_poi layout. Opening it only runs the
 * inherited DefaultInfoWindow behaviour.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.R;
import sollerix.lib.maps.providers.DefaultInfoWindow;
import sollerix.lib.maps.providers.ExtendedOverlayItem;

import org.oscim.android.MapView;

public class MapPoiInfoView extends DefaultInfoWindow
{
    public MapPoiInfoView(MapView view)
    {
        super(R.layout.bubble_map_poi, view, false);
    }

    @Override
    public void onOpen(ExtendedOverlayItem item)
    {
        super.onOpen(item);
    }
}
