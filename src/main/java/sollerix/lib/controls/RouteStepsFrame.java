/*
 * Inflates its layout once in init and sends the step list's clicks and the four buttons to one
 * FrameListener; with no listener set, taps do nothing. setRoute loads the route's points and
 * steps and replaces the adapter. HandleLocation then reads those points and steps to mark the
 * active step in that adapter. inNavigation is copied onto each new adapter, so it survives a
 * change of route. Only getColorRouteStart gives the old colour back; the panel itself never
 * restores it.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RouteStepsAdapter;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPoints;
import sollerix.lib.tracking.TrackingData;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

/**
 * Panel of the route picked on the map: its name, length and time, its turn-by-turn steps and
 * the commands navigate / edit / delete / close. The picked route is drawn green while the panel
 * keeps its own colour. In navigation each location fix selects the next manoeuvre and the
 * distance to it.
 */
public class RouteStepsFrame extends FrameLayout {

    public interface FrameListener {
        void onVisibilityChanged();

        void onStepSelected(Route route, Route.Step step, int stepIndex, boolean locked);

        void onClose();

        void onEdit(boolean delete);

        void onNavigation(boolean onNavigation);
    }

    private FrameListener listener;
    private Route route;
    /**
     * The route's colour before setRoute painted it green. It is only stored here, for the caller
     * to use.
     */
    private int colorRouteStart;
    private boolean inNavigation;
    private RouteStepsAdapter adapter;
    private TextView txtName;
    private TextView txtInfo;
    private Button btnNavigation;
    private ListView list;

    public RouteStepsFrame(Context context) {
        super(context);
        init(context);
    }

    public RouteStepsFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RouteStepsFrame(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public RouteStepsFrame(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.control_route_steps, this, true);
        txtName = findViewById(R.id.txtName);
        txtInfo = findViewById(R.id.txtInfo);
        btnNavigation = findViewById(R.id.btnNavigation);
        list = findViewById(R.id.list);
        // A route-less adapter, so the list and setInNavigation have an adapter before setRoute is
        // first called.
        adapter = new RouteStepsAdapter(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks before a route is set are ignored. The step is reported with the index
                // from getItemDisplayedAt, not the raw position, and with locked false;
                // HandleLocation reports with true.
                if (listener != null && route != null)
                    listener.onStepSelected(route, adapter.getItem(position), adapter.getItemDisplayedAt(position), false);
            }
        });
        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null)
                    return;
                int id = v.getId();
                if (id == R.id.btnNavigation) {
                    // The panel flips its own state first, so the listener receives the new value.
                    setInNavigation(!inNavigation);
                    listener.onNavigation(inNavigation);
                } else if (id == R.id.btnEdit)
                    listener.onEdit(false);
                else if (id == R.id.btnDelete)
                    listener.onEdit(true);
                else if (id == R.id.btnClose)
                    listener.onClose();
            }
        };
        btnNavigation.setOnClickListener(click);
        findViewById(R.id.btnEdit).setOnClickListener(click);
        findViewById(R.id.btnDelete).setOnClickListener(click);
        findViewById(R.id.btnClose).setOnClickListener(click);
    }

    public void setListener(FrameListener listener) {
        this.listener = listener;
    }

    public Route getRoute() {
        return route;
    }

    /**
     * Keeps the route's colour as its start colour and colours the route green.
     */
    public void setRoute(Route route) {
        this.route = route;
        // route must not be null. The colour is read before it is replaced, so it is whatever the
        // route had at this call.
        colorRouteStart = route.getColor();
        route.setColor(Color.GREEN);
        route.loadPoints();
        route.loadSteps();
        // A new adapter per route; the adapter keeps its own navigation flag, so the current one
        // is copied onto it.
        adapter = new RouteStepsAdapter(getContext(), route);
        adapter.setInNavigation(inNavigation);
        list.setAdapter(adapter);
        txtName.setText(route.getName());
        // getTime is treated as seconds: 5430 gives 90 minutes and shows as 1:30. Locale.US keeps
        // the digits plain.
        int minutes = route.getTime() / 60;
        txtInfo.setText(TrackingData.getDistanceStringK(route.getLength())
                + String.format(Locale.US, "  %d:%02d", minutes / 60, minutes % 60));
    }

    public int getColorRouteStart() {
        return colorRouteStart;
    }

    public void setColorRouteStart(int color) {
        this.colorRouteStart = color;
    }

    public boolean isInNavigation() {
        return inNavigation;
    }

    public void setInNavigation(boolean value) {
        inNavigation = value;
        // The active step goes back to -1, which matches no step index, so the next navigation run
        // reports its first step again through onStepSelected.
        if (!value)
            adapter.setActiveStep(-1);
        adapter.setInNavigation(value);
        btnNavigation.setText(value ? R.string.label_stop : R.string.route_navigate);
    }

    /**
     * The next manoeuvre is the first step that starts after the route point nearest to the
     * location (the last step at the end); its distance is measured along the route.
     */
    public void HandleLocation(TrackPoint location) {
        // Does nothing outside navigation, without a route or a fix, or when the route's points or
        // steps are missing or empty.
        if (!inNavigation || route == null || location == null)
            return;
        TrackPoints points = route.getPoints();
        Route.Step[] steps = route.getSteps();
        if (points == null || points.size() == 0 || steps == null || steps.length == 0)
            return;
        // Linear search for the route point closest to the fix; min keeps its distance.
        int nearest = 0;
        float min = Float.MAX_VALUE;
        for (int i = 0; i < points.size(); i++) {
            float d = points.get(i).distanceTo(location);
            if (d < min) {
                min = d;
                nearest = i;
            }
        }
        // Example: steps starting at points 0, 10 and 25 with nearest 12 select step 2. Because
        // the test is strict, a step that starts exactly at the nearest point counts as passed.
        int active = steps.length - 1;
        for (int i = 0; i < steps.length; i++) {
            if (steps[i].getWay_points()[0] > nearest) {
                active = i;
                break;
            }
        }
        // The step's first way point is clamped to the last point index, so the loop below cannot
        // read past the list.
        int target = Math.min(steps[active].getWay_points()[0], points.size() - 1);
        // The distance is the straight gap from the fix to the nearest point plus the segments
        // from there to the step's start. E.g. 12 m off the route and segments of 40 and 60 m give
        // 112 m. If target is not beyond nearest, only the gap counts.
        double dist = min;
        for (int i = nearest; i < target; i++)
            dist += points.get(i).distanceTo(points.get(i + 1));
        steps[active].setDistToTurn(dist);
        // The listener hears only a change of active step, with locked true. The list is redrawn
        // on every fix so the distance updates.
        if (active != adapter.getActiveStep()) {
            adapter.setActiveStep(active);
            if (listener != null)
                listener.onStepSelected(route, steps[active], active, true);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Hiding the panel tells the listener, which then clears the step markers.
     */
    @Override
    public void setVisibility(int visibility) {
        // Only a change from VISIBLE to another state counts; getVisibility is read before super
        // changes it.
        boolean hidden = getVisibility() == VISIBLE && visibility != VISIBLE;
        super.setVisibility(visibility);
        if (hidden && listener != null)
            listener.onVisibilityChanged();
    }
}
