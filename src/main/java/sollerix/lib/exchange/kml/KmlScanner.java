/*
 * Reads a KML tree in two passes. collectStyles first gathers every shared Style and StyleMap by
 * id. visitContainer then walks Documents and Folders, building the folder tree under root and
 * turning each Placemark with geometry into a PlacemarkType in kml. The style map must be complete
 * before placemarks are read, since a styleUrl may point at a style written after the placemark.
 * visitDocument is meant to run once, because the lists, the tree and the id counter are never
 * reset.
 */
package sollerix.lib.exchange.kml;

import sollerix.lib.db.Folder;

import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import static sollerix.lib.exchange.gpx.GpxScanner.find;
import static sollerix.lib.exchange.gpx.GpxScanner.first;
import static sollerix.lib.exchange.gpx.GpxScanner.name;
import static sollerix.lib.exchange.gpx.GpxScanner.next;
import static sollerix.lib.exchange.gpx.GpxScanner.text;

/**
 * Walks a parsed KML 2.2 document. Every Folder becomes an unsaved Folder with a temporary negative
 * id (the document itself is -1), so Folder.validateImport can later map the tree onto stored
 * folders; a folder written with path "root" is named "root" so it maps onto the root folder.
 * Placemarks keep the temporary id of the folder they are in.
 */
public class KmlScanner {

    private final Document document;
    private final KmlType kml = new KmlType();
    private final Folder root = new Folder(-1);
    /**
     * Filled by collectStyles before any placemark is visited. Keys are ids without the leading
     * '#'.
     */
    private final HashMap<String, Element> styles = new HashMap<>();
    /**
     * Counts down as folders are met in document order. For example, the first folder gets -2 and
     * its first subfolder -3.
     */
    private long nextId = -2;

    public KmlScanner(Document document) {
        this.document = document;
    }

    public void visitDocument() {
        Element e = document.getDocumentElement();
        if (e == null) {
            return;
        }
        // Styles are collected first so that a placemark can use a style defined further down the
        // file.
        collectStyles(e);
        // The root element is walked as a container whatever its name, so Documents, Folders and
        // Placemarks directly below it are all found.
        visitContainer(e, root);
    }

    public KmlType getParsedObject() {
        return kml;
    }

    public Folder getFolder() {
        return root;
    }

    // Shared styles and style maps by id, so placemarks can resolve their styleUrl.
    private void collectStyles(Element parent) {
        for (Element c = first(parent); c != null; c = next(c)) {
            String n = name(c);
            // A style without an id cannot be referenced and is skipped. Only Documents and
            // Folders are descended into, so styles inside a Placemark are not collected here.
            if ((n.equals("Style") || n.equals("StyleMap")) && c.getAttribute("id").length() > 0) {
                styles.put(c.getAttribute("id"), c);
            } else if (n.equals("Document") || n.equals("Folder")) {
                collectStyles(c);
            }
        }
    }

    private void visitContainer(Element parent, Folder folder) {
        for (Element c = first(parent); c != null; c = next(c)) {
            String n = name(c);
            if (n.equals("Document")) {
                // A Document adds no folder of its own; its contents go into the current folder.
                visitContainer(c, folder);
            } else if (n.equals("Folder")) {
                Folder sub = new Folder(nextId--);
                String name = child(c, "name");
                // child reads only direct children, so a name inside a placemark of this folder is
                // not taken as the folder's name. A missing name gives "".
                sub.setName(child(c, "path").equals("root") ? "root" : name);
                sub.setParentFolder(folder);
                // The subfolder is linked both ways, with its parent set and itself added to the
                // parent's list, before its contents are read.
                folder.getFolders().add(sub);
                visitContainer(c, sub);
            } else if (n.equals("Placemark")) {
                // A placemark outside any Folder gets the root's id, -1.
                visitPlacemark(c, folder.getId());
            }
        }
    }

    private void visitPlacemark(Element e, long folderId) {
        PlacemarkType p = new PlacemarkType(folderId);
        for (Element c = first(e); c != null; c = next(c)) {
            // The text is read for every child, including Style and geometry elements whose text
            // is not used.
            String value = text(c);
            // Only direct children are matched, and names are compared without their prefix.
            // Children with other names are ignored.
            switch (name(c)) {
                case "name": p.setName(value); break;
                case "description": p.setDescription(value); break;
                case "styleUrl": p.setStyleUrl(value); break;
                case "id": p.setId(value); break;
                case "appId": p.setAppId(value); break;
                case "projectId": p.setProjectId(value); break;
                case "activityType": p.setActivityType(value); break;
                case "adventure": p.setAdventure(value); break;
                case "adventureType": p.setAdventureType(value); break;
                case "trackType": p.setTrackType(value); break;
                case "difficulty": p.setDifficulty(value); break;
                case "symbol": p.setSymbol(value); break;
                case "time": p.setTime(value); break;
                case "trackId": p.setTrackId(value); break;
                case "color": p.setColor(value); break;
                case "width": p.setWidth(value); break;
                case "colorStyle": p.setColorStyle(value); break;
                // An inline Style is resolved at once, starting at depth 0.
                case "Style": p.setStyle(lineStyle(c, 0)); break;
            }
        }
        // An inline style wins, and only without one is the shared style looked up. For example,
        // "#track" gives the key "track", and a url without '#' is used whole. An unknown id
        // leaves the style null.
        if (p.getStyle() == null && p.getStyleUrl() != null) {
            p.setStyle(lineStyle(styles.get(p.getStyleUrl().substring(p.getStyleUrl().indexOf('#') + 1)), 0));
        }

        boolean found = false;
        // find searches the whole placemark, so a Point inside a MultiGeometry is found too, and
        // only its first coordinate is used.
        Element point = find(e, "Point");
        if (point != null) {
            // A Point without coordinates gives empty text, hence an empty list and no point.
            List<CoordinatesType> coordinates = CoordinatesType.parse(textOf(find(point, "coordinates")));
            if (coordinates.size() > 0) {
                p.getPoint().setCoordinates(coordinates.get(0));
                found = true;
            }
        }
        // The lines of a MultiGeometry and the tracks of a gx:MultiTrack are joined into one.
        GxTrack gxTrack = new GxTrack();
        // Lines are read even when a point was found, so found becomes true for either kind of
        // geometry.
        found |= visitLines(e, p, gxTrack);
        // Track coordinates are used only when there is no point. A placemark with both keeps the
        // point and any LineString, but not the gx:Track data.
        if (p.getPoint().getCoordinates() == null) {
            p.setTrackPoints(gxTrack.getPoints());
            found |= p.getTrackPoints().size() > 0;
        }
        // A placemark with no usable geometry is left out, together with its other fields.
        if (found) {
            kml.getPlacemarks().add(p);
        }
    }

    private boolean visitLines(Element parent, PlacemarkType p, GxTrack gxTrack) {
        boolean found = false;
        // Only direct children are checked, plus the contents of MultiGeometry and MultiTrack, so
        // line data nested anywhere else is not read.
        for (Element c = first(parent); c != null; c = next(c)) {
            String n = name(c);
            if (n.equals("LineString")) {
                List<CoordinatesType> coordinates = CoordinatesType.parse(textOf(find(c, "coordinates")));
                // The coordinates of every LineString are appended to the one line in the order
                // they are met.
                p.getLine().getCoordinates().addAll(coordinates);
                found |= coordinates.size() > 0;
            } else if (n.equals("Track")) {
                // gx:Track is matched by its local name, and its when and coord values go to
                // GxTrack one by one. found is not set here, because the caller checks the
                // resulting points.
                for (Element t = first(c); t != null; t = next(t)) {
                    if (name(t).equals("when")) {
                        gxTrack.addTime(text(t));
                    } else if (name(t).equals("coord")) {
                        gxTrack.addPoint(text(t));
                    }
                }
            } else if (n.equals("MultiGeometry") || n.equals("MultiTrack")) {
                found |= visitLines(c, p, gxTrack);
            }
        }
        return found;
    }

    /**
     * The LineStyle of a Style, or of the normal style of a StyleMap; null when there is none.
     */
    private LineStyleType lineStyle(Element style, int depth) {
        // The depth limit stops StyleMaps that refer to each other from recursing forever. After
        // three levels the style counts as missing.
        if (style == null || depth > 3) {
            return null;
        }
        if (name(style).equals("StyleMap")) {
            for (Element pair = first(style); pair != null; pair = next(pair)) {
                // Only the pair keyed normal is used; the highlight pair is skipped.
                if (!"normal".equals(textOf(find(pair, "key")))) {
                    continue;
                }
                // An inline Style in the pair wins over its styleUrl.
                Element inner = find(pair, "Style");
                if (inner != null) {
                    return lineStyle(inner, depth + 1);
                }
                String url = textOf(find(pair, "styleUrl"));
                // The url is resolved like a placemark's styleUrl, through the collected styles.
                return lineStyle(styles.get(url.substring(url.indexOf('#') + 1)), depth + 1);
            }
            return null;
        }
        // color and width are searched only inside the LineStyle, so the colour of another style
        // element is not picked up.
        Element line = find(style, "LineStyle");
        if (line == null) {
            return null;
        }
        // Values are kept as raw text, and a missing color or width is simply not set.
        LineStyleType result = new LineStyleType();
        Element color = find(line, "color");
        if (color != null) {
            result.setColor(text(color));
        }
        Element width = find(line, "width");
        if (width != null) {
            result.setWidth(text(width));
        }
        return result;
    }

    // The text of the first direct child with that name, "" when none.
    private static String child(Element parent, String name) {
        for (Element c = first(parent); c != null; c = next(c)) {
            if (name(c).equals(name)) {
                return text(c);
            }
        }
        return "";
    }

    private static String textOf(Element e) {
        // Lets callers pass the result of find without a null check, since a missing element reads
        // as "".
        return e == null ? "" : text(e);
    }
}
