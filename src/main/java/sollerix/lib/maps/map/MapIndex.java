/*
 * Looks up points of interest in an SQLite index file that sits beside the current map file,
 * through one shared instance that the query methods read. create opens the index for a map.
 * getPoi, searchNear and searchMap turn a point or bounding box into the index's offset integer
 * coordinates, query the joined poi_index and poi_data tables, and build each Poi through
 * createPoi. Stored names use letter substitution, so the constructor reads a key from the
 * metadata table that sets both the coordinate offsets and the rotation of the Greek and English
 * alphabets used by encrypt and decrypt. Each query closes the database it opened before
 * returning.
 */
package sollerix.lib.maps.map;

import sollerix.lib.db.lib.SQLiteHelper;
import sollerix.lib.db.lib.Tables;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.maps.map.lib.MapItem;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Locale;

import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;

public class MapIndex extends SQLiteHelper {

    /**
     * Index for the current map, or null when no index file was found; in that case the query
     * methods return null or an empty Pois.
     */
    private static MapIndex mapIndex;
    /**
     * Plain alphabets and their char arrays: encrypt looks letters up in the plain string, and
     * decrypt writes letters out from the plain array.
     */
    private final String ValidGreekString;
    private final String ValidEnglishString;
    private final char[] ValidGreekChars;
    private final char[] ValidEnglishChars;
    /**
     * The same alphabets rotated left by the key's offset, so position i here holds the plain
     * letter at i plus offset, wrapping around at the end.
     */
    private String greekString;
    private String englishString;
    private char[] greekChars;
    private char[] englishChars;
    /**
     * Added to stored x and y to get microdegrees, and subtracted when building queries; both come
     * from the metadata key.
     */
    private int maxLatitude;
    private int maxLongitude;

    /**
     * Clears the previous index first, so a map without an index file leaves no index loaded. The
     * index path is the map path with its last character replaced by i, so area.map becomes
     * area.mai.
     */
    public static void create(MapItem map) {

        closeDb();

        String path = map.getPath();
        if (path == null || path.length() == 0)
            return;
        File file = new File(path.substring(0, path.length() - 1) + "i");
        if (!file.exists())
            return;

        mapIndex = new MapIndex(file.getAbsolutePath());
    }

    public static void closeDb() {

        if (mapIndex == null)
            return;

        // Only drops the reference; later queries see null and return early.
        mapIndex = null;
    }

    /**
     * Returns the point of interest nearest to the given point, or null when the scale is below
     * 12, no index is loaded, or no row lies in the search box.
     */
    public static Poi getPoi(Context context, double latitude, double longitude, int scale) {

        if (scale < 12)
            return null;

        if (mapIndex == null)
            return null;

        SQLiteDatabase db = mapIndex.getReadableDatabase();
        if (db == null)
            return null;

        int distance;

        // Half-width of the square search box in index units, which are millionths of a degree. At
        // scale 12 the box is ±2000, about ±0.002 degrees, and it narrows as the scale grows; any
        // scale above 19 uses 100.
        switch (scale) {

            case 12:
                distance = 2000;
                break;

            case 13:
                distance = 1500;
                break;

            case 14:
                distance = 1200;
                break;

            case 15:
                distance = 900;
                break;

            case 16:
                distance = 500;
                break;

            case 17:
                distance = 400;
                break;

            case 18:
                distance = 300;
                break;

            case 19:
                distance = 200;
                break;

            default:
                distance = 100;
                break;
        }

        GeoPoint point = new GeoPoint(latitude, longitude);

        // Matches rows inside the box whose z is at most the scale and whose p is 1; the box edges
        // go through the same offsets that createPoi reverses.
        Cursor cursor = db.rawQuery("select * from poi_index inner join poi_data where poi_index.id = poi_data.id"
                + " and poi_index.x >= " + (mapIndex.getLatitude(point.latitudeE6) - distance)
                + " and poi_index.x <= " + (mapIndex.getLatitude(point.latitudeE6) + distance)
                + " and poi_index.y >= " + (mapIndex.getLongitude(point.longitudeE6) - distance)
                + " and poi_index.y <= " + (mapIndex.getLongitude(point.longitudeE6) + distance)
                + " and poi_index.z <= + " + scale
                + " and poi_index.p = 1", null);

        // Keeps the row with the smallest GeoPoint distance; because the test is strict, the first
        // row read wins a tie.
        double maxDistance = Double.MAX_VALUE;
        Poi result = null;

        while (cursor.moveToNext()) {

            Poi poi = createPoi(cursor, context, context.getResources(), context.getPackageName());

            double d = point.distance(poi.getGeoPoint());
            if (d < maxDistance) {
                maxDistance = d;
                result = poi;
            }
        }

        cursor.close();
        db.close();

        return result;

    }

    /**
     * Returns every indexed point inside the bounding box, with no scale or p filter; the result
     * is empty, not null, when no index is loaded.
     */
    public static Pois searchNear(Context context, BoundingBox bb) {

        Pois result = new Pois();

        if (mapIndex == null)
            return result;

        SQLiteDatabase db = mapIndex.getReadableDatabase();
        if (db == null)
            return result;

        String packageName = context.getPackageName();
        Resources resources = context.getResources();

        Cursor cursor = db.rawQuery("select * from poi_index inner join poi_data where poi_index.id = poi_data.id"
                + " and poi_index.x >= " + mapIndex.getLatitude(bb.minLatitudeE6)
                + " and poi_index.x <= " + mapIndex.getLatitude(bb.maxLatitudeE6)
                + " and poi_index.y >= " + mapIndex.getLongitude(bb.minLongitudeE6)
                + " and poi_index.y <= " + mapIndex.getLongitude(bb.maxLongitudeE6), null);

        while (cursor.moveToNext()) {

            Poi poi = createPoi(cursor, context, resources, packageName);
            result.add(poi);
        }

        cursor.close();
        db.close();

        return result;
    }

    /**
     * Runs the same box query as searchNear, narrowed to rows whose gs or es column contains the
     * search text. The text is folded by getValidString and then encoded once with each alphabet.
     * It is passed as bound arguments, but any % or _ it contains still acts as a LIKE wildcard.
     */
    public static Pois searchMap(Context context, String s, BoundingBox bb) {

        Pois result = new Pois();

        if (mapIndex == null)
            return result;

        SQLiteDatabase db = mapIndex.getReadableDatabase();
        if (db == null)
            return result;

        String packageName = context.getPackageName();
        Resources resources = context.getResources();

        s = getValidString(s);

        String query = "select * from poi_index inner join poi_data where poi_index.id = poi_data.id"
                + " and poi_index.x >= " + mapIndex.getLatitude(bb.minLatitudeE6)
                + " and poi_index.x <= " + mapIndex.getLatitude(bb.maxLatitudeE6)
                + " and poi_index.y >= " + mapIndex.getLongitude(bb.minLongitudeE6)
                + " and poi_index.y <= " + mapIndex.getLongitude(bb.maxLongitudeE6);

        query += " and (poi_data.gs like ?";
        query += " or poi_data.es like ?)";

        Cursor cursor = db.rawQuery(query, new String[]{
                "%" + mapIndex.encrypt(s, true) + "%",
                "%" + mapIndex.encrypt(s, false) + "%"});

        while (cursor.moveToNext()) {

            Poi poi = createPoi(cursor, context, resources, packageName);
            result.add(poi);
        }

        cursor.close();
        db.close();

        return result;
    }

    private static String getValidString(String s) {

        // Upper-casing first, with the default locale, lets every later replacement list capitals
        // only.
        s = s.toUpperCase();
        s = replaceInvalidChars(s, "\u038A\u03AA", '\u0399');  // Ί, Ϊ -> Ι
        s = replaceInvalidChars(s, "\u038E\u03AB", '\u03A5');  // Ύ, Ϋ -> Υ

        // strip accents, then abbreviate common words
        s = s.replace('\u0386', '\u0391')        // Ά -> Α
                .replace('\u0388', '\u0395')        // Έ -> Ε
                .replace('\u0389', '\u0397')        // Ή -> Η
                .replace('\u038C', '\u039F')        // Ό -> Ο
                .replace('\u038F', '\u03A9')        // Ώ -> Ω
                .replace("" + '\u0391' + '\u0393' + '\u0399' + '\u039F' + '\u03A3', "" + '\u0391' + '\u0393' + '.')
                .replace("" + '\u0391' + '\u0393' + '\u0399' + '\u0391', "" + '\u0391' + '\u0393' + '.')
                .replace("" + '\u0391' + '\u0393' + '\u0399' + '\u039F' + '\u0399', "" + '\u0391' + '\u0393' + '.')
                .replace("" + '\u039C' + '\u039F' + '\u039D' + '\u0397', "" + '\u039C' + '.')
                .replace("" + '\u0399' + '\u0395' + '\u03A1' + '\u039F' + '\u03A3', "" + '\u0399' + '.')
                .replace("" + '\u0399' + '\u0395' + '\u03A1' + '\u0391', "" + '\u0399' + '.')
                .replace("" + '\u039D' + '\u0391' + '\u039F' + '\u03A3', "" + '\u039D' + '.');

        return s;
    }

    /**
     * Replaces each character of invalidChars with c, one pass per character.
     */
    private static String replaceInvalidChars(String s, String invalidChars, char c) {

        char[] arr = invalidChars.toCharArray();

        for (char ic : arr) {

            s = s.replace(ic, c);
        }

        return s;
    }

    public static String getPoiDescription(int type, Context context) {

        return getPoiDescription(type, context.getResources(), context.getPackageName());
    }

    /**
     * Looks up the string resource named map_poi_ followed by the type, so type 7 uses map_poi_7.
     * Returns an empty string when there is no such resource or the lookup throws.
     */
    public static String getPoiDescription(int type, Resources resources, String packageName) {

        String description = "";

        try {

            int id = resources.getIdentifier("map_poi_" + type, "string", packageName);
            if (id != 0)
                description = resources.getString(id);
        } catch (Exception ex) {
            /* NOP */
        }

        return description;
    }

    /**
     * Same lookup, resolved in the given locale. The locale is set on a copy of the current
     * configuration, and a configuration context is built from that copy, so the app's own
     * resources keep their locale.
     */
    public static String getPoiDescription(int type, Context context, String packageName, Locale locale) {

        Resources resources;
        Configuration configuration = context.getResources().getConfiguration();
        Configuration conf = new Configuration(configuration);
        conf.setLocale(locale);
        resources = context.createConfigurationContext(conf).getResources();

        String description = "";

        try {

            int id = resources.getIdentifier("map_poi_" + type, "string", packageName);
            if (id != 0)
                description = resources.getString(id);
        } catch (Exception ex) {
            /* NOP */
        }

        return description;
    }

    /**
     * Builds a Poi from the cursor's current row using the loaded index's offsets and alphabets,
     * so mapIndex must be non-null. Coordinates are restored by adding the offsets and dividing by
     * one million.
     */
    private static Poi createPoi(Cursor cursor, Context context, Resources resources, String packageName) {

        int type = cursor.getInt(cursor.getColumnIndex("t"));
        String description = getPoiDescription(type, resources, packageName);

        Poi poi = new Poi();
        // With maxLatitude 30000000 and a stored x of 8000000, the latitude is 38000000 / 1.0E6 =
        // 38.0.
        poi.setLatitude((cursor.getDouble(cursor.getColumnIndex("x")) + mapIndex.maxLatitude) / 1.0E6);
        poi.setLongitude((cursor.getDouble(cursor.getColumnIndex("y")) + mapIndex.maxLongitude) / 1.0E6);

        String name = mapIndex.decrypt(cursor.getString(cursor.getColumnIndex("g")), true);

        // A point without a Greek name takes its type description as the name, and the description
        // is then cleared, so setDescription receives an empty string.
        if (name == null || name.length() == 0) {
            name = description;
            description = "";
        }

        poi.setNameGr(name);
        // The English fallback looks the type description up again, because the local description
        // may have been cleared above.
        name = mapIndex.decrypt(cursor.getString(cursor.getColumnIndex("e")), false);
        if (name == null || name.length() == 0)
            name = getPoiDescription(type, resources, packageName);
        poi.setNameEn(name);
        poi.setDescription(description);
        poi.setType(Integer.toString(type));
        return poi;
    }

    /**
     * Builds the plain alphabets, then reads the metadata row named sn and splits it into fixed
     * fields. Characters 0-4 and 7-11 are added to the base offsets, and characters 5-6 give the
     * alphabet rotation. A missing row or a non-numeric field yields 0 for that field.
     */
    private MapIndex(String path) {
        super(path);

        ValidGreekString = ""
                + '\u0391' + '\u0386' + '\u0392' + '\u0393' + '\u0394' + '\u0395' + '\u0388' + '\u0396' + '\u0397' + '\u0389' + '\u0398' + '\u0399'
                + '\u038A' + '\u03AA' + '\u039A' + '\u039B' + '\u039C' + '\u039D' + '\u039E' + '\u039F' + '\u038C' + '\u03A0' + '\u03A1' + '\u03A3'
                + '\u03A4' + '\u03A5' + '\u038E' + '\u03AB' + '\u03A6' + '\u03A7' + '\u03A8' + '\u03A9' + '\u038F'
                + '\u03B1' + '\u03AC' + '\u03B2' + '\u03B3' + '\u03B4' + '\u03B5' + '\u03B6' + '\u03B7' + '\u03B8' + '\u03B9' + '\u03AF' + '\u03CA' + '\u0390'
                + '\u03BA' + '\u03BB' + '\u03BC' + '\u03BD' + '\u03BE' + '\u03BF' + '\u03CC' + '\u03C0' + '\u03C1' + '\u03C3'
                + '\u03C4' + '\u03C5' + '\u03CD' + '\u03CB' + '\u03B0' + '\u03C6' + '\u03C7' + '\u03C8' + '\u03C9' + '\u03CE' + ". ";

        ValidEnglishString = ""
                + 'A' + 'B' + 'C' + 'D' + 'E' + 'F' + 'G' + 'H' + 'I' + 'G'
                + 'K' + 'L' + 'M' + 'N' + 'O' + 'P' + 'Q' + 'R' + 'S' + 'T'
                + 'U' + 'V' + 'W' + 'X' + 'Y' + 'Z' + 'a' + 'b' + 'c' + 'd'
                + 'e' + 'f' + 'g' + 'h' + 'i' + 'j' + 'k' + 'l' + 'm' + 'n'
                + 'o' + 'p' + 'q' + 'r' + 's' + 't' + 'u' + 'v' + 'w' + 'x'
                + 'y' + 'z' + ". ";

        ValidGreekChars = ValidGreekString.toCharArray();
        ValidEnglishChars = ValidEnglishString.toCharArray();

        SQLiteDatabase db = getReadableDatabase();
        if (db == null)
            return;

        Cursor cursor = db.rawQuery("select value from metadata where name = 'sn'", null);
        String sn = "";

        if (cursor.moveToFirst())
            sn = cursor.getString(0);

        cursor.close();

        int offset = getValue(sn, 5, 2);

        maxLatitude = 30000000 + getValue(sn, 0, 5);
        maxLongitude = 19200000 + getValue(sn, 7, 5);

        db.close();

        // Rotating left by offset: with offset 3, each rotated string starts at the plain string's
        // fourth character, and the first three characters move to the end.
        greekString = (ValidGreekString.substring(offset) + ValidGreekString.substring(0, offset));
        englishString = (ValidEnglishString.substring(offset) + ValidEnglishString.substring(0, offset));

        greekChars = greekString.toCharArray();
        englishChars = englishString.toCharArray();
    }

    private int getLatitude(int x) {

        return x - maxLatitude;
    }

    private int getLongitude(int y) {

        return y - maxLongitude;
    }

    /**
     * Parses len characters from start as an integer. A string that is too short, or a field that
     * isn't digits, throws inside the try, and the method returns 0.
     */
    private int getValue(String value, int start, int len) {

        int x = 0;

        try {

            x = Integer.parseInt(value.substring(start, start + len));

        } catch (Exception ex) {
            /* NOP */
        }

        return x;
    }

    /**
     * Each letter found at index i of the plain alphabet becomes the rotated alphabet's letter at
     * i, and other characters pass through. With offset 3, A at index 0 becomes the plain letter
     * at index 3, which is D.
     */
    private String encrypt(String s, boolean greek) {

        String valid = (greek ? ValidGreekString : ValidEnglishString);
        char[] validChars = (greek ? greekChars : englishChars);
        char[] chars = s.toCharArray();

        s = "";

        for (char c : chars) {

            int i = valid.indexOf(c);

            if (i < 0)
                s += c;
            else
                s += validChars[i];
        }

        return s;
    }

    /**
     * Inverse of encrypt: finds the letter in the rotated alphabet and writes the plain letter at
     * that index, so with offset 3, D at rotated index 0 becomes A.
     */
    private String decrypt(String s, boolean greek) {

        String valid = (greek ? greekString : englishString);
        char[] validChars = (greek ? ValidGreekChars : ValidEnglishChars);
        char[] chars = s.toCharArray();

        s = "";

        for (char c : chars) {

            int i = valid.indexOf(c);

            if (i < 0)
                s += c;
            else
                s += validChars[i];
        }

        return s;
    }

    @Override
    protected Tables getTables() {

        return new Tables();
    }


}
