/*
 * Holds App entries parsed from a JSON object whose values are app records, persisted in the info
 * folder in a file named from the static application tag with an ".apps" extension. save replaces
 * that file with the given JSON, then parses the same object and registers each app's photo with
 * the shared Photos store; load reads the file back or parses a supplied object. Parsing drops the
 * entry whose key matches the last segment of the running application id, and with sameGroup keeps
 * only entries that list the static tag among their groups.
 */
package sollerix.lib.appvariant;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonKeys;
import sollerix.lib.download.Version;
import sollerix.lib.photos.Photos;
import sollerix.lib.storage.Storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.json.JSONObject;

public class Apps extends ArrayList<App> {


    /**
     * Private so lists are only created through save and load.
     */
    private Apps() {
        super();
    }

    private static File getFile() {
        return new File(Storage.getInfoPath() + File.separator + Shared.getConfig().applicationStaticTag() + ".apps");
    }

    public static Apps save(JSONObject object) {

        // When the running application tag differs from the static tag, nothing is written or
        // deleted and an empty list is returned.
        if (!Version.getApplicationTag().equalsIgnoreCase(Shared.getConfig().applicationStaticTag())) {
            return new Apps();
        }

        File file = getFile();

        // The old file is removed first, so a null object leaves no file and a later load()
        // returns an empty list.
        if (file.exists()) {
            file.delete();
        }

        if (object == null) {
            return new Apps();
        }

        FileOutputStream fOut = null;
        OutputStreamWriter out = null;
        // A failed write is swallowed; the apps below are still parsed from the in-memory object,
        // not from the file.
        try {

            fOut = new FileOutputStream(file);
            out = new OutputStreamWriter(fOut);
            out.write(object.toString());
        } catch (IOException e) {

        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Apps apps = load(null, object);
        Photos photos = AppBase.instance().getPhotos();
        for (App app : apps) {
            photos.addPhoto(app.getPhoto());
        }
        return apps;
    }


    public static Apps load() {
        return load(false);
    }

    public static Apps load(boolean sameGroup) {
        Apps apps = new Apps();
        File file = getFile();

        if (!file.exists()) {
            return apps;
        }

        return load(apps, JsonDataObject.getJson(file), sameGroup);
    }

    public static Apps load(JSONObject object, boolean sameGroup) {
        return load(new Apps(), object, sameGroup);
    }

    public static Apps load(Apps apps, JSONObject object) {
        return load(apps, object, false);
    }

    public static Apps load(Apps apps, JSONObject object, boolean sameGroup) {
        if (apps == null) {
            apps = new Apps();
        }

        if (object == null) {
            return apps;
        }

        // Example: an id of "a.b.alps" gives the key "alps"; an id with no dot, or with only a
        // leading dot, is kept whole because index must be above zero.
        String appKey = Shared.getConfig().applicationId();
        int index = appKey.lastIndexOf(".");
        if (index > 0) {
            appKey = appKey.substring(index + 1);
        }

        try {
            JsonKeys keys = new JsonKeys(object.keys());

            for (String key : keys) {
                try {
                    // A bad entry is skipped on its own by the inner catch, while a failure
                    // enumerating the keys ends parsing with whatever was already collected.
                    JSONObject obj = object.getJSONObject(key);
                    App app = new App(obj);

                    if (app.getKey().equalsIgnoreCase(appKey)) {
                        continue;
                    }

                    if (sameGroup) {
                        String tag = Shared.getConfig().applicationStaticTag();
                        boolean validApp = false;
                        for (String group : app.getGroups()) {
                            if (group.equalsIgnoreCase(tag)) {
                                validApp = true;
                                break;
                            }
                        }

                        if (!validApp) {
                            continue;
                        }
                    }

                    apps.add(app);
                } catch (Exception ignored) {

                }
            }
        } catch (Exception ignored) {

        }

        return apps;
    }

    public App get(String app) {
        // Example: "region_alps" drops its seven-character prefix and is looked up as "alps";
        // matching is case-insensitive and null is returned when no key matches.
        if (app.startsWith("region_")) {
            //"region_xx"
            app = app.substring(5 + 2);
        }

        for (App a : this) {
            if (a.getKey().equalsIgnoreCase(app)) {
                return a;
            }
        }

        return null;
    }
}
