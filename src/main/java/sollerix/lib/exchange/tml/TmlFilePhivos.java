/*
 * Writes adventures, tracks and signposts to a TML XML document, converting every coordinate from
 * WGS84 to the projected grid declared in the header. The public export writes the header, then
 * loops over the three collections, calling one private export overload per item. Each overload
 * builds its element with writeTag and the getCoordsTML formatters. For the DBZ type the XML goes
 * to a temporary file with the DBK extension, and photo files found on signs are gathered in
 * filesToZip. Both are then packed into the requested path and the temporary XML is deleted.
 * Progress goes to an optional StatusListener, and failure text builds up for getError.
 */
package sollerix.lib.exchange.tml;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.exchange.Exchange;
import sollerix.lib.gps.GeoEgsa;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Adventures;
import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.signs.Sign;
import sollerix.lib.signs.SignItem;
import sollerix.lib.signs.Signs;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracks;
import sollerix.lib.utils.Zip;

import android.graphics.Color;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

public class TmlFilePhivos {
    /**
     * Holds every message passed to addError during this instance's lifetime, each ending in a
     * newline; it is never cleared between exports.
     */
    private String error = "";
    private StatusListener listener;
    /**
     * Chooses between writing plain XML and writing a zip that bundles the XML with sign photos.
     */
    private final Shared.ExchangeFile type;
    private final GeoEgsa egsa;
    /**
     * A single Calendar reused by the date and time formatters; each call overwrites its time, so
     * formatting calls must not overlap.
     */
    private final Calendar calendar;
    /**
     * Absolute paths to be zipped; stays null unless a DBZ export has started, which makes
     * addFileToZip ignore photos for other types.
     */
    private ArrayList<String> filesToZip;

    public TmlFilePhivos(Shared.ExchangeFile type) {
        this.type = type;
        this.egsa = new GeoEgsa();
        this.calendar = Calendar.getInstance();
    }

    // region *** Public Methods ***
    public boolean export(String filename, Adventures adventures, Tracks tracks, Signs signs) {
        return this.export(new File(filename), adventures, tracks, signs);
    }

    /**
     * Returns true once the XML is written, or for DBZ once the zip also succeeded; false if no
     * serializer could be created or any step threw.
     */
    public boolean export(File dbFile, Adventures adventures, Tracks tracks, Signs signs) {
        XmlSerializer xmlSerializer = Exchange.createXmlSerialiser();
        boolean result = false;
        if (xmlSerializer == null) {
            return false;
        }

        this.raiseStart(R.string.label_exporting);
        int n;

        String bksFullPath = dbFile.getAbsolutePath();
        File xmlFile = dbFile;
        // For DBZ the XML is written next to the target with the DBK extension, so the target name
        // is kept free for the zip that compress creates.
        boolean hasImages = this.type == Shared.ExchangeFile.DBZ;
        String xmlFileName;
        if (hasImages) {
            xmlFileName = Shared.ExchangeFile.DBK.changeExtention(bksFullPath);
            xmlFile = new File(xmlFileName);
            this.filesToZip = new ArrayList<>();
        }

        // Deleting an existing file starts the output from empty; otherwise the parent directories
        // are created first so FileOutputStream can open the path.
        if (xmlFile.exists()) {
            xmlFile.delete();
        }
        else {
            File parent = xmlFile.getParentFile();
            parent.mkdirs();
        }

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(xmlFile);
            xmlSerializer.setOutput(outputStream, "UTF-8");
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);// Set this to true if the output needs to look nice
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag(null, "tml");
            xmlSerializer.attribute(null, "xmlns", "http://toponavigator.com/tml/1.0");
            xmlSerializer.startTag(null,"Document");

            writeTag(xmlSerializer, "type", "SIGNPOST");
            writeTag(xmlSerializer, "name", xmlFile.getName());
            writeTag(xmlSerializer, "description", "Toponavigator7 SIGNPOST file");
            // EPSG:2100 is the Greek Grid, matching the GR87 projection that getCoordsTML applies
            // to every vertex and position.
            writeTag(xmlSerializer, "spatialref", "EPSG:2100");
            writeTag(xmlSerializer, "linearunits", "Meters");
            writeTag(xmlSerializer, "coordinates", "ABS");
            writeTag(xmlSerializer, "multiplier", "10");

            this.raiseStart(R.string.label_exporting_adventures);
            n = 0;
            int total = adventures.size();
            for (Adventure adventure : adventures) {
                export(adventure, xmlSerializer);
                // The pre-increment makes current run from 1 to total, so the last notification
                // reports total of total.
                raiseChange(total, ++n);
            }

            this.raiseStart(R.string.label_exporting_tracks);
            n = 0;
            total = tracks.size();
            for (Track track : tracks) {
                export(track, xmlSerializer);
                raiseChange(total, ++n);
            }

            this.raiseStart(R.string.label_exporting_signs);
            n = 0;
            total = signs.size();
            for (Sign sign : signs) {
                export(sign, xmlSerializer);
                raiseChange(total, ++n);
            }

            xmlSerializer.endTag(null, "Document");
            xmlSerializer.endTag(null, "tml");
            xmlSerializer.flush();
            xmlSerializer.endDocument();
            // The stream must be closed before the file is zipped; the finally block closes it
            // again, which is harmless on an already closed stream.
            outputStream.close();

            if (hasImages) {
                this.raiseStart(R.string.label_exporting_save);
                // The XML is added after the sign loop has already queued the photos, so it is the
                // last entry in the zip list.
                this.addFileToZip(xmlFile);

                result = this.compress(bksFullPath);
                if (xmlFile.exists()) {
                    xmlFile.delete();
                }
            }

            // A failed compression returns false, with the zip error available through getError.
            return !hasImages || result;
        }
        catch (Exception e) {
            this.addError("Error while saving file\n" + e.getMessage());
            this.raiseStop();
            // result is still false for any failure raised before compression, so the caller sees
            // failure and can read the message through getError.
            return result;
        }
        finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (IOException ignored) {
                }
            }
        }
    }
    // endregion

    // region *** File ZIP ***
    private void addFileToZip(File file) {
        // Skipping when the list is null or the file is missing keeps absent photos out of the zip
        // instead of failing compression.
        if (this.filesToZip == null) {
            return;
        }
        if (!file.exists()) {
            return;
        }

        String filename = file.getAbsolutePath();
        // Duplicates are detected by absolute path with a linear scan, so two signs sharing one
        // photo add it only once.
        for (String s : this.filesToZip) {
            if (s.equals(filename)) {
                return;
            }
        }

        this.filesToZip.add(filename);
    }

    private boolean compress(String filename) {
        Zip zip = new Zip();
        // Compresses every collected path into the original target path.
        boolean result = zip.Compress(this.filesToZip, filename);
        if (!result) {
            this.addError(zip.getError());
        }

        return result;
    }
    // endregion

    // region *** Infrastructure ***
    private void writeTag(XmlSerializer xmlSerializer, String tag, String text) throws IllegalArgumentException, IllegalStateException, IOException {
        // A null value becomes an empty element and other values are trimmed, so the tag is always
        // written and callers need not check for null.
        if (text == null) {
            text = "";
        }
        else {
            text = text.trim();
        }

        xmlSerializer.startTag(null, tag);
        xmlSerializer.text(text);
        xmlSerializer.endTag(null, tag);
    }

    private void export(Adventure adventure, org.xmlpull.v1.XmlSerializer xmlSerializer) throws IllegalArgumentException, IllegalStateException, IOException {
        xmlSerializer.startTag(null, "ADVENTURE");
        // The adventure element holds its name, its id and a VERTICES block with one coordinate
        // entry per point.
        this.writeTag(xmlSerializer, "NAME", adventure.getName(true));
        this.writeTag(xmlSerializer, "ADVENTURE_ID", Long.toString(adventure.getId()));

        xmlSerializer.startTag(null,"VERTICES");
        String coords;
        int n = 0;
        StringBuilder builder = new StringBuilder();
        // Vertex text puts each point on its own line indented by three tabs, with commas between
        // entries and a closing newline plus two tabs before the end tag; two points A and B give
        // CRLF, three tabs, A, comma, CRLF, three tabs, B, CRLF, two tabs.
        builder.append("\r\n").append("\t\t\t");
        // With no points the loop never runs and the block holds only the opening newline and
        // indent.
        int total = adventure.getPoints().size();
        for (Point point : adventure.getPoints()) {
            coords = this.getCoordsTML(point);
            builder.append(coords);
            if (++n < total) {
                builder.append(",\r\n").append("\t\t\t");
            }
            else {
                builder.append("\r\n").append("\t\t");
            }
        }

        coords = builder.toString();
        xmlSerializer.text(coords);
        xmlSerializer.endTag(null,"VERTICES");
        xmlSerializer.endTag(null, "ADVENTURE");
    }

    private void export(Track track, org.xmlpull.v1.XmlSerializer xmlSerializer) throws IllegalArgumentException, IllegalStateException, IOException {
        xmlSerializer.startTag(null, "POLYLINE");
        this.writeTag(xmlSerializer, "NAME", track.getName());
        this.writeTag(xmlSerializer, "TRACK_ID", Long.toString(track.getId()));
        this.writeTag(xmlSerializer, "VISIBLE", "1");

        String color = getIntColor(track.getColor());
        Integer width = track.getWidth();
        // The track's color and width are placed into fixed positions of a hash-separated field
        // list; the other fields are written unchanged for every track.
        String symbol = String.format("0#0#0#255#%s#0#%s#255#0#0#0#255", color, width);
        this.writeTag(xmlSerializer, "SYMBOL", symbol);
        // A track time of zero yields an empty DATE element.
        String date = this.getDateAsString(track.getTime());
        this.writeTag(xmlSerializer, "DATE", date);

        xmlSerializer.startTag(null,"VERTICES");
        String coords;
        int n = 0;
        StringBuilder builder = new StringBuilder();
        // The same line layout as adventure vertices, but each entry also carries PDOP and time of
        // day from getCoordsTML for track points.
        builder.append("\r\n").append("\t\t\t");
        int total = track.getPoints().size();
        for (TrackPoint point: track.getPoints()) {
            coords = this.getCoordsTML(point);
            builder.append(coords);
            if (++n < total) {
                builder.append(",\r\n").append("\t\t\t");
            }
            else {
                builder.append("\r\n").append("\t\t");
            }
        }

        coords = builder.toString();
        xmlSerializer.text(coords);
        xmlSerializer.endTag(null,"VERTICES");
        xmlSerializer.endTag(null, "POLYLINE");
    }

    private void export(Sign sign, org.xmlpull.v1.XmlSerializer xmlSerializer) throws IllegalArgumentException, IllegalStateException, IOException {
        xmlSerializer.startTag(null,"SIGNPOST");

        // The sign's point is wrapped in an adventure Point so the same projection and five-field
        // format are used for its position.
        String coords = this.getCoordsTML(new Point(sign.getPoint()));
        this.writeTag(xmlSerializer, "POS", coords);
        this.writeTag(xmlSerializer, "NAME", sign.getName());
        this.writeTag(xmlSerializer, "NAME_EN", sign.getNameEn());
        this.writeTag(xmlSerializer, "COMMENT", sign.getComment());
        this.writeTag(xmlSerializer, "HEIGHT", Integer.toString(sign.getHeight()));
        String photo = sign.getPhoto();
        // Only the photo's file name goes into the XML, because in a DBZ export the file itself
        // sits in the zip beside it.
        if ((photo != null) && (photo.length() > 0)) {
            File file = new File(photo);
            photo = file.getName();
            this.addFileToZip(file);
        }
        else {
            photo = "";
        }
        this.writeTag(xmlSerializer, "PHOTO", photo);
        this.writeTag(xmlSerializer, "PROJECTED", sign.isProjected() ? "1" : "0");
        this.writeTag(xmlSerializer, "ADVENTURE_ID", Long.toString(sign.getAdventureId()));
        this.writeTag(xmlSerializer, "TRACK_ID", Long.toString(sign.getTrackId()));

        for (Sign signSide : sign.getSigns()) {
            String sideName;
            Sign.Direction dir = signSide.getDirection();
            // Side letters follow the direction: 90 maps to B, 180 to C, 270 to D, and any other
            // direction falls through to A.
            if (dir == Sign.Direction.Dec_90) {
                sideName = "B";
            }
            else if (dir == Sign.Direction.Dec_180) {
                sideName = "C";
            }
            else if (dir == Sign.Direction.Dec_270) {
                sideName = "D";
            }
            else {
                sideName = "A";
            }

            String name = "SIDE_" + sideName;
            xmlSerializer.startTag(null, name);
            xmlSerializer.startTag(null,"SIGNS");

            // Each item of a side becomes a SIGN element with its arrow angle in degrees, names,
            // comment, icon number, paths text and sort order.
            for (SignItem signItem : signSide.getSignItems()) {
                xmlSerializer.startTag(null,"SIGN");
                String v = Integer.toString(signItem.getDirection().getDegress());
                this.writeTag(xmlSerializer, "ARROW", v);
                v = signItem.getName();
                this.writeTag(xmlSerializer, "NAME", v);
                v = signItem.getNameEn();
                this.writeTag(xmlSerializer, "NAME_EN", v);
                v = signItem.getComment();
                this.writeTag(xmlSerializer, "COMMENT", v);
                v = Integer.toString(signItem.getIcon());
                this.writeTag(xmlSerializer, "ICON", v);
                v = signItem.getPaths();
                this.writeTag(xmlSerializer, "PATHS", v);
                v = Integer.toString(signItem.getSort());
                this.writeTag(xmlSerializer, "SORT", v);
                xmlSerializer.endTag(null,"SIGN");
            }

            xmlSerializer.endTag(null,"SIGNS");
            xmlSerializer.endTag(null, name);
        }

        xmlSerializer.endTag(null,"SIGNPOST");
    }

    private String getCoordsTML(Point point) {
        Formatter formatter = new Formatter();
        double x = point.getX();
        double y = point.getY();
        if (this.egsa != null) {
            // Latitude is passed as phi and longitude as lambda; the result's X and Y are swapped
            // into x and y, then printed in y, x order, so the output is the projected X, then Y,
            // then altitude, as X#Y#Z#0#0 with two decimals for X and Y.
            GeoEgsa.XYZ egsaPoint = egsa.wgs84_philambda_to_gr87_xy(y, x);
            x = egsaPoint.Y;
            y = egsaPoint.X;
            // Locale.ENGLISH forces a dot as the decimal separator whatever the device locale,
            // since the hash character alone separates the fields.
            formatter.format(Locale.ENGLISH, "%.2f#%.2f#%.1f#0#0", y, x, point.getZ());
        }
        else {
            formatter.format(Locale.ENGLISH, "%.6f#%.6f#%.1f#0#0", x, y, point.getZ());
        }

        String result = formatter.toString();
        formatter.close();
        return result;
    }

    /**
     * Track points use the same projection and ordering as adventure points, but the last two
     * fields hold the padded PDOP and the HHmmss time instead of zeros.
     */
    private String getCoordsTML(TrackPoint point) {
        Formatter formatter = new Formatter();
        double x = point.getLongitude();
        double y = point.getLatitude();
        double z = point.getAltitude();
        String pdop = this.getPdopString(point.getNmeaPdop());
        String time = this.getTimeAsString(point.getTime());
        if (this.egsa != null) {
            GeoEgsa.XYZ egsaPoint = egsa.wgs84_philambda_to_gr87_xy(y, x);
            x = egsaPoint.Y;
            y = egsaPoint.X;
            formatter.format(Locale.ENGLISH, "%.2f#%.2f#%.1f#%s#%s", y, x, z, pdop, time);
        }
        else {
            formatter.format(Locale.ENGLISH, "%.6f#%.6f#%.1f#%s#%s", x, y, z, pdop, time);
        }

        String result = formatter.toString();
        formatter.close();
        return result;
    }

    private String getPdopString(double value) {
        // PDOP is scaled by ten, truncated, and left-padded to three digits, e.g. 2.35 gives 23.5,
        // then 23, then 023; values of 100 or more stay longer than three digits.
        value *= 10;
        String s = Integer.toString((int)value);
        while (s.length() < 3) {
            s = "0" + s;
        }

        return s;
    }

    private String getIntColor(int color) {
        // Packs the channels with blue in the high byte and red in the low byte, e.g. pure red
        // gives 255 while pure blue gives 16711680.
        return Integer.toString((Color.blue(color) * 65536) + (Color.green(color) * 256) + (Color.red(color)));
    }


    /**
     * Builds a day/month/year string with two-digit day and month; one is added to the month
     * because Calendar months start at zero.
     */
    private String getDateAsString(long time) {
        if (time == 0) {
            return "";
        }

        this.calendar.setTime(new Date(time));
        String s = getTimeAsString(this.calendar.get(Calendar.DAY_OF_MONTH)) + "/";
        s += getTimeAsString(this.calendar.get(Calendar.MONTH) + 1) + "/";
        s += getTimeAsString(this.calendar.get(Calendar.YEAR));
        return s;
    }

    /**
     * Pads to at least two digits, so 7 becomes 07 while a four-digit year passes unchanged.
     */
    private String getTimeAsString(int value) {
        String s = Integer.toString(value);
        if (s.length() < 2) {
            s = "0" + s;
        }

        return s;
    }

    /**
     * Gives hours, minutes and seconds as six digits with no separators in the default time zone,
     * and 000000 when the time is zero.
     */
    private String getTimeAsString(long time) {
        if (time == 0) {
            return "000000";
        }

        this.calendar.setTimeInMillis(time);
        String s = getTimeAsString(this.calendar.get(Calendar.HOUR_OF_DAY)) + getTimeAsString(this.calendar.get(Calendar.MINUTE));
        s += getTimeAsString(this.calendar.get(Calendar.SECOND));
        return s;
    }

    private void addError(String message) {
        // Null or empty messages are dropped, so a zip failure without text adds nothing to the
        // error log.
        if (TextUtils.isEmpty(message)) {
            return;
        }

        if (message.length() > 0) {
            message += "\n";
        }

        this.error += message;
    }

    public String getError() {
        return this.error;
    }
    // endregion

    // region *** Listener ***
    private void raiseStart(int titleId) {
        if (this.listener == null) {
            return;
        }

        this.listener.onStart(titleId);
    }

    private void raiseChange(int total, int current) {
        if (this.listener == null) {
            return;
        }

        this.listener.onChange(total, current);
    }

    private void raiseStop() {
        if (this.listener == null) {
            return;
        }

        this.listener.onStop();
    }

    public void setOnStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * onStart gets a string resource id for each phase, onChange fires after every exported item,
     * and onStop fires only from the failure path of export.
     */
    public interface StatusListener {
        void onStart(int titleId);

        void onStop();

        void onChange(int total, int current);
    }
    // endregion
}
