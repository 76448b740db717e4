/*
 * Writes the app's tracks, waypoints and routes, or adventures and points of interest, as a KML
 * document, optionally packed with waypoint images into a KMZ or ZIP archive, and reads KML
 * placemarks back into tracks and waypoints. The public export builds one Folder hierarchy, writes
 * shared icon styles first, then walks the hierarchy recursively; waypoint placemarks refer to
 * those styles by id. The styles list is rebuilt on each main export and read while waypoints are
 * written. Import parses the document with KmlScanner and turns each placemark into a waypoint
 * when it has point coordinates, otherwise into a track.
 */
package sollerix.lib.exchange.kml;

import sollerix.lib.Shared;
import sollerix.lib.db.Folder;
import sollerix.lib.exchange.Exchange;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.Routes;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPoints;
import sollerix.lib.tracking.Tracks;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPoints;
import sollerix.lib.utils.FileUtils;
import sollerix.lib.utils.Zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.xmlpull.v1.XmlSerializer;

/**
 * KML exporter and importer whose container format (plain, KMZ or ZIP) is fixed at construction.
 */
public class KmlFile extends Exchange {
	/**
	 * Icon styles written by the current export, one per distinct waypoint symbol; waypoint export
	 * looks up its styleUrl here, so it must be filled before any folder is written.
	 */
	private Style.Styles styles;
	/**
	 * Only KMZ and ZIP cause archiving; any other value yields a bare KML file.
	 */
	private final Shared.ExchangeFile type;

	public KmlFile(Shared.ExchangeFile type) {
		super();
		this.type = type;
	}

	@Override
	public String getFolder() {  // Common for all
		return Shared.ExchangeFile.KML.getFolder();
	}
	/**
	 * Returns the path of the file to open: the archive when zipped, else the KML file. Returns
	 * null if an old output cannot be deleted or writing fails, and an empty string if no
	 * serializer can be created.
	 */
	@Override
	public String export(File toFolder,
						 Tracks tracks,				// All tracks
						 WayPoints wayPoints,		// All points
						 ArrayList<Route> routes,	// All routes
						 String exportName) {
		super.setName(exportName);

		// Merges all tracks, points and routes into one tree so the recursive writer can emit
		// nested KML Folders.
		Folder fullHierarchy = new Folder(tracks, wayPoints, routes);

		XmlSerializer serializer = Exchange.createXmlSerialiser();
		if (serializer == null)
			return "";

		final ArrayList<String> fileList = new ArrayList<String>();
		// For archives the KML is written to disk first, then compressed together with the images
		// collected in fileList.
		boolean zipped = type == Shared.ExchangeFile.KMZ || type == Shared.ExchangeFile.ZIP;

		File folder = Exchange.getRootFolder(this);
		File kmlFile = new File(folder, Shared.ExchangeFile.KML.getFileName(exportName));
		// An old output that cannot be deleted aborts the export, so stale data is never mixed
		// with new output.
		if (kmlFile.exists() && !kmlFile.delete())
			return null;
		// The KML itself goes first in the archive list; waypoint images are appended while the
		// placemarks are written.
		if (zipped)
			fileList.add(kmlFile.getAbsolutePath());

		String fileToOpen = kmlFile.getAbsolutePath();
		try (FileOutputStream outputStream = new FileOutputStream(kmlFile)) {
			serializer.setOutput(outputStream, "UTF-8");
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "kml");
			serializer.attribute(null, "version", "1.1");
			serializer.attribute(null, "creator", Shared.getConfig().applicationId());
			serializer.attribute(null, "xmlns", "http://www.opengis.net/kml/2.2");

			serializer.startTag(null, "Document");
			serializer.startTag(null, "name");
			serializer.text(exportName);
			serializer.endTag(null, "name");

			// Styles must come before the folders, because waypoint placemarks refer to them by id
			// and the lookup reads the styles field filled here.
			exportStyles(serializer, wayPoints); // Do global style export

			export(serializer, fullHierarchy, fileList, zipped, kmlFile);

			serializer.endTag(null, "Document");
			serializer.endTag(null, "kml");
			// Flushing before the archive step makes sure the compressor sees the full KML text in
			// the file.
			serializer.flush();
			serializer.endDocument();

			if (zipped) { // Compress kml, with all includes
				File zipFolder = Exchange.getRootFolder(this);
				File zipFile = new File(zipFolder, type.getFileName(exportName));
				if (zipFile.exists() && !zipFile.delete())
					return null;
				// Once the archive is built, the loose KML file is deleted so that only the
				// archive is left to open.
				Zip zip = new Zip();
				zip.Compress(fileList, zipFile.getAbsolutePath());
				kmlFile.delete();
				FileUtils.refreshFile(zipFile);
				fileToOpen = zipFile.getAbsolutePath();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return fileToOpen;
	}

	/**
	 * Writes one KML Folder and, through recursion, all its subfolders, then its tracks (each
	 * followed by its own waypoints), its loose waypoints and its routes. fileList, zipped and
	 * kmlFile are passed down only so waypoint images can be added to the archive.
	 */
	private void export(XmlSerializer serializer, Folder curFolder, ArrayList<String> fileList, boolean zipped, File kmlFile) throws IOException {
		String name = curFolder.getName();
		// The hierarchy root is named "/"; it gets a fixed display name and an extra path tag so
		// it can be told apart from user folders.
		boolean isRoot = name.equals("/");
		if (isRoot)
			name = "topoguide Greece (by MapMaker)";

		serializer.startTag(null, "Folder");
		writeTag(serializer, "name", name);
		if (isRoot)
			writeTag(serializer, "path", "root");
		// Root routes are moved into a synthetic "/navigations" subfolder; clearing them on the
		// root afterwards stops the route loop below from writing them a second time. This changes
		// the Folder passed in.
		if (isRoot && curFolder.getRoutes() != null) { // Export folder for navigation
			Folder naviFolder = new Folder("/navigations");
			naviFolder.setRoutes(curFolder.getRoutes());
			export(serializer, naviFolder, fileList, zipped, kmlFile);
			curFolder.setRoutes(null);
		}
		for (Folder folder : curFolder.getFolders())
			export(serializer, folder, fileList, zipped, kmlFile);
		for (Track track : curFolder.getTracks()) {
			serializer.startTag(null, "Placemark");
			writeTag(serializer, "name", track.getName());
			writeTag(serializer, "id", track.getId());
			// appId 1 is treated like 0 and omitted, so only other app ids are written.
			writeTag(serializer, "appId", track.getAppId(), 1L);
			writeTag(serializer, "projectId", track.getProject());
			writeTag(serializer, "activityType", track.getActivityType());
			writeTag(serializer, "adventure", track.getAdventure());
			writeTag(serializer, "adventureType", track.getAdventureType());
			writeTag(serializer, "trackType", track.getTrackType());
			// Difficulty values 0 and 1 are both omitted.
			writeTag(serializer, "difficulty", track.getTypeDifficulty(), 1);
			writeTag(serializer, "time", track.getTime());
			writeTag(serializer, "colorStyle", track.getColorStyle().getId());

			serializer.startTag(null, "Style");
			serializer.startTag(null, "LineStyle");
			serializer.startTag(null, "color");
			// The colour is converted by little2bigColor before hex output, because KML colour
			// strings use a different channel order from the app's int.
			serializer.text(Integer.toHexString(little2bigColor(track.getColor())));
			serializer.endTag(null, "color");
			serializer.startTag(null, "width");
			// Stored width is halved with integer division, e.g. 6 becomes 3 and 5 becomes 2.
			serializer.text(Integer.toString(track.getWidth() / 2));
			serializer.endTag(null, "width");
			serializer.endTag(null, "LineStyle");
			serializer.endTag(null, "Style");

			StringBuilder sb = new StringBuilder();
			serializer.startTag(null, "LineString");
			int index = 0;
			// Points are joined with newlines and no trailing separator; three points give two
			// newlines, and an empty track gives an empty coordinates element.
			for (TrackPoint point : track.getPoints()) {
				if (index > 0)
					sb.append('\n');
				sb.append(getCoordinates(point.getLatitude(), point.getLongitude(), point.getAltitude()));
				index++;
			}
			serializer.startTag(null, "coordinates");
			serializer.text(sb.toString());
			serializer.endTag(null, "coordinates");
			serializer.endTag(null, "LineString");

			serializer.endTag(null, "Placemark"); // Placemark

			// Track waypoints are written right after their track placemark with the track id,
			// while loose folder points below pass 0, which writeTag omits.
			for (WayPoint point : track.getWayPoints())
				export(serializer, point, fileList, zipped, kmlFile, track.getId());
		}
		for (WayPoint point : curFolder.getPoints())
			export(serializer, point, fileList, zipped, kmlFile, 0);
		ArrayList<Route> routes = curFolder.getRoutes();
		// Routes may be null on any folder, and always are on the root after the navigation split.
		if (routes != null)
			for (Route route : routes) {
				serializer.startTag(null, "Placemark");
				writeTag(serializer, "name", route.getName());
				writeTag(serializer, "id", route.getId());
				writeTag(serializer, "length", String.valueOf(route.getLength()));
				writeTag(serializer, "elevationLimit", route.getElevationLimit());
				writeTag(serializer, "avoidTolls", route.getAvoidTolls() ? "true" : "false");
				writeTag(serializer, "routeType", route.getRouteType().name());
				writeTagDate(serializer, "creationTime", route.getCreation());
				writeTag(serializer, "time", route.getTime());

				serializer.startTag(null, "Style");
				serializer.startTag(null, "LineStyle");
				serializer.startTag(null, "color");
				serializer.text(Integer.toHexString(little2bigColor(route.getColor())));
				serializer.endTag(null, "color");
				serializer.startTag(null, "width");
				serializer.text(Integer.toString(route.getWidth() / 2));
				serializer.endTag(null, "width");
				serializer.endTag(null, "LineStyle");
				serializer.endTag(null, "Style");

				StringBuilder sb = new StringBuilder();
				serializer.startTag(null, "LineString");
				int index = 0;
				for (TrackPoint point : route.getPoints()) {
					if (index > 0)
						sb.append('\n');
					sb.append(getCoordinates(point.getLatitude(), point.getLongitude(), point.getAltitude()));
					index++;
				}
				serializer.startTag(null, "coordinates");
				serializer.text(sb.toString());
				serializer.endTag(null, "coordinates");
				serializer.endTag(null, "LineString");

				serializer.endTag(null, "Placemark");
			}

		serializer.endTag(null, "Folder");
	}
	/**
	 * Writes one waypoint placemark. When zipping and the image path names an existing file, that
	 * file is added to the archive list and embedded in the description; otherwise only the
	 * comment is written.
	 */
	private void export(XmlSerializer serializer, WayPoint point, ArrayList<String> fileList, boolean zipped, File kmlFile, long trackId) throws IOException {
		String image = point.getImage();
		boolean hasImage = false;
		File file = new File(image);
		if (zipped && image.length() > 0 && file.exists()) {
			hasImage = true;
			fileList.add(file.getAbsolutePath());
		}

		serializer.startTag(null, "Placemark");
		writeTag(serializer, "name", point.getName());
		writeTag(serializer, "id", point.getId());
		writeTag(serializer, "trackId", trackId);
		writeTag(serializer, "appId", point.getAppId(), 1L);
		writeTag(serializer, "projectId", point.getProject());
		writeTag(serializer, "symbol", point.getSymbol());
		writeTag(serializer, "time", point.getTime());
		writeTag(serializer, "trackId", point.getTrackId());

		// Symbols not registered in exportStyles, such as those of waypoints reached only through
		// tracks, fall back to the default pushpin style.
		Style style = styles.getFromId(point.getSymbol());
		if (style == null)
			writeTag(serializer, "styleUrl", "#msn_ylw-pushpin00");
		else
			writeTag(serializer, "styleUrl", "#" + style.style);

        String description = point.getComment();
        if (description == null)
            description = "";
        if (hasImage) { // Image is referenced by its bare file name
            // The comment and the image are separated by two line breaks only when a comment
            // exists; an image with no comment gives just the img tag.
            if (description.length() > 0)
                description += "<br/><br/>";
            description += "<img src=\"" + file.getName() + "\" height=\"400px\"/>";
        }
		writeTag(serializer, "description", description);

		serializer.startTag(null, "Point");
		serializer.startTag(null, "altitudeMode");
		serializer.text(point.getAltitude() == 0 ? "relativeToGround" : "clampToGround");
		serializer.endTag(null, "altitudeMode");
		serializer.startTag(null, "coordinates");
		serializer.text(getCoordinates(point.getLatitude(), point.getLongitude(), point.getAltitude()));
		serializer.endTag(null, "coordinates");
		serializer.endTag(null, "Point");
		serializer.endTag(null, "Placemark"); // Placemark
	}
	/**
	 * Writes a normal Style, a highlight Style and a StyleMap binding both for each distinct
	 * symbol in the given waypoint list, and records each in the styles field. A symbol used by
	 * several points is written once.
	 */
	private void exportStyles(XmlSerializer serializer, WayPoints wayPoints) throws IOException {
		styles = new Style.Styles();
		for (WayPoint point : wayPoints) { // Export styles
			int id = point.getSymbol();
			// Skipping symbols already added keeps style ids unique within the document.
			if (styles.contains(id))
				continue;
			Style style = styles.add(id);
			// Normal icons
			exportStyle(serializer, style.styleNormal, style.path, "1.0", "0.8", "FFECECEC");
			// Selected icons
			exportStyle(serializer, style.styleSelected, style.path, "1.3", "1.0", "FFFFFFFF");
			// Style mapping, to bind symbol id with styles
			serializer.startTag(null, "StyleMap");
			serializer.attribute(null, "id", style.style);
			serializer.startTag(null, "Pair");
			writeTag(serializer, "key", "normal");
			writeTag(serializer, "styleUrl", "#" + style.styleNormal);
			serializer.endTag(null, "Pair");
			serializer.startTag(null, "Pair");
			writeTag(serializer, "key", "highlight");
			writeTag(serializer, "styleUrl", "#" + style.styleSelected);
			serializer.endTag(null, "Pair");
			serializer.endTag(null, "StyleMap");
		}
	}
	/**
	 * Writes one icon Style with a centred hotspot; scale, label scale and label colour are what
	 * tell the normal and highlighted variants apart.
	 */
	private void exportStyle(XmlSerializer serializer, String id, String path, String scale, String labelScale, String color) throws IOException {
		serializer.startTag(null, "Style");
		serializer.attribute(null, "id", id);
		serializer.startTag(null, "IconStyle");
		writeTag(serializer, "scale", scale);
		serializer.startTag(null, "Icon");
		writeTag(serializer, "href", path);
		serializer.startTag(null, "hotSpot");
		serializer.attribute(null, "x", "0.5");
		serializer.attribute(null, "y", "0.5");
		serializer.attribute(null, "xunits", "fraction");
		serializer.attribute(null, "yunits", "fraction");
		serializer.endTag(null, "hotSpot");
		serializer.endTag(null, "Icon");
		serializer.endTag(null, "IconStyle");
		serializer.startTag(null, "LabelStyle");
		writeTag(serializer, "scale", labelScale);
		writeTag(serializer, "color", color);
		writeTag(serializer, "colorMode", "normal");
		serializer.endTag(null, "LabelStyle");
		serializer.endTag(null, "Style");
	}
	/**
	 * Base writer used by every overload: null, empty or whitespace-only text writes nothing, so
	 * optional fields simply vanish from the output.
	 */
	private void writeTag(XmlSerializer serializer, String tag, String text) throws IOException {
		if (text == null)
			return;
		// Text is trimmed before writing, so " A " is written as "A".
		text = text.trim();
		if (text.length() == 0)
			return;
		serializer.startTag(null, tag);
		serializer.text(text);
		serializer.endTag(null, tag);
	}
	/**
	 * 0 stands for "not set" and is omitted.
	 */
	private void writeTag(XmlSerializer serializer, String tag, int text) throws IOException {
		if (text == 0)
			return;
		writeTag(serializer, tag, Integer.toString(text));
	}
	/**
	 * Omits both 0 and the given sentinel, e.g. difficulty 1 with sentinel 1 writes nothing.
	 */
	private void writeTag(XmlSerializer serializer, String tag, int text, int unused) throws IOException {
		if (text == 0 || text == unused)
			return;
		writeTag(serializer, tag, Integer.toString(text));
	}
	/**
	 * Long variant; 0 means absent.
	 */
	private void writeTag(XmlSerializer serializer, String tag, long text) throws IOException {
		if (text == 0)
			return;
		writeTag(serializer, tag, Long.toString(text));
	}
	/**
	 * Formats milliseconds since the epoch as a local date-time string; 0 means absent and writes
	 * nothing.
	 */
	private void writeTagDate(XmlSerializer serializer, String tag, long text) throws IOException {
		if (text == 0)
			return;
		Date date = new Date(text);
		// Uses the default locale and time zone, so the same timestamp can read differently on
		// another device.
		SimpleDateFormat standardSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		writeTag(serializer, tag, standardSdf.format(date));
	}
	/**
	 * Long variant with sentinel; used for appId so that 0 and 1 are both omitted.
	 */
	private void writeTag(XmlSerializer serializer, String tag, long text, long unused) throws IOException {
		if (text == 0 || text == unused)
			return;
		writeTag(serializer, tag, Long.toString(text));
	}

	/**
	 * Writes adventures as line placemarks and non-city points of interest as point placemarks
	 * into a plain KML file, each group in its own Folder when not null. No styles are shared and
	 * nothing is archived. Returns the file path, null on failure, or an empty string with no
	 * serializer.
	 */
	public String export(sollerix.lib.maps.data.adventures.Adventures adventures, sollerix.lib.maps.data.adventures.Pois pois, String exportName) {
		XmlSerializer serializer = Exchange.createXmlSerialiser();
		if (serializer == null)
			return "";

		File folder = Exchange.getRootFolder(this);
		File kmlFile = new File(folder, Shared.ExchangeFile.KML.getFileName(exportName));
		if (kmlFile.exists() && !kmlFile.delete())
			return null;

		try (FileOutputStream outputStream = new FileOutputStream(kmlFile)) {
			serializer.setOutput(outputStream, "UTF-8");
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "kml");
			serializer.attribute(null, "version", "1.1");
			serializer.attribute(null, "creator", Shared.getConfig().applicationId());
			serializer.attribute(null, "xmlns", "http://www.opengis.net/kml/2.2");

			serializer.startTag(null, "Document");
			serializer.startTag(null, "name");
			serializer.text(exportName);
			serializer.endTag(null, "name");

			if (adventures != null) { // Export adventures
				serializer.startTag(null, "Folder");
				serializer.startTag(null, "name");
				serializer.text("Adventures");
				serializer.endTag(null, "name");

				for(sollerix.lib.maps.data.adventures.Adventure adventure : adventures) {
					// Info is loaded before difficulty and type are read for the description.
					adventure.loadInfo(false);
					String description = adventure.getDifficulty() + " " + adventure.getType().name();

					serializer.startTag(null, "Placemark");
					serializer.startTag(null, "name");
					serializer.text(adventure.getName());
					serializer.endTag(null, "name");
					serializer.startTag(null, "description");
					serializer.text(description);
					serializer.endTag(null, "description");

					serializer.startTag(null, "Style");
					serializer.startTag(null, "LineStyle");
					serializer.startTag(null, "color");
					serializer.text(Integer.toHexString(little2bigColor(adventure.getPreviewColor())));
					serializer.endTag(null, "color");
					serializer.startTag(null, "width");
					serializer.text("3");
					serializer.endTag(null, "width");
					serializer.endTag(null, "LineStyle");
					serializer.endTag(null, "Style");

					StringBuilder sb = new StringBuilder();
					serializer.startTag(null, "LineString");
					int index = 0;
					for (sollerix.lib.maps.data.adventures.Point point : adventure.getPoints()) {
						if (index > 0)
							sb.append('\n');
						// Adventure points store latitude in Y, longitude in X and altitude in Z,
						// so they are passed in that order.
						sb.append(getCoordinates(point.getY(), point.getX(), point.getZ()));
						index++;
					}
					serializer.startTag(null, "coordinates");
					serializer.text(sb.toString());
					serializer.endTag(null, "coordinates");
					serializer.endTag(null, "LineString");

					serializer.endTag(null, "Placemark");
				}
				serializer.endTag(null, "Folder");
			}

			if (pois != null) { // Export points
				serializer.startTag(null, "Folder");
				serializer.startTag(null, "name");
				serializer.text("Points");
				serializer.endTag(null, "name");

				for(sollerix.lib.maps.data.adventures.Poi poi : pois) {
					// City points of interest are left out of the export.
					if (poi.getCategory() == sollerix.lib.maps.data.adventures.Poi.PoiCategory.City) // No cities
						continue;
					String description = poi.getCategory().name();

					serializer.startTag(null, "Placemark");
					serializer.startTag(null, "name");
					serializer.text(poi.getName());
					serializer.endTag(null, "name");
					serializer.startTag(null, "description");
					serializer.text(description);
					serializer.endTag(null, "description");
					serializer.startTag(null, "Point");
					serializer.startTag(null, "altitudeMode");
					serializer.text("relativeToGround");
					serializer.endTag(null, "altitudeMode");
					serializer.startTag(null, "coordinates");
					// Points of interest have no altitude, so 0.0 is passed.
					serializer.text(getCoordinates(poi.getLatitude(), poi.getLongitude(), 0.0));
					serializer.endTag(null, "coordinates");
					serializer.endTag(null, "Point");
					serializer.endTag(null, "Placemark");
				}
				serializer.endTag(null, "Folder");
			}

			serializer.endTag(null, "Document");
			serializer.endTag(null, "kml");
			serializer.flush();
			serializer.endDocument();

			// Refreshing the file after writing makes the new KML visible to other apps that list
			// files.
			FileUtils.refreshFile(kmlFile);
			return kmlFile.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Import from an inputstream
	 */
	@Override
	public void importFile(String sourceFile,			// Source file
                            InputStream inputStream,	// File or kmz stream
							Tracks tracks,				// Target tracks
							WayPoints points,			// Target point
							Routes routes) {			// Target route
		// Reads a KML stream into the target tracks and waypoints; routes are never filled. Any
		// parse or conversion failure is printed and stops the import, leaving items added so far
		// in the targets.
		if (inputStream == null)
			return;
		try {
			Document document = Exchange.createDocument(inputStream);
			if (document == null)
				return;
			KmlScanner scanner = new KmlScanner(document);
			scanner.visitDocument();

			KmlType kmlType = scanner.getParsedObject();
			// A document with no placemarks adds nothing and skips folder validation.
			List<PlacemarkType> placemarks = kmlType.getPlacemarks();
			if (placemarks == null)
				return;

			boolean track;
			for (PlacemarkType placemark : placemarks) {
				CoordinatesType coordinatesType = placemark.getPoint().getCoordinates();
				// A placemark with point coordinates becomes a waypoint; one without becomes a
				// track, provided it has a LineString.
				track = coordinatesType == null;
				if (!track) {
					WayPoint point = new WayPoint(coordinatesType.getLatitude(), coordinatesType.getLongitude());

					point.setFolder(new Folder(placemark.getFolderId()));
					point.setId(placemark.getId());
					point.setName(placemark.getName());
					point.setComment(placemark.getDescription());
					point.setSymbol(placemark.getSymbol());
					point.setTime(placemark.getTime());

					point.setAppId(placemark.getAppId());
					point.setFolder(new Folder(placemark.getFolderId()));
					point.setProject(placemark.getProjectId());
					point.setTrackId(placemark.getTrackId());
					// Elevation is cut to an int, e.g. 123.9 becomes 123.
					point.setAltitude((int)coordinatesType.getEle().doubleValue());

					points.add(point);
				}
				else {
					LineStringType line = placemark.getLine();
					if (line == null)
						continue;

					Track mapTrack = new Track();
					mapTrack.setId(placemark.getId());
					mapTrack.setName(placemark.getName());
					mapTrack.setFolder(new Folder(placemark.getFolderId()));
					mapTrack.setProject(placemark.getProjectId());
					mapTrack.setAppId(placemark.getAppId());
					mapTrack.setAdventure(placemark.getAdventure());
					mapTrack.setAdventureType(placemark.getAdventureType());
					mapTrack.setActivityType(placemark.getActivityType());
					mapTrack.setTypeDifficulty(placemark.getDifficulty());
					mapTrack.setTrackType(placemark.getTrackType());
					// The colour style id written on export is mapped back through
					// TrackColor.fromId.
					mapTrack.setColorStyle(Shared.TrackColor.fromId(placemark.getColorStyle()));
					mapTrack.setTime(placemark.getTime());

					// Colour and width are set only when the placemark has a line style; otherwise
					// the Track keeps its defaults.
					LineStyleType style = placemark.getStyle();
					if (style != null) {
						mapTrack.setColor(style.getColor());
						mapTrack.setWidth((int) style.getWidth());
					}

					TrackPoints trackPoints = placemark.getTrackPoints();
					// Points carried directly by the placemark take priority; the plain coordinate
					// list is used only when there are none.
					if (trackPoints != null && trackPoints.size() > 0) {
						for (TrackPoint point : trackPoints)
							mapTrack.getPoints().add(point);
					}
					else {
						for (CoordinatesType coordinates : line.getCoordinates()) {
							TrackPoint point = new TrackPoint(coordinates.getLatitude(), coordinates.getLongitude());
							point.setAltitude(coordinates.getEle().doubleValue());
							mapTrack.getPoints().add(point);
						}
					}
					// Called after every point is added, so derived track values cover the whole
					// line.
					mapTrack.calculateTrack(0.0F);
					tracks.add(mapTrack);
				}
			}
			// The folder tree found by the scanner is checked against everything imported, under
			// the exchange name set on this instance.
			Folder folder = scanner.getFolder();
			folder.validateImport(super.getName(), tracks, points);
			folder.toString(); // For debug only
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * One icon style derived from a waypoint symbol id. The sign of the id picks the icon set, and
	 * all style ids are built from the id and that set.
	 */
	private static class Style {
		final int id;
		final String path;
		final String style;
		final String styleNormal;
		final String styleSelected;

		Style(int id) {
			this.id = id;
			String size;
			// A negative id uses the "_new" set with its absolute value, e.g. -12 gives style
			// "icon_new_12" and 12 gives "icon_old_12". The id field keeps the original sign, so
			// -12 and 12 stay separate entries.
			if (id < 0) {
				id = -id;
				size = "_new";
			}
			else
				size = "_old";

			path = "http://icons.example/TopoMedia/Icons/topoguide/" + id + size + ".png";
			// The normal and selected ids add "_n" and "_s", e.g. "icon_old_12_n" and
			// "icon_old_12_s", matching the StyleMap pairs.
			style = "icon" + size + "_" + id;
			styleNormal = style + "_n";
			styleSelected = style + "_s";
		}

		/**
		 * List of styles searched linearly by symbol id; exportStyles relies on contains before
		 * add to keep one entry per id.
		 */
		private static class Styles extends ArrayList<Style> {
			Style add(int id) {
				Style style = new Style(id);
				super.add(style);
				return style;
			}
			boolean contains(int id) {
				for (Style style : this)
					if (style.id == id)
						return true;
				return false;
			}
			/**
			 * Returns null for ids never added, which makes waypoint export use the default style.
			 */
			Style getFromId(int id) {
				for (Style style : this)
					if (style.id == id)
						return style;
				return null;
			}
		}
	}
}
