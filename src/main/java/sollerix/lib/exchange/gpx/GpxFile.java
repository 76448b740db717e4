/*
 * Imports GPX data into the app's tracks, waypoints and routes, and exports those back to a GPX
 * 1.1 file. On import, createDocument parses the stream, GpxScanner walks the DOM into a GpxType,
 * and each trk, wpt and rte is turned into an app object and added to the caller's lists. On
 * export, an XmlSerializer writes all waypoints, then all tracks, then all routes to a file in the
 * root folder. Every exported name passes through checkName, which uses the names list kept on
 * this instance to keep names unique.
 */
package sollerix.lib.exchange.gpx;

import sollerix.lib.Shared;
import sollerix.lib.exchange.Exchange;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.Routes;
import sollerix.lib.routing.importer.RouteImporter;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracks;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPoints;
import sollerix.lib.utils.Colors;
import sollerix.lib.utils.FileUtils;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.xmlpull.v1.XmlSerializer;

public class GpxFile extends Exchange {

    /**
     * Every name handed out by checkName on this instance is kept here and never cleared, so
     * uniqueness holds across all exports made with the same GpxFile.
     */
    private ArrayList<String> names = new ArrayList<>();

    @Override
    public void importFile(String file, InputStream inputStream, Tracks loadedTracks, WayPoints loadedWayPoints, Routes loadedRoutes) {

        super.setName(file);
        try {
            Document document = createDocument(inputStream);
            // An unparsable stream adds nothing and returns silently.
            if(document == null) return;

            GpxScanner scanner = new GpxScanner(document);
            scanner.visitDocument();

            // A parsed object of another type throws ClassCastException, which is caught at the
            // end of the method.
            GpxType gpx = (GpxType) scanner.getParsedObject();

            List<TrkType> tracks = gpx.getTracks();
            if(tracks != null) {
                for(TrkType t:tracks) {
                    Track track = new Track();
                    track.setName(t.getName());
                    track.setColor(Colors.parseColor(t.getColor(), Track.DEFAULT_COLOR));
                    List<TrksegType> segments =t.getTrkseg();
                    // The points of every segment of one trk are appended in order to a single
                    // Track, so breaks between segments are not kept.
                    for(TrksegType s:segments) {
                        List<TrackPoint> points = s.getPoints();
                        for(TrackPoint p:points) {
                            track.getPoints().add(p);
                        }
                    }
                    // Called once per track, after all of its segments' points are in.
                    track.calculateTrack(0);
                    loadedTracks.add(track);
                }
            }

            List<WptType> wayPoints = gpx.getPOIs();
            if(wayPoints != null) {
                for(WptType w:wayPoints) {
                    WayPoint wayPoint = new WayPoint(w.getLatitude(),w.getLongitude());
                    wayPoint.setName(w.getName());
                    // The elevation is truncated to whole units, for example 123.9 becomes 123 and
                    // -0.5 becomes 0.
                    wayPoint.setAltitude((int) w.getEle());
                    String cmt = w.getCmt();
                    // The comment falls back from cmt to desc and then to an empty string, so
                    // setComment never gets null.
                    if(TextUtils.isEmpty(cmt)) {
                        cmt = w.getDesc();
                        if(TextUtils.isEmpty(cmt)) {
                            cmt = "";
                        }
                    }

                    wayPoint.setComment(cmt);
                    loadedWayPoints.add(wayPoint);
                }
            }

            List<RteType> routes = gpx.getRte();
            if(routes != null) {
                for(RteType r:routes) {
                    Route route = new Route();
                    route.setName(r.getName());
                    for(TrackPoint p:r.getPoints()) {
                        route.getPoints().add(p);
                    }
                    // The points are copied in first because the importer calculates from the
                    // route's own point list.
                    RouteImporter.getImporter(route).calculate();
                    loadedRoutes.add(route);
                }
            }

        } catch (Exception e) {
            // An exception ends the import early, but items already added to the three lists stay
            // there.
            e.printStackTrace();
        }
    }

    @Override
    public String export(File file, Tracks tracks, WayPoints wayPoints, ArrayList<Route> routes, String suffix) {
        XmlSerializer serializer = createXmlSerialiser();
        // A missing serializer returns an empty string, while a failure during writing returns
        // null, so callers see two different failure values.
        if(serializer == null) return "";

        File folder = getRootFolder(this);
        File output = new File(folder, Shared.ExchangeFile.GPX.getFileName(suffix));
        // An existing file with the same name is replaced rather than added to.
        if (output.exists()) {
            output.delete();
        }

        // Coordinates always get exactly six decimals in English format, for example 48.1 becomes
        // "48.100000".
        NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
        nf.setMinimumFractionDigits(6);
        nf.setMaximumFractionDigits(6);

        NumberFormat altitudeNumberFormat = NumberFormat.getInstance(Locale.ENGLISH);
        // Grouping is off so that large elevations stay parseable, for example 1234.5 becomes
        // "1234.50" instead of "1,234.50".
        altitudeNumberFormat.setGroupingUsed(false);
        altitudeNumberFormat.setMinimumFractionDigits(2);
        altitudeNumberFormat.setMaximumFractionDigits(2);

        try {
            // Times are written in UTC with a literal Z, for example "2000-01-01T12:00:00Z".
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));

            FileOutputStream fileout = new FileOutputStream(output);

            serializer.setOutput(fileout, "UTF-8");
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startDocument("UTF-8", true);

            serializer.startTag(null, "gpx");
            serializer.attribute(null, "version", "1.1");
            serializer.attribute(null, "creator", Shared.getConfig().applicationId());
            serializer.attribute(null, "xmlns", "http://www.topografix.com/GPX/1/1");
            serializer.attribute(null, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");

            if(wayPoints != null) {
                for (WayPoint wp : wayPoints) {
                    String wName = checkName(wp.getName());
                    serializer.startTag(null, "wpt");
                    serializer.attribute(null, "lat", nf.format(wp.getLatitude()));
                    serializer.attribute(null, "lon", nf.format(wp.getLongitude()));

                    // Waypoint altitude 0 counts as missing and is left out; other values are
                    // written as plain integers.
                    if(wp.getAltitude() != 0) {
                        serializer.startTag(null, "ele");
                        serializer.text(Integer.toString(wp.getAltitude()));
                        serializer.endTag(null, "ele");
                    }

                    if(wp.getTime() != 0) {
                        serializer.startTag(null, "time");
                        serializer.text(df.format(wp.getTime()));
                        serializer.endTag(null, "time");
                    }

                    serializer.startTag(null, "name");
                    serializer.text(wName);
                    serializer.endTag(null, "name");

                    // getComment must not return null here; the import path stores an empty string
                    // when there is no comment.
                    if(wp.getComment().length() > 0) {
                        serializer.startTag(null, "cmt");
                        serializer.text(wp.getComment());
                        serializer.endTag(null, "cmt");
                    }

                    serializer.startTag(null, "sym");
                    serializer.text("Waypoint");
                    serializer.endTag(null, "sym");

                    serializer.startTag(null, "type");
                    serializer.text("user");
                    serializer.endTag(null, "type");

                    serializer.endTag(null, "wpt");
                }
            }

            if(tracks != null) {
                for (Track t : tracks) {
                    String trackName = checkName(t.getName());
                    serializer.startTag(null, "trk");

                    serializer.startTag(null, "name");
                    serializer.text(trackName);
                    serializer.endTag(null, "name");

                    serializer.startTag(null, "trkseg");
                    // All points of a track go into one trkseg.
                    for (TrackPoint pt : t.getPoints()) {
                        serializer.startTag(null, "trkpt");
                        serializer.attribute(null, "lat", nf.format(pt.getLatitude()));
                        serializer.attribute(null, "lon", nf.format(pt.getLongitude()));

                        // Elevation is written only when the point has one and it is not 0, which
                        // mirrors the import in TrksegType.getPoints, where 0 becomes no
                        // elevation.
                        if(pt.hasAltitude() && pt.getAltitude()!=0) {
                            serializer.startTag(null, "ele");
                            serializer.text(altitudeNumberFormat.format(pt.getAltitude()));
                            serializer.endTag(null, "ele");
                        }

                        // Only positive times are written, so 0 and negative values produce no
                        // time element.
                        if(pt.getTime() > 0) {
                            serializer.startTag(null, "time");
                            serializer.text(df.format(pt.getTime()));
                            serializer.endTag(null, "time");
                        }

                        serializer.endTag(null, "trkpt");
                    }
                    serializer.endTag(null, "trkseg");

                    serializer.endTag(null, "trk");
                }
            }

            // Routes are written as trk elements, not rte, so re-importing this file turns them
            // into tracks.
            if(routes != null) {
                for (Route r : routes) {
                    String trackName = checkName(r.getName());
                    serializer.startTag(null, "trk");

                    serializer.startTag(null, "name");
                    serializer.text(trackName);
                    serializer.endTag(null, "name");

                    serializer.startTag(null, "trkseg");
                    for (TrackPoint pt : r.getPoints()) {
                        serializer.startTag(null, "trkpt");
                        serializer.attribute(null, "lat", nf.format(pt.getLatitude()));
                        serializer.attribute(null, "lon", nf.format(pt.getLongitude()));

                        if(pt.hasAltitude() && pt.getAltitude()!=0) {
                            serializer.startTag(null, "ele");
                            serializer.text(altitudeNumberFormat.format(pt.getAltitude()));
                            serializer.endTag(null, "ele");
                        }

                        if(pt.getTime() > 0) {
                            serializer.startTag(null, "time");
                            serializer.text(df.format(pt.getTime()));
                            serializer.endTag(null, "time");
                        }

                        serializer.endTag(null, "trkpt");
                    }
                    serializer.endTag(null, "trkseg");

                    serializer.endTag(null, "trk");
                }
            }

            serializer.endTag(null, "gpx");

            // The serializer is flushed and the document ended before the stream is closed, so all
            // buffered output reaches the file.
            serializer.flush();
            serializer.endDocument();
            fileout.close();

            FileUtils.refreshFile(output);
            // On success the absolute path of the written file is returned; any exception falls
            // through to null.
            return output.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getFolder() {
        return Shared.ExchangeFile.GPX.getFolder();
    }

    // Makes the name unique among exported names by appending "_<n>" on a case-insensitive clash
    private String checkName(String name) {
        boolean found;
        int index = 0;
        String findName = name;
        // After each clash the scan starts over with the next suffix. With names ["Trip",
        // "trip_1"], the name "TRIP" clashes with "Trip" and becomes "TRIP_1", which clashes with
        // "trip_1" and becomes "TRIP_2". That has no clash, so it is stored and returned.
        while (true) {
            found = false;
            for (String n : names) {
                if (n.equalsIgnoreCase(findName)) {
                    index++;
                    findName = name + "_" + index;
                    found = true;
                    break;
                }
            }
            if (!found) {
                names.add(findName);
                return findName;
            }
        }
    }
}
