/*
 * Holds one KML placemark: its name, style URL, description and either point or line geometry,
 * plus numeric app attributes and an optional set of track points. Setters for the numeric
 * attributes take text and parse it into long or int fields; text that fails to parse is ignored,
 * so the field keeps its previous value, which starts at 0. The point and line getters create an
 * empty geometry on first use and store it, so callers can fill it in without a null check. The
 * folder id is given at construction and has no setter.
 */
package sollerix.lib.exchange.kml;

import sollerix.lib.tracking.TrackPoints;

public class PlacemarkType {
    /**
     * Private and written only by setId's string parse, so it stays 0 until a parsable value
     * arrives.
     */
    private long id;
    /**
     * These fields are package-private, so other classes in this package can read and write them
     * directly, bypassing the lazy creation in getPoint and getLine.
     */
    String name;
    String styleUrl;
    String description;
    PointType point;
    LineStringType line;

    /**
     * Fixed by the constructors; no setter exists for it.
     */
    long folderId;
    private long appId;
    private long projectId;
    private int activityType;
    private long adventure;
    private int adventureType;
    private int trackType;
    private int difficulty;
    private int symbol;
    private int color;
    private int width;
    private int colorStyle;
    private LineStyleType style;

    private long time;
    private long trackId;
    private TrackPoints trackPoints;


    /**
     * Leaves every other field at its default, with point and line null until their getters or
     * setters run.
     */
    public PlacemarkType(long folderId) {
        this.folderId = folderId;
    }

    @SuppressWarnings("unused")
    public PlacemarkType(long folderId, String name, String styleUrl, String description, PointType point, LineStringType line) {
        this.folderId = folderId;
        this.name = name;
        this.styleUrl = styleUrl;
        this.description = description;
        this.point = point;
        this.line = line;
    }

    public long getFolderId() {
        return folderId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStyleUrl() {
        return styleUrl;
    }

    public void setStyleUrl(String styleUrl) {
        this.styleUrl = styleUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public PointType getPoint() {
        // The new instance is stored before it is returned, so edits made through the returned
        // object stay in this placemark.
        if (point == null) {
            point = new PointType();
        }
        return point;
    }

    public void setPoint(PointType point) {
        this.point = point;
    }

    /**
     * Same lazy creation as getPoint, so a placemark can end up holding both a point and a line if
     * both getters are called.
     */
    public LineStringType getLine() {
        if (line == null) {
            line = new LineStringType();
        }
        return line;
    }

    public void setLine(LineStringType line) {
        this.line = line;
    }

    public TrackPoints getTrackPoints() {
        return trackPoints;
    }

    public void setTrackPoints(TrackPoints trackPoints) {
        this.trackPoints = trackPoints;
    }

    public long getId() {
        return id;
    }

    public void setId(String id) {
        // The text is parsed as a decimal long: "42" sets 42, while null, non-numeric text or a
        // value beyond the long range throws, the exception is swallowed, and the old id stays.
        try { this.id = Long.parseLong(id); } catch (Exception ignore) { }
    }

    public long getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        try { this.appId = Long.parseLong(appId); } catch (Exception ignore) { }
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        try { this.projectId = Long.parseLong(projectId); } catch (Exception ignore) { }
    }

    public int getActivityType() {
        return activityType;
    }

    public void setActivityType(String activityType) {
        // Integer setters like this reject anything outside the int range, so "3000000000" fails
        // to parse and leaves the field unchanged.
        try { this.activityType = Integer.parseInt(activityType); } catch (Exception ignore) { }
    }

    public long getAdventure() {
        return adventure;
    }

    public void setAdventure(String adventure) {
        try { this.adventure = Long.parseLong(adventure); } catch (Exception ignore) { }
    }

    public int getAdventureType() {
        return adventureType;
    }

    public void setAdventureType(String adventureType) {
        try { this.adventureType = Integer.parseInt(adventureType); } catch (Exception ignore) { }
    }

    public int getTrackType() {
        return trackType;
    }

    public void setTrackType(String trackType) {
        try { this.trackType = Integer.parseInt(trackType); } catch (Exception ignore) { }
    }

    public int getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(String difficulty) {
        try { this.difficulty = Integer.parseInt(difficulty); } catch (Exception ignore) { }
    }

    public int getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        try { this.symbol = Integer.parseInt(symbol); } catch (Exception ignore) { }
    }

    public long getTime() {
        return time;
    }

    public void setTime(String time) {
        // The text must already be a decimal number; any other form, such as a formatted date, is
        // ignored.
        try { this.time = Long.parseLong(time); } catch (Exception ignore) { }
    }

    public long getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        try { this.trackId = Long.parseLong(trackId); } catch (Exception ignore) { }
    }

    public int getColor() {
        return color;
    }

    public void setColor(String color) {
        // Parsed as a signed decimal int; text in any other form, such as hexadecimal, leaves the
        // color unchanged.
        try { this.color = Integer.parseInt(color); } catch (Exception ignore) { }
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(String width) {
        try { this.width = Integer.parseInt(width); } catch (Exception ignore) { }
    }

    public int getColorStyle() {
        return colorStyle;
    }

    public void setColorStyle(String colorStyle) {
        try { this.colorStyle = Integer.parseInt(colorStyle); } catch (Exception ignore) { }
    }

    public LineStyleType getStyle() {
        return style;
    }

    /**
     * Unlike the numeric attributes, the style object is stored as given, including null.
     */
    public void setStyle(LineStyleType style) {
        this.style = style;
    }
}
