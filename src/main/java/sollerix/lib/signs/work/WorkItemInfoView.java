/*
 * Map bubble for one work item. Tapping its image or the bubble body starts the linked-POI
 * activity with the item's id as "site_id", hides the map's menus when the host is ActivityMap,
 * and closes the bubble. setPoiInfo must be called before any tap, because showImage reads the
 * item's id.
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

public class WorkItemInfoView extends DefaultInfoWindow
{
    private ImageView mImage;
    private WorkItem workItem;

    public WorkItemInfoView(final MapView mapView)
    {
        super(R.layout.bubble_adventure_poi, mapView, true);

        mImage = (ImageView) view.findViewById(R.id.bubble_image);
        mImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showImage(mapView);
            }
        });
        getView().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showImage(mapView);
            }
        });
    }

    public void setPoiInfo(WorkItem workItem)
    {
        this.workItem = workItem;
    }

    private void showImage(MapView mapView)
    {
        // The intent is built from and started on the map view's context, so it starts from
        // whichever activity hosts the map.
        Intent intent = Shared.createLinkPoiIntent(mapView.getContext());
        intent.putExtra("site_id", workItem.getId());
        mapView.getContext().startActivity(intent);

        Context ctx = mapView.getContext();

        // Menus are hidden only for an ActivityMap host; for other hosts the activity is still
        // started and the bubble closed.
        if (ctx instanceof ActivityMap)
            ((ActivityMap) ctx).hideMenus();

        super.close();
    }

    void singleTapUp()
    {
    }

    @Override
    public void onOpen(ExtendedOverlayItem item)
    {
        super.onOpen(item);
    }

    public boolean onContextItemSelected(MenuItem item)
    {
        return false;
    }
}
