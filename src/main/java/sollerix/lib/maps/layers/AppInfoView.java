/*
 * Shows the bubble for an app marker: a tappable image and bubble body that open the app's URL,
 * plus select and buy buttons whose visibility depends on the app given to setApp. Each button
 * passes the stored app to the hosting ActivityMap when the map view's context is one, then closes
 * the bubble through the DefaultInfoWindow base. setApp has to run before a button is tapped,
 * because selectApp and buyApp pass the app field as it stands at that moment.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.appvariant.App;
import sollerix.lib.download.Version;
import sollerix.lib.maps.providers.DefaultInfoWindow;
import sollerix.lib.maps.providers.ExtendedOverlayItem;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.oscim.android.MapView;

public class AppInfoView extends DefaultInfoWindow {
    /**
     * Both are found once in the inflated bubble layout; setApp changes only their visibility.
     */
    private final TextView select, buy;
    private App app;

    public AppInfoView(final MapView mapView) {
        super(R.layout.bubble_app, mapView, false);

        ImageView imageView = (ImageView) view.findViewById(R.id.bubble_image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showApp(mapView);
            }
        });

        select = (TextView) view.findViewById(R.id.btnSelect);
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectApp(mapView);
            }
        });

        buy = (TextView) view.findViewById(R.id.btnBuy);
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buyApp(mapView);
            }
        });

        // A tap anywhere on the bubble body does the same as a tap on the image.
        getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showApp(mapView);
            }
        });

    }

    private void selectApp(MapView mapView) {
        Context context = mapView.getContext();
        if(context instanceof ActivityMap) {
            ((ActivityMap)context).selectApp(app);
        }
        super.close();
    }

    private void buyApp(MapView mapView) {
        Context context = mapView.getContext();
        if(context instanceof ActivityMap) {
            ((ActivityMap)context).buyApp(app);
        }
        super.close();
}

    public void setApp(App app) {
        this.app = app;
        String key = Version.getApplicationTag();
        int purchased = app.getPurchased();
        // Select shows only for an app whose key differs from the running application's tag,
        // compared ignoring case, and whose purchased value is 2 or 3; for example, purchased 3 on
        // another key gives VISIBLE.
        this.select.setVisibility(!key.equalsIgnoreCase(app.getKey()) && (purchased == 2 || purchased == 3) ? View.VISIBLE : View.GONE);
        // Buy shows only when the key differs and purchased is exactly 1, so select and buy are
        // never visible together.
        this.buy.setVisibility(key.equalsIgnoreCase(app.getKey()) || purchased != 1 ? View.GONE : View.VISIBLE);

    }

    private void showApp(MapView mapView) {
        Context context = mapView.getContext();
        // Without an app no intent is started, but the menus are still hidden and the bubble is
        // still closed.
        if(this.app != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK lets the view intent start from a context that need not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(this.app.getUrl()));
            context.startActivity(intent);
        }
        if(context instanceof ActivityMap) {
            ((ActivityMap)context).hideMenus();
        }
        super.close();
    }

    public boolean onContextItemSelected(MenuItem item) {
        return false;
    }

    void singleTapUp() {
    }

    @Override
    public void onOpen(ExtendedOverlayItem item) {
        super.onOpen(item);
    }

}
