/*
 * Info window built from the milestone bubble layout. Tapping its view hides the host activity's
 * menus when the context is an ActivityMap, then closes the window.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.providers.DefaultInfoWindow;
import sollerix.lib.maps.providers.ExtendedOverlayItem;
import sollerix.lib.tracking.WayPoint;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import org.oscim.android.MapView;

public class MilestoneInfoView extends DefaultInfoWindow {
    private WayPoint point;
    private ImageView mImage;

    public MilestoneInfoView(final MapView mapView) {
        super(R.layout.bubble_milestone, mapView, false);

        getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImage(mapView);
            }
        });
    }

    public void setPoint(WayPoint point) {
        this.point = point;
    }

    /**
     * Menus are hidden only when the map view's context is an ActivityMap; the window is closed in
     * either case.
     */
    private void showImage(MapView mapView) {
        Context c = mapView.getContext();
        if (c instanceof ActivityMap) {
            ((ActivityMap) c).hideMenus();
        }
        super.close();

    }

    @Override
    public void onOpen(ExtendedOverlayItem item) {
        super.onOpen(item);
    }

    void singleTapUp() {};

    /**
     * Always reports the menu item as not handled.
     */
    public boolean onContextItemSelected(MenuItem item) {
        return false;
    }
}
