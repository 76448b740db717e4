/*
 * Fetches route alternatives and full routes over HTTP and reports the results to one optional
 * listener. download asks a server for alternatives between two points and turns each
 * comma-separated part of the reply into a Route. downloadRoute fetches one chosen route, and a
 * background RouteSaverTask then feeds the body into Route.receive. The listener gets
 * onRouteSaving at once, onSave as progress arrives, and onRouteArrived when saving ends, after
 * the route has been made current. A failed HTTP call reports null through the matching callback.
 */
package sollerix.lib.routing;

import sollerix.lib.db.Signs;
import sollerix.lib.net.WebClient;
import sollerix.lib.net.WebRequest;
import sollerix.lib.net.WebResponse;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.LocaleUtils;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.Locale;

public class RouteManager
{
    /**
     * May be null. Every callback site checks it, so a manager built without a listener does the
     * same work without reporting.
     */
    private RouteManagerListener listener;
    private NumberFormat format;

    public RouteManager(RouteManagerListener listener)
    {
        this.listener = listener;
        init();
    }

    public RouteManager()
    {
        init();
    }

    private void init()
    {
        // The US locale keeps the decimal separator in the query a dot, and the query always
        // carries exactly five fraction digits.
        format = NumberFormat.getInstance(Locale.US);
        format.setMaximumFractionDigits(5);
        format.setMinimumFractionDigits(5);
    }

    public void download(final TrackPoint from, final TrackPoint to, final int elevationLimit, final boolean avoidTolls)
    {
        // A missing endpoint ends the call without any callback.
        if (from == null || to == null)
            return;

        String url = String.format(LocaleUtils.getLocale(),
                "http://203.0.113.10/navtest/nav_length.php?height=%s&notols=%s&lon1=%s&lat1=%s&lon2=%s&lat2=%s",
                Route.getElevationLimit(elevationLimit), (avoidTolls ? "1" : "0"), getDegString(from.getLongitude()), getDegString(from.getLatitude()),
                getDegString(to.getLongitude()), getDegString(to.getLatitude()));

        WebClient client = new WebClient();
        client.setOnResponseListener(new WebClient.OnResponseListener()
        {
            @Override
            public void onResponse(WebResponse response)
            {
                routesReceived(from, to, elevationLimit, avoidTolls, response);
            }
        });
        client.get(url);
    }

    private void routesReceived(TrackPoint from, TrackPoint to, int elevationLimit, boolean avoidTolls, WebResponse response)
    {
        if (response.getStatusCode() != WebResponse.StatusCodeType.OK)
        {
            if (listener != null)
                listener.onRoutesArrived(null);
            return;
        }

        String txt = response.getResponseString();
        // Each comma-separated part describes one route and is parsed with its index as the id.
        String[] routes = txt.split(",");
        // Only a reply made entirely of commas yields no parts, and in that case the listener is
        // not called at all.
        if (routes.length == 0)
            return;

        Routes result = new Routes();
        for (int i = 0; i < routes.length; i++)
        {
            Route route = new Route(i, from, to, routes[i]);
            // Invalid parts are dropped, so the listener may receive an empty Routes.
            if (route.isValid())
            {
                route.setRouteSource(Route.RouteSource.SolleRix);
                route.setElevationLimit(elevationLimit);
                route.setAvoidTolls(avoidTolls);
                result.add(route);
            }
        }

        if (listener == null)
            return;

        listener.onRoutesArrived(result);
    }

    @Override
    protected void finalize() throws Throwable
    {
        listener = null;
        super.finalize();
    }

    public void downloadRoute(final Route route)
    {
        String url = route.getDownloadUrl();
        String params = route.getRouteDownloadBody();
        String auth = route.getRouteAuthHeader();
        // A GET for this source uses the URL action type and a WebClient constructed with false; a
        // GET for any other source passes true.
        boolean isOSMService = route.getRouteSource() == Route.RouteSource.OSMOpenRouteService;

        // A null body means a plain GET. Otherwise the body is POSTed together with the route's
        // Authorization header.
        if (params == null)
        {
            WebClient client = new WebClient(!isOSMService);
            if (isOSMService)
                client.setType(WebClient.ActionType.URL);
            client.setOnResponseListener(new WebClient.OnResponseListener()
            {
                @Override
                public void onResponse(WebResponse response)
                {
                    routeReceived(route, response);
                }
            });
            client.get(url, 300);
        }
        else
        {
            WebClient client = new WebClient(false);
            WebRequest request = new WebRequest();
            request.addHeader("Authorization", auth);
            client.setOnResponseListener(new WebClient.OnResponseListener()
            {
                @Override
                public void onResponse(WebResponse response)
                {
                    routeReceived(route, response);
                }
            });
            client.post(url, request, 300, params);
        }
    }

    public void getRoutesDistDur(Route route, Route.RouteType type, Route.MatrixResponseListener listener)
    {
        // A source without matrix support gets -1 for both distance and duration at once, on the
        // caller's thread.
        if (!route.supportsMatrix())
        {
            listener.OnDistDurReceived(type, -1, -1);
            return;
        }
        route.getMatrixResponse(type, listener);
    }

    private void routeReceived(final Route route, WebResponse response)
    {
        if (response.getStatusCode() != WebResponse.StatusCodeType.OK)
        {
            if (listener != null)
                listener.onRouteArrived(null);
            return;
        }
        // The route is marked visible before saving starts.
        route.setVisible(true);
        RouteSaverTask reader = new RouteSaverTask(this, route);
        // Saving runs in the background task, with the response body as its single parameter.
        reader.execute(response.getResponseString());

        // OSM routes are also recorded in Signs with their endpoints and numeric route type.
        if (route.getRouteSource() == Route.RouteSource.OSMOpenRouteService)
        {
            Signs.create().addOSMRoute(
                    route.getFrom().getLatitude(),
                    route.getFrom().getLongitude(),
                    route.getTo().getLatitude(),
                    route.getTo().getLongitude(),
                    route.getRouteType().getValue());
        }

        if (listener == null)
            return;

        // This is sent while saving is still running; onRouteArrived follows later from
        // routeSaved.
        listener.onRouteSaving();
    }

    private void routeSaved(Route route)
    {
        // A failed save passes null, which is still forwarded to the listener but never made
        // current.
        if (route != null)
            Route.setCurrentRoute(route, true);

        if (listener == null)
            return;

        listener.onRouteArrived(route);
    }

    private String getDegString(double val)
    {
        // The fixed suffix follows the five formatted digits, so 12.5 becomes "12.50000000001".
        return format.format(val) + "000001";
    }

    /**
     * These public relays let outside code raise the same callbacks, and they do nothing when
     * there is no listener.
     */
    public void raiseOnRoutesArrived(Routes routes)
    {
        if (listener == null)
            return;

        this.listener.onRoutesArrived(routes);
    }

    public void raiseOnRouteArrived(Route route)
    {
        if (listener == null)
            return;

        this.listener.onRouteArrived(route);
    }

    public void onSave(int progress)
    {
        if (listener == null)
            return;

        this.listener.onSave(progress);
    }

    public interface RouteManagerListener
    {
        void onRoutesArrived(Routes routes);

        void onRouteArrived(Route route);

        void onRouteSaving();

        void onSave(int progress);
    }

    /**
     * A non-static inner task that also holds the manager explicitly. It acts as Route's save
     * listener, so progress from Route.receive flows back through publishProgress.
     */
    private class RouteSaverTask extends AsyncTask<String, Integer, Route> implements Route.RouteSaveListener
    {
        private RouteManager manager;
        private Route route;

        public RouteSaverTask(RouteManager manager, Route route)
        {
            this.manager = manager;
            this.route = route;
        }

        @Override
        protected Route doInBackground(String... params)
        {
            try
            {
                // Route.receive processes the body and calls onSave on this task as it goes.
                route.receive(params[0], this);
            }
            catch (Exception e)
            {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                String sStackTrace = sw.toString();
                Log.e("RouteSaverTask", "doInBackground" + e.getMessage() + "\r\n" + sStackTrace);
                e.printStackTrace();
                // Any exception is logged with its stack trace and becomes a null result, which
                // routeSaved forwards.
                return null;
            }
            return route;

        }

        @Override
        protected void onPostExecute(Route result)
        {
            if (result == null)
                Log.e("RouteSaverTask", "onPostExecute:null");
            else
                Log.e("RouteSaverTask", "onPostExecute:" + result.getId());

            manager.routeSaved(result);
        }

        @Override
        public void onSave(int progress)
        {

            Log.e("RouteSaverTask", "onSave:" + progress);

            // publishProgress hands the value to onProgressUpdate, which relays it to the manager
            // and from there to its listener.
            super.publishProgress(progress);
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            Log.e("RouteSaverTask", "onProgressUpdate:" + progress[0]);
            manager.onSave(progress[0]);
        }
    }
}
