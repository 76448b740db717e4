/*
 * Loads the point-of-interest kinds from the theme asset once and serves lookups from one shared
 * instance. init reads the JSON, and each of its "pois", "places" and "topo" objects becomes
 * entries tagged with the root "POI", "CITY" or "TOPO". Lookups scan the list linearly, either by
 * full key or by numeric id. init must run before get or getFromId, because both iterate the
 * static instance directly.
 */
package sollerix.lib.pois;

import sollerix.lib.db.lib.JsonKeys;

import android.content.Context;
import android.content.res.Resources;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;
import org.oscim.android.AndroidAssets;

public class PoiResources extends ArrayList<PoiResource>
{
    /**
     * Null until init runs. After that it is always a list, which is empty when the asset is
     * missing, unreadable or not a JSON object.
     */
    private static PoiResources instance;

    public static PoiResources instance()
    {
        return instance;
    }

    public static PoiResource get(String key)
    {
        if (key == null)
            return null;
        // Full keys are built from upper-case roots, so upper-casing lets any casing match;
        // "poi_12" finds "POI_12".
        key = key.toUpperCase();
        for (PoiResource res : instance)
        {
            if (res.getFullKey().equals(key))
                return res;
        }
        return null;
    }

    public static PoiResource getFromId(int poiId)
    {
        // Id zero is treated as no resource, and negative ids are never stored.
        if (poiId == 0)
            return null;
        for (PoiResource res : instance)
        {
            if (res.getId() == poiId)
                return res;
        }
        return null;
    }

    public static void init(Context ctx)
    {
        instance = new PoiResources(ctx);
    }

    private PoiResources(Context ctx)
    {
        InputStream stream = AndroidAssets.readFileAsStream("pois/theme.json");
        if (stream == null)
            return;

        String txt;
        try
        {
            char[] buffer = new char[4096];
            InputStreamReader rd = new InputStreamReader(stream, StandardCharsets.UTF_8);
            StringWriter wr = new StringWriter();
            for (;;)
            {
                int len = rd.read(buffer);
                if (len <= -1)
                    break;
                wr.write(buffer, 0, len);
            }
            txt = wr.toString();
        }
        catch (Exception ex)
        {
            return;
        }
        if (txt.length() == 0)
            return;
        JSONObject jObj = null;
        try
        {
            jObj = new JSONObject(txt);
        }
        catch (Exception ex)
        {
        }
        // Any read or parse failure leaves the list empty instead of throwing.
        if (jObj == null)
            return;

        Resources resources = ctx.getResources();
        String pkgName = ctx.getPackageName();
        // Roots are filled in this order, and an id already taken by an earlier root is skipped,
        // so "pois" wins over "places" and "topo" when ids clash.
        populateRoot(getJSONObject(jObj, "pois"), "POI", resources, pkgName);
        populateRoot(getJSONObject(jObj, "places"), "CITY", resources, pkgName);
        populateRoot(getJSONObject(jObj, "topo"), "TOPO", resources, pkgName);
    }

    private void populateRoot(JSONObject pois, String rootKey, Resources resources, String pkgName)
    {
        if (pois == null)
            return;

        for (String key : new JsonKeys(pois.keys()))
        {
            // Keys that begin with "x" are ignored.
            if (key.startsWith("x"))
                continue;

            String val = null;
            try
            {
                val = pois.getString(key);
            }
            catch (Exception ex)
            {
            }
            if (val == null || val.length() == 0)
                continue;

            int itemId = -1;
            try
            {
                // A non-numeric key leaves itemId at -1, and that entry is skipped below.
                itemId = Integer.parseInt(key);
            }
            catch (Exception ex)
            {
            }

            if (itemId < 0 || contains(itemId))
                continue;

            int resId = 0;
            int resId_pl = 0;
            try
            {
                // A dotted value such as "a.b" names the string resource "a_b" and becomes the
                // path "a/b". getIdentifier yields 0 when no such resource exists.
                String strId = val.replace(".", "_");
                resId = resources.getIdentifier(strId, "string", pkgName);
                resId_pl = resources.getIdentifier(strId + "_plural", "string", pkgName);

                // When there is no "_plural" resource, the singular label is reused.
                if (resId_pl == 0)
                    resId_pl = resId;
            }
            catch (Exception ex)
            {
                resId_pl = 0;
            }

            PoiResource res = new PoiResource(itemId, rootKey, val.replace(".", "/"), resId, resId_pl);
            super.add(res);
        }
    }

    private boolean contains(int poiId)
    {
        for (PoiResource poi : this)
        {
            if (poi.getId() == poiId)
                return true;
        }
        return false;
    }

    private JSONObject getJSONObject(JSONObject obj, String name)
    {
        JSONObject result = null;
        try
        {
            result = obj.getJSONObject(name);
        }
        catch (Exception ex)
        {
        }
        return result;
    }
}
