/*
 * Map bubble for a stored point: a tap on its image or anywhere on the bubble opens the linked-POI
 * screen for that point and closes the bubble. The point must be set through setPoiInfo, as
 * LqtPointMarker.showBubble does, before a tap arrives.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.providers.DefaultInfoWindow;
import sollerix.lib.maps.providers.ExtendedOverlayItem;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import org.oscim.android.MapView;

public class LqtPointInfoView extends DefaultInfoWindow {
    private ImageView mImage;
    private LqtPoint workItem;

    public LqtPointInfoView(final MapView mapView) {
        super(R.layout.bubble_adventure_poi, mapView, true);

        mImage = (ImageView) view.findViewById(R.id.bubble_image);
        mImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImage(mapView);
            }
        });

        getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImage(mapView);
            }
        });

    }

    public void setPoiInfo(LqtPoint workItem)
    {
        this.workItem = workItem;
    }

    /**
     * Passes the point's row id as site_id, hides the map activity's menus when the bubble lives
     * in ActivityMap, then closes the bubble.
     */
    private void showImage(MapView mapView) {
        Intent intent;
        intent = Shared.createLinkPoiIntent(mapView.getContext());
        intent.putExtra("site_id", workItem.getId());
        mapView.getContext().startActivity(intent);
        Context ctx = mapView.getContext();
        if (ctx instanceof ActivityMap)
            ((ActivityMap)ctx).hideMenus();

        super.close();
    }

    void singleTapUp()
    {

    }


    /**
     * Handles no menu items, so returning false leaves them to normal processing.
     */
    public boolean onContextItemSelected(MenuItem item)
    {
        return false;
    }

    @Override
    public void onOpen(ExtendedOverlayItem item) {
        super.onOpen(item);
    }
}
