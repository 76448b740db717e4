/*
 * Base class for the import and export file formats, with static entry points that pick a format
 * and run it. create maps an ExchangeFile type, or a URI's file extension, to a KmlFile or a
 * GpxFile. Every import path ends in one private importFile, which gives the format fresh empty
 * tracks, points and routes to fill and wraps them in a Data. Export goes through create and the
 * format's own export, and failures come back as a null or empty result. The protected helpers
 * format coordinates, parse numbers and convert colours for the formats.
 */
package sollerix.lib.exchange;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.download.Boundary;
import sollerix.lib.exchange.gpx.GpxFile;
import sollerix.lib.exchange.kml.AdXmlSerializer;
import sollerix.lib.exchange.kml.KmlFile;
import sollerix.lib.log.Logger;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.Routes;
import sollerix.lib.storage.Storage;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.Tracks;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPoints;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.LocaleUtils;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Xml;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xmlpull.v1.XmlSerializer;

public abstract class Exchange {

    /**
     * The Z is quoted, so it is written as a literal letter. Any conversion to UTC depends on the
     * time zone set on the formatter that uses this pattern.
     */
    protected static final String GPX_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Base name reported for imported data. A format sets it through setName; otherwise getName
     * fills it with a timestamp.
     */
    private String name;

    /**
     * Writes the given data into directory and returns a name for the result. The static export
     * catches anything this throws.
     */
    public abstract String export(File directory, Tracks tracks, WayPoints points, ArrayList<Route> routes, String exportNote);
    /**
     * Reads stream and adds what it finds to the three collections passed in, which start empty.
     */
    public abstract void importFile(String fullName, InputStream stream, Tracks tracks, WayPoints points, Routes routes);
    /**
     * Subfolder under the export path that getRootFolder creates for this format.
     */
    protected abstract String getFolder();

    /**
     * Prefers AdXmlSerializer and falls back to the platform serializer from Xml.newSerializer. It
     * returns null only if both fail.
     */
    public static XmlSerializer createXmlSerialiser() {

        XmlSerializer serializer = null;

        try {
            serializer = new AdXmlSerializer();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (serializer == null) {
            try {
                serializer = Xml.newSerializer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return serializer;
    }

    static File getRootFolder(Shared.ExchangeFile exchangeFile) {
        return getRootFolder(create(exchangeFile));
    }

    public static File getRootFolder(Exchange exchange) {

        // An unsupported type gives no exchange, and so no folder.
        if (exchange == null) {
            return null;
        }

        // The folder is created when it is missing, and the File is returned either way.
        File exportRoot = new File(Storage.getExportPath(), exchange.getFolder());
        if (!exportRoot.exists()) {
            exportRoot.mkdirs();
            exportRoot.mkdir();
        }

        return exportRoot;
    }

    public static Data importFile(Shared.ExchangeFile exchangeFile, String fullName) {

        Data data = null;

        // A null path gives null. So does a missing file, or any exception while the file is
        // opened or read.
        if (fullName == null) {
            return data;
        }

        data = importFile(exchangeFile, new File(fullName));

        return data;
    }

    private static Data importFile(Shared.ExchangeFile exchangeFile, File file) {

        Data data = null;

        if (!file.exists()) {
            return data;
        }

        try {
            data = importFile(exchangeFile, new FileInputStream(file), file.getName());
        } catch (Exception exp) {
        }

        return data;
    }

    /**
     * Opens the URI through the content resolver and, if that fails, through a read-only file
     * descriptor from DocumentFile. The format comes from the URI's extension. The name comes from
     * DocumentFile, with the last part of the URI string as a fallback.
     */
    static Data importFile(Uri uri, Context context) {

        InputStream stream = null;

        try {
            stream = context.getContentResolver().openInputStream(uri);
        }
        catch (Exception exp1) {
        }

        if (stream == null) {
            try {
                DocumentFile file = DocumentFile.fromSingleUri(AppBase.context(), uri);
                if (file != null && file.exists() && file.canRead()) {
                    ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(file.getUri(), "r");
                    stream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                }
            }
            catch (Exception exp2) {
            }
        }

        if (stream == null) {
            return null;
        }

        // Starts empty, so an exception in the lookup below leaves it empty. A null name gets one
        // more try from the URI string.
        String name = "";

        try {
            DocumentFile file = DocumentFile.fromSingleUri(AppBase.context(), uri);
            name = file.getName();
        }
        catch (Exception exp) {
        }

        if (name == null) {
            try {
                name = (new File(uri.toString())).getName();
            }
            catch (Exception exp2) {
            }
        }

        Exchange exchange = create(context, uri);

        return importFile(exchange, stream, name);
    }


    private static Data importFile(Shared.ExchangeFile exchangeFile, InputStream stream, String fullName) {

        Exchange exchange = create(exchangeFile);

        return importFile(exchange, stream, fullName);
    }

    /**
     * The format fills brand-new containers, so Data never shares lists with existing app data.
     * The Data name comes from exchange.getName(): a format that called setName with the file name
     * yields that base name, and otherwise a timestamp is used.
     */
    private static Data importFile(Exchange exchange, InputStream stream, String fullName) {

        if (exchange == null || stream == null) {
            return null;
        }

        Tracks tracks = Tracks.empty();
        WayPoints points = WayPoints.empty();
        Routes routes = new Routes();

        exchange.importFile(fullName, stream, tracks, points, routes);

        return new Data(exchange.getName(), tracks, points, routes);
    }

    public static Document createDocument(InputStream stream) {

        Document document = null;

        try {

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Entity references are kept as reference nodes instead of being replaced by their
            // text. Any parse failure gives null, so callers must check the result.
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            document = builder.parse(stream, "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return document;
    }

    public static String export(Shared.ExchangeFile type, File directory, Tracks tracks, WayPoints points, String exportNote) {
        return export(type, directory, tracks, points, null, exportNote);
    }

    /**
     * Returns null when the type has no format, an empty string when the format's export throws,
     * and otherwise whatever the format returns. The "1:" and "2:" prefixes in the log tell the
     * two failure points apart.
     */
    public static String export(Shared.ExchangeFile type, File directory, Tracks tracks, WayPoints points, ArrayList<Route> routes, String exportNote) {

        Exchange exchange = null;

        try {
            exchange = create(type);
        } catch (Exception e) {
            Logger.writeToFile(Exchange.class, "1: " + e.getMessage());
        }

        if (exchange == null) {
            return null;
        }

        String name;

        try {
            name = exchange.export(directory, tracks, points, routes, exportNote);
        } catch (Exception e) {
            Logger.writeToFile(Exchange.class, "2: " + e.getMessage());
            name = "";
        }

        return name;
    }

    public static Exchange create(Shared.ExchangeFile type) {

        Exchange exchange = null;

        // ZIP shares the KML implementation, which is given the exact type. Any other type yields
        // null.
        if (type == Shared.ExchangeFile.KML || type == Shared.ExchangeFile.KMZ || type == Shared.ExchangeFile.ZIP) {
            exchange = new KmlFile(type);
        } else if (type == Shared.ExchangeFile.GPX) {
            exchange = new GpxFile();
        }

        return exchange;
    }

    /**
     * Picks a format from the extension in the URI path. If the path has no dot, the DocumentFile
     * name is used instead. Only the KML and KMZ types and the GPX extension give a format;
     * anything else returns null.
     */
    public static Exchange create(Context context, Uri uri) {

        String file = uri.getPath();
        if (file == null) {
            return null;
        }

        int index = file.lastIndexOf(".");
        if (index < 0) {

            DocumentFile dFile = DocumentFile.fromSingleUri(context, uri);
            if (dFile != null) {
                file = dFile.getName();
                if (file != null) {
                    index = file.lastIndexOf(".");
                }
            }

            if (index < 0) {
                return null;
            }
        }

        // The extension keeps its dot and is lower-cased, so ".../Trip.GPX" gives ".gpx".
        String ext = file.substring(index).toLowerCase(LocaleUtils.getLocale());

        Shared.ExchangeFile type = Shared.ExchangeFile.fromExtention(ext);

        Exchange exchange = null;

        if (type == Shared.ExchangeFile.KML || type == Shared.ExchangeFile.KMZ) {
            exchange = new KmlFile(type);
        } else if (ext.equals(Shared.ExchangeFile.GPX.getExtension())) {
            exchange = new GpxFile();
        }

        return exchange;
    }

    /**
     * Writes longitude first, then latitude, then altitude. For example, lat 47.5, lng 8.25 and
     * alt 400 give "8.250000,47.500000,400.0". Locale.ENGLISH keeps the decimal separator a dot
     * whatever the device locale.
     */
    protected static String getCoordinates(double lat, double lng, double alt) {
        Formatter formatter = new Formatter();
        formatter.format(Locale.ENGLISH, "%f,%f,%.1f", lng, lat, alt);
        String txt = formatter.toString();
        formatter.close();
        return txt;
    }

    /**
     * Reads values[i] as a double, giving 0 for a null array, an index past the end or text that
     * does not parse. Text from a '#' onward is dropped when the '#' is not the first character.
     * So "12.5#x" gives 12.5, while "#5" fails to parse and gives 0.
     */
    protected double getDouble(String[] values, int i) {

        if (values == null) {
            return 0;
        }

        if (i > values.length - 1) {
            return 0;
        }
        String txt = values[i];
        int index = txt.indexOf("#");
        if (index > 0) {
            txt = txt.substring(0, index);
        }

        double val;

        try {
            val = Double.parseDouble(txt);
        } catch (NumberFormatException e) {
            val = 0;
        }

        return val;
    }

    public String getName() {

        // A blank name is replaced once with a timestamp in yyyy_MM_dd_HH_mm form and then kept,
        // so later calls return the same value.
        if (name == null || name.trim().length() == 0) {
            DateTime date = new DateTime();
            name = new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.ENGLISH).format(date.getTime());
        }

        return name;
    }

    /**
     * Keeps the text before the first dot, so "hike.day1.gpx" becomes "hike". A name with no dot,
     * or with a leading dot, is kept whole.
     */
    protected void setName(String fullName) {
        int index = fullName.indexOf(".");
        name = index > 0 ? fullName.substring(0, index) : fullName;
    }

    /**
     * Swaps the lowest byte with the third byte and keeps the top and second bytes, so 0xFF112233
     * becomes 0xFF332211. The value shifted right is masked first, so the sign bit never spreads
     * into it.
     */
    protected static int little2bigColor(int colour) {
        return  colour & 0xFF00FF00 | (colour & 0x000000FF) << 16 | (colour & 0x00FF0000) >> 16;
    }

    /**
     * Result of an import. It holds the tracks, points and routes read from the file, plus a
     * second pair of track and point lists filled through setOtherTracks and setOtherPoints.
     */
    public static class Data
    {
        private Tracks tracks;
        private WayPoints points;
        private WayPoints otherPoints;
        private Tracks otherTracks;
        private final Routes routes;
        private String name;

        public Data(String name, Tracks tracks, WayPoints points, Routes routes)
        {
            this.name = name;
            this.tracks = tracks;
            this.points = points;
            this.routes = routes;
        }

        /**
         * Replaces the primary track and point lists with the other lists and resets the other
         * lists to empty. Routes are untouched, and the former primary lists are no longer
         * referenced here.
         */
        public void setConfilcts()
        {
            points = otherPoints;
            otherPoints = WayPoints.empty();
            tracks = otherTracks;
            otherTracks = Tracks.empty();
        }

        /**
         * Routes are not counted, so data that holds only routes reports no data.
         */
        boolean hasData() {
            if (tracks.size() > 0) {
                return true;
            }

            if (points.size() > 0) {
                return true;
            }

            return false;
        }

        public String getName() {
            return name;
        }

        public void setName(String value) {
            name = value;
        }

        public Tracks getTracks() {
            return tracks;
        }

        public void setTracks(Tracks value) {
            tracks = value;
        }

        public Tracks getOtherTracks() {
            return otherTracks;
        }

        public void setOtherTracks(Tracks value) {
            otherTracks = value;
        }

        public WayPoints getPoints() {
            return points;
        }

        public void setPoints(WayPoints value) {
            points = value;
        }

        public WayPoints getOtherPoints() {
            return otherPoints;
        }

        public void setOtherPoints(WayPoints value) {
            otherPoints = value;
        }

        public Routes getRoutes() {
            return routes;
        }

        public Boundary getBoundary()
        {
            // Starts as null and passes it through the Boundary helpers for each track, point and
            // route in turn. With no items at all, the result stays null.
            Boundary boundary = null;

            for (Track track : tracks)
            {
                boundary = Boundary.addTrack(boundary, track);
            }

            for (WayPoint point : points)
            {
                boundary = Boundary.addPoint(boundary, point);
            }

            for (Route route : routes)
            {
                boundary = Boundary.addRoute(boundary, route);
            }

            return boundary;
        }

        /**
         * True only when both other lists are empty. They must have been set, by their setters or
         * by setConfilcts, before this is called.
         */
        public boolean complete()
        {
            if (otherTracks.size() > 0) {
                return false;
            }

            if (otherPoints.size() > 0) {
                return false;
            }

            // Routes are saved with the tracks and points, so none are left for the user.
            return true;
        }
    }

}
