/*
 * Runs a one-shot flow: onCreate shows a waiting message and starts GPS, the first fix stops GPS
 * and opens the point dialog, and every outcome of that dialog ends the activity. The located flag
 * and the gps field are the only state. located keeps later fixes from opening a second dialog,
 * and gps being non-null marks that listening is active. The status, provider and satellite
 * callbacks are left empty because only the position is used.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivityWithResults;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.exchange.CachedFileProvider;
import sollerix.lib.exchange.Exchange;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.gps.ILocationConsumer;
import sollerix.lib.gps.ILocationProvider;
import sollerix.lib.gps.Satellites;
import sollerix.lib.storage.Storage;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracks;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPoints;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * The "create waypoint" home-screen shortcut: waits for a GPS fix, then opens the waypoint dialog
 * on it (icon, name, folder, notes, photo) and closes when the dialog is done; a point marked for
 * sharing is sent as a one-point KML.
 */
public class ActivityWayPoint extends BaseActivityWithResults implements ILocationConsumer, DialogPoint.PointChangeListener {

    /**
     * Non-null exactly while this activity has a location provider started; stopGps sets it back
     * to null.
     */
    private GpsListener gps;
    private boolean located;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setText(R.string.msg_wait_for_gps_fix);
        super.setContentView(message);
        startGps();
    }

    @Override
    protected boolean requireGpsSimple() {
        return true;
    }

    @Override
    protected void startGps() {
        // The guard means a second call never creates a second listener, and nothing starts while
        // useGpsSimple reports false.
        if (gps != null || !super.useGpsSimple())
            return;
        gps = new GpsListener(this);
        gps.startLocationProvider(this, 0, 0);
    }

    private void stopGps() {
        if (gps != null)
            gps.stopLocationProvider();
        // Cleared unconditionally so a later startGps call can start listening again.
        gps = null;
    }

    @Override
    protected void onDestroy() {
        // Listening stops before the base teardown, so the provider no longer reports to this
        // activity once it is gone.
        stopGps();
        super.onDestroy();
    }

    /**
     * Only the first fix is used; the dialog starts on it as a new point.
     */
    @Override
    public void onLocationChanged(ILocationProvider provider, TrackPoint trackPoint) {
        if (located)
            return;
        // Set before anything else, so a fix delivered while the dialog is being opened returns at
        // the check above.
        located = true;
        // No further fixes are needed, so the listener is released at once.
        stopGps();
        DialogPoint dialog = new DialogPoint();
        dialog.setParams(new WayPoint(trackPoint), true, trackPoint, null);
        dialog.show(super.getSupportFragmentManager(), "Point");
    }

    @Override
    public void onPointChange(WayPoint wayPoint, boolean share) {
        // Sharing exports a collection with no tracks and only this point as KML into the export
        // folder, with the point's name passed for naming.
        if (share) {
            WayPoints points = WayPoints.empty();
            points.add(wayPoint);
            String path = Exchange.export(Shared.ExchangeFile.KML, new File(Storage.getExportPath()), Tracks.empty(), points, wayPoint.getName());
            // A null path means the export produced no file; nothing is shared, but the activity
            // still finishes below.
            if (path != null) {
                // The file is exposed through the FileProvider authority. The read-grant flag lets
                // the receiving app open the content URI.
                Uri uri = FileProvider.getUriForFile(this, CachedFileProvider.getAuthority(), new File(path));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType(Shared.ExchangeFile.KML.getMime());
                super.startActivity(Intent.createChooser(intent, super.getString(R.string.label_share_choose)));
            }
        }
        // Reached for both share and plain save. The chooser is started before finish, so it still
        // opens after this activity ends.
        super.finish();
    }

    @Override
    public void onPointDelete(WayPoint wayPoint) {
        // Delete, focus, target and cancel all simply end the shortcut with no further action.
        super.finish();
    }

    @Override
    public void onPointFocus(WayPoint wayPoint) {
        super.finish();
    }

    @Override
    public void onPointTarget(WayPoint wayPoint) {
        super.finish();
    }

    @Override
    public void onCancel(WayPoint wayPoint) {
        super.finish();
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
