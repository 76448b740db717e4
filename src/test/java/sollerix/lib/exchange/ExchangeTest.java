/*
 * Robolectric tests that drive GPX, KML and KMZ import and export end to end, through the app's
 * screens, its dialogs and the adventures database. setUp empties the data tables and recreates
 * the folder of the nested Documents provider; some tests call it again mid-test to clear data
 * before reading an export back. Helpers open the data screen, answer the document picker with a
 * provider Uri, run the main looper until a condition holds, and read query results as strings.
 * Documents maps document ids to paths below a base folder, so the content resolver and tree Uris
 * act on real files.
 */
package sollerix.lib.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityData;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ActivityStart;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.help.ActivityWhatsNew;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.Routes;
import sollerix.lib.storage.Storage;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracks;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPoints;
import sollerix.lib.utils.Colors;
import sollerix.test.Host;
import sollerix.topoguide.greece.ActivityMain;

/**
 * Activities, dialogs and the main looper are simulated on the JVM, so the tests advance queued
 * work by hand with idle() and waitFor.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {

    /**
     * setUp creates Documents under this authority, and document() and TREE build their Uris with
     * it; if these disagree, the resolver finds no provider for the Uris.
     */
    private static final String AUTHORITY = "sollerix.test.documents";
    /**
     * Tree Uri for the document id "root", returned as the folder picked in exportKmzToFolder; the
     * provider maps that id to base/root.
     */
    private static final Uri TREE = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
    private static final long T0 = 1577934245000L; // 2020-01-02T03:04:05Z

    /**
     * One waypoint, one two-point route, and one track whose two points are one minute apart, so
     * openFileFromOtherApp expects times T0 and T0 + 60000.
     */
    private static final String GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
            + "<wpt lat=\"37.97\" lon=\"23.72\"><ele>350</ele><name>Spring</name><desc>water</desc></wpt>"
            + "<rte><name>Pass</name><rtept lat=\"37.92\" lon=\"23.72\"/><rtept lat=\"37.93\" lon=\"23.73\"/></rte>"
            + "<trk><name>Walk</name><trkseg><trkpt lat=\"37.9\" lon=\"23.7\"><ele>100</ele><time>2020-01-02T03:04:05Z</time></trkpt>"
            + "<trkpt lat=\"37.91\" lon=\"23.71\"><ele>120</ele><time>2020-01-02T03:05:05Z</time></trkpt></trkseg></trk></gpx>";

    /**
     * KML writes coordinates as lon,lat,alt, so the chapel's altitude 300 is the third value.
     */
    private static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
            + "<Placemark><name>Chapel</name><description>open</description><Point><coordinates>22.5,37.2,300</coordinates></Point></Placemark>"
            + "<Placemark><name>Gorge</name><LineString><coordinates>22.5,37.2,300 22.51,37.21,320</coordinates></LineString></Placemark>"
            + "</Document></kml>";

    /**
     * Tests also call setUp directly to reset data mid-test; it must run before any helper reads
     * the database or writes a document.
     */
    @Before
    public void setUp() {
        // the database helper is a static that outlives a test: start from empty own data
        Database.init();
        // Only rows are deleted; the tables stay, so each test starts with empty data but the same
        // schema.
        SqlDatabase db = Database.openAdventuresWriteble();
        for (String table : new String[]{"wpoints", "tracks", "trackpoints", "routes", "routepoints"}) {
            db.execSQL("delete from " + table);
        }
        db.close();
        // Set before the provider is created; every document id the provider receives resolves
        // relative to this folder.
        Documents.base = new File(context().getCacheDir(), "documents");
        new File(Documents.base, "root").mkdirs();
        // Registers Documents so the content resolver serves AUTHORITY Uris from it.
        Robolectric.buildContentProvider(Documents.class).create(AUTHORITY);
    }

    /**
     * another app opens a GPX file with the app: ActivityMain → ActivityStart → ActivityData → DialogImport; the
     * elevations, times and the route are kept, no conflict is asked, and the start screen opens the map on the data.
     */
    @Test
    public void openFileFromOtherApp() throws Exception {
        // The GPX is written to base/root/walk.gpx and offered as a provider Uri, as another app
        // would hand it over.
        Uri uri = document("walk.gpx", GPX.getBytes(StandardCharsets.UTF_8));
        Activity main = Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        // The main screen finishes once it has handed the viewed Uri on.
        assertTrue(main.isFinishing());
        Activity start = Host.follow(main);
        assertTrue(start instanceof ActivityStart);
        Activity data = dataScreen(start);
        assertTrue(data instanceof ActivityData);
        // The Uri reaches the data screen unchanged as its intent data.
        assertEquals(uri, data.getIntent().getData());
        // The data screen finishes when the import is done; until then waitFor keeps running the
        // main looper.
        waitFor(data::isFinishing);
        // setUp emptied the tables, so no name can clash and the conflict question must not
        // appear.
        assertNull(data.getFragmentManager().findFragmentByTag("ShowImportConfilt"));
        assertEquals("[Walk]", rows("select name from tracks").toString());
        // Elevation and time of each track point survive the import; the second point is 60000 ms
        // after T0.
        assertEquals("[100|" + T0 + ", 120|" + (T0 + 60000) + "]", rows("select alt || '|' || time from trackpoints order by time").toString());
        assertEquals("[Spring|water|37.97|350]", rows("select name || '|' || comment || '|' || lat || '|' || alt from wpoints").toString());
        // Route length is stored in metres: 0.01° of latitude is about 1.11 km and 0.01° of
        // longitude at 37.9° is about 0.88 km, so the hypotenuse of about 1.42 km rounds to 1.4.
        assertEquals("[Pass|2|1.4]", rows("select name || '|' || (select count(*) from routepoints) || '|' || round(length / 1000, 1) from routes").toString());
        // back with the imported area, which the start screen opens the map on
        assertEquals(Activity.RESULT_OK, shadowOf(data).getResultCode());
        // The data screen's result carries the imported area in this extra; the start screen
        // passes it on to the map.
        String boundary = shadowOf(data).getResultIntent().getStringExtra("BOUNDARY_COMMAND");
        assertNotNull(boundary);
        // Robolectric does not deliver activity results by itself, so the test hands the data
        // screen's result to the start screen.
        shadowOf(start).receiveResult(data.getIntent(), shadowOf(data).getResultCode(), shadowOf(data).getResultIntent());
        Intent map = shadowOf(start).getNextStartedActivity();
        assertEquals(ActivityMap.class.getName(), map.getComponent().getClassName());
        assertEquals(boundary, map.getStringExtra("BOUNDARY_COMMAND"));
    }

    /** The screen the start screen opened for the file; the first start opens what's new too, which the user closes. */
    private static Activity dataScreen(Activity start) throws Exception {
        // Which screen comes first depends on whether the app has run before, so the what's new
        // screen is closed when present.
        Activity next = Host.follow(start);
        if (next instanceof ActivityWhatsNew) {
            next.findViewById(R.id.btnClose).performClick();
            next = Host.follow(start);
        }
        return next;
    }

    /**
     * A file: Uri (a file manager handing over a path): the file lands in My data. A second file handed to the main
     * screen while it runs is the one passed on.
     */
    @Test
    public void openFilePathFromOtherApp() throws Exception {
        // A plain file in the cache folder, offered as a file: Uri and not through the documents
        // provider.
        File file = new File(context().getCacheDir(), "path.gpx");
        Files.write(file.toPath(), GPX.getBytes(StandardCharsets.UTF_8));
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
        Activity main = controller.get();
        Activity data = dataScreen(Host.follow(main));
        waitFor(data::isFinishing);
        // Both track points come across with the track.
        assertEquals("[Walk|2]", rows("select name || '|' || (select count(*) from trackpoints) from tracks").toString());
        assertEquals(Activity.RESULT_OK, shadowOf(data).getResultCode());

        // The second file is never written; only the Uri the main screen passes on is checked, not
        // an import.
        Uri second = Uri.fromFile(new File(context().getCacheDir(), "second.gpx"));
        // newIntent delivers the intent to the running main screen, as the system does for a new
        // VIEW request.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, second));
        assertEquals(second, shadowOf(main).getNextStartedActivity().getData());
    }

    /** import from the data screen's menu through the document picker; a second import asks Add or Replace. */
    @Test
    public void importWithConflict() throws Exception {
        // Exercises the KML reader through the picker path; the line placemark becomes a track and
        // the point placemark a waypoint.
        Uri uri = document("places.kml", KML.getBytes(StandardCharsets.UTF_8));
        Activity data = pickAndImport(uri);
        waitFor(data::isFinishing);
        assertEquals("[Gorge|2]", rows("select name || '|' || (select count(*) from trackpoints) from tracks").toString());
        assertEquals("[Chapel|open|300]", rows("select name || '|' || comment || '|' || alt from wpoints").toString());

        // the same file again: both names exist, the user is asked
        data = pickAndImport(uri);
        AlertDialog conflict = conflictDialog(data);
        // Whitespace is collapsed so the check does not depend on how the status text wraps or
        // spaces its words.
        assertEquals("Found 1 track and 1 point already exist.",
                ((TextView) conflict.findViewById(R.id.txtStatus)).getText().toString().replaceAll("\\s+", " "));
        // Replace swaps the existing items for the new ones: counts stay at one track, one point
        // and two track points instead of doubling.
        conflict.findViewById(R.id.txtReplace).performClick();
        waitFor(data::isFinishing);
        assertEquals("[1|1|2]", rows("select (select count(*) from tracks) || '|' || (select count(*) from wpoints)"
                + " || '|' || (select count(*) from trackpoints)").toString());

        // a file with the clash and new items: Add saves the clash again and each new item once
        String gpx = "<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><wpt lat=\"37.3\" lon=\"22.6\"><name>Lakka spring</name></wpt>"
                + "<trk><name>Gorge</name><trkseg><trkpt lat=\"37.2\" lon=\"22.5\"/><trkpt lat=\"37.21\" lon=\"22.51\"/></trkseg></trk>"
                + "<trk><name>Pyrgos loop</name><trkseg><trkpt lat=\"37.3\" lon=\"22.6\"/><trkpt lat=\"37.31\" lon=\"22.6\"/></trkseg></trk></gpx>";
        Uri more = document("more.gpx", gpx.getBytes(StandardCharsets.UTF_8));
        data = pickAndImport(more);
        // Add keeps the existing Gorge and saves the clashing one again, which is why the track
        // names below list Gorge twice.
        conflictDialog(data).findViewById(R.id.txtAdd).performClick();
        waitFor(data::isFinishing);
        assertEquals("[Gorge, Gorge, Pyrgos loop]", rows("select name from tracks order by name").toString());
        assertEquals("[Chapel, Lakka spring]", rows("select name from wpoints order by name").toString());

        // the system recreates the screen while the question is open: the question, whose items are gone, closes
        data = pickAndImport(more);
        // Waits until the question is shown before the screen's state is saved, so the saved state
        // includes the open dialog.
        conflictDialog(data);
        Bundle state = new Bundle();
        // Saves state as the system would before it destroys the screen; the bundle then builds a
        // fresh ActivityData.
        new Instrumentation().callActivityOnSaveInstanceState(data, state);
        Activity restored = Robolectric.buildActivity(ActivityData.class).setup(state).get();
        // Lets the restored screen run its queued work before the fragment check.
        Host.idle();
        assertNull(restored.getFragmentManager().findFragmentByTag("ShowImportConfilt"));
    }

    /**
     * What the readers take from other programs' files: GPX segments joined, a Garmin colour, unnamed items named after
     * the file, the description as comment; a KML gx:Track with its times and a shared style's colour and width.
     */
    @Test
    public void importOtherProgramsFiles() throws Exception {
        // Garmin extension colour, two segments (two points and one point), no track name, and a
        // waypoint with only a description.
        String gpx = "<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:gpxx=\"http://www.garmin.com/xmlschemas/GpxExtensions/v3\">"
                + "<trk><extensions><gpxx:TrackExtension><gpxx:DisplayColor>Red</gpxx:DisplayColor></gpxx:TrackExtension></extensions>"
                + "<trkseg><trkpt lat=\"37.1\" lon=\"22.1\"/><trkpt lat=\"37.2\" lon=\"22.2\"/></trkseg>"
                + "<trkseg><trkpt lat=\"37.3\" lon=\"22.3\"/></trkseg></trk>"
                + "<wpt lat=\"37.4\" lon=\"22.4\"><desc>desc only</desc></wpt></gpx>";
        Activity data = pickAndImport(document("garmin.gpx", gpx.getBytes(StandardCharsets.UTF_8)));
        waitFor(data::isFinishing);
        // Segments are joined, so the track has 2 + 1 = 3 points. The unnamed items are named
        // after garmin.gpx with a running number: the track gets _1 and the waypoint _2. The
        // colour is the same value Colors.parseColor gives for "Red".
        assertEquals("[garmin_1|3|" + Colors.parseColor("Red", Track.DEFAULT_COLOR) + "]",
                rows("select name || '|' || (select count(*) from trackpoints) || '|' || color from tracks").toString());
        // The waypoint's description is stored as its comment.
        assertEquals("[garmin_2|desc only]", rows("select name || '|' || comment from wpoints").toString());

        // Clears the GPX results so the KML checks below see only the ride.
        setUp();
        // The style is shared through its id and referenced by styleUrl; gx:Track lists every time
        // in when elements and every position in gx:coord elements as lon lat alt.
        String kml = "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\"><Document>"
                + "<Style id=\"blue\"><LineStyle><color>ffff0000</color><width>3</width></LineStyle></Style>"
                + "<Placemark><name>Ride</name><styleUrl>#blue</styleUrl><gx:Track>"
                + "<when>2020-01-02T03:04:05Z</when><when>2020-01-02T05:05:05.250+02:00</when>"
                + "<gx:coord>22.5 37.2 300</gx:coord><gx:coord>22.51 37.21 310</gx:coord></gx:Track></Placemark></Document></kml>";
        data = pickAndImport(document("ride.kml", kml.getBytes(StandardCharsets.UTF_8)));
        waitFor(data::isFinishing);
        // KML colours are aabbggrr, so ffff0000 is opaque blue, stored as 0xFF0000FF in ARGB; for
        // the KML width 3 the stored width is 6.
        assertEquals("[Ride|" + 0xFF0000FF + "|6]", rows("select name || '|' || color || '|' || width from tracks").toString());
        // The second when, 05:05:05.250 at +02:00, is 03:05:05.250 UTC; the expected value is T0 +
        // 60000, so the 250 ms fraction is not kept in the stored time.
        assertEquals("[" + T0 + "|37.2|300, " + (T0 + 60000) + "|37.21|310]",
                rows("select time || '|' || lat || '|' || alt from trackpoints order by time").toString());
    }

    /**
     * A file that is not GPX/KML, or not readable as XML, imports nothing and leaves the data screen open; the code has no
     * message for it: the import dialog just closes.
     */
    @Test
    public void brokenFileRefused() throws Exception {
        // The XML is cut off inside a name, so it cannot be parsed.
        Activity data = pickAndImport(document("broken.gpx", "<gpx><trk><name>Cut".getBytes(StandardCharsets.UTF_8)));
        // Waits until the import dialog is gone, which is the only visible sign that the failed
        // import has ended.
        waitFor(() -> data.getFragmentManager().findFragmentByTag("IMPORTDATA") == null);
        assertNull(data.getFragmentManager().findFragmentByTag("IMPORTDATA"));
        assertTrue(!data.isFinishing());
        assertEquals("[0]", rows("select count(*) from tracks").toString());
        assertNull(data.getFragmentManager().findFragmentByTag("ShowImportConfilt"));

        // a name the importer does not know is refused before any import starts
        Activity other = pickAndImport(document("notes.txt", GPX.getBytes(StandardCharsets.UTF_8)));
        assertNull(other.getFragmentManager().findFragmentByTag("IMPORTDATA"));
        assertEquals("[0]", rows("select count(*) from wpoints").toString());
    }

    /** export the checked track, point and route as GPX and share it: the file holds them with their times. */
    @Test
    public void exportGpxAndShare() throws Exception {
        // Stores the checked items before the screen opens, so its lists show them.
        saveData();
        Activity data = Robolectric.buildActivity(ActivityData.class).setup().get();
        // Share is ticked, so after the export the file is sent through a chooser.
        exportDialog(data, Shared.ExchangeFile.GPX, "trip", true);
        // The export runs before the chooser starts, so the test polls until an activity has been
        // started.
        waitFor(() -> shadowOf(data).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(data).getNextStartedActivity();
        // The chooser wraps the actual SEND intent, whose stream Uri points at the exported file.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.toString(), stream.toString().endsWith("/GPX/trip.gpx"));

        // The shared file is also on disk under the export path, in a folder named after the
        // format.
        File file = new File(Storage.getExportPath(), "GPX/trip.gpx");
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Coordinates are written with six decimals, and times as UTC in the form Z.
        assertTrue(text, text.contains("<wpt lat=\"37.100000\" lon=\"22.100000\">"));
        assertTrue(text, text.contains("<time>2020-01-02T03:04:05Z</time>"));
        assertTrue(text, text.contains("<trkpt lat=\"37.200000\" lon=\"22.200000\">"));
        assertTrue(text, text.contains("<time>2020-01-02T03:05:05Z</time>"));

        Tracks tracks = Tracks.empty();
        WayPoints points = WayPoints.empty();
        // Reads the export back through the exchange reader directly, with empty collections to
        // fill.
        Exchange.create(Shared.ExchangeFile.GPX).importFile("trip.gpx", new FileInputStream(file), tracks, points, new Routes());
        // The route Detour comes back in the track list after the track Ridge.
        assertEquals("[Ridge, Detour]", names(tracks));
        assertEquals("Spring|37.1|22.1|fresh", points.get(0).getName() + "|" + points.get(0).getLatitude() + "|"
                + points.get(0).getLongitude() + "|" + points.get(0).getComment());
        assertEquals(37.21, tracks.get(0).getPoints().get(1).getLatitude(), 1e-9);
        // Detour's three route points come back as the second track's three points.
        assertEquals(3, tracks.get(1).getPoints().size());
    }

    /** export as KMZ into a folder the user picks (Storage Access Framework); the archive reads back the same. */
    @Test
    public void exportKmzToFolder() throws Exception {
        saveData();
        ActivityData data = Robolectric.buildActivity(ActivityData.class).setup().get();
        exportDialog(data, Shared.ExchangeFile.KMZ, "trip", false);
        // no folder yet: the app explains, then opens the folder picker
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's queued work, which starts the folder picker.
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(data).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // Grants read and write on TREE as the picker would; the provider then serves base/root as
        // the chosen folder.
        shadowOf(data).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(TREE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        // with the folder granted the name is asked again and the export is copied there
        exportDialog(data, Shared.ExchangeFile.KMZ, "trip", false);
        // The export creates a KML folder inside the picked root through the provider's call, then
        // writes trip.kmz there.
        File kmz = new File(Documents.base, "root/KML/trip.kmz");
        // Waits both for bytes in the file and for the result message.
        waitFor(() -> kmz.length() > 0 && message() != null);
        assertEquals("Data exported to root/KML/trip.kmz", message());

        // read back: the archive from the folder imported into emptied data through the data screen
        setUp();
        // The document name includes the KML folder, which the export created under root.
        Activity back = pickAndImport(document("KML/trip.kmz", Files.readAllBytes(kmz.toPath())));
        waitFor(back::isFinishing);
        // Each track's own points are counted: the route Detour comes back as a track with its
        // three points, and Ridge with two.
        assertEquals("[Detour|3, Ridge|2]", rows("select name || '|' || (select count(*) from trackpoints p where p.track_id = t._id)"
                + " from tracks t order by name").toString());
        assertEquals("[Spring|fresh|" + T0 + "|37.1|22.1]", rows("select name || '|' || comment || '|' || time || '|' || lat || '|' || lon from wpoints").toString());
        // Between 37.205 and 37.3 (strict) lies only Ridge's second point, 37.21; the first is
        // 37.2 and the route starts at 37.3.
        assertEquals("[37.21|22.21]", rows("select lat || '|' || lon from trackpoints where lat > 37.205 and lat < 37.3").toString());
    }

    private static Context context() {
        // The Robolectric application, whose cache folder and content resolver the tests use.
        return RuntimeEnvironment.getApplication();
    }

    /** A checked track with two timed points, a checked waypoint and a checked route, as the data screen keeps them. */
    private static void saveData() {
        SqlDatabase db = Database.openAdventuresWriteble();
        WayPoint spring = new WayPoint(37.1, 22.1);
        spring.setName("Spring");
        spring.setComment("fresh");
        spring.setTime(T0);
        spring.setChecked(true);
        spring.save(db);
        Track track = new Track();
        track.setName("Ridge");
        for (int i = 0; i < 2; i++) {
            // Points at 37.2/22.2/500 and 37.21/22.21/510, timed T0 and T0 + 60000, which the
            // export and read-back checks expect.
            TrackPoint p = new TrackPoint(37.2 + i * 0.01, 22.2 + i * 0.01, 500 + i * 10);
            p.setTime(T0 + i * 60000);
            track.getPoints().add(p);
        }
        track.setChecked(true);
        track.save(db, true, null);
        Route route = new Route();
        route.setName("Detour");
        for (int i = 0; i < 3; i++) {
            // Route points at 37.30, 37.31 and 37.32, all at longitude 22.3 and untimed.
            route.getPoints().add(new TrackPoint(37.3 + i * 0.01, 22.3));
        }
        // Checking each item matters, because the export tests expect all three items in the
        // exported file.
        route.setChecked(true);
        route.save(db);
        db.close();
    }

    /** The data screen's export menu: format, name and share in the name dialog, then OK. */
    private static void exportDialog(Activity data, Shared.ExchangeFile format, String name, boolean share) {
        // Opens the name dialog, which the screen shows as a fragment tagged ExportName.
        shadowOf(data).clickMenuItem(R.id.action_data_export);
        Host.idle();
        DialogFragment fragment = (DialogFragment) data.getFragmentManager().findFragmentByTag("ExportName");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        Spinner type = dialog.findViewById(R.id.cboType);
        for (int i = 0; i < type.getCount(); i++) {
            // The spinner holds the format constants themselves, so identity is enough to find the
            // matching position.
            if (type.getItemAtPosition(i) == format) {
                type.setSelection(i);
            }
        }
        // Runs the selection's queued callbacks before the name and share box are filled in.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.findViewById(R.id.txtName)).setText(name);
        ((CheckBox) dialog.findViewById(R.id.chkShare)).setChecked(share);
        // OK starts the export, and the idle after it runs what the click queued.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        // Returns null until a showing alert has a message view; the text is trimmed, so waitFor
        // can poll for it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return text == null || !dialog.isShowing() ? null : text.getText().toString().trim();
    }

    /** Opens the data screen, chooses Import and "KML/GPX", and hands the picked document back. */
    private static Activity pickAndImport(Uri uri) throws Exception {
        Activity data = Robolectric.buildActivity(ActivityData.class).setup().get();
        // The import action can show a popup of sources; when it does, its first item is chosen.
        shadowOf(data).clickMenuItem(R.id.action_import_data);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup != null) {
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        }
        // The screen has asked for a document; the picker must open documents and offer the GPX
        // MIME type.
        Intent picker = shadowOf(data).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        String[] types = picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES);
        assertTrue(types != null && java.util.Arrays.asList(types).contains("application/gpx+xml"));
        // Answers the picker with the document and a read grant, as the system picker does, and
        // the idle then starts the import.
        shadowOf(data).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        shadowOf(Looper.getMainLooper()).idle();
        return data;
    }

    private static AlertDialog conflictDialog(Activity data) throws Exception {
        // The question can appear only after the import has read the file and compared names, so
        // this polls until its fragment exists.
        waitFor(() -> data.getFragmentManager().findFragmentByTag("ShowImportConfilt") != null);
        return (AlertDialog) ((DialogFragment) data.getFragmentManager().findFragmentByTag("ShowImportConfilt")).getDialog();
    }

    /** A document of the test's documents provider (another app's files), readable through the content resolver. */
    private static Uri document(String name, byte[] bytes) throws IOException {
        // The document id is "root/" plus the name; a name with a folder needs that folder to
        // exist below root already.
        File file = new File(Documents.base, "root/" + name);
        Files.write(file.toPath(), bytes);
        Uri uri = DocumentsContract.buildDocumentUri(AUTHORITY, "root/" + name);
        // Robolectric's ParcelFileDescriptor cannot close on this JVM: the resolver hands out the bytes directly
        shadowOf(context().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    private static String names(List<? extends Track> tracks) {
        List<String> names = new ArrayList<>();
        for (Track track : tracks) {
            names.add(track.getName());
        }
        return names.toString();
    }

    /**
     * Returns the first column of each row as a string, so single-expression queries compare as
     * lists; the database is opened and closed on each call.
     */
    private static List<String> rows(String sql) {
        List<String> list = new ArrayList<>();
        SqlDatabase db = Database.openAdventuresReadable();
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            list.add(cursor.getString(0));
        }
        cursor.close();
        db.close();
        return list;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1500 rounds of 20 ms, about 30 s. A timeout does not fail here, so the asserts
        // after the call report what went wrong.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle runs work that the final step posted after the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The documents provider of another app (a file manager, the folder picker), speaking the documents contract as
     * DocumentFile uses it: document ids are paths below base.
     */
    public static class Documents extends ContentProvider {
        /**
         * Static, so setUp can set it before Robolectric creates the provider, and every provider
         * instance uses the same folder.
         */
        static File base;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Both document Uris and child listing Uris carry the id; listing Uris end in
            // /children.
            String id = DocumentsContract.getDocumentId(uri);
            if (!uri.getPath().endsWith("/children")) {
                return rows(projection, id);
            }
            // Child ids join the parent id and the file name, so they remain paths below base.
            String[] names = new File(base, id).list();
            String[] ids = new String[names.length];
            for (int i = 0; i < names.length; i++) {
                ids[i] = id + "/" + names[i];
            }
            return rows(projection, ids);
        }

        /** DocumentsContract.createDocument: a folder or an empty file below the parent; the new document's Uri back. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The parent Uri comes in the extras under "uri", and the new id is the parent id plus
            // the display name.
            Uri parent = extras.getParcelable("uri");
            String id = DocumentsContract.getDocumentId(parent) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
            File file = new File(base, id);
            // The new Uri is built within the parent's tree, so it keeps the grant given for TREE.
            Uri uri = DocumentsContract.buildDocumentUriUsingTree(parent, id);
            if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))) {
                file.mkdirs();
            } else {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                // Registers the new file's output stream, so writes opened on the returned Uri
                // land in the real file.
                shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(uri, () -> {
                    try {
                        return new FileOutputStream(file);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
            }
            Bundle out = new Bundle();
            // The caller reads the created document's Uri from the "uri" key.
            out.putParcelable("uri", uri);
            return out;
        }

        private static Cursor rows(String[] projection, String... ids) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String id : ids) {
                File file = new File(base, id);
                // An id with no file gives no row, so a query for a missing document returns an
                // empty cursor.
                if (file.exists()) {
                    // Folders advertise creating children and files advertise writing; these flags
                    // let the export create the KML folder and write into it.
                    cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                            .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                            .add(Document.COLUMN_FLAGS, file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE)
                            .add(Document.COLUMN_SIZE, file.length());
                }
            }
            return cursor;
        }

        /**
         * The remaining abstract ContentProvider methods have no effect here: they return null or
         * 0.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
