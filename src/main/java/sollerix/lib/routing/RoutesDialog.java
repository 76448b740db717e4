/*
 * Runs the route choice. onStart resolves the start point and sends the requests. The server's
 * summaries arrive in onRoutesArrived, and the distance and duration of each offered route type
 * arrive in OnDistDurReceived. A tap makes the RouteManager download that route, which comes back
 * through onRouteArrived. The adapter shares the routes list, so every change is followed by
 * notifyDataSetChanged. The loading flag blocks taps while summaries or a route are on their way,
 * and the wait frame mirrors it.
 */
package sollerix.lib.routing;

import sollerix.lib.R;
import sollerix.lib.controls.SearchLocationPoints;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.DialogHelper;
import sollerix.lib.utils.NQToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

/**
 * Lists the routes between two points (the start defaults to the current position) and downloads
 * the one the user picks. With the SolleRix source the routing server's summaries come first;
 * the route types of OpenRouteService (with their distance and duration) follow when OSM routes
 * are used, otherwise those of the chosen source. The saved route goes to the activity.
 */
public class RoutesDialog extends DialogFragment implements RouteManager.RouteManagerListener, Route.MatrixResponseListener {

    /**
     * Picked up in onAttach only when the activity implements it.
     */
    public interface RoutesDialogListener {
        void onRouteArrived(Route route);

        void onCancel();
    }

    /**
     * A null start means the current position, which onStart looks up.
     */
    private TrackPoint from;
    private TrackPoint to;
    private boolean useOSMRoute;
    private RoutesDialogListener listener;
    private RouteManager manager;
    private final Routes routes = new Routes();
    private RouteSelectAdapter adapter;
    private ListView list;
    private View wait;
    /**
     * True while the server's summaries or a selected route are being downloaded.
     */
    private boolean loading;
    /**
     * onStart runs each time the dialog becomes visible again; this flag keeps the requests from
     * being sent twice.
     */
    private boolean started;

    public void setParams(TrackPoint to) {
        setParams(null, to);
    }

    public void setParams(Poi poi) {
        setParams(null, new TrackPoint(poi.getLatitude(), poi.getLongitude()));
    }

    public void setParams(TrackPoint from, TrackPoint to) {
        this.from = from;
        this.to = to;
    }

    public void setUseOSMRoute(boolean value) {
        this.useOSMRoute = value;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof RoutesDialogListener)
            listener = (RoutesDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = super.getActivity();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.dialog_list_wait, null);
        wait = v.findViewById(R.id.frameWait);
        list = v.findViewById(R.id.list);
        adapter = new RouteSelectAdapter(activity, routes);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                select(position);
            }
        });
        return new AlertDialog.Builder(activity)
                .setView(v)
                .setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onCancel();
                    }
                })
                .setCustomTitle(DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, activity.getString(R.string.label_routes)))
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (started)
            return;
        started = true;
        // Resolved when the dialog starts, so the position known at that moment is used.
        if (from == null)
            from = getPosition(super.getActivity());
        // Without both points there is nothing to request, so the dialog closes with a message.
        if (from == null || to == null) {
            close(R.string.msg_no_position);
            return;
        }
        // Created before addTypes, which sends its matrix requests through it.
        manager = new RouteManager(this);
        Route.RouteSource source = Preferences.instance().getRouteSource();
        // Only the server source is asked for summaries; its answer clears loading in
        // onRoutesArrived.
        if (source == Route.RouteSource.SolleRix) {
            loading = true;
            manager.download(from, to, 0, false);
        }
        // Source Yours without useOSMRoute offers three types and no summaries, so the wait frame
        // stays hidden. Source SolleRix without useOSMRoute offers only the summaries.
        if (useOSMRoute)
            addTypes(Route.RouteSource.OSMOpenRouteService);
        else if (source != Route.RouteSource.SolleRix)
            addTypes(source);
        showWait(loading);
    }

    /**
     * One route per route type of the provider; the server's own types (Fastest … Hiking) come
     * only from its summaries.
     */
    private void addTypes(Route.RouteSource source) {
        for (Route.RouteType type : Route.RouteType.values()) {
            // Types ordered before DrivingCar belong to the server and are never added here.
            if (type.getValue() < Route.RouteType.DrivingCar.getValue())
                continue;
            // Y.O.U.R.S. gets only the car, generic cycling and walking types.
            if (source == Route.RouteSource.Yours && type != Route.RouteType.DrivingCar
                    && type != Route.RouteType.CyclingGeneric && type != Route.RouteType.Walking)
                continue;
            Route route = new Route(type, from, to);
            route.setRouteSource(source);
            routes.add(route);
            // Each type's distance and duration arrive later in OnDistDurReceived.
            manager.getRoutesDistDur(route, type, this);
        }
        adapter.notifyDataSetChanged();
    }

    private TrackPoint getPosition(Context context) {
        // A position from the location search comes first, then the last known GPS fix, then the
        // network one.
        TrackPoint point = SearchLocationPoints.instance().getLocation();
        if (point != null)
            return point;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null)
                    return new TrackPoint(location);
            }
        } catch (SecurityException e) {
            // no location permission: no position
        }
        return null;
    }

    private void select(int position) {
        // A tap during a download is dropped, so only one route download runs at a time.
        if (loading)
            return;
        loading = true;
        showWait(true);
        manager.downloadRoute(routes.get(position));
    }

    private void showWait(boolean value) {
        // The views exist only after onCreateDialog, and calls made before then change nothing.
        if (wait == null)
            return;
        wait.setVisibility(value ? View.VISIBLE : View.GONE);
        list.setEnabled(!value);
    }

    private void close(int messageId) {
        // A zero message id closes without a toast, and the toast also needs an attached activity.
        if (messageId != 0 && super.getActivity() != null)
            NQToast.makeText(super.getActivity(), messageId, Toast.LENGTH_LONG).show();
        // isAdded skips a dialog that is already gone, and dismissAllowingStateLoss still works
        // when an answer arrives after the activity saved its state.
        if (super.isAdded())
            super.dismissAllowingStateLoss();
    }

    @Override
    public void OnDistDurReceived(Route.RouteType routeType, double dist, double dur) {
        // Stored on the enum constant itself, which every route of that type in the process
        // shares.
        routeType.dist = dist;
        routeType.dur = dur;
        // A negative distance means the provider gave no answer, and the routes keep their values.
        if (dist < 0)
            return;
        for (Route route : routes) {
            // Server summaries of the same type keep their own length and time.
            if (route.getRouteType() == routeType && route.getRouteSource() != Route.RouteSource.SolleRix) {
                route.setLength(dist);
                // The duration is rounded for setTime: 1234.6 becomes 1235.
                route.setTime((int) Math.round(dur));
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRoutesArrived(Routes result) {
        loading = false;
        // Summaries are inserted at index 0, so they head the list before the type rows.
        if (result != null)
            routes.addAll(0, result);
        // The list is empty only when the server sent nothing and no types were added, as with the
        // SolleRix source without OSM routes.
        if (routes.isEmpty()) {
            close(R.string.msg_no_routes);
            return;
        }
        adapter.notifyDataSetChanged();
        showWait(false);
    }

    @Override
    public void onRouteArrived(Route route) {
        // Closes first, with a message when the download failed; the listener still receives the
        // route, null included.
        close(route == null ? R.string.msg_no_routes : 0);
        if (listener != null)
            listener.onRouteArrived(route);
    }

    @Override
    public void onRouteSaving() {
        // Keeps the wait frame up while the route is being stored.
        showWait(true);
    }

    @Override
    public void onSave(int progress) {
        // the wait frame stays up until the route arrives
    }
}
