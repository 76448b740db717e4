/*
 * Writes map data to an XML exchange file, optionally packaged afterwards as a zip or binary file.
 * The public export methods open the document with startDocument, which writes a header and an
 * overall extent. They then stream each adventure, track, sign, work item, waypoint and LQT point
 * through the private export overloads, and close it with endDocument. Coordinates are written
 * either as WGS84 degrees or, when egsa is set, as projected metres; the same constructor flag
 * also decides whether per-point work fields are added to track vertices. Photo files named by
 * signs and work items are collected in filesToZip, so a DBZ export can pack them together with
 * the XML. Errors never propagate to the caller: they build up in error, and progress goes to an
 * optional StatusListener.
 */
package sollerix.lib.exchange.tml;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.download.Boundary;
import sollerix.lib.exchange.BinaryConverter;
import sollerix.lib.exchange.Exchange;
import sollerix.lib.gps.GeoEgsa;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Adventures;
import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.signs.Project;
import sollerix.lib.signs.Projects;
import sollerix.lib.signs.Sign;
import sollerix.lib.signs.SignItem;
import sollerix.lib.signs.Signs;
import sollerix.lib.signs.work.LqtPoint;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.signs.work.WorkItems;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracks;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.utils.Zip;
import sollerix.lib.validation.DeviceIDFactory;

import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

import org.oscim.core.GeoPoint;
import org.xmlpull.v1.XmlSerializer;

public class TmlFile
    {
    /**
     * Receives progress from an export: onStart with a string resource id for each phase, onChange
     * with item counts within the phase, and onStop once at the end.
     */
    public interface StatusListener
        {
        void onStart(int message);

        void onChange(int total, int progress);

        void onStop();
        }
    /**
     * Collects every error message of this instance, one per line, and is never cleared, so
     * getError reports all failures since construction.
     */
    private String error = "";
    private final Shared.ExchangeFile type;
    /**
     * True when coordinates are projected; it is always the opposite of withWoks.
     */
    private final boolean toEgsa;
    private GeoEgsa egsa;
    private final Calendar calendar;
    private StatusListener listener;
    /**
     * When true, each track vertex gets two extra '#' groups holding the point's work and LQT
     * values.
     */
    private final boolean withWoks;
    /**
     * Element name used for each sign: "WORK" when the configured sign type is Simple, otherwise
     * "SIGNPOST".
     */
    private final String signPostName;

    /**
     * Defaults to WGS84 output, which also turns on the per-point work fields.
     */
    public TmlFile(Shared.ExchangeFile type)
        {
        this(type, true);
        }

    /**
     * Passing toWgs84 = false creates the GeoEgsa converter, so every coordinate method projects
     * through it and the vertex work fields are left out; true leaves egsa null and writes plain
     * degrees.
     */
    public TmlFile(Shared.ExchangeFile type, boolean toWgs84)
        {
        this.type = type;
        this.toEgsa = !toWgs84;

        if (!toWgs84) egsa = new GeoEgsa();
        this.withWoks = toWgs84;
        // One Calendar is shared by the time formatting of all track points, so this instance must
        // not format from two threads at once.
        calendar = Calendar.getInstance();

        signPostName = (Shared.getConfig().signType() == Sign.Type.Simple) ? "WORK" : "SIGNPOST";
        }

    /**
     * Returns a serializer that is positioned inside an open Document element; the caller must
     * write its children and then call endDocument. It returns null, with an error recorded, if no
     * serializer is available or opening the file fails.
     */
    protected XmlSerializer startDocument(File file, String type, String description, Boundary boundary)
        {
        XmlSerializer x = Exchange.createXmlSerialiser();
        if (x == null) return null;

        try
            {
            FileOutputStream fout = new FileOutputStream(file);
            x.setOutput(fout, "UTF-8");
            x.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            x.startDocument("UTF-8", true);

            x.startTag(null, "Document");
            writeTag(x, "type", type);
            // Hook that writes nothing here; a subclass can insert client tags straight after the
            // type tag.
            writeClient(x);
            String deviceName = (Build.MANUFACTURER + " " + Build.MODEL).trim();
            writeTag(x, "deviceName", deviceName);
            writeTag(x, "deviceSerial", DeviceIDFactory.getDeviceUuid(AppBase.context()));
            writeTag(x, "androidVersion", Build.VERSION.RELEASE);
            writeTag(x, "name", file.getName());
            writeTag(x, "description", description);
            // The header declares the coordinate system that getCoordsTML will use: EPSG:2100 with
            // multiplier 10 for projected output, EPSG:4326 for degrees.
            if (toEgsa)
                {
                writeTag(x, "spatialref", "EPSG:2100");
                writeTag(x, "coordinates", "ABS");
                writeTag(x, "multiplier", "10");
                }
            else
                {
                writeTag(x, "spatialref", "EPSG:4326");
                writeTag(x, "coordinates", "ABS");
                }
            writeTag(x, "linearunits", "Meters");

            // A null boundary (nothing to export) leaves out the extent tags entirely.
            if (boundary != null)
                {
                // A fixed US locale with no grouping keeps a dot decimal separator on any device;
                // for example 23.5 is written "23.500000".
                NumberFormat output = NumberFormat.getInstance(Locale.US);
                output.setGroupingUsed(false);
                output.setMaximumFractionDigits(6);
                output.setMinimumFractionDigits(6);

                writeTag(x, "extentleft", output.format(boundary.getMinLongitude()));
                writeTag(x, "extentright", output.format(boundary.getMaxLongitude()));
                writeTag(x, "extenttop", output.format(boundary.getMaxLatitude()));
                writeTag(x, "extentbottom", output.format(boundary.getMinLatitude()));
                }

            return x;
            }
        catch (Exception e)
            {
            addError("Error while saving file\n" + e.getMessage());
            return null;
            }
        }

    /**
     * Closes the Document element opened by startDocument and flushes it; any failure is recorded
     * in error rather than thrown.
     */
    protected void endDocument(XmlSerializer x)
        {
        try
            {
            x.endTag(null, "Document");
            x.flush();
            x.endDocument();
            }
        catch (Exception e)
            {
            addError("Error while saving file\n" + e.getMessage());
            }
        }

    /**
     * Absolute paths to pack into the archive; it is only created for DBZ exports, so addFileToZip
     * does nothing for other types.
     */
    private ArrayList<String> filesToZip;

    public boolean export(String filename, Adventures adventures, Tracks tracks, Signs signs)
        {
        return export(new File(filename), adventures, tracks, signs);
        }

    /**
     * Returns true when the XML was written (and, for DBZ, zipped) without an exception. For DBZ
     * the XML goes to a sibling file with the DBK extension; that file is zipped, together with
     * any photos, into the requested path and then deleted.
     */
    public boolean export(File file, Adventures adventures, Tracks tracks, Signs signs)
        {
        raiseStart(R.string.label_exporting);

        String filename = file.getAbsolutePath();
        boolean compress = false;
        boolean compressed = false;
        if (type == Shared.ExchangeFile.DBZ)
            {
            file = new File(Shared.ExchangeFile.DBK.changeExtention(filename));
            compress = true;
            filesToZip = new ArrayList<>();
            }

        // An existing target is replaced; otherwise the parent directories are created so the
        // output stream can open.
        if (file.exists()) file.delete();
        else
            {
            File directory = file.getParentFile();
            if (directory != null) directory.mkdirs();
            }

        // The overall extent grows over every adventure, track and sign; it stays null only when
        // all three collections are empty.
        Boundary boundary = null;
        //calculate boundary
        for (Adventure adventure : adventures)
            {
            boundary = Boundary.addAdventure(boundary, adventure);
            }
        for (Track track : tracks)
            {
            boundary = Boundary.addTrack(boundary, track);
            }
        for (Sign sign : signs)
            {
            boundary = Boundary.addPoint(boundary, sign.getPoint());
            }

        try
            {
            XmlSerializer x = startDocument(file, "SIGNPOST", "Toponavigator7 SIGNPOST file", boundary);

            //Adventures
            raiseStart(R.string.label_exporting_adventures);
            int max = adventures.size();
            int current = 0;
            for (Adventure adventure : adventures)
                {
                export(adventure, x);
                current++;
                raiseChange(max, current);
                }

            //Tracks
            raiseStart(R.string.label_exporting_tracks);
            max = tracks.size();
            current = 0;
            for (Track track : tracks)
                {
                export(track, x, null);
                current++;
                raiseChange(max, current);
                }

            //Signs
            raiseStart(R.string.label_exporting_signs);
            max = signs.size();
            current = 0;
            for (Sign sign : signs)
                {
                export(sign, x, null);
                current++;
                raiseChange(max, current);
                }

            // All elements must be written before the document is closed; the XML file is then
            // added last to the zip list, after any photos collected while the signs were written.
            endDocument(x);

            if (compress)
                {
                raiseStart(R.string.label_exporting_save);
                addFileToZip(file);
                compressed = compress(filename);
                if (file.exists()) file.delete();
                }

            // Without compression a completed write counts as success; with compression, the
            // result of the zip step decides.
            if (!compress) compressed = true;
            }
        catch (Exception e)
            {
            addError("Error while saving file\n" + e.getMessage());
            }
        raiseStop();
        return compressed;
        }

    /**
     * Writes one PROJECT element per project, each with its own extent and all of its content. DBZ
     * zips the intermediate DBK file into the requested path. DBX converts it with BinaryConverter
     * into the requested path. In both cases the DBK file is deleted afterwards.
     */
    public boolean export(File file, Projects projects)
        {
        raiseStart(R.string.label_exporting);

        String filename = file.getAbsolutePath();
        boolean zip = false;
        boolean binary = false;
        boolean compressed = false;

        if (type == Shared.ExchangeFile.DBZ)
            {
            file = new File(Shared.ExchangeFile.DBK.changeExtention(filename));
            zip = true;
            filesToZip = new ArrayList<>();
            }
        else if (type == Shared.ExchangeFile.DBX)
            {
            file = new File(Shared.ExchangeFile.DBK.changeExtention(filename));
            binary = true;
            }

        //prepare file
        if (file.exists()) file.delete();
        else file.getParentFile().mkdirs();

        Boundary fileBoundary = null;
        for (Project project : projects)
            {
            // The document-level extent covers all projects, while the per-project one below is
            // rebuilt from null so that it covers only that project.
            fileBoundary = Boundary.addProject(fileBoundary, project);
            }

        try
            {
            XmlSerializer x = startDocument(file, "DATABOOK", "Toponavigator7 SIGNPOST file", fileBoundary);

            raiseStart(R.string.label_exporting_works);
            int max = projects.size();
            int cur = 0;
            for (Project project : projects)
                {
                Boundary boundary = Boundary.addProject(null, project);

                //<PROJECT>
                x.startTag(null, "PROJECT");
                writeTag(x, "ID", Long.toString(project.getId()));
                writeTag(x, "NAME", project.getName());
                writeTag(x, "COMMENTS", project.getComments());

                if (boundary != null)
                    {
                    NumberFormat output = NumberFormat.getInstance(Locale.US);
                    output.setGroupingUsed(false);
                    // The total length is written with one decimal and the extents with six, using
                    // the same formatter after its precision has been reset.
                    output.setMaximumFractionDigits(1);
                    output.setMinimumFractionDigits(1);

                    writeTag(x, "totallength", output.format(project.getTracks().getTotalLength()));

                    output.setMaximumFractionDigits(6);
                    output.setMinimumFractionDigits(6);

                    writeTag(x, "extentleft", output.format(boundary.getMinLongitude()));
                    writeTag(x, "extentright", output.format(boundary.getMaxLongitude()));
                    writeTag(x, "extenttop", output.format(boundary.getMaxLatitude()));
                    writeTag(x, "extentbottom", output.format(boundary.getMinLatitude()));
                    }

                //Tracks
                Tracks tracks = project.getTracks();
                for (Track track : tracks)
                    {
                    export(track, x, project);
                    }

                //Signs
                for (Sign sign : project.getSigns())
                    {
                    export(sign, x, project);
                    }

                //WorkItems
                for (WorkItem workItem : project.getWorkItems())
                    {
                    export(workItem, x, project);
                    }

                //WayPoints
                for (WayPoint wayPoint : project.getPoints())
                    {
                    export(wayPoint, x, project);
                    }

                //LqtPoints
                for (LqtPoint lpoint : project.getLqtPoints())
                    {
                    export(lpoint, x, project);
                    }

                //Work per segment
                export(project.getTracks(), x, project);

                x.endTag(null, "PROJECT");

                cur++;
                raiseChange(max, cur);
                }

            endDocument(x);

            if (zip)
                {
                raiseStart(R.string.label_exporting_save);
                addFileToZip(file);
                compressed = compress(filename);
                if (file.exists()) file.delete();
                }

            if (binary)
                {
                raiseStart(R.string.label_exporting_save);
                // The DBK file just written is the input, and the requested filename is the binary
                // output.
                compressed = BinaryConverter.toBinary(new File(filename), file);
                if (file.exists()) file.delete();
                }

            if (!zip && !binary) compressed = true;
            }
        catch (Exception e)
            {
            addError("Error while saving file\n" + e.getMessage());
            }

        raiseStop();
        return compressed;
        }

    /**
     * Ignores files that do not exist and paths that are already listed, so a photo shared by
     * several signs is packed only once.
     */
    private void addFileToZip(File file)
        {
        if (filesToZip == null) return;
        if (!file.exists()) return;

        String filename = file.getAbsolutePath();
        for (String check : filesToZip) if (check.equals(filename)) return;
        filesToZip.add(filename);
        }

    /**
     * Packs all collected files into filename; a failure is recorded from the Zip object's own
     * error text.
     */
    private boolean compress(String filename)
        {
        Zip zip = new Zip();
        boolean ok = zip.Compress(filesToZip, filename);
        if (!ok) addError(zip.getError());
        return ok;
        }

    /**
     * A null value becomes an empty element, and surrounding whitespace is trimmed, so an absent
     * field still writes an empty tag.
     */
    protected void writeTag(XmlSerializer x, String name, String value) throws IllegalArgumentException, IllegalStateException, IOException
        {
        if (value == null) value = "";
        value = value.trim();

        x.startTag(null, name);
        x.text(value);
        x.endTag(null, name);
        }

    /**
     * Writes an adventure's outline as one VERTICES text. Points are separated by a comma and a
     * line break with indentation, and the text after the last point closes the indentation; an
     * adventure with no points gets only the opening line break.
     */
    private void export(Adventure adventure, XmlSerializer x) throws IllegalArgumentException, IllegalStateException, IOException
        {
        x.startTag(null, "ADVENTURE");
        writeTag(x, "NAME", adventure.getName(true));
        writeTag(x, "ADVENTURE_ID", Long.toString(adventure.getId()));


        x.startTag(null, "VERTICES");
        StringBuilder coordinates = new StringBuilder();
        coordinates.append("\r\n\t\t\t");
        int max = adventure.getPoints().size();
        int cur = 0;
        for (Point point : adventure.getPoints())
            {
            coordinates.append(getCoordsTML(point));
            cur++;
            if (cur < max) coordinates.append(",\r\n\t\t\t");
            else coordinates.append("\r\n\t\t");
            }

        x.text(coordinates.toString());
        x.endTag(null, "VERTICES");
        x.endTag(null, "ADVENTURE");
        }

    /**
     * Tracks are simplified by default before they are written.
     */
    protected void export(Track track, XmlSerializer x, Project project) throws IllegalArgumentException, IllegalStateException, IOException
        {
        export(track, x, project, true);
        }

    /**
     * Writes a track as a POLYLINE element. With onlyGoodOnes the track's own simplify(true) is
     * called first, so the exported points, length and extent are read after simplification.
     */
    protected void export(Track track, XmlSerializer x, Project project, boolean onlyGoodOnes) throws IllegalArgumentException, IllegalStateException, IOException
        {
        if (onlyGoodOnes) track.simplify(true);

        x.startTag(null, "POLYLINE");
        writeTag(x, "NAME", track.getName());
        writeTag(x, "TRACK_ID", Long.toString(track.getId()));
        writeTag(x, "CATEGORY", Integer.toString(track.getTrackType()));
        writeTag(x, "VISIBLE", "1");
        // The colour is written as a decimal BGR value: pure red (255,0,0) gives 255 and pure blue
        // gives 16711680.
        String color = getIntColor(track.getColor());
        Integer width = track.getWidth();
        writeTag(x, "SYMBOL", String.format("0#0#0#255#%s#0#%s#255#0#0#0#255", color, width));
        writeTag(x, "DATE", getDateAsString(track.getTime()));

        NumberFormat output = NumberFormat.getInstance(Locale.US);
        output.setGroupingUsed(false);
        output.setMaximumFractionDigits(1);
        output.setMinimumFractionDigits(1);
        writeTag(x, "LENGTH", output.format(track.getDistance()));

        output.setMaximumFractionDigits(6);
        output.setMinimumFractionDigits(6);
        Boundary boundary = track.getBoundingBox();
        writeTag(x, "EXTLEFT", output.format(boundary.getMinLongitude()));
        writeTag(x, "EXTRIGHT", output.format(boundary.getMaxLongitude()));
        writeTag(x, "EXTTOP", output.format(boundary.getMaxLatitude()));
        writeTag(x, "EXTBOTTOM", output.format(boundary.getMinLatitude()));
        GeoPoint centerPoint = boundary.getCenterPoint();
        // The centroid is the centre of the bounding box, written as longitude#latitude.
        writeTag(x, "CENTROID", output.format(centerPoint.getLongitude()) + "#" + output.format(centerPoint.getLatitude()));
        writeTag(x, "PARAMS", "32$2$1$3$No_marks$1$0$1$1,,,16711680,0,5$0$");

        //vertices
        x.startTag(null, "VERTICES");
        StringBuilder coordinates = new StringBuilder();
        coordinates.append("\r\n\t\t\t");
        int max = track.getPoints().size();
        int cur = 0;
        TrackPoint lastPoint = null;

        for (TrackPoint point : track.getPoints())
            {
            // A point whose coordinates come back null is skipped and does not advance cur, and
            // lastPoint keeps the last written point.
            String tmlPoint = getCoordsTML(point, lastPoint);
            if (tmlPoint == null) continue;

            coordinates.append(tmlPoint);
            cur++;
            // The separator is based on cur against the full point count, so it always leaves out
            // the comma after the final point.
            if (cur < max) coordinates.append(",\r\n\t\t\t");
            else coordinates.append("\r\n\t\t");
            lastPoint = point;
            }

        x.text(coordinates.toString());
        x.endTag(null, "VERTICES");

        x.endTag(null, "POLYLINE");
        }

    /**
     * Turns runs of consecutive track points that carry the same work code (1 to 7) into start and
     * end markers. For example, if points p1 to p3 carry work 2 and p4 does not, p1 is added when
     * the run opens and p3 when p4 closes it. A run that reaches the end of the track is closed
     * after the loop with the last point.
     */
    private void export(Tracks tracks, XmlSerializer x, Project project) throws IllegalArgumentException, IllegalStateException, IOException
        {
        //collect all work points
        WorkPoints workPoints = new WorkPoints();
        for (Track track : tracks)
            {
            for (int work = 1; work < 8; work++)
                {
                boolean opened = false;
                TrackPoint lastPoint = null;
                for (TrackPoint point : track.getPoints())
                    {
                    if (point.hasWork(work))
                        {
                        if (!opened)
                            {
                            workPoints.addPoint(point, work);
                            opened = true;
                            }
                        }
                    else if (opened)
                        {
                        // lastPoint is the final point of the run, not the point that ended it.
                        workPoints.addPoint(lastPoint, work);
                        opened = false;
                        }
                    lastPoint = point;
                    }
                if (opened) workPoints.addPoint(lastPoint, work);
                }
            }

        //export
        for (WorkPoint workPoint : workPoints)
            {
            export(x, workPoint, project);
            }
        }

    /**
     * One marker location together with the distinct work codes that start or end there, in the
     * order they were added.
     */
    private class WorkPoint
        {
        TrackPoint point;
        ArrayList<Integer> ints;

        WorkPoint(TrackPoint point, int code)
            {
            ints = new ArrayList<>();
            this.point = point;
            ints.add(code);
            }

        /**
         * Duplicate codes are ignored; this matters for a one-point run, whose start and end are
         * the same point.
         */
        void addWork(int code)
            {
            for (int c : ints)
                if (c == code)
                    return;
            ints.add(code);
            }

        @Override
        public String toString()
            {
            // Codes are joined with '+', so a point that ends work 2 and starts work 5 is named
            // "2+5".
            String text = "";
            for (int c : ints)
                {
                if (text.length() > 0) text += "+";
                text += c;
                }
            return text;
            }
        }

    /**
     * Merges markers that have exactly equal latitude and longitude into one WorkPoint, so each
     * location is written once however many runs touch it.
     */
    private class WorkPoints extends ArrayList<WorkPoint>
        {
        synchronized void addPoint(TrackPoint point, int code)
            {
            if (point == null) return;

            for (WorkPoint get : this)
                {
                if (get.point.getLatitude() == point.getLatitude() && get.point.getLongitude() == point.getLongitude())
                    {
                    get.addWork(code);
                    return;
                    }
                }

            super.add(new WorkPoint(point, code));
            }
        }

    /**
     * Writes one merged marker with its joined work codes as the name and its position in the
     * document's coordinate format.
     */
    private void export(XmlSerializer x, WorkPoint workPoint, Project project) throws IllegalArgumentException, IllegalStateException, IOException
        {
        x.startTag(null, "WORKPOINT");
        if (workPoint == null) return;

        writeTag(x, "NAME", workPoint.toString());
        writeTag(x, "POS2", getCoordsTML(new Point(workPoint.point)));

        x.endTag(null, "WORKPOINT");
        }

    /**
     * The project fields are written only when a project is given; the flat sign export passes
     * null.
     */
    private void export(Sign sign, XmlSerializer x, Project project) throws IllegalArgumentException, IllegalStateException, IOException
        {
        x.startTag(null, this.signPostName);
        if (project != null)
            {
            writeTag(x, "PROJECT_ID", Long.toString(project.getId()));
            writeTag(x, "PROJECT_NAME", project.getName());
            }

        // The fixed PICON, ICON and empty SPECS tags, and in the simple layout the fixed per-item
        // tags, are written as constants and not read from the sign.
        writeTag(x, "TYPE", Integer.toString(sign.getExportType()));
        writeTag(x, "POS2", getCoordsTML(new Point(sign.getPoint())));
        writeTag(x, "NAME", sign.getName());
        writeTag(x, "NAME_EN", sign.getNameEn());
        writeTag(x, "COMMENT", sign.getComment());

        writeTag(x, "HEIGHT", Integer.toString(sign.getHeight()));
        writeTag(x, "WHERE", Integer.toString(sign.getWhere()));

        writeTag(x, "PICON", "0");
        writeTag(x, "ICON", "0");
        addEmptySpecs(x);

        // Only the photo's file name goes into the XML, while its full path is queued for the
        // archive, so the name in the XML matches the entry packed beside it.
        String photo = sign.getPhoto();
        if (photo == null || photo.length() <= 0) photo = "";
        else
            {
            File zipFile = new File(photo);
            photo = zipFile.getName();
            addFileToZip(zipFile);
            }
        writeTag(x, "PHOTO", photo);

        writeTag(x, "PROJECTED", sign.isProjected() ? "1" : "0");
        writeTag(x, "ADVENTURE_ID", Long.toString(sign.getAdventureId()));
        writeTag(x, "TRACK_ID", Long.toString(sign.getTrackId()));

        // In the Complex layout each sub-sign goes under a side picked by its direction: 90 gives
        // B, 180 gives C, 270 gives D, and any other direction gives A.
        if (Shared.getConfig().signType() == Sign.Type.Complex)
            {
            for (Sign item : sign.getSigns())
                {
                String side = "A";
                if (item.getDirection() == Sign.Direction.Dec_90) side = "B";
                else if (item.getDirection() == Sign.Direction.Dec_180) side = "C";
                else if (item.getDirection() == Sign.Direction.Dec_270) side = "D";
                x.startTag(null, "SIDE_" + side);
                x.startTag(null, "SIGNS");

                for (SignItem signItem : item.getSignItems())
                    {
                    x.startTag(null, "SIGN");
                    writeTag(x, "ARROW", Integer.toString(signItem.getDirection().getDegress()));
                    writeTag(x, "NAME", signItem.getName());
                    writeTag(x, "NAME_EN", signItem.getNameEn());
                    writeTag(x, "COMMENT", signItem.getComment());
                    writeTag(x, "ICON", Integer.toString(signItem.getIcon()));
                    writeTag(x, "PATHS", signItem.getPaths());
                    writeTag(x, "SORT", Integer.toString(signItem.getSort()));
                    x.endTag(null, "SIGN");
                    }
                x.endTag(null, "SIGNS");
                x.endTag(null, "SIDE_" + side);
                }
            }
        else
            {
            x.startTag(null, "SIGNS");
            for (SignItem signItem : sign.getSignItems())
                {
                x.startTag(null, "SIGN");
                writeTag(x, "ARROW", Integer.toString(signItem.getDirection().getDegress()));
                writeTag(x, "NAME", signItem.getName());
                writeTag(x, "NAME_EN", signItem.getNameEn());
                writeTag(x, "COMMENT", signItem.getComment());
                writeTag(x, "ICON", Integer.toString(signItem.getIcon()));
                writeTag(x, "PATHS", signItem.getPaths());
                writeTag(x, "SORT", Integer.toString(signItem.getSort()));
                writeTag(x, "DIST", "");
                writeTag(x, "ELEV", "");
                writeTag(x, "PICON", "0");
                writeTag(x, "TIME", "0");
                writeTag(x, "DIFF", "1");
                writeTag(x, "AEST", "3");

                x.endTag(null, "SIGN");
                }
            x.endTag(null, "SIGNS");
            }

        x.endTag(null, this.signPostName);
        }

    /**
     * Writes the SPECS element from WorkItem.getEmptySpecs(); if that throws, the exception is
     * swallowed and the sign is written without it.
     */
    private void addEmptySpecs(XmlSerializer x)
        {
        try
            {
            String specs = WorkItem.getEmptySpecs();
            writeTag(x, "SPECS", specs);
            }
        catch (Exception e)
            {
            }
        }

    /**
     * Writes a work item with its photo reference, any tags added by the item's own export(x),
     * and, only when it has children, a WORKS list of them.
     */
    private void export(WorkItem workItem, XmlSerializer x, Project project) throws IllegalArgumentException, IllegalStateException, IOException
        {
        x.startTag(null, "WORK");
        writeTag(x, "TYPE", Integer.toString(workItem.getExportType()));
        writeTag(x, "POS2", getCoordsTML(new Point(workItem.getPoint())));
        writeTag(x, "NAME", workItem.getName());
        writeTag(x, "COMMENT", workItem.getComments());
        writeTag(x, "SPECS", workItem.getSpecs());
        writeTag(x, "PRIORITY", Integer.toString(workItem.getPriority()));

        String photo = workItem.getPhoto();
        if (photo == null || photo.length() <= 0) photo = "";
        else
            {
            File zipFile = new File(photo);
            photo = zipFile.getName();
            addFileToZip(zipFile);
            }
        writeTag(x, "PHOTO", photo);

        workItem.export(x);

        WorkItems children = workItem.getChildren();
        if (children.size() > 0)
            {
            x.startTag(null, "WORKS");
            for (WorkItem child : children)
                {
                x.startTag(null, "ITEM");
                writeTag(x, "TYPE", Integer.toString(child.getExportType()));
                writeTag(x, "NAME", child.getName());
                writeTag(x, "COMMENT", child.getComments());
                writeTag(x, "SPECS", child.getSpecs());
                x.endTag(null, "ITEM");
                }
            x.endTag(null, "WORKS");
            }

        x.endTag(null, "WORK");
        }

    /**
     * Writes a waypoint with a fixed SYMBOL value and an ISO UTC date, or an empty date when its
     * time is 0.
     */
    private void export(WayPoint wayPoint, XmlSerializer x, Project project) throws IllegalArgumentException, IllegalStateException, IOException
        {
        x.startTag(null, "POINT");
        writeTag(x, "NAME", wayPoint.getName());
        writeTag(x, "COMMENT", wayPoint.getComment());
        writeTag(x, "POS2", getCoordsTML(new Point(wayPoint.getPoint())));
        writeTag(x, "SYMBOL", "255" + "#" + "15" + "#" + "125");
        writeTag(x, "PHOTO", wayPoint.getImage());
        writeTag(x, "DATE", getDateAsString(wayPoint.getTime()));
        x.endTag(null, "POINT");
        }

    /**
     * LQT points take their position from the track point they are attached to.
     */
    private void export(LqtPoint lqtPoint, XmlSerializer x, Project project) throws IllegalArgumentException, IllegalStateException, IOException
        {
        x.startTag(null, "LQT_POINT");
        writeTag(x, "NAME", lqtPoint.getName());
        writeTag(x, "TYPE", Integer.toString(lqtPoint.getType()));
        writeTag(x, "POS2", getCoordsTML(new Point(lqtPoint.getTrackPoint())));
        writeTag(x, "DATE", getDateAsString(lqtPoint.getCreated()));
        x.endTag(null, "LQT_POINT");
        }

    private String getIntColor(int color)
        {
        return Integer.toString(Color.blue(color) * 65536 + Color.green(color) * 256 + Color.red(color));
        }

    /**
     * Point x is longitude and y is latitude. In degrees mode, lon 23.7, lat 37.9, z 100 gives
     * "23.700000#37.900000#100.0#0#0". In projected mode the X and Y from egsa are written with
     * two decimals instead. Locale.ENGLISH keeps a dot as the decimal separator.
     */
    protected String getCoordsTML(Point point)
        {
        Formatter formatter = new Formatter();
        double lambda = point.getX();
        double phi = point.getY();

        if (egsa != null)
            {
            GeoEgsa.XYZ fres = egsa.wgs84_philambda_to_gr87_xy(phi, lambda);
            formatter.format(Locale.ENGLISH, "%.2f#%.2f#%.1f#0#0", fres.X, fres.Y, point.getZ());
            }
        else formatter.format(Locale.ENGLISH, "%.6f#%.6f#%.1f#0#0", lambda, phi, point.getZ());

        String ret = formatter.toString();
        formatter.close();

        return ret;
        }

    /**
     * Track vertices carry PDOP and local clock time in place of the two zero fields, for example
     * "...#015#090503". With withWoks set, two more groups follow: the seven work values joined by
     * '$' and the three LQT values joined by '$'.
     */
    protected String getCoordsTML(TrackPoint point, TrackPoint previousPoint)
        {
        Formatter formatter = new Formatter();
        double lambda = point.getLongitude();
        double phi = point.getLatitude();
        double alt = point.getAltitude();
        String pdop = getPdopString(point.getNmeaPdop());
        String time = getTimeAsString(point.getTime());

        if (egsa != null)
            {
            GeoEgsa.XYZ fres = egsa.wgs84_philambda_to_gr87_xy(phi, lambda);
            formatter.format(Locale.ENGLISH, "%.2f#%.2f#%.1f#%s#%s", fres.X, fres.Y, alt, pdop, time);
            }
        else
            {
            if (previousPoint == null) formatter.format(Locale.ENGLISH, "%.6f#%.6f#%.1f#%s#%s", lambda, phi, alt, pdop, time);
            else
                {
                formatter.format(Locale.ENGLISH, "%.6f#%.6f#%.1f#%s#%s", lambda, phi, alt, pdop, time);
                }
            }

        String ret = formatter.toString();
        formatter.close();

        // The group order (bush, pruning, broaching, widening, levelling, formation, cobbled, then
        // the LQT values) is positional, so anything reading these files depends on it.
        if (withWoks)
            {
            ret += "#" + point.getBush() + "$" + point.getPruning() + "$" + point.getBroaching() + "$" + point.getWidening() +
                    "$" + point.getLeveling() + "$" + point.getFormation() + "$" + point.getCobbled();
            ret += "#" + point.getLqtAx() + "$" + point.getLqtA5x() + "$" + point.getLqtA7();
            }

        return ret;
        }

    /**
     * PDOP is scaled by ten, truncated and zero-padded to at least three digits: 1.5 gives "015"
     * and 12.34 gives "123", while values of 100 or more give four digits.
     */
    private String getPdopString(double pdop)
        {
        String v = Integer.toString((int) (pdop * 10));
        while (v.length() < 3) v = "0" + v;
        return v;
        }

    /**
     * Formats milliseconds as an ISO-style UTC timestamp; 0 is treated as "no date" and gives an
     * empty string.
     */
    private String getDateAsString(long date)
        {
        if (date == 0) return "";
        Date time = new Date(date);
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dt.format(time);
        }

    /**
     * Pads a clock field to two digits, so 5 becomes "05".
     */
    private String getTimeAsString(int value)
        {
        String ret = Integer.toString(value);
        return (ret.length() < 2) ? ("0" + ret) : ret;
        }

    /**
     * Builds HHmmss in the device's default time zone through the shared calendar; 9:05:03 gives
     * "090503", and a time of 0 gives "000000".
     */
    private String getTimeAsString(long time)
        {
        if (time == 0) return "000000";

        calendar.setTimeInMillis(time);
        String value = getTimeAsString(calendar.get(Calendar.HOUR_OF_DAY));
        value += getTimeAsString(calendar.get(Calendar.MINUTE));
        value += getTimeAsString(calendar.get(Calendar.SECOND));

        return value;
        }

    /**
     * Null or empty messages are ignored; any other message is appended followed by a newline.
     */
    protected void addError(String value)
        {
        if (TextUtils.isEmpty(value)) return;

        String postfix = "";
        if (value.length() > 0) postfix = "\n";
        error += value + postfix;
        }

    public String getError()
        {
        return error;
        }

    /**
     * The raise methods do nothing until a listener has been set with setOnStatusListener.
     */
    protected void raiseStart(int message)
        {
        if (this.listener == null) return;
        listener.onStart(message);
        }

    protected void raiseChange(int total, int progress)
        {
        if (this.listener == null) return;
        listener.onChange(total, progress);
        }

    protected void raiseStop()
        {
        if (this.listener == null) return;
        listener.onStop();
        }

    public void setOnStatusListener(StatusListener listener)
        {
        this.listener = listener;
        }

    /**
     * Converts dbkFile into inputFile, deletes dbkFile and returns inputFile; the converter's
     * result is not checked.
     */
    protected File convertToBinary(File inputFile, File dbkFile)
        {
        BinaryConverter.toBinary(inputFile, dbkFile);
        if (dbkFile.exists()) dbkFile.delete();
        return inputFile;
        }

    /**
     * The binary target is the DBK path with its extension changed to DBX.
     */
    protected File convertToBinary(File dbkFile)
        {
        File inputFile = new File(Shared.ExchangeFile.DBX.changeExtention(dbkFile.getAbsolutePath()));
        return convertToBinary(inputFile, dbkFile);
        }

    protected void writeClient(XmlSerializer x)
        {
        }
    }
