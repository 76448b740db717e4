/*
 * Imports an adventures data file. Its JSON sections are stored as user files, point-of-interest
 * data, app settings and preferences, and the adventures it describes replace this application's
 * rows in the adventures database. The boundary comes from the file's extent object when present,
 * or else from joining the loaded adventures' boxes, and it is saved to preferences.
 */
package sollerix.lib.download;

import sollerix.lib.appvariant.Apps;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Adventures;
import sollerix.lib.maps.data.adventures.PoiGroups;
import sollerix.lib.maps.data.adventures.Pois;

import java.io.File;

import org.json.JSONObject;

public class BoundaryDownload {

    /**
     * Returns null only if the file cannot be read as JSON; otherwise a result is returned even
     * when no boundary could be found.
     */
    public static DownloadType downloadAdventures(File file) {

        JSONObject json_values = JsonDataObject.getJson(file);
        if(json_values==null) return null;

        loadExtraInfo(json_values);

        Boundary boundary = null;
        // Each section key must hold a JSON object when present; any other value type makes the
        // cast throw ClassCastException.
        JSONObject jObj = (JSONObject) getJsonObject(json_values, "extent");
        if(jObj!=null) {
            boundary= Boundary.fromJson(jObj);
        }

        jObj = (JSONObject) getJsonObject(json_values, "poi_groups");
        if(jObj!=null) {
            PoiGroups groups = new PoiGroups(jObj);
            groups.validate();
            groups.save();
        }

        jObj = (JSONObject) getJsonObject(json_values, "pois");
        if(jObj!=null) {
            Pois pois = new Pois(jObj);
            pois.validate();
            pois.save(Version.getApplicationTag());
        }

        jObj = (JSONObject) getJsonObject(json_values, "apps");
        // Called even when the key is absent, in which case it receives null.
        Apps.save(jObj);

        if(boundary!=null) {
            sollerix.lib.settings.Preferences prefs = sollerix.lib.settings.Preferences.instance();
            prefs.setAdventureBoundary(boundary);
        }

        Adventures advs = new Adventures(file);
        SqlDatabase database = Database.openAdventuresWriteble();
        // The delete runs before the new adventures are saved, so a file without adventures leaves
        // none stored for this application id.
        database.execSQL("delete from adventures where app_id = " + Version.getApplicationId());
        database.close();
        if(advs.size()!=0) {
            advs.save(false);
            if(boundary==null) {
                for (Adventure adventure : advs) {
                    boundary = Boundary.addAdventure(boundary, adventure);
                }
            }
            sollerix.lib.settings.Preferences prefs = sollerix.lib.settings.Preferences.instance();
            prefs.setAdventureBoundary(boundary);
        }
        return new DownloadType(advs, boundary);
    }

    /**
     * A missing piece skips the rest of the try block, but saveHtml always runs, receiving null if
     * no description was read.
     */
    private static void loadExtraInfo(JSONObject json_values) {

        String description = null;

        try {

            JSONObject user_data = json_values.getJSONObject("user_data");
            description = user_data.getString("description");
            JSONObject jObj = user_data.getJSONObject("pdf");
            UserData.saveFiles(jObj);

        } catch(Exception ex) {
        }

        UserData.saveHtml(description);
    }


    /**
     * Returns null for a null object or a missing key instead of letting the org.json exception
     * escape.
     */
    public static Object getJsonObject(JSONObject json_values, String key) {

        if(json_values==null) return null;
        Object result = null;

        try {
            result = json_values.get(key);
        } catch (Exception ex) {
        }
        return result;

    }

    /**
     * Immutable pair of the parsed adventures and the boundary, which may be null.
     */
    public static class DownloadType {

        private final Adventures adventures;
        private final Boundary boundary;

        private DownloadType(Adventures adventures, Boundary boundary) {
            this.adventures = adventures;
            this.boundary = boundary;
        }

        public Adventures getAdventures() {
            return adventures;
        }

        public Boundary getBoundary() {
            return boundary;
        }
    }
}
