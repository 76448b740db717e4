/*
 * Waits for a single GPS fix and shares it through ShareLocation. It acts as that class's host,
 * supplying itself as the activity and the global tracker, with no map view. The GPS listener
 * starts in onCreate and stops on the first fix or on destroy. The screen finishes when
 * ShareLocation calls onEnd.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivityWithResults;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.exchange.share.ShareLocation;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.gps.ILocationConsumer;
import sollerix.lib.gps.ILocationProvider;
import sollerix.lib.gps.Satellites;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.oscim.android.MapView;

/**
 * The "share my location" home-screen shortcut: waits for a GPS fix, then shares it like the map
 * does (SMS or share chooser, optional photo and the current track), without a map screenshot.
 */
public class ActivityShareLocation extends BaseActivityWithResults implements ILocationConsumer, ShareLocation.OnActionListener {

    /**
     * Non-null only while waiting for a fix.
     */
    private GpsListener gps;
    /**
     * Set on the first fix; from then on it marks that sharing has started.
     */
    private ShareLocation shareLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setText(R.string.msg_wait_for_gps_fix_share);
        super.setContentView(message);
        startGps();
    }

    @Override
    protected boolean requireGpsSimple() {
        return true;
    }

    @Override
    protected void startGps() {
        // Starts no second listener while one runs, none after sharing began, and none when simple
        // GPS is not in use.
        if (gps != null || shareLocation != null || !super.useGpsSimple())
            return;
        gps = new GpsListener(this);
        gps.startLocationProvider(this, 0, 0);
    }

    private void stopGps() {
        if (gps != null)
            gps.stopLocationProvider();
        gps = null;
    }

    @Override
    protected void onDestroy() {
        // Stops the listener if the screen closes before a fix arrived.
        stopGps();
        super.onDestroy();
    }

    /**
     * The first fix is shared in the coordinate format chosen in the settings.
     */
    @Override
    public void onLocationChanged(ILocationProvider provider, TrackPoint trackPoint) {
        // Any fix arriving after the first is dropped, so the location is shared only once.
        if (shareLocation != null)
            return;
        // Stopped before sharing so no further fixes are delivered.
        stopGps();
        Shared.CoordinatesType type = Shared.CoordinatesType.DMM;
        try {
            // Any exception keeps the default, so a missing or non-numeric setting shares in DMM.
            type = Shared.CoordinatesType.getValue(Integer.parseInt(Preferences.instance().getCoordinatesOutput()));
        } catch (Exception ignored) {
        }
        shareLocation = new ShareLocation(this);
        shareLocation.shareLocation(trackPoint, type);
    }

    @Override
    public void onEnd() {
        // ShareLocation calls this when it is done, which closes the shortcut screen.
        super.finish();
    }

    @Override
    public Tracker tracker() {
        return Tracker.getInstance();
    }

    @Override
    public MapView mapView() {
        return null;
    }

    @Override
    public FragmentActivity activity() {
        return this;
    }

    @Override
    public void onProviderDisabled(ILocationProvider provider, String providerName) {
    }

    @Override
    public void onProviderEnabled(ILocationProvider provider, String providerName) {
    }

    @Override
    public void onSatellitesStatusChanged(Satellites satellites) {
    }

    @Override
    public void onStatusChanged(ILocationProvider provider, String providerName, int status, Bundle extras) {
    }
}
