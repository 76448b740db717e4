/*
 * Shows a map bubble for one Site and opens that site's linked page when the bubble is tapped.
 * SitePoiMarker passes the site in through setPoiInfo before it opens the bubble. onOpen fills the
 * text from that site and a tap builds the intent from it, so setPoiInfo must come first.
 */
package sollerix.lib.sites;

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
import android.widget.TextView;

import org.oscim.android.MapView;

public class SiteInfoView extends DefaultInfoWindow {
    private ImageView img;
    private TextView txt;
    private View sep;
    private View info;
    private Site site;

    public SiteInfoView(final MapView mapView) {
        super(R.layout.bubble_adventure_poi, mapView, false);

        View view = super.getView();
        // The whole bubble is the tap target, not a single control inside it.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showImage(mapView);
            }
        });
        this.img = view.findViewById(R.id.linkImage);
        this.txt = view.findViewById(R.id.linkText);
        this.sep = view.findViewById(R.id.sep);
        this.info = view.findViewById(R.id.linkInfo);
    }

    public void setPoiInfo(Site site) {
        this.site = site;
    }

    /**
     * Sends the site's database id as "site_id" and hides the map screen's menus when the context
     * is an ActivityMap, then closes this bubble.
     */
    private void showImage(MapView mapView) {
        Intent intent = Shared.createLinkPoiIntent(mapView.getContext());

        intent.putExtra("site_id", site.getDbId());

        mapView.getContext().startActivity(intent);

        Context context = mapView.getContext();

        if (context instanceof ActivityMap) {
            ((ActivityMap) context).hideMenus();
        }

        super.close();
    }

    void singleTapUp() {

    }

    public boolean onContextItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onOpen(ExtendedOverlayItem pItem) {
        super.onOpen(pItem);

        // Both are hidden on each open so a previous site's text does not remain when this one has
        // none.
        sep.setVisibility(View.GONE);
        info.setVisibility(View.GONE);

        if (this.site == null)
            return;

        String desc = this.site.getInfo();

        // The description is used only when info is null or empty; if both are empty the text
        // section stays hidden.
        if (desc == null || desc.length() == 0)
            desc = site.getDescription();

        if (desc != null && desc.length() > 0) {
            this.txt.setText(desc);
            this.sep.setVisibility(View.VISIBLE);
            // The image is hidden only when there is text; otherwise its visibility is left as it
            // was.
            this.img.setVisibility(View.GONE);
            this.info.setVisibility(View.VISIBLE);
        }
    }

}
